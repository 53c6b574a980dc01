/*
 * Thin wrappers over Android Log, tagged "brarebex" by default. Exceptions are printed and, when
 * Config.DebugMode exceeds 100, also written to the log file through LogUtil.
 */
package com.brarebex.util;

import android.util.Log;

import com.brarebex.Config;

public class InnerLog {

	private static final String TAG = "brarebex";

	public static void log(final String msg) {
		log(TAG, msg);
	}

	public static void log(final String tag, final String msg) {
		Log.v(tag, msg);
	}

	public static void d(final String tag, final String msg) {
		Log.d(tag, msg);
	}

	public static void log(final Exception ex) {
		ex.printStackTrace();
		if(Config.DebugMode > 100) {
			LogUtil.writeLog(ex);
		}
	}
}
