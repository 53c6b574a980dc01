/*
 * Sends HTTP requests by two routes. A lazily built, shared Apache HttpClient handles GET and text
 * POST. A fresh HttpURLConnection handles binary POST uploads, with optional gzip. The HttpClient
 * methods pass each response through checkResponse, which turns any non-200 status into an
 * HttpRetryException, then decode the body with the charset from getResponseCharset. Binary
 * uploads all go through post(String, OutputStreamWriter, boolean); the file and stream variants
 * wrap their source in a callback that copies it into the request body. The static synchronized
 * methods share the class lock, so those requests run one at a time.
 */
package com.brarebex.util;

import android.util.Log;

import com.brarebex.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	/**
	 * Used as the fallback response charset and the default request charset, and by LogUtil to
	 * URL-encode query values.
	 */
	public static final String DEFAULT_CHARSET = HTTP.UTF_8;

	/**
	 * Built once by getHttpClient and reused by every HttpClient-based request; guarded by the
	 * class lock.
	 */
	private static HttpClient httpClient;

	private HttpUtil() {
	}

	/**
	 * Builds the client on the first call with HTTP/1.1, UTF-8 content, Expect: 100-continue, and
	 * pool, connect and socket timeouts from Config; synchronization stops two threads from each
	 * building a client.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			final HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(params, true);
			ConnManagerParams.setTimeout(params, Config.NetTimeOutPool);
			HttpConnectionParams.setConnectionTimeout(params,
					Config.NetTimeOutConnect);
			HttpConnectionParams.setSoTimeout(params, Config.NetTimeOutSocket);

			// Maps http to port 80 and https to port 443 with the default socket factories.
			final SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			// The thread-safe manager pools connections so the single client can serve requests
			// from several threads.
			final ClientConnectionManager conManager = new ThreadSafeClientConnManager(
					params, schReg);
			httpClient = new DefaultHttpClient(conManager, params);
		}
		return httpClient;
	}

	/**
	 * 检测服务器回应内容，获取返回的字符集，如果获取不到返回UTF-8。
	 */
	static String getResponseCharset(final HttpResponse response) {
		final Header ctype = response.getFirstHeader("Content-Type");
		String charset;
		if (ctype == null) {
			charset = DEFAULT_CHARSET;
		} else {
			// Takes the text after "charset=" up to the next ";" or the end. "text/html;
			// charset=GBK" gives "GBK"; "text/html" gives null, so UTF-8 applies. The match is
			// case-sensitive.
			charset = StringUtil.PickBetween(ctype.getValue(), "charset=", ";",
					0, false);
			if (StringUtil.isEmpty(charset)) {
				charset = DEFAULT_CHARSET;
			}
		}
		return charset;
	}

	/**
	 * Any status other than 200, including other 2xx codes, ends the request. The body is read off
	 * and discarded first so the pooled connection can be reused, and the reason phrase, code and
	 * URL go into the exception.
	 */
	static void checkResponse(String url, HttpResponse response) throws HttpRetryException {
		final StatusLine sl = response.getStatusLine();
		final int code = sl.getStatusCode();
		if (code != HttpStatus.SC_OK) {
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					// The status is reported below either way.
				}
			}
			throw new HttpRetryException(sl.getReasonPhrase(), code, url);
		}
	}

	/**
	 * HttpClient的get接口，返回网页流。不支持压缩流。
	 * 
	 * @return 输入流
	 * @throws IOException
	 *             所有异常都反映为IOException
	 */
	public static synchronized InputStream getStream(final String url)
			throws IOException {
		final HttpGet get = new HttpGet(url);
		final HttpClient client = getHttpClient();

		final HttpResponse response = client.execute(get);
		checkResponse(url, response);
		// The content stream is returned unread and unbuffered; the caller reads it.
		return response.getEntity().getContent();
	}

	/**
	 * HttpClient的get接口，返回网页文本。
	 * 
	 * @return 网页文本
	 * @throws IOException
	 *             所有异常都反映为IOException
	 */
	public static synchronized String get(final String url) throws IOException {
		final HttpGet get = new HttpGet(url);
		final HttpClient client = getHttpClient();

		final HttpResponse response = client.execute(get);
		checkResponse(url, response);
		// Reads the whole body into a string, decoded with the charset named in Content-Type or
		// with UTF-8.
		return EntityUtils.toString(response.getEntity(), getResponseCharset(response));
	}

	/**
	 * HttpClient的post接口，提交字符串内容。
	 * 
	 * @return 响应文本
	 * @throws IOException
	 *             所有异常都反映为IOException
	 */
	public static String post(String url, String data) throws IOException {
		// Sends with a UTF-8 request charset.
		return post(url, data, DEFAULT_CHARSET);
	}

	/**
	 * HttpClient的post接口，提交字符串内容。
	 * 
	 * @return 响应文本
	 * @throws IOException
	 *             所有异常都反映为IOException
	 */
	public static synchronized String post(String url, String data,
			String reqCharset) throws IOException {
		final HttpPost post = new HttpPost(url);
		// With an empty charset no Content-Type is set here; otherwise the body is labelled
		// text/xml with that charset.
		if (!StringUtil.isEmpty(reqCharset)) {
			post.setHeader("Content-Type", "text/xml; charset=" + reqCharset);
		}
		final HttpEntity entity = new StringEntity(data, reqCharset);
		post.setEntity(entity);
		final HttpClient client = getHttpClient();

		final HttpResponse response = client.execute(post);
		checkResponse(url, response);
		return EntityUtils.toString(response.getEntity(), getResponseCharset(response));
	}

	/**
	 * HttpUrlConnection的post接口，提交一个文件内容，发送一个二进制流。可选GZIP压缩。
	 * 
	 * @param url
	 *            提交到的目标URL
	 * @param filepath
	 *            文件路径
	 * @throws IOException
	 *             所有异常都反映为IOException
	 */
	public static void postFile(String url, String filepath, boolean compressed)
			throws IOException {
		Log.d("HttpUtil", "postFile - " + url + ", " + filepath);
		// The file stream is opened here and closed in finally, because post only reads it.
		final FileInputStream fs = new FileInputStream(filepath);
		try {
			post(url, fs, compressed);
		} finally {
			fs.close();
		}
	}

	/**
	 * HttpUrlConnection的post接口，提交输入流里的内容，发送一个二进制流。可选GZIP压缩。
	 * 
	 * @param url
	 *            提交到的目标URL
	 * @param inStream
	 *            输入流。本方法只负责读取此流，打开及关闭由调用方负责。
	 * @throws IOException
	 *             所有异常都反映为IOException
	 */
	public static void post(final String url, final InputStream inStream, boolean compressed)
			throws IOException {
		post(url, new OutputStreamWriter() {
			@Override
			public void write(OutputStream outStream) throws IOException {
				// Copies in 4096-byte chunks; the loop stops at end of stream (-1) or on a
				// zero-length read.
				final byte[] buffer = new byte[4096];
				while (true) {
					final int length = inStream.read(buffer);
					if (length <= 0) {
						break;
					}
					outStream.write(buffer, 0, length);
				}
			}
		}, compressed);
	}

	/**
	 * HttpUrlConnection的post接口，提交输出接口写入的内容，发送一个二进制流。可选GZIP压缩。
	 * 
	 * @param url
	 *            提交到的目标URL
	 * @param writer
	 *            输出接口。本方法负责此流的关闭，调用方只需要负责写入。
	 * @throws IOException
	 *             所有异常都反映为IOException
	 */
	public static void post(final String url, final OutputStreamWriter writer, boolean compressed)
			throws IOException {
		// Each call opens its own connection, independent of the shared HttpClient and its lock.
		final URL uri = new URL(url);
		final HttpURLConnection con = (HttpURLConnection) uri.openConnection();
		con.setConnectTimeout(Config.NetTimeOutConnect);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);

		con.setRequestMethod("POST");
		con.setRequestProperty("Connection", "Keep-Alive");
		// The body is raw bytes; with compression on, the encoding header tells the server to
		// gunzip it.
		con.setRequestProperty("Content-Type", "application/octet-stream");
		if (compressed)
			con.setRequestProperty("Content-Encoding", "gzip");

		try {
			final OutputStream ns = con.getOutputStream();
			OutputStream ws = ns;
			// The gzip stream wraps the network stream, so the writer's bytes are compressed on
			// the way out.
			if (compressed) {
				ws = new GZIPOutputStream(ns);
			}
			writer.write(ws);
			ws.flush();
			// Closing the gzip wrapper writes its remaining data and trailer before the network
			// stream is closed below.
			ws.close();
			if (compressed) {
				ns.flush();
				ns.close();
			}

			// Reading the response code completes the request; anything but 200 becomes a
			// ProtocolException.
			final int respCode = con.getResponseCode();
			if (respCode != HttpStatus.SC_OK) {
				throw new ProtocolException("Response code=" + respCode);
			}
		} finally {
			// Disconnects on success and on failure alike.
			con.disconnect();
		}
	}
	
	/**
	 * Callback that writes a request body into the given stream; post wraps, flushes and closes
	 * that stream around the call.
	 */
	public static interface OutputStreamWriter{
		public abstract void write(OutputStream outStream) throws IOException;
	}
}
