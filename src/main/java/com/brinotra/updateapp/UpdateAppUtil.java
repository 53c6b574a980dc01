/*
 * Holds helpers for the update download: network checks through the system ConnectivityManager,
 * the download directory, and two progress counters in the "update_app" preferences.
 * FileDownloader reads these counters before a download and writes them as it goes. Because delAPK
 * resets both counters to 0, the next download starts from byte 0 instead of resuming.
 */
package com.brinotra.updateapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * 升级辅助:网络状态、下载目录、安装包删除,以及保存的下载进度("size"/"length")。
 */
public class UpdateAppUtil {

	private Context context;
	private SharedPreferences prefs;

	public UpdateAppUtil(Context context) {
		this.context = context;
		// Keys that were never saved read as 0, which FileDownloader treats as no saved progress.
		prefs = context.getSharedPreferences("update_app", Context.MODE_PRIVATE);
	}

	public boolean isNetworkConnected() {
		NetworkInfo info = getNetworkInfo();
		return info != null && info.isConnected();
	}

	/** -1: no network; 1: Wi-Fi; 2: any other (metered) connection. */
	public int getConnectedType() {
		NetworkInfo info = getNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		// Mobile, Ethernet and every other non-Wi-Fi type all give 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	private NetworkInfo getNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** Download directory, ending with "/". */
	public String getPath() {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			// This fallback directory is not created here.
			dir = new File(context.getFilesDir(), "download");
		}
		return dir.getPath() + "/";
	}

	/** Deletes a downloaded package and forgets its saved progress. */
	public void delAPK(String apkName) {
		if (apkName != null) {
			new File(getPath() + apkName).delete();
		}
		saveSize("size", 0);
		saveSize("length", 0);
	}

	public long readSize(String key) {
		return prefs.getLong(key, 0);
	}

	void saveSize(String key, long value) {
		// apply writes in the background. If the saved size ever disagrees with the file's length,
		// FileDownloader downloads the whole file again.
		prefs.edit().putLong(key, value).apply();
	}
}
