package com.brinotra.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.R;
import com.brinotra.config.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Utils {

	// -------------------------------------------------------------------
	// @param1 bitmap -> convert to byte array.
	// @result { byte[] } JPEG encoded bytes.
	// -------------------------------------------------------------------
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		final int CONST_INT_RATE = 80;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, CONST_INT_RATE, outStream);
		return outStream.toByteArray();
	}

	// -------------------------------------------------------------------
	// @param1 nResID -> resource id.
	// @result { Bitmap } Decoded bitmap.
	// -------------------------------------------------------------------
	public static Bitmap decodeBitmap(int nResID) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(AppContext.getContext()
				.getResources(), nResID, options);
	}

	// -------------------------------------------------------------------
	// @param1 inStream -> convert to bitmap object.
	// @result { Bitmap } Decoded bitmap.
	// -------------------------------------------------------------------
	public static Bitmap decodeBitmap(InputStream inStream) {
		if (inStream == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeStream(inStream);
	}

	// -------------------------------------------------------------------
	// @param1 strFilePath -> convert to bitmap object.
	// @result { Bitmap } Decoded bitmap.
	// -------------------------------------------------------------------
	public static Bitmap decodeBitmap(String strFilePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(strFilePath, options);
	}

	// -------------------------------------------------------------------
	// @param1 byte[] -> convert to bitmap object.
	// @result { Bitmap } Decoded bitmap.
	// -------------------------------------------------------------------
	public static Bitmap decodeBitmap(byte[] byteArray) {
		if (byteArray == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,
				options);
	}

	// -------------------------------------------------------------------
	// @param1 context -> context Application.
	// @param2 valueDP -> Dip value.
	// @result { int } Pixel value.
	// -------------------------------------------------------------------
	public static int dip2px(Context context, float valueDP) {
		return (int) (valueDP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// -------------------------------------------------------------------
	// @param1 strLocale -> language code.
	// @result { boolean } true if the current locale has this language.
	// -------------------------------------------------------------------
	public static boolean equalsLocale(String strLocale) {
		return AppContext.getContext().getResources().getConfiguration().locale
				.getLanguage().equals(strLocale);
	}

	// -------------------------------------------------------------------
	// @result { PackageInfo } Package info of this app, null on failure.
	// -------------------------------------------------------------------
	public static PackageInfo getAppPackageInfo(Context context) {
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (Exception e) {
			InnerLog.log(e);
			pi = null;
		}
		return pi;
	}

	// -------------------------------------------------------------------
	// @param1 valueDP -> Pixel value.
	// @result { int } dip : Integer Value.
	// -------------------------------------------------------------------
	public static int px2dip(Context context, float valueDP) {
		return (int) (valueDP / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// -------------------------------------------------------------------
	// @param1 redID -> color resource id.
	// @result { int } AARRGGBB format 4bytes value.
	// -------------------------------------------------------------------
	public static int getResourceColor(int redID) {
		return AppContext.getContext().getResources().getColor(redID);
	}

	// -------------------------------------------------------------------
	// @result {int} equipment width.
	// -------------------------------------------------------------------
	public static int getEquipmentWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	// -------------------------------------------------------------------
	// @result {int} equipment height.
	// -------------------------------------------------------------------
	public static int getEquipmentHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	// -------------------------------------------------------------------
	// @param1 redID -> string resource id.
	// @result { String } resource string.
	// -------------------------------------------------------------------
	public static String getResourceString(int redID) {
		return AppContext.getContext().getResources().getString(redID);
	}

	// -------------------------------------------------------------------
	// Hides the soft keyboard shown for focusView.
	// -------------------------------------------------------------------
	public static void hideSoftKeyPad(Context context, View focusView) {
		try {
			((InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focusView.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			InnerLog.log(e);
		}
	}

	// -------------------------------------------------------------------
	// Shows the soft keyboard for focusView.
	// -------------------------------------------------------------------
	public static void showSoftKeyPad(Context context, View focusView) {
		try {
			((InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(focusView, 0);
		} catch (Exception e) {
			InnerLog.log(e);
		}
	}

	// -------------------------------------------------------------------
	// @result { Boolean } Empty flag: if return true, Empty.
	// -------------------------------------------------------------------
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	// -------------------------------------------------------------------
	// @param1 arrays -> Input Object Array.
	// @param2 item -> Searched Item.
	// @result { int } index position. -1 is not found.
	// -------------------------------------------------------------------
	public static int indexOf(Object[] arrays, Object item) {
		if (arrays == null || arrays.length == 0)
			return -1;
		for (int i = 0; i < arrays.length; i++) {
			if (arrays[i] == null ? item == null : arrays[i].equals(item))
				return i;
		}
		return -1;
	}

	// -------------------------------------------------------------------
	// @result { Boolean } Network ready flag: if return true, Network ready.
	// -------------------------------------------------------------------
	public static boolean isNetworkReady() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.isConnected();
			}
		}
		return false;
	}

	// -------------------------------------------------------------------
	// @param1 strLocale -> Language string.
	// -------------------------------------------------------------------
	public static void setLocale(String strLocale) {

	}

	// -------------------------------------------------------------------
	// @param1 bitmap -> bitmap Image object.
	// @param2 strFileName -> Destination File Name.
	// -------------------------------------------------------------------
	public static void saveImage(Bitmap bitmap, String strFileName) {
		try {
			FileOutputStream out = new FileOutputStream(strFileName);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			InnerLog.log(e);
		}
	}

	// -------------------------------------------------------------------
	// @result { String } MD5 hex string, null on failure.
	// -------------------------------------------------------------------
	public static String toMd5(String strValue) {
		try {
			byte[] dataBytes = strValue.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(dataBytes);
			byte[] mdbytes = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : mdbytes) {
				sb.append(String.format("%02x", 0xFF & b));
			}
			return sb.toString();
		} catch (Exception e) {
			InnerLog.log(e);
		}
		return null;
	}

	public static void installApk(Context context, String aptPath) {
		if (isEmpty(aptPath))
			return;
	}

	public static void saveUpdateTime() {
	}

	public static void killApp() {
	}

	// -------------------------------------------------------------------
	// Shows a custom toast near the bottom of the screen.
	// -------------------------------------------------------------------
	public static void showToast(Context context, int stringID, int duration) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dining_menu_more, null);
		TextView textTitle = (TextView) view.findViewById(R.id.text_title);
		textTitle.setText(stringID);
		Toast toast = new Toast(context);
		int height = toast.getYOffset();
		toast.setGravity(Gravity.BOTTOM, 0, height);
		toast.setDuration(duration);
		toast.setView(view);
		toast.show();
	}

	// -------------------------------------------------------------------
	// Shows a custom toast near the bottom of the screen.
	// -------------------------------------------------------------------
	public static void showToast(Context context, String strValue, int duration) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dining_menu_more, null);
		TextView textTitle = (TextView) view.findViewById(R.id.text_title);
		textTitle.setText(strValue);
		Toast toast = new Toast(context);
		int height = toast.getYOffset();
		toast.setGravity(Gravity.BOTTOM, 0, height);
		toast.setDuration(duration);
		toast.setView(view);
		toast.show();
	}

	// -------------------------------------------------------------------
	// @result { String[] } reversed copy, null for null or empty input.
	// -------------------------------------------------------------------
	public static String[] reverse(String[] buf) {
		if (buf == null || buf.length == 0)
			return null;
		String[] result = new String[buf.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = buf[buf.length - i - 1];
		}
		return result;
	}

	// -------------------------------------------------------------------
	// @result { String } version name, empty if unavailable.
	// -------------------------------------------------------------------
	public static String getAppVersion() {
		PackageInfo pi = getAppPackageInfo(AppContext.getContext());
		return pi == null ? "" : pi.versionName;
	}

}
