/*
 * Static helpers used across the app: bitmap encoding, decoding and saving, dp/px conversion,
 * resource and locale lookups, soft-keyboard control, APK install, custom toasts, MD5 hashing, app
 * version and network state. Each method stands alone and keeps no state. Some helpers take a
 * Context argument, while others reach resources and system services through the global
 * AppContext.getContext(), so that context must be available before they are called.
 */
package com.brarebex.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.R;
import com.brarebex.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Utils {

	/**
	 * Compresses to JPEG at quality 80 in memory, so any transparency in the bitmap is lost in the
	 * returned bytes.
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return baos.toByteArray();
	}
	
	/**
	 * Compares with equals, and a null element matches only a null slot; returns the first
	 * matching index, or -1 when the array is null, empty or has no match.
	 */
	public static <T> int indexOf(T[] arr, T elm) {
		if (arr == null || arr.length == 0) {
			return -1;
		}
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null? elm == null : arr[i].equals(elm)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Asks the decoder for 32-bit ARGB pixels and reads the resource through the app-wide context
	 * rather than a caller's context.
	 */
	public static Bitmap decodeBitmap(int resId) {
		Options options = new Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(AppContext.getContext().getResources(), resId, options);
	}
	
	public static Bitmap decodeBitmap(String filePath) {
		Options options = new Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	/**
	 * A null array returns null instead of reaching the decoder.
	 */
	public static Bitmap decodeBitmap(byte[] imgData) {
		if (imgData == null)
			return null;
		Options options = new Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
	}
	
	/**
	 * A null stream returns null; the stream is read but not closed here, so the caller still owns
	 * it.
	 */
	public static Bitmap decodeBitmap(InputStream isStream) {
		if (isStream == null)
			return null;
		Options options = new Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeStream(isStream);
	}
	
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
	 * 0.5 = 5, where plain truncation would give 4.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * Compares only the language code of the current configuration with a case-sensitive equals,
	 * so a region such as the one in "en_US" plays no part.
	 */
	public static boolean equalsLocale(String lang) {
		String locale = AppContext.getContext().getResources().getConfiguration().locale.getLanguage();
		return (locale.equals(lang));
	}
	
	public static int getResourceColor(int resId) {
		return AppContext.getContext().getResources().getColor(resId);
	}
	
	public static int getEquipmentHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
	
	public static int getEquipmentWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static String getResourceString(int resId) {
		return AppContext.getContext().getResources().getString(resId);
	}
	
	/**
	 * The keyboard is hidden for the window that holds the given view; any exception, such as one
	 * from a null view, is logged and not thrown.
	 */
	public static void hideSoftKeyPad(Context context, View editText) {
		try {
			InputMethodManager mInputMethodManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			InnerLog.log(e);
		}
	}
	
	/**
	 * Nothing happens for a null or empty name; the path is resolved through FileUtil.getFile, and
	 * FLAG_ACTIVITY_NEW_TASK lets the installer start from a context that is not an activity.
	 */
	public static void installApk(Context context, String filename) {
		if (!isEmpty(filename)) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("android.intent.action.VIEW");
			intent.setDataAndType(Uri.fromFile(FileUtil.getFile(filename)),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}
	
	/**
	 * A string of only spaces counts as not empty.
	 */
	public static boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0);
	}
	
	public static void killApp() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Rounds like dip2px: 45px at density 2.0 gives 22.5 + 0.5 = 23.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * Builds a new reversed copy and leaves the input unchanged; a null or empty input gives null,
	 * not an empty array.
	 */
	public static String[] reverse(String[] arr) {
		if (arr == null || arr.length == 0) {
			return null;
		}
		int length = arr.length;
		String[] tempArr = new String[length];
		for (int i = 0; i < length; i++) {
			tempArr[i] = arr[length - i - 1];
		}
		return tempArr;
	}
	
	/**
	 * PNG is lossless, so the quality value 80 has no effect here; any failure to open or write
	 * the file is logged and the method returns normally.
	 */
	public static void saveImage(Bitmap bitmap, String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			InnerLog.log(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					InnerLog.log(e);
				}
			}
		}
	}
	
	public static void saveUpdateTime() {
	}
	
	public static void setLocale(String lang) {
	}
	
	/**
	 * Flag 0 requests the keyboard without any extra show options; exceptions are logged and not
	 * thrown.
	 */
	public static void showSoftKeyPad(Context context, View editText) {
		try {
			InputMethodManager mInputMethodManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mInputMethodManager.showSoftInput(editText, 0);
		} catch (Exception e) {
			InnerLog.log(e);
		}
	}
    
	
	/**
	 * Inflates the dining_menu_more layout and puts the message resource into its tvpaydown view,
	 * then shows it as a bottom-aligned toast that keeps the toast's default vertical offset.
	 */
	public static void showToast(Context context,int messengId,int duration){
		 LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
		 View layout = inflater.inflate(R.layout.dining_menu_more, null);
		 TextView text1 = (TextView) layout.findViewById(R.id.tvpaydown);
		 text1.setText(messengId);
		
		Toast toast = new Toast(context );
		 toast.setGravity(Gravity.BOTTOM , 0, toast.getYOffset());
		 toast.setDuration(duration);
		 toast.setView(layout);
		 toast.show();
	}
	
	/**
	 * Same as the resource-id overload but sets the given text directly.
	 */
	public static void showToast(Context context,String messeng,int duration){
		 LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
		 View layout = inflater.inflate(R.layout.dining_menu_more, null);
		 TextView text1 = (TextView) layout.findViewById(R.id.tvpaydown);
		 text1.setText(messeng);
		
		Toast toast = new Toast(context );
		 toast.setGravity(Gravity.BOTTOM , 0, toast.getYOffset());
		 toast.setDuration(duration);
		 toast.setView(layout);
		 toast.show();
	}
	
	/**
	 * Two digits per byte (0x0A gives "0a"), so an MD5 digest always gives 32 characters.
	 */
	private static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; ++i) {
			sb.append(String.format("%02x", b[i] & 0xFF));
		}
		return sb.toString();
	}
	
	/**
	 * Hashes the UTF-8 bytes of the string and returns 32 lowercase hex digits; a null input or
	 * any digest failure is logged and gives null.
	 */
	public static String toMd5(String str) {
		String strMd5 = null;
		try {
			byte[] data = str.getBytes("UTF-8");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(data);
			strMd5 = toHexString(md5.digest());
		} catch (Exception e) {
			InnerLog.log(e);
		}
		return strMd5;
	}
	
	/**
	 * Flag 0 asks for the basic package info only; failures are logged and give null.
	 */
	public static PackageInfo getAppPackageInfo(Context context) {
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			InnerLog.log(e);
		}
		return pi;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String getAppVersion() {
		PackageInfo pi = getAppPackageInfo(AppContext.getContext());
		return (pi == null? "" : pi.versionName);
	}
	
	/**
	 * Without a connectivity service this reports no network.
	 */
	public static boolean isNetworkReady() {
		ConnectivityManager connectivityMgr = (ConnectivityManager)AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityMgr != null) {
			NetworkInfo info = connectivityMgr.getActiveNetworkInfo();
			// True only when an active network exists and is connected.
			return (info != null && info.isConnected());
		}
		return false;
	}

}
