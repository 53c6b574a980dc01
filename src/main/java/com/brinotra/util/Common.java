/*
 * Static helpers shared across the Android app: formatting distances, dates, countdowns and scores
 * for display; building sized image URLs from a stored path; checking network and Wi-Fi state and
 * launching dial, browser or settings intents; MD5 hex digests; and reading app-wide values from
 * string resources and the BrinotraApplication singleton. The methods keep no state between calls,
 * and each date helper builds its own SimpleDateFormat per call, so no formatter is shared between
 * threads. Helpers that reach getDisplay cast their Context to Activity, so callers must pass an
 * Activity there. isLocation combines the application's mall info and last position fix with
 * geoDistance to decide whether indoor positioning applies.
 */
package com.brinotra.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.entity.MallInfo;
import com.brinotra.widget.LoadingDialog;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Common {
	/**
	 * Equatorial radius in kilometres used by geoDistance; it is public and non-final, so
	 * reassigning it changes every distance computed afterwards.
	 */
	public static double EARTH_RADIUS_KM = 6378.137;

	/**
	 * @param distance
	 * @return distance in metres or kilometres
	 */
	public static String formatDistance(long distance) {
		// Input is in metres. Values from 1000 up to 9,999,000 become kilometres with one decimal,
		// e.g. 1234 gives 1.234 and then "1.2公里". Anything at or below 999, negatives included, is
		// shown unchanged in metres.
		String strResult;
		if (distance > 9999000) {
			strResult = ">9999公里";
		} else if (distance > 999) {
			DecimalFormat df = new DecimalFormat("#.0");
			strResult = df.format((double) distance / 1000) + "公里";
		} else {
			strResult = distance + "米";
		}
		return strResult;
	}

	/********************************************************************************************************************************************
	 * 生成指定尺寸的图片地址
	 * 
	 * @param url
	 * @return
	 */
	public static String getFullImgURL(String url, int width, int height,
			int type) {
		// A null, empty or literal "null" path yields an empty string rather than an exception.
		if (TextUtils.isEmpty(url) || "null".equals(url)) {
			return "";
		}
		// Splits the path 39 characters before its last dot. The path must contain a dot at index
		// 39 or later, or substring throws StringIndexOutOfBoundsException.
		String url1 = url.substring(0, url.lastIndexOf(".") - 39);
		String url2 = url.substring(url.lastIndexOf(".") - 39,
				url.lastIndexOf("."));
		StringBuilder strFullURL = new StringBuilder();
		if (url2 != null && !"".equals(url2.trim())) {
			String extName = url.substring(url.lastIndexOf("."));
			// Slashes are removed from the 39-character segment so that it joins url1 directly.
			url2 = url2.replace("/", "").replace(extName, "");
			// Result shape is url1 + segment + "_WxH_type_0_80" + extension, e.g. width 200,
			// height 150, type 1 on a .jpg path ends in "_200x150_1_0_80.jpg".
			strFullURL.append(url1).append(url2).append("_").append(width)
					.append("x").append(height).append("_").append(type)
					.append("_").append(0).append("_").append(80)
					.append(extName);
		}
		// println has an empty body, so this line has no effect.
		println(strFullURL.toString());
		return strFullURL.toString();
	}

	/**
	 * Same construction as the overload above, except that the caller's quality value replaces the
	 * fixed 80.
	 */
	public static String getFullImgURL(String url, int width, int height,
			int type, int quality) {
		if (TextUtils.isEmpty(url) || "null".equals(url)) {
			return "";
		}
		String url1 = url.substring(0, url.lastIndexOf(".") - 39);
		String url2 = url.substring(url.lastIndexOf(".") - 39,
				url.lastIndexOf("."));
		StringBuilder strFullURL = new StringBuilder();
		if (url2 != null && !"".equals(url2.trim())) {
			String extName = url.substring(url.lastIndexOf("."));
			url2 = url2.replace("/", "").replace(extName, "");
			strFullURL.append(url1).append(url2).append("_").append(width)
					.append("x").append(height).append("_").append(type)
					.append("_").append(0).append("_").append(quality)
					.append(extName);
		}
		println(strFullURL.toString());
		return strFullURL.toString();
	}

	/**
	 * Same split as getFullImgURL, with the screen width, height 1, type 3 and quality 60. It has
	 * no "null"-string or blank-segment check, and getWidth requires the context to be an
	 * Activity.
	 */
	public static String getNormalImgURL(String url, Context context) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		StringBuilder str = new StringBuilder();
		String extName = url.substring(url.lastIndexOf("."));
		String url1 = url.substring(0, url.lastIndexOf(".") - 39);
		String url2 = url
				.substring(url.lastIndexOf(".") - 39, url.lastIndexOf("."))
				.replace("/", "");
		str.append(url1).append(url2).append("_").append(getWidth(context))
				.append("x").append(1).append("_").append(3).append("_")
				.append(0).append("_").append(60).append(extName);
		println(str.toString());
		return str.toString();
	}

	/**
	 * Instance method, unlike the rest of the class. It asks for confirmation before dialing, and
	 * a null or empty number shows nothing. ACTION_CALL needs the CALL_PHONE permission; a failing
	 * startActivity is caught and logged, and the dialog is dismissed either way.
	 */
	public void tel(final String phoneNumber, final Context context) {
		if (phoneNumber != null&&!"".equals(phoneNumber)) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("拨打电话").setMessage("拨打:" + phoneNumber)
					.setPositiveButton("确定", new DialogInterface.OnClickListener()
					 {
						 @Override 
						public void onClick(DialogInterface dialog, int which) { 
							 Intent intent = new Intent();
						 intent.setAction(Intent.ACTION_CALL);
						 intent.setData(Uri.parse("tel:" +phoneNumber));
						 try{ 
							 context.startActivity(intent); }
								 catch(Exception ex){ ex.printStackTrace(); } 
							 dialog.dismiss();
							 }
						 })
					 .setNegativeButton("取消", new DialogInterface.OnClickListener()
					 {
						
						 @Override
							 public void onClick(DialogInterface dialog,
									 int which) { 
							 dialog.dismiss(); } }).show(); }
	}
	/********************************************************************************************************************************************/
	/**
	 * 判断是否有网络连接
	 */
	public static boolean isConnect(Context context) {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		try {
			// Returns true only when the active network reports CONNECTED. Every other path,
			// including a thrown exception, shows a long toast and returns false, so each call can
			// produce visible UI.
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// 判断当前网络是否已经连接
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.v("error", e.toString());
		}
		Toast.makeText(context, "未检测到网络", Toast.LENGTH_LONG).show();
		return false;
	}

	/* 检查wifi是否开启 */
	public static boolean isWiFiOpen(Context inContext) {
		// Reports whether the Wi-Fi radio is enabled, not whether it is joined to a network. Any
		// exception, such as a null service, leaves the result false.
		boolean isWifiConnect = false;
		try {
			// wifi的连接状态信息
			WifiManager wifi = (WifiManager) inContext
					.getSystemService(Context.WIFI_SERVICE);
			if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				isWifiConnect = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isWifiConnect;
	}

	/* 检查wifi是否开启，弹出确定提示框 */
	public static boolean checkWifiisOpenShowAlert(final Activity activity) {
		// Returns false as soon as the dialog is shown; the settings screen opens later, only when
		// the callback receives type 1. Callers cannot wait on the user's choice through this
		// return value.
		if (!isWiFiOpen(activity)) {
			LoadingDialog.alertDialogCallback(activity, "提示",
					"您的WiFi未开启，不能正常使用室内定位，是否去打开WiFi?", "确定", "取消", new LoadingDialog.CallbackListener() {

						@Override
						public void callback(int type) {
							if (type == 1) {
								activity.startActivity(new Intent(
										android.provider.Settings.ACTION_WIFI_SETTINGS));
							}
						}
					});
			return false;
		}
		return true;
	}

	/* 开关移动数据 */
	public static int openGPRS(Context context, boolean flag) {
		// Invokes the non-public setMobileDataEnabled through reflection. 0 means the call
		// returned normally, and -1 means the lookup or the invocation threw.
		int res = 0;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Method setMobileDataEnabl = cm.getClass().getDeclaredMethod(
					"setMobileDataEnabled", boolean.class);
			setMobileDataEnabl.invoke(cm, flag);
		} catch (Exception e) {
			e.printStackTrace();
			res = -1;
		}
		return res;
	}

	public static String numberDigit(int number, int digit) {
		// Pads with leading zeros to at least digit integer digits and never groups, e.g. (7, 2)
		// gives "07" while (123, 2) stays "123".
		NumberFormat formatter = NumberFormat.getNumberInstance();
		// 最少整数位数，不足补0
		formatter.setMinimumIntegerDigits(digit);
		// 不使用分组分隔符
		formatter.setGroupingUsed(false);
		return formatter.format(number);
	}

	/**
	 * @param oldTime
	 *            较小的时间
	 * @return 当前时间与oldTime的比较结果
	 */
	public static int checkTime(String oldTime) {
		// Formatting now and parsing it back drops milliseconds, so the comparison is at
		// whole-second precision.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String newTime = simpleDateFormat.format(new Date());
		int i = 1;
		try {
			Calendar newCalendar = Calendar.getInstance();
			newCalendar.setTime(simpleDateFormat.parse(newTime));
			Calendar oldCalendar = Calendar.getInstance();
			oldCalendar.setTime(simpleDateFormat.parse(oldTime));
			// Positive when the current time is after oldTime, zero when equal, negative when
			// before; a parse failure keeps the initial 1.
			i = newCalendar.compareTo(oldCalendar);
		} catch (ParseException e) {
			System.err.println("格式不正确");
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * 
	 * @param fullDate
	 *            2013-12-11 09:30:55
	 * @param format
	 *            "HH:mm"
	 * @return
	 */
	public static String formatDateTime(String fullDate, String format) {
		String result = "";
		// Empty input or a parse failure yields "". Example: "2013-12-11 09:30:55" with "HH:mm"
		// gives "09:30".
		if (!TextUtils.isEmpty(fullDate)) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat newSimpleDateFormat = new SimpleDateFormat(format);

			try {
				Date date = simpleDateFormat.parse(fullDate);
				result = newSimpleDateFormat.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static String getWeek(String fullDate) {
		String result = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		try {
			// SimpleDateFormat.parse(String) ignores trailing text, so a full timestamp also
			// parses here using only its date part.
			Date date = simpleDateFormat.parse(fullDate);
			result = displayDayOfWeek(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String displayDayOfWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

		String str = "";

		// Calendar numbers SUNDAY through SATURDAY as 1 to 7 and every one has a case, so the
		// empty default is only reachable with an out-of-range value.
		switch (dayOfWeek) {

		case Calendar.SUNDAY:

			str = "周日";

			break;

		case Calendar.MONDAY:

			str = "周一";

			break;

		case Calendar.TUESDAY:

			str = "周二";

			break;

		case Calendar.WEDNESDAY:

			str = "周三";

			break;

		case Calendar.THURSDAY:

			str = "周四";

			break;

		case Calendar.FRIDAY:

			str = "周五";

			break;

		case Calendar.SATURDAY:

			str = "周六";

			break;

		}

		return str;

	}

	/**
	 * 
	 * @param fullDate
	 *            2013-12-11 09:30:55
	 * @param format
	 *            "MM月dd日"
	 * @return
	 */
	public static String formatDate(String fullDate, String format) {
		String result = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat newSimpleDateFormat = new SimpleDateFormat(format);

		try {
			// Only the yyyy-MM-dd prefix is read, so any time fields requested in format come out
			// as midnight; an unparseable or empty input gives "".
			Date date = simpleDateFormat.parse(fullDate);
			result = newSimpleDateFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @param strDate
	 * @return Date
	 */
	public static Date getDate(String strDate) {
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Returns null on a parse failure, so callers must check the result.
			date = format.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * @return yyyy-MM-dd HH:mm:ss
	 */
	public static String getToday() {
		// 实例化日期格式化类
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(new Date());
	}

	/**
	 * @return yyyy-MM-dd HH:mm:ss+1
	 */
	public static String getTomorrow() {
		// 实例化日期格式化类
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Adds 86,400,000 ms (24 hours) to the current instant, so the time of day is kept.
		return simpleDateFormat.format(new Date(new Date().getTime() + 86400000));
	}

	/**
	 * @return yyyy-MM-dd HH:mm:ss+2
	 */
	public static String getAcquired() {
		// 实例化日期格式化类
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Adds 172,800,000 ms (48 hours) to the current instant.
		return simpleDateFormat.format(new Date(new Date().getTime() + 172800000));
	}

	/**
	 * @param str
	 * @return 1 今天 2 明天，否则原样返回
	 */
	public static String getDateInfo(String str) {
		// Compares calendar days only. It returns "1" for today, "2" for tomorrow, and otherwise
		// the input untrimmed, even though the checks trim it.
		if (checkDataIsToday(str)) {
			str = "1";
		} else if (checkDataIsTomorrow(str)) {
			str = "2";
		}
		return str;
	}

	private static boolean checkDataIsToday(String str) {
		String s = str.trim();
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		String str2 = sd.format(new Date());
		// Both sides are reduced to yyyyMMdd integers by Hour, so equality means the same calendar
		// day whatever the time of day.
		return Hour(StringToDate(s)) == Hour(StringToDate(str2));
	}

	private static boolean checkDataIsTomorrow(String str) {
		String s = str.trim();
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		String str2 = sd.format(new Date(new Date().getTime() + 86400000));
		return Hour(StringToDate(s)) == Hour(StringToDate(str2));
	}

	@SuppressWarnings("unused")
	private static boolean checkDataIsAcquired(String str) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		String str2 = sd.format(new Date(new Date().getTime() + 172800000));
		return Hour(StringToDate(str)) == Hour(StringToDate(str2));
	}

	public static int Hour(java.util.Date time) {
		// 格式化对象
		SimpleDateFormat st = new SimpleDateFormat("yyyyMMdd");

		// Yields the date as a yyyyMMdd integer, e.g. 2013-12-11 becomes 20131211, which the day
		// checks compare for equality.
		return Integer.parseInt(st.format(time));

	}

	public static Date StringToDate(String s) {
		// Starts as the current time, so an unparseable string returns now rather than null, and
		// such input therefore matches today in checkDataIsToday.
		java.util.Date time = new java.util.Date();
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");

		try {
			time = sd.parse(s);
		} catch (ParseException e) {
			System.out.println("输入的日期格式有误！");
		}
		return time;
	}

	public static Date getendDate(Date startDate, int interval) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		// Adds interval minutes; a negative interval moves the date earlier.
		calendar.add(Calendar.MINUTE, interval);
		Date endDate = calendar.getTime();
		return endDate;
	}

	public static String countdown(Date currentDate, Date endDate) {
		// The expiry test uses the real current time, not currentDate; an end already passed gives
		// "".
		if (endDate.compareTo(new Date()) < 0) {
			return "";
		}

		Calendar end = new GregorianCalendar();
		end.setTime(endDate);
		long endInMill = end.getTimeInMillis();

		Calendar currentTodayDate = new GregorianCalendar();
		currentTodayDate.setTime(currentDate);
		long currentInMill = currentTodayDate.getTimeInMillis();

		long dd = (endInMill - currentInMill);

		long dis = dd / 1000;// 秒

		long l = (dd / 100) % 10;
		long l1 = (dd / 10) % 10;

		// Whole days are discarded by the mod 86400. For example, a difference of 90,061,000 ms is
		// 90061 s, which leaves 3661 s and gives 1 h, 1 min, 1 s, shown as "01:01:01".
		int hour = (int) ((dis % 86400) / 3600);// 时
		int min = (int) ((dis % 3600) / 60);// 分
		int sec = (int) (dis % 60);// 秒

		// Each field is split into tens and units so that it always prints two digits, e.g. hour 7
		// becomes "0" then "7".
		int hour1 = hour > 9 ? hour / 10 : 0;
		int hour2 = hour > 9 ? hour % 10 : hour;
		int min1 = min > 9 ? min / 10 : 0;
		int min2 = min > 9 ? min % 10 : min;
		int sec1 = sec > 9 ? sec / 10 : 0;
		int sec2 = sec > 9 ? sec % 10 : sec;
		return hour1
				+ ""
				+ hour2
				+ ":"
				+ min1
				+ ""
				+ min2
				+ ":"
				+ sec1
				+ ""
				+ sec2;
	}

	public static int dip2px(float dpValue, Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive results to the nearest pixel, e.g. 11 dp at
		// density 1.5 gives 16.5 + 0.5, which is 17.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(float pxValue, Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in reverse, e.g. 25 px at density 1.5 gives 16.67 + 0.5, truncated to 17.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int test(float pxValue, Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		System.out.println("scale::::::::::::" + scale);
		// The device density is only printed; the conversion always divides by 1.7.
		scale = 1.7f;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 
	 * @param endDate
	 *            2013-06-18 10:10:10
	 * @param beginDate
	 *            2013-06-17 17:10:10
	 * @return
	 */
	@SuppressWarnings("unused")
	public static String getTimeDifference(String beginDate, String endDate) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now;
		try {
			now = df.parse(endDate);
			Date date = df.parse(beginDate);
			// Example: from 2013-06-17 17:10:10 to 2013-06-18 10:10:10 is 17 hours, returned as
			// "0天17小时0分". An end before the begin makes every component negative, and a parse
			// failure gives "".
			long l = now.getTime() - date.getTime();
			long day = l / (24 * 60 * 60 * 1000);
			long hour = (l / (60 * 60 * 1000) - day * 24);
			long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
			long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
			println("" + day + "天" + hour + "小时" + min + "分" + s + "秒:::"
					+ beginDate + "::::" + endDate);
			return "" + day + "天" + hour + "小时" + min + "分";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String resolveString(int n, String str) {
		// Inserts a space after every run of n digits unless it ends the string, e.g. n = 4 turns
		// "1234567890" into "1234 5678 90" and "12345678" into "1234 5678".
		return str.replaceAll("\\d{" + n + "}(?!$)", "$0 ");
	}

	public static int getWidth(Context context) {
		Display display = getDisplay(context);
		// 屏幕分辨率：宽
		return display.getWidth();
	}

	public static int getHeight(Context context) {
		Display display = getDisplay(context);
		// 屏幕分辨率：高
		return display.getHeight();
	}

	private static Display getDisplay(Context context) {
		// Throws ClassCastException when the context is not an Activity; getWidth and getHeight,
		// and through them getNormalImgURL, inherit this precondition.
		WindowManager wm = ((Activity) context).getWindowManager();
		Display display = wm.getDefaultDisplay();
		return display;
	}

	public static void openUrl(Context context, String str) {
		if (!TextUtils.isEmpty(str)) {
			// The Activity cast and startActivity are both inside the try, so a wrong context type
			// or a missing handler is only logged.
			try {
				Uri uri = Uri.parse(str);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				((Activity) context).startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void setShopTagImgByTag(int tag, TextView txt, Context context) {
		// Tags 1 to 5 each set a left icon; any other tag leaves the TextView's current drawables
		// unchanged.
		switch (tag) {
		case 1:
			txt.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
					.getDrawable(R.drawable.ic_cate_shop), null, null, null);
			break;
		case 2:
			txt.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
					.getDrawable(R.drawable.ic_cate_rest), null, null, null);
			break;
		case 3:
			txt.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
					.getDrawable(R.drawable.ic_cate_ent), null, null, null);
			break;
		case 4:
			txt.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
					.getDrawable(R.drawable.ic_cate_baby), null, null, null);
			break;
		case 5:
			txt.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
					.getDrawable(R.drawable.ic_cate_srv), null, null, null);
			break;
		}
	}

	public static int getDiscountIconResourceIdByTag(int tag) {
		int resID = R.drawable.ic_discount;
		// Only tag 2 maps to a different icon; every other value, known or not, returns
		// ic_discount.
		switch (tag) {
		case 1:
			resID = R.drawable.ic_discount;
			break;
		case 2:
			resID = R.drawable.ic_groupbuy;
			break;
		case 3:
			resID = R.drawable.ic_discount;
			break;
		case 4:
			resID = R.drawable.ic_discount;
			break;
		}
		return resID;
	}

	public static void setSelectedVipCardBg(String bgColor, View v) {
		// Accepts a colour with or without a leading '#', and null or empty falls back to the
		// default. Invalid hex makes Color.parseColor throw IllegalArgumentException.
		if (bgColor != null && bgColor.contains("#")) {
			bgColor = bgColor.replace("#", "");
		}
		if (bgColor == null || "".equals(bgColor))
			bgColor = "CD5C5C";
		Drawable[] array = new Drawable[2];
		// ------------------------------------渐变颜色形状
		GradientDrawable gd = new GradientDrawable();
		// Eight values give x and y radii for each of the four corners, 15 px each.
		float[] r = new float[] { 15, 15, 15, 15, 15, 15, 15, 15 };
		gd.setCornerRadii(r);
		gd.setColor(Color.parseColor("#" + bgColor));

		// 白色描边层
		GradientDrawable gd2 = new GradientDrawable();
		float[] r2 = new float[] { 15, 15, 15, 15, 15, 15, 15, 15 };
		gd2.setCornerRadii(r2);
		gd2.setStroke(1, Color.parseColor("#ffffff"));
		array[0] = gd2;
		array[1] = gd;

		LayerDrawable lyd = new LayerDrawable(array);
		// The fill layer is inset 2 px from the top, so the white-stroked layer beneath shows
		// along the top edge.
		lyd.setLayerInset(1, 0, 2, 0, 0);
		v.setBackgroundDrawable(lyd);
	}

	public static String md5(String source) {
		StringBuffer sb = new StringBuffer(32);

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Digests the UTF-8 bytes of the source; unlike getMD5Str, this handles every
			// character.
			byte[] array = md.digest(source.getBytes("utf-8"));

			for (int i = 0; i < array.length; i++) {
				// OR-ing 0x100 forces three hex digits, and substring(1, 3) keeps the last two,
				// e.g. byte 0x0A becomes "10a", then "10A", then "0A"; the result is 32 uppercase
				// characters.
				sb.append(Integer
						.toHexString((array[i] & 0xFF) | 0x100)
						.toUpperCase()
						.substring(1, 3));
			}
		} catch (Exception e) {
			Log.d("md5", "Can not encode the string '" + source
					+ "' to MD5!", e);
			// Returns null on failure, which makes md5shot throw NullPointerException.
			return null;
		}

		return sb.toString();
	}

	// 截取8-24位
	public static String md5shot(String source) {
		// Keeps characters 8 to 23 of the 32-character hex digest, 16 in all.
		return md5(source).substring(8, 24);
	}

	public static String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();

			return "";
		}

		// 每个字符只取低8位
		char[] charArray = str.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		for (int i = 0; i < charArray.length; i++) {
			// Each char is cast to a byte, keeping only its low 8 bits, so characters above U+00FF
			// hash differently from md5. For ASCII input both methods give the same digits, but
			// this one is lowercase.
			byteArray[i] = (byte) charArray[i];
		}

		byte[] md5Bytes = messageDigest.digest(byteArray);

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < md5Bytes.length; i++) {

			int val = 0xFF & md5Bytes[i];

			// Pads single-hex-digit bytes with a leading zero so the output is always 32
			// characters.
			if (val < 16)

				md5StrBuff.append("0");

			md5StrBuff.append(Integer.toHexString(val));

		}
		return md5StrBuff.toString().toLowerCase();
	}

	/* 拨打电话 */
	public static void callPhone(String phoneNumber, Context context) {
		// Dials immediately with no confirmation and no exception handling; it needs the
		// CALL_PHONE permission like tel.
		Intent phoneIntent = new Intent("android.intent.action.CALL",
				Uri.parse("tel:" + phoneNumber));
		// 启动
		context.startActivity(phoneIntent);
	}

	public static boolean isLocation(Context context) {
		boolean nv = false;
		double mallLng = 0.0;
		double mallLat = 0.0;
		if (BrinotraApplication.getInstance().mallInfo != null) {
			MallInfo mallInfo = BrinotraApplication.getInstance().mallInfo;
			nv = mallInfo.isIndoorNavigation();
			mallLng = mallInfo.getLng();
			mallLat = mallInfo.getLat();
		}
		if (!nv) {
			println("不支持室内定位");
			return false;
		} else {
			if (BrinotraApplication.getInstance().isLoction) {
				// This is true when indoor navigation is supported and either no position fix
				// exists or geoDistance returns at most 3000 metres. A missing mallInfo leaves nv
				// false, so the result is false.
				if (Common.geoDistance(mallLat, mallLng,
						BrinotraApplication.getInstance().localLat,
						BrinotraApplication.getInstance().localLng) > 3000) {
					println("三公里以外");
					return false;
				} else {
					println("三公里以内");
					return true;
				}
			} else {
				println("定位失败");
				return true;
			}
		}
	}

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * 
	 * @param lat1
	 *            纬度
	 * @param lng1
	 *            经度
	 * @param lat2
	 * @param lng2
	 * @return m
	 */
	public static double geoDistance(double lat1, double lng1, double lat2,
			double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		// Haversine great-circle formula: s is the central angle in radians, multiplied next by
		// the radius to get kilometres.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS_KM;
		// Math.round returns a long, so the divisor is a double to keep the fraction.
		s = Math.round(s * 10000) / 10000.0;
		// Converted to metres. Example: one degree of longitude on the equator is about 111.3195
		// km, returned as about 111,319.5.
		return s * 1000;
	}

	public static int checkMall(Context context) {
		String str = context.getResources().getString(R.string.mall_type);
		// Throws NumberFormatException if the mall_type resource is not an integer string.
		return Integer.parseInt(str);
	}

	public static String getMid(Context context) {
		String mid = "";
		// A stored mid from LocalData takes precedence; the mid string resource is used only when
		// none is stored.
		if (TextUtils.isEmpty(new LocalData(context).getMid())) {
			mid = context.getResources().getString(R.string.mid);
		} else {
			mid = new LocalData(context).getMid();
		}
		return mid;

	}

	/**
	 * The empty body makes every println call in this class a no-op.
	 */
	public static void println(String str) {
	}

	public static String getCrashFile() {
		String crashFile = BrinotraApplication.getInstance()
				.getApplicationContext().getResources().getString(R.string.crash);
		return crashFile;
	}

	public static String getWeiXin() {
		String weixin = BrinotraApplication.getInstance().getApplicationContext()
				.getResources().getString(R.string.weixin);
		return weixin;
	}

	public static String getWeiXinUrl() {
		String url = BrinotraApplication.getInstance().getApplicationContext()
				.getResources().getString(R.string.weixin_url);
		return url;
	}

	public static String getDownUrl(int type) {
		String url = "";
		// Type 1 and type 2 append their own suffixes to the share_url resource, and any other
		// type appends "brinotra".
		if (type == 1) {
			url = BrinotraApplication.getInstance().getApplicationContext()
					.getResources().getString(R.string.share_url)
					+ "sinaweibo";
		} else if (type == 2) {
			url = BrinotraApplication.getInstance().getApplicationContext()
					.getResources().getString(R.string.share_url)
					+ "tencentweibo";
		} else {
			url = BrinotraApplication.getInstance().getApplicationContext()
					.getResources().getString(R.string.share_url)
					+ "brinotra";
		}
		return url;
	}

	public static String getAppName(Context context) {
		String result = context.getResources().getString(R.string.app_name);
		return result;
	}
	/**
	 * 保留一位小数
	 * @param strNumber
	 * @return
	 */
	public static String decimalPlace(String strNumber){  
		BigDecimal  dm1 = new BigDecimal (strNumber); 
		
		// Rounds half-up to one decimal, e.g. "7.25" gives "7.3" and "8" gives "8.0"; non-numeric
		// input throws NumberFormatException.
		return dm1.setScale(1,BigDecimal.ROUND_HALF_UP).toString();
		
	}
	
	public static  String subZeroAndDot(String   s){     
		// Only strings with a dot after position 0 are trimmed, e.g. "12.500" becomes "12.5" and
		// "3.0" becomes "3", while "100" and ".50" are left unchanged.
		if(s.indexOf(".")   >   0){     
		 s   =   s.replaceAll("0+?$",   "");//去掉多余的0     
		 s   =   s.replaceAll("[.]$",   "");//如最后一位是.则去掉     
		}     
		return   s;     
	}  
	/*
	 * 分数整数部分和小数部分设置不同字号及颜色
	 */
	public static Spanned getScore(String score, int color, int preSize,
			int nextSize) {
		String s = Common.decimalPlace(score);
		SpannableString ss = new SpannableString(s);
		// Span offsets assume decimalPlace returns one digit, a dot and a digit, or exactly
		// "10.0". The integer part gets preSize dip, the decimal digit gets nextSize dip, the dot
		// keeps its default size, and the colour covers all of it; e.g. "8.56" becomes "8.6".
		if ("10.0".equals(s)) {
			ss.setSpan(new AbsoluteSizeSpan(preSize, true), 0, 2,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new AbsoluteSizeSpan(nextSize, true), 3, 4,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(color), 0, 4,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			ss.setSpan(new AbsoluteSizeSpan(preSize, true), 0, 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new AbsoluteSizeSpan(nextSize, true), 2, 3,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(color), 0, 3,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}
	
	public static  String  phoneToStar(String phone){
		// Keeps the first and last three characters, e.g. "13800001234" becomes "138*****234"; a
		// non-empty string shorter than three characters throws StringIndexOutOfBoundsException.
		return !TextUtils.isEmpty(phone)?
				phone.substring(0,3)+"*****"+phone.substring(phone.length()-3,phone.length()):"";
		
	}
	
	/**
	 * 格式化发表时间
	 * 
	 * @param ctime
	 * @param format
	 * @return
	 */
	public static String formatTimeToCustom(Date ctime, String format) {
		// 需要转换的时间为空时返回空串
		String r = "";
		// A null ctime gives "". A null format falls back to "yyyy-MM-dd HH:mm".
		if (ctime != null) {
			// 给定的默认显示格式
			if (format == null) {

				format = "yyyy-MM-dd HH:mm";

			}
			long nowtimelong = System.currentTimeMillis();// 实际的系统时间

			long ctimelong = ctime.getTime();// 需要转换的时间的Long型

			// The absolute difference means future times are labelled as past, like past ones.
			long result = Math.abs(nowtimelong - ctimelong);// 两者的绝对差值

			// Example: a 90 s difference gives "1分钟前", and 2.5 hours gives "2小时前"; 24 hours or
			// more falls through to the date format.
			if (result < 60000) {// 60*1000 一分钟内

				long seconds = result / 1000;// 秒部分

				r = seconds + "秒钟前";

			}

			else if (result >= 60000 && result < 3600000) {// 60分钟内

				long seconds = result / 60000;// 分钟部分

				r = seconds + "分钟前";

			}

			else if (result >= 3600000 && result < 86400000) {// 24小时内

				long seconds = result / 3600000;// 小时部分

				r = seconds + "小时前";

			}

			else {

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);

				r = simpleDateFormat.format(ctime);

			}
		}

		return r;

	}
}
