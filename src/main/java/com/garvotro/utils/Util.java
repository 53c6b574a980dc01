/*
 * Holds shared display settings, per-floor polygon outlines, a distance helper, connectivity
 * checks and conversion of Wi-Fi scan results into fingerprint objects. density is mutable and is
 * also read by LocationUtils, so setting it here changes location conversions there. The polygon
 * arrays are built once at class load from SCALE and do not follow later changes to density. Scan
 * results become BssEntry objects one by one, and scanResult2FingerPronts collects them under a
 * point ID.
 */
package com.garvotro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import com.garvotro.api.entity.BssEntry;
import com.garvotro.api.entity.Fingerprints;
import com.garvotro.api.entity.WPLocationEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Util {
	public static final boolean DEBUG = true;

	/**
	 * 作为参考密度 ---- Nexus7
	 */
	public static final float NEXUS7_DENSITY = 2;
	
	/**
	 * Mutable device density, default 2; getScaleFactor here and in LocationUtils divide it by
	 * their own BASE_DENSITY.
	 */
	public static float density = 2;
	
	public static float BASE_DENSITY = 1f;
	
	/**
	 * These are separate fields from the same-named ones in LocationUtils; changing them does not
	 * alter LocationUtils conversions.
	 */
	public static float SCALE_X = 7.25f;
	
	public static float SCALE_Y = 7.25f;
	
	public static float OFFSET_X = 210f;
	
	public static float OFFSET_Y = 140.25f;
	
	/**
	 * Evaluated once at class load, after BASE_DENSITY is set: 2 / 1 = 2. Later assignments to
	 * BASE_DENSITY do not change it or the point arrays.
	 */
	public static final float SCALE = NEXUS7_DENSITY / BASE_DENSITY;
	
	public static String deviceId = "";
	
	/**
	 * Each pair in the map resource string is x then y, multiplied by SCALE: (227, 162) becomes
	 * (454, 324) with SCALE 2.
	 */
	public static final Point[] F3_1 =
	{
		/*
		 * (map resource) 3rd-floor-1: p227#p162#p456#p163#p456#p233#p226#p216
		 */
		new Point(227 * SCALE, 162 * SCALE),
		new Point(456 * SCALE, 163 * SCALE),
		new Point(456 * SCALE, 233 * SCALE),
		new Point(226 * SCALE, 216 * SCALE),
	};
	
	public static final Point[] F3_2 =
	{
		/*
		 * (map resource) 3rd-floor-2:
		 * p490#p192#p658#p192#p740#p212#p716#p268#p525#p273#p486#p250
		 */
		new Point(490 * SCALE, 192 * SCALE),
		new Point(658 * SCALE, 192 * SCALE),
		new Point(740 * SCALE, 212 * SCALE),
		new Point(716 * SCALE, 268 * SCALE),
		new Point(525 * SCALE, 273 * SCALE),
		new Point(486 * SCALE, 250 * SCALE),
	};
	
	public static final Point[] F3_3 =
	{
		/*
		 * (map resource) 3rd-floor-3:
		 * p790#p222#p1011#p200#p1011#p245#p825#p300#p787#p268
		 */
		new Point(790 * SCALE, 222 * SCALE),
		new Point(1011 * SCALE, 200 * SCALE),
		new Point(1011 * SCALE, 245 * SCALE),
		new Point(825 * SCALE, 300 * SCALE),
		new Point(787 * SCALE, 268 * SCALE),

	};
	
	/**
	 * Same four points as F3_1, but a separate array of separate Point objects.
	 */
	public static final Point[] F4_1 =
	{
		/*
		 * (map resource) 4th-floor-1: p227#p162#p456#p163#p456#p233#p226#p216
		 */
		new Point(227 * SCALE, 162 * SCALE),
		new Point(456 * SCALE, 163 * SCALE),
		new Point(456 * SCALE, 233 * SCALE),
		new Point(226 * SCALE, 216 * SCALE),
	};
	
	public static final Point[] F4_2 =
	{
		/*
		 * (map resource) 4th-floor-2:
		 * p485#p193#p596#p172#p702#p154#p753#p180#p752#p271#p525#p271#p485#p249
		 */
		new Point(485 * SCALE, 193 * SCALE),
		new Point(596 * SCALE, 172 * SCALE),
		new Point(702 * SCALE, 154 * SCALE),
		new Point(753 * SCALE, 180 * SCALE),
		new Point(752 * SCALE, 271 * SCALE),
		new Point(525 * SCALE, 271 * SCALE),
		new Point(485 * SCALE, 249 * SCALE),
	};
	
	public static final Point[] F4_3 =
	{
		/*
		 * (map resource) 4th-floor-3:
		 * p783#p193#p831#p217#p1011#p200#p1011#p245#p825#p300#p783#p269
		 */
		new Point(783 * SCALE, 193 * SCALE),
		new Point(831 * SCALE, 217 * SCALE),
		new Point(1011 * SCALE, 200 * SCALE),
		new Point(1011 * SCALE, 245 * SCALE),
		new Point(825 * SCALE, 300 * SCALE),
		new Point(783 * SCALE, 269 * SCALE),

	};
	
	/**
	 * Same coordinates again as F3_1 and F4_1, held in its own array.
	 */
	public static final Point[] F5_1 =
	{
		/*
		 * (map resource) 5th-floor-1: p227#p162#p456#p163#p456#p233#p226#p216
		 */
		new Point(227 * SCALE, 162 * SCALE),
		new Point(456 * SCALE, 163 * SCALE),
		new Point(456 * SCALE, 233 * SCALE),
		new Point(226 * SCALE, 216 * SCALE),
	};
	
	public static final Point[] F5_2 =
	{
		/*
		 * (map resource) 5th-floor-2:
		 * p484#p156#p702#p155#p753#p182#p752#p271#p524#p271#p486#p250
		 */
		new Point(484 * SCALE, 156 * SCALE),
		new Point(702 * SCALE, 155 * SCALE),
		new Point(753 * SCALE, 182 * SCALE),
		new Point(752 * SCALE, 271 * SCALE),
		new Point(524 * SCALE, 271 * SCALE),
		new Point(486 * SCALE, 250 * SCALE),

	};
	
	public static final Point[] F5_3 =
	{
		/*
		 * (map resource) 5th-floor-3:
		 * p783#p193#p831#p217#p1011#p200#p1011#p245#p825#p300#p783#p269
		 */
		new Point(783 * SCALE, 193 * SCALE),
		new Point(831 * SCALE, 217 * SCALE),
		new Point(1011 * SCALE, 200 * SCALE),
		new Point(1011 * SCALE, 245 * SCALE),
		new Point(825 * SCALE, 300 * SCALE),
		new Point(783 * SCALE, 269 * SCALE),

	};

	/**
	 * Returns the squared distance, with no square root: (0,0) to (3,4) gives 25, not 5. Comparing
	 * squared values still orders points by nearness.
	 */
	public static double distince(WPLocationEntity l1, WPLocationEntity l2) {
		return Math.pow(l1.x - l2.x, 2) + Math.pow(l1.y - l2.y, 2);
	}

	public static double getScaleFactor(){
		// Uses Util's own BASE_DENSITY, not the one in LocationUtils, so the two factors can
		// differ if either base is changed.
		return density / BASE_DENSITY;
	}
	
	/**
	 * 判断网络连接是否可用
	 */
	public static boolean isNetworkConnected(Context context) {
		// A null context, or no active network (getActiveNetworkInfo returns null), both give
		// false.
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isConnected();
			}
		}
		return false;
	}

	/**
	 * Reports isConnected() of the Wi-Fi network info. It returns false for a null context or when
	 * there is no Wi-Fi info.
	 */
	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isConnected();
			}
		}
		return false;
	}
	
	public static String generateUUID() {
		return null;
	}
	
	public static BssEntry scanResult2BssEntry(ScanResult mScanResult){
		// RSSI level goes into rss and the frequency value is passed unchanged to setChannel;
		// physical type is the fixed value 7 for every entry.
		BssEntry ret = new BssEntry();
		ret.setBssid(mScanResult.BSSID);
		ret.setSsid(mScanResult.SSID);
		ret.setRss(mScanResult.level);
		ret.setChannel(mScanResult.frequency);
		ret.setPhysicalType(7);
		return ret;
	}
	
	public static Fingerprints scanResult2FingerPronts(String location, Collection<ScanResult> collection){
		Fingerprints fingerprints = new Fingerprints();
		fingerprints.setPointID(location);
		// The list is created on the first entry only, so an empty collection leaves the
		// fingerprint's BSS list null rather than empty.
		ArrayList<BssEntry> bssList = null;
		BssEntry bssEntry = null;
		for(ScanResult scanResult: collection){
			bssEntry = scanResult2BssEntry(scanResult);
			if(bssEntry != null){
				if(bssList == null)
					bssList = new ArrayList<BssEntry>();
				bssList.add(bssEntry);
			}
		}
		fingerprints.setBssList(bssList);
		return fingerprints;
	}
	
	/**
	 * Plain float pair; the no-argument constructor leaves both coordinates at 0.
	 */
	public static class Point {

		public Point() {
		}

		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Package-private, so only code in com.garvotro.utils can read the coordinates.
		 */
		float x;
		float y;

	}
}
