/*
 * Thin wrappers over android.util.Log; exceptions also go to LogUtil.writeLog when
 * Config.DebugMode exceeds 100.
 */
package com.brinotra.util;

import android.util.Log;

import com.brinotra.config.Config;

public class InnerLog {

	public static void log(String msg) {
		// Fixed tag for untagged messages.
		Log.v("brarebex", msg);
	}

	public static void log(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void log(Exception e) {
		e.printStackTrace();
		if (Config.DebugMode > 100)
			LogUtil.writeLog(e);
	}
}
