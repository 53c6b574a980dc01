/*
 * Writes debug text to Android's log under a fixed tag, only while the static debug flag is true.
 */
package com.garvotro.api.impl;

import android.util.Log;

public class MyLogger {
	public static boolean debug = false;
	public static void log(String msg){
		if(debug){
			Log.d("wifitest", msg);
		}
	}
}
