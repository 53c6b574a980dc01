/*
 * Holds the API's integer error codes as constants; only -1000 is defined.
 */
package com.garvotro.api.exception;

public class GarvoTroError {

	/**
	 * 验证APPID错误
	 */
	public static final int Error_Validate_APPID = -1000;
	

	
}
