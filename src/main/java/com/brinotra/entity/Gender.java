package com.brinotra.entity;

/**
 * 性别信息
 */
public class Gender {
	/**
	 * 男
	 */
	public static int Man = 1;

	/**
	 * 女
	 */
	public static int Woman = 2;

}
