/*
 * Opens one HTTP resource and hands its stream to a caller-supplied InputStreamReader that turns
 * the bytes into an object. If the reader throws, the exception is swallowed and null is returned.
 * Connection errors still propagate as IOException, and the stream is closed and the connection
 * disconnected in both cases.
 */
package com.brinotra.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class FileCache {

	public static final int DELAY_MS = 1000;

	static HashMap cacheMap = new HashMap();

	public static Object readFile(Context context, InputStreamReader stramReader) throws IOException {

		URL url = new URL(WebAPI.resolve("http://203.0.113.10:8080/svg/common.xml"));
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		InputStream inputStream = urlConnection.getInputStream();

		Object o = null;
		try {
			o = stramReader.read(inputStream);
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
			} finally {
				urlConnection.disconnect();
			}
		}
		return o;
	}

	public interface InputStreamReader {
		public Object read(InputStream inputStream);
	}
}
