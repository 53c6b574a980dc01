/*
 * Static helpers gather device, screen, app, SIM, network and hardware details as strings or
 * numbers. Most read a system service or a Build field directly. getDeviceId derives an id once
 * and caches it both in memory and in a preferences file, and getDeviceInfo combines that id with
 * the Wi-Fi MAC address. getMemoryInfo and the fetch_ methods run shell commands through
 * CMDExecutor and return the raw text. Many helpers catch exceptions and return null, an empty
 * string or zero instead.
 */
package com.garvotro.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUtils {

	/**
	 * Preferences file and key under which the generated id persists across launches.
	 */
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	/**
	 * Volatile so the double-checked lock in getDeviceId publishes a fully built UUID to other
	 * threads.
	 */
	protected static volatile UUID uuid;

	/**
	 * A stored id wins. Otherwise the id is a name-based UUID from ANDROID_ID, then from the
	 * telephony device id, then a random UUID, and the result is committed so later launches reuse
	 * it. Name-based UUIDs are deterministic, so the same ANDROID_ID always maps to the same id
	 * even if the preference is lost.
	 */
	public static String getDeviceId(Context context) {
		if (uuid == null) {
			synchronized (DeviceUtils.class) {
				if (uuid == null) {
					final SharedPreferences prefs = context
							.getSharedPreferences(PREFS_FILE, 0);
					final String id = prefs.getString(PREFS_DEVICE_ID, null);

					if (id != null)
						// 曾经生成过
						// Use the ids previously computed and stored in the
						// prefs file
						uuid = UUID.fromString(id);
					else {
						String deviceid = Settings.Secure.getString(
								context.getContentResolver(),
								Settings.Secure.ANDROID_ID);
						try {
							// One specific ANDROID_ID value is excluded and treated like a missing
							// one, falling through to the telephony id.
							if (deviceid != null && !"9774d56d682e549c".equals(deviceid)) {
								uuid = java.util.UUID
										.nameUUIDFromBytes(deviceid
												.getBytes("utf8"));
							} else {
								final String deviceId = ((TelephonyManager) context
										.getSystemService("phone"))
										.getDeviceId();
								// A random UUID stays stable only through the stored preference.
								uuid = deviceId != null ? java.util.UUID
										.nameUUIDFromBytes(deviceId
												.getBytes("utf8")) : UUID
										.randomUUID();
							}
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
						// commit writes synchronously, so the id is stored before it is returned.
						prefs.edit()
								.putString(PREFS_DEVICE_ID, uuid.toString())
								.commit();
					}
				}
			}
		}
		return uuid != null ? uuid.toString() : null;
	}

	/**
	 * Builds a multi-line report of pixel size, density and DPI, one value per line.
	 */
	public static String getDisplayMetrics(Context c) {
		DisplayMetrics dm = c.getApplicationContext().getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		float density = dm.density;
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;

		String str = "";
		str += "The absolute width: " + String.valueOf(screenWidth)
				+ "pixels\n";
		str += "The absolute heightin: " + String.valueOf(screenHeight)
				+ "pixels\n";
		str += "The logical density of the display. : " + String.valueOf(density)
				+ "\n";
		str += "X dimension : " + String.valueOf(xdpi) + "pixels per inch\n";
		str += "Y dimension : " + String.valueOf(ydpi) + "pixels per inch\n";
		return str;
	}

	public static float getDeviceDisplayDensity(Context c) {
		DisplayMetrics dm = c.getApplicationContext().getResources().getDisplayMetrics();
		float density = dm.density;
		return density;
	}

	/**
	 * Pixel counts follow the current orientation and are widened to float.
	 */
	public static float getDeviceScreenWidth(Context c) {
		DisplayMetrics dm = c.getApplicationContext().getResources().getDisplayMetrics();
		float width = dm.widthPixels;
		return width;
	}

	public static float getDeviceScreenHeight(Context c) {
		DisplayMetrics dm = c.getApplicationContext().getResources().getDisplayMetrics();
		float height = dm.heightPixels;
		return height;
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getDeviceScreenSize() {
		return android.os.Build.DISPLAY;
	}

	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Returns null if the context throws.
	 */
	public static String getPackageName(Context context) {
		String packageName = null;
		try {
			packageName = context.getPackageName();
		} catch (Exception e) {
		}
		return packageName;
	}

	/**
	 * Returns 0 when the package info cannot be read.
	 */
	public static int getAppVersionCode(Context context) {
		int verCode = 0;
		PackageInfo packageInfo;
		try {
			String packageName = context.getPackageName();
			packageInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
			verCode = packageInfo.versionCode;
		} catch (Exception e) {
		}
		return verCode;
	}

	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * Prefers the last known GPS fix, then the network provider's, formatted as
	 * latitude,longitude. Returns an empty string when neither has a fix or the lookup throws, for
	 * instance without location permission.
	 */
	public static String getLocationInfo(Context context) {
		try {
			LocationManager locationManager;
			String context_Service = Context.LOCATION_SERVICE;
			locationManager = (LocationManager) context
					.getSystemService(context_Service);
			if (locationManager != null) {
				Location location = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					return new String(location.getLatitude() + ","
							+ location.getLongitude());
				} else {
					Location location0 = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location0 != null) {
						return new String(location0.getLatitude() + ","
								+ location0.getLongitude());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getIMSI(Context context) {
		String context_Service = Context.TELEPHONY_SERVICE;
		TelephonyManager TelephonyMgr;
		TelephonyMgr = (TelephonyManager) context
				.getSystemService(context_Service);
		String IMSI = TelephonyMgr.getSubscriberId();
		return IMSI;
	}

	/**
	 * Maps SIM states 0 to 5 to labels for unknown, absent, PIN-locked, PUK-locked, network-locked
	 * and ready, with the number appended; any other value gets the unknown label.
	 */
	public static String getSimState(Context context) {
		String SimState = "";
		String context_Service = Context.TELEPHONY_SERVICE;
		TelephonyManager TelephonyMgr;
		TelephonyMgr = (TelephonyManager) context
				.getSystemService(context_Service);

		int SimCardState = TelephonyMgr.getSimState();
		switch (SimCardState) {
		case 0:
			SimState = "未知SIM状态_0";
			break;
		case 1:
			SimState = "没插SIM卡_1";
			break;
		case 2:
			SimState = "锁定SIM状态_需要用户的PIN码解锁_2";
			break;
		case 3:
			SimState = "锁定SIM状态_需要用户的PUK码解锁_3";
			break;
		case 4:
			SimState = "锁定SIM状态_需要网络的PIN码解锁_4";
			break;
		case 5:
			SimState = "就绪SIM状态_5";
			break;
		default:
			SimState = "未知SIM状态_0";
			break;
		}
		return SimState;
	}

	/**
	 * Unlike the other helpers this is an instance method; it labels types 1 and 2 as GSM and
	 * CDMA, and anything else, including 0, as no signal.
	 */
	public String getPhoneType(Context mContext) {
		String PhoneType = "";
		String context_Service = Context.TELEPHONY_SERVICE;
		TelephonyManager TelephonyMgr;
		TelephonyMgr = (TelephonyManager) mContext
				.getSystemService(context_Service);
		int type = TelephonyMgr.getPhoneType();
		switch (type) {
		case 0:
			PhoneType = "PhoneType: 无信号_0";
			break;
		case 1:
			PhoneType = "PhoneType: GSM信号_1";
			break;
		case 2:
			PhoneType = "PhoneType: CDMA信号_2";
			break;
		default:
			PhoneType = "PhoneType: 无信号_0";
			break;
		}
		return PhoneType;
	}

	/**
	 * Returns null when there is no active network, because the failure on the missing info is
	 * caught.
	 */
	public static String getNetType(Context c) {
		String netType = null;
		try {
			ConnectivityManager cm = (ConnectivityManager) c
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			netType = info.getTypeName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return netType;
	}

	/**
	 * Maps a handful of SIM operator codes to provider names; any other code gives null.
	 */
	public static String getOperator(Context context) {
		String ProvidersName = null;
		String IMSI = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
		if (IMSI != null) {
			if (IMSI.equals("46000") || IMSI.equals("46002")
					|| IMSI.equals("46007")) {
				ProvidersName = "中国移动";
			} else if (IMSI.equals("46001")) {
				ProvidersName = "中国联通";
			} else if (IMSI.equals("46003")) {
				ProvidersName = "中国电信";
			}
		}
		return ProvidersName;
	}

	public static String getMacAddress(Context c) {
		WifiManager wifimanager = (WifiManager) c
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifimanager.getConnectionInfo();
		String macAddress = info.getMacAddress();
		return macAddress;
	}

	/**
	 * Joins model, the literal android and the release, each with a trailing comma: model X and
	 * release 9 give X,android,9,.
	 */
	public static String getOSInfo() {
		StringBuffer osInfo = new StringBuffer();
		String devicemodel = getDeviceModel();
		if (devicemodel != null) {
			osInfo.append(devicemodel + ",");
		}
		String osname = "android";
		osInfo.append(osname + ",");
		String osversion = getOsVersion();
		if (osversion != null) {
			osInfo.append(osversion + ",");
		}
		return osInfo.toString();
	}

	/**
	 * Each part is followed by a comma when present; calling this creates and stores the device id
	 * if none exists yet.
	 */
	public static String getDeviceInfo(Context context) {
		StringBuffer deviceInfo = new StringBuffer();
		String macAddress = getMacAddress(context);
		if (macAddress != null) {
			deviceInfo.append(macAddress + ",");
		}
		String deviceid = getDeviceId(context);
		if (deviceid != null) {
			deviceInfo.append(deviceid + ",");
		}
		return deviceInfo.toString();
	}

	/**
	 * Accepts the line number only when it is exactly 11 characters long; any other length, or no
	 * number, gives null.
	 */
	public static String getLocalNumberFromSim(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();
		if (number != null) {
			try {
				if (number.length() == 11) {
					return number;
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Reads the CPU0 maximum-frequency file through cat in 24-byte chunks and trims the result; an
	 * I/O failure yields unknown.
	 */
	public static String getMaxCpuFreq() {
		String result = "";
		ProcessBuilder cmd;
		try {
			String[] args = { "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[24];
			while (in.read(re) != -1) {
				result = result + new String(re);
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			result = "unknown";
		}
		return result.trim();
	}

	/**
	 * Reports available and total memory in KiB by shifting the byte counts right by 10
	 * (2,147,483,648 bytes gives 2,097,152k), adds the low-memory flag, then appends the raw text
	 * of /proc/meminfo.
	 */
	public static String getMemoryInfo(Context c) {
		StringBuffer memoryinfo = new StringBuffer();
		ActivityManager am = (ActivityManager) c
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		long availMem = mi.availMem >> 10;
		long totalMem = mi.totalMem >> 10;
		memoryinfo.append("\nTotal Available Memory :" + availMem + "k");
		memoryinfo.append("\nTotal Memory :" + totalMem + "k");
		memoryinfo.append("\nIn low memory situation:" + mi.lowMemory);
		String s = null;
		CMDExecutor cmdExe = new CMDExecutor();
		try {
			String[] args = { "/system/bin/cat", "/proc/meminfo" };
			s = cmdExe.run(args, "/system/bin/");
		} catch (Exception ex) {
		}
		return memoryinfo.toString() + "\n\n" + s;
	}

	/**
	 * Returns the raw df output; CMDExecutor catches failures and hands back an empty string.
	 */
	public static String fetch_disk_info() {
		String result = null;
		CMDExecutor cmdExe = new CMDExecutor();
		try {
			String[] args = { "/system/bin/df" };

			result = cmdExe.run(args, "/system/bin/");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the same file as getMaxCpuFreq, but returns the text untrimmed.
	 */
	public static String fetch_cpu_info() {
		String result = null;
		CMDExecutor cmdExe = new CMDExecutor();
		try {
			String[] args = { "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			result = cmdExe.run(args, "/system/bin/");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns netcfg's raw output, or an empty string if it cannot be started.
	 */
	public static String fetch_netcfg_info() {
		String result = null;
		CMDExecutor cmdExe = new CMDExecutor();
		try {
			String[] args = { "/system/bin/netcfg" };
			result = cmdExe.run(args, "/system/bin/");
		} catch (Exception ex) {
		}

		return result;
	}

	/**
	 * Returns the raw text of /proc/version.
	 */
	public static String fetch_version_info() {
		String result = null;
		CMDExecutor cmdExe = new CMDExecutor();
		try {
			String[] args = { "/system/bin/cat", "/proc/version" };
			result = cmdExe.run(args, "system/bin/");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

}
