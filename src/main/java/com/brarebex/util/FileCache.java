/*
 * Downloads a URL into a file under the app directory, or into memory when external storage is not
 * mounted, and returns an InputStream over the stored copy. When a file is already stored, the
 * request carries the ETag or Last-Modified value recorded in DbHelper so the server can answer
 * that nothing changed. After a 200 response the new headers are saved back. Failures are counted
 * per URL, and once the count passes the retry limit no request is sent for that URL. readFile
 * wraps this with a caller-supplied parser and closes the stream.
 */
package com.brarebex.util;

import android.util.Log;

import com.brarebex.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateUtils;

public class FileCache {

	public static final int DELAY_MS = 1000;

	/**
	 * Failure counts keyed by URL; only the catch block in dowloadFile increments them.
	 */
	static HashMap<String, Integer> mFailedUrlTimes = new HashMap<String, Integer>();

	/**
	 * Used only without external storage; each value is a ByteArrayInputStream over the whole
	 * response body.
	 */
	static HashMap<String, InputStream> mMemoryCache;

	static HashMap<String, InputStream> getMemoryCache() {
		if (mMemoryCache == null)
			mMemoryCache = new HashMap<String, InputStream>();
		return mMemoryCache;
	}

	/**
	 * Returns whether a usable copy exists afterwards. It is synchronized on the class, so calls
	 * run one at a time, including delayed refreshes, and share the failure map and memory cache.
	 */
	synchronized static boolean dowloadFile(String url, String filename,
			int retry) {
		String path = null;

		HttpGet httpGet = null;
		DbHelper.FileCacheEntity entity = null;

		boolean exists = false;
		Integer times = mFailedUrlTimes.get(url);
		if (times == null)
			times = 0;
		if (FileUtil.sdcard_ready) {
			path = FileUtil.combineAppDir(filename);
			if (!FileUtil.prepareDir(FileUtil.getDir(path)))
				return false;
			File file = new File(path);
			exists = file.exists();
			if (exists) {
				entity = DbHelper.getInstance().findFileCache(filename);
				httpGet = new HttpGet(url);
				// The ETag wins when both are stored; Last-Modified is sent only as a fallback,
				// formatted as an HTTP date.
				if (!StringUtil.isEmpty(entity.ETag)) {
					httpGet.addHeader("If-None-Match", entity.ETag);
				} else if (entity.LastModified != null) {
					Date ds = new Date();
					ds.setTime(entity.LastModified);
					String dsLast = DateUtils.formatDate(ds);
					httpGet.addHeader("If-Modified-Since", dsLast);
				}
			}
		} else if (getMemoryCache().containsKey(filename)) {
			return true;
		}
		// Example with retry 3: requests go out while the failure count is 0 to 3. After the
		// fourth failure the URL is skipped and only the old copy's existence is returned.
		if (times <= retry) {
			String msg = null;
			HttpClient httpClient = HttpUtil.getHttpClient();
			try {
				if (httpGet == null)
					httpGet = new HttpGet(url);
				HttpResponse response = httpClient.execute(httpGet);
				int status = response.getStatusLine().getStatusCode();
				msg = "Download: " + url + ", " + status;
				if (Config.DebugMode >= 5)
					LogUtil.writeLog(msg);
				else
					Log.v(LOG_TAG, msg);
				// A 304 answer to a conditional request ends here and returns true, because the
				// file exists. The body is consumed first so the connection is released.
				if (status != HttpStatus.SC_OK) {
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
					return exists;
				}
				HttpEntity resEntity = response.getEntity();
				InputStream is = resEntity.getContent();
				if (FileUtil.sdcard_ready) {
					// Written beside the cached copy and moved over it only when complete, so a
					// broken download leaves that copy whole.
					FileUtil.writeFile(path + ".tmp", is);
					new File(path + ".tmp").renameTo(new File(path));

					Header headerTag = response.getFirstHeader("ETag");
					// Null only when no file existed before, so a new row is created.
					if (entity == null)
						entity = new DbHelper.FileCacheEntity(filename);
					entity.ETag = (headerTag != null ? headerTag.getValue()
							: null);
					Header headerLM = response.getFirstHeader("Last-Modified");
					entity.LastModified = (headerLM == null ? null : StringUtil
							.parseDate(headerLM.getValue(), null));
					DbHelper.getInstance().addOrUpdateFileCache(entity);
				} else {
					InputStream mis = new ByteArrayInputStream(
							FileUtil.readStream(is));
					getMemoryCache().put(filename, mis);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				times++;
				LogUtil.writeLog(String.format(Locale.PRC,
						"FileCache.downloadFile: Failed %s #%d (%s)", url,
						times, e.getMessage()));
				mFailedUrlTimes.put(url, times);
				return false;
			}
		}
		return exists;
	}

	static final String LOG_TAG = "FileCache";

	public static InputStream getFile(String url, String filename,
			boolean refresh) throws IOException {
		return getFile(url, filename, Config.DownloadRetryTimes, refresh);
	}

	/**
	 * With refresh, the download is scheduled DELAY_MS later on ThreadPool and whatever is stored
	 * now, possibly null, is returned at once. Without refresh, the download finishes before the
	 * copy is opened.
	 */
	public static InputStream getFile(final String url, final String filename,
			final int retryTimes, boolean refresh) throws IOException {
		if (refresh) {
			ThreadPool.execute(new Runnable() {
				public void run() {
					dowloadFile(url, filename, retryTimes);
				}
			}, DELAY_MS);
		} else {
			dowloadFile(url, filename, retryTimes);
		}
		InputStream input = null;
		if (FileUtil.sdcard_ready) {
			String path = FileUtil.combineAppDir(filename);
			if (FileUtil.existsFile(path)) {
				input = new FileInputStream(path);
			}
		} else {
			synchronized (FileCache.class) {
				input = getMemoryCache().get(filename);
				// Rewinds the shared stream to its start so each caller reads the full body; every
				// caller gets this same stream object.
				if (input != null)
					input.reset();
			}
		}
		return input;
	}

	public interface InputStreamReader {
		Object read(InputStream is);
	}

	public static Object readFile(String url, String filename,
			InputStreamReader reader, boolean deleteOnFailed, boolean refresh)
			throws Exception {
		// May be null when nothing is stored, and that null is passed to reader.
		InputStream input = getFile(url, filename, Config.DownloadRetryTimes, refresh);
		Object ret;
		try {
			ret = reader.read(input);
		} catch (Exception ex) {
			// Deleting the file makes a later call download a fresh copy instead of rereading one
			// that failed to parse.
			if (deleteOnFailed)
				FileUtil.deleteAppFile(filename);
			throw ex;
		} finally {
			if (input != null)
				input.close();
		}
		return ret;
	}

}
