package com.brinotra.updateapp;

import android.content.Context;

import com.brinotra.util.WebAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into filePath on the calling thread. An earlier partial download of the same
 * file (its size matching the saved progress) is continued with a Range request. Progress is
 * saved through UpdateAppUtil and reported to the listener at each whole percent.
 */
public class FileDownloader {

	private String url;
	private String filePath;
	private UpdateAppUtil util;
	private DownFile state = new DownFile();

	/** threadNum: the download always runs on one connection, whatever is asked. */
	public FileDownloader(Context context, String url, String filePath, int threadNum) {
		this.url = url;
		this.filePath = filePath;
		util = new UpdateAppUtil(context);
	}

	public void download(DownloadProgressListener listener) throws Exception {
		File file = new File(filePath);
		long savedLength = util.readSize("length");
		long done = 0;
		if (file.exists() && file.length() == util.readSize("size")
				&& file.length() < savedLength) {
			done = file.length();
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(WebAPI.resolve(url)).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		if (done > 0) {
			conn.setRequestProperty("Range", "bytes=" + done + "-");
		}
		try {
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				done = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			long rest = conn.getContentLength();
			state.length = rest < 0 ? 0 : (int) (done + rest);
			state.downSize = (int) done;
			util.saveSize("length", state.length);
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file, done > 0);
			try {
				byte[] buffer = new byte[8192];
				int n;
				long lastPercent = -1;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					state.downSize += n;
					long percent = state.length > 0 ? (long) state.downSize * 100 / state.length : 0;
					if (percent != lastPercent) {
						lastPercent = percent;
						util.saveSize("size", state.downSize);
						listener.onDownloadSize(state.downSize, state.length);
					}
				}
			} finally {
				out.close();
				in.close();
				// Also after a failure, so the next try continues from here.
				util.saveSize("size", state.downSize);
			}
			listener.onDownloadSize(state.downSize, state.length);
			listener.onFinish();
		} finally {
			conn.disconnect();
		}
	}
}
