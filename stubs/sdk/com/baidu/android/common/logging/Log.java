/* Stand-in for the Baidu SDK's logging Log: forwards to android.util.Log. */
package com.baidu.android.common.logging;

public class Log {

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}
}
