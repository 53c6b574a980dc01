/*
 * Writes timestamped text to application log files through FileUtil.writeAppLog and formats
 * exception traces. It uploads the files in FileUtil.LOG_DIR either as one gzip request per file
 * or as a single zip. Two static fields are shared: file_name names the file writeLog appends to,
 * and can_write_log gates every file write. Once a writeLog append reports failure, can_write_log
 * becomes false and no method here sets it back. All later file writes are then skipped, while
 * writeLog still prints to Logcat.
 */
package com.brarebex.util;

import android.os.Build;
import android.util.Log;

import com.brarebex.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final public class LogUtil {
	/**
	 * Set by setFileName; only writeLog(String) appends to it, while the test-record methods take
	 * their own file name.
	 */
	private static String file_name = "brarebex.log";

	private static boolean can_write_log = true;

	private LogUtil() {
	}

	public static void setFileName(final String time_str) {
		LogUtil.file_name = time_str;
	}

	/**
	 * Starts a record with a separator, a millisecond timestamp, the info text and the request;
	 * writeTestRecordResp then appends the matching response section to the same file.
	 */
	public static void writeTestRecordReq(final String filename,
			final String info, final String req) throws IOException {
		if (LogUtil.can_write_log) {
			final Date now = new Date();
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
			final String str_time = sdf.format(now);
			final String s = String.format("\r\n======\r\n[%s]%s\r\n[Request]\r\n%s\r\n",
					str_time, info, req);
			FileUtil.writeAppLog(filename, s);
		}
	}

	public static void writeTestRecordResp(final String filename,
			final String resp) throws IOException {
		if (LogUtil.can_write_log) {
			final String s = String.format("[Response]\r\n%s\r\n", resp);
			FileUtil.writeAppLog(filename, s);
		}
	}

	/**
	 * Writes a whole record in one append: the timestamp in the separator line, then X and Y, then
	 * request and response.
	 */
	public static void writeTestRecord(final String filename, final String x,
			final String y, final String req, final String resp) throws IOException {
		if (LogUtil.can_write_log) {
			final Date now = new Date();
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
			final String str_time = sdf.format(now);
			final String s = String.format(
					"\r\n===%s===\r\nX=%s, Y=%s\r\n[Request]\r\n%s\r\n[Response]\r\n%s\r\n",
					str_time, x, y, req, resp);
			FileUtil.writeAppLog(filename, s);
		}
	}

	/**
	 * Always sends the text to Logcat. The file append happens only when file writing is still
	 * enabled, Config.DebugMode is above 0 and the text is not null.
	 */
	public static void writeLog(final String logText) {
		Log.v("brarebex", logText);
		if (!LogUtil.can_write_log) {
			return;
		}

		try {
			if ((Config.DebugMode > 0) && (logText != null)) {
				final Date now = new Date();
				final SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
				final String str_time = sdf.format(now);
				final String s = String.format("[%s]%s\r\n", str_time, logText);
				final boolean out = FileUtil.writeAppLog(LogUtil.file_name, s);
				// A failed append turns file logging off for the rest of the process.
				if (!out) {
					LogUtil.can_write_log = false;
				}
			}
		} catch(Exception ex) {
			// Errors while formatting or writing go to InnerLog and are not thrown to the caller.
			InnerLog.log(ex);
		}
	}

	public static void writeLog(final Throwable ex) {
		writeLog(null, ex);
	}
	
	/**
	 * Prints the stack trace even when file logging is off; a non-empty text goes on its own line
	 * above the trace.
	 */
	public static void writeLog(String text, final Throwable ex) {
		ex.printStackTrace();
		if(can_write_log && (Config.DebugMode > 0)) {
			String logText = getTraceInfo(ex);
			if(!Utils.isEmpty(text)) {
				logText = text + "\r\n" + logText;
			}
			LogUtil.writeLog(logText);
		}
	}

	/**
	 * Frames are kept up to the first com.brarebex. frame, then up to the first non-com.brarebex.
	 * frame after it, which is dropped. For example, [java.X, com.brarebex.A, com.brarebex.B,
	 * android.Y] gives X, A, B. Causes are appended recursively, each after "~".
	 */
	public static String getTraceInfo(final Throwable t) {
		final StringBuffer sb = new StringBuffer();
		final StackTraceElement[] stacks = t.getStackTrace();
		boolean hasSelfClass = false;
		sb.append("~")
		  .append(t.getMessage());
		for (int i = 0; i < stacks.length; i++) {
			final String className = stacks[i].getClassName();
			if(hasSelfClass) {
				if(!className.startsWith("com.brarebex.")) {
					break;
				}
			} else {
				if(className.startsWith("com.brarebex.")) {
					hasSelfClass = true;
				}
			}
			final String methodName = stacks[i].getMethodName();
			final int lineNum = stacks[i].getLineNumber();
			sb.append("\n@")
			  .append(className)
			  .append(".")
			  .append(methodName)
			  .append("#")
			  .append(lineNum);
		}
		final Throwable tCause = t.getCause();
		if(tCause != null) {
			sb.append("\r\n~")
			  .append(getTraceInfo(tCause));
		}
		return sb.toString();
	}

	/**
	 * Right-pads with spaces to len characters: addSpace("ab", 4) gives "ab  ". A string already
	 * len or longer comes back unchanged.
	 */
	public static String addSpace(final String s, final int len) {
		final StringBuffer sb = new StringBuffer();
		sb.append(s);
		for (int i = 0; i < len - s.length(); i++) {
			sb.append(' ');
		}
		return new String(sb);
	}

	/**
	 * Uploads each log file modified strictly after `after` as its own gzip-compressed POST and
	 * returns how many were sent; a null date admits every file with a positive timestamp. A
	 * failed upload throws, so later files are not sent and no count is returned.
	 */
	public static int uploadLogs(Date after) throws Exception {
		int count = 0;
		final String logdir = FileUtil.LOG_DIR;
		final File dir = new File(logdir);
		final File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return count;
		}
		final long nAfter = after == null ? 0 : after.getTime();
		for (int i = 0; i < files.length; i++) {
			final File file = files[i];
			if (file.lastModified() > nAfter) {
				final String filepath = file.getPath();
				final String filename = FileUtil.getFilename(filepath);
				// The file name and the device model are URL-encoded into the query string.
				HttpUtil.postFile(String.format("%s?filename=%s&clientid=%s",
						Config.LogUploadUrl, URLEncoder.encode(filename,
								HttpUtil.DEFAULT_CHARSET), URLEncoder.encode(
								Build.MODEL, HttpUtil.DEFAULT_CHARSET)), filepath, true);
				count++;
			}
		}

		return count;
	}
	
	/**
	 * Sends every matching file in one zip that is built while the request body is written, so no
	 * zip file is stored locally.
	 */
	public static int uploadLogsInZip(Date after) throws Exception {
		int count = 0;
		final String logdir = FileUtil.LOG_DIR;
		final File dir = new File(logdir);
		final File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return count;
		}
		// The zip name is the current time in milliseconds; a fixed locale keeps the number format
		// independent of the device locale.
		final String url = String.format(Locale.CHINESE, "%s?filename=%d.zip&clientid=%s",
				 Config.LogUploadUrl, (new Date()).getTime(),
				 URLEncoder.encode(Build.MODEL, HttpUtil.DEFAULT_CHARSET));
		final LogZipWriter writer = new LogZipWriter(files, after);
		// Compression is off because the zip entries are already deflated.
		HttpUtil.post(url, writer, false);
		// write fills in the count during post, so it is read only after the request returns.
		count = writer.count;

		return count;
	}
	
	/**
	 * 搜索本地日志文件并压缩
	 */
	static class LogZipWriter implements HttpUtil.OutputStreamWriter {
		File[] mFiles;
		/**
		 * Files must be modified strictly after this time to be included; 0 when no date is given.
		 */
		long mLastModified;
		
		/**
		 * Number of entries written; uploadLogsInZip reads it after the upload.
		 */
		public int count;
	
		public LogZipWriter(File[] files, Date after) {
			mFiles = files;
			mLastModified = 0;
			count = 0;
			if (after != null) {
				mLastModified = after.getTime();
			}
		}
	
		public void write(OutputStream outStream) throws IOException {
			// Each matching file becomes one deflated entry, named by its bare file name.
			final ZipOutputStream zos = new ZipOutputStream(outStream);
			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.setLevel(Deflater.DEFAULT_COMPRESSION);
	
			final byte[] buffer = new byte[4096];
			for(int i=0; i<mFiles.length; i++) {
				final File file = mFiles[i];
				if (file.lastModified() > mLastModified) {
					final String filepath = file.getPath();
					final String filename = FileUtil.getFilename(filepath);
					final ZipEntry ze = new ZipEntry(filename);
					zos.putNextEntry(ze);
					final InputStream inStream = new FileInputStream(filepath);
					try {
						while (true) {
							final int length = inStream.read(buffer);
							if (length <= 0) {
								break;
							}
							zos.write(buffer, 0, length);
						}
					} finally {
						inStream.close();
					}
					zos.closeEntry();
					count++;
				}
			}
			
			zos.flush();
			// Closing writes the zip central directory; without it the uploaded archive would be
			// unreadable.
			zos.close();
		}
	}
}
