/*
 * Holds one Callback and runs it on call, so setCallBack must be called first.
 */
package com.brinotra.util;

public class Caller {
	
	private Callback callBack;

	public void setCallBack(Callback callBack)
	{
		this.callBack = callBack;
	}
	
	
	public void call()
	{
		callBack.execute();
	}
}
