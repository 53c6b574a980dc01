package com.brinotra.util;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 系统信息与输入相关的工具
 */
public class SystemInfoUtil {

	/** 隐藏软键盘 */
	public static void closeBoard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** 模拟按键(如向下键把焦点移到下一个输入框) */
	public static void sendKeyCode(final int keyCode) {
		new Thread() {
			public void run() {
				try {
					new Instrumentation().sendKeyDownUpSync(keyCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 与当前时间比较:晚于现在返回1,相同返回0,早于现在或无法解析返回-1。
	 * 格式:yyyy/M/d HH:mm 或 yyyy-M-d HH:mm[:ss]
	 */
	public static int checkToDate(String dateTime) {
		String s = dateTime.trim().replace('-', '/');
		String format = s.length() - s.replace(":", "").length() > 1 ? "yyyy/M/d HH:mm:ss" : "yyyy/M/d HH:mm";
		try {
			Date date = new SimpleDateFormat(format).parse(s);
			return Long.signum(date.getTime() / 60000 - System.currentTimeMillis() / 60000);
		} catch (ParseException e) {
			return -1;
		}
	}

	public static int getSDKCode() {
		return Build.VERSION.SDK_INT;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
