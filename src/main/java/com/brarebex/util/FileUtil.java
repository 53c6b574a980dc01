/*
 * Static file helpers rooted at an app directory on external storage named by Config.AppDirName,
 * with a Log subdirectory for log files. Whether storage is mounted is read once into
 * sdcard_ready. prepareDir, getFile and writeFile do nothing when it is false. The path-based
 * readers catch errors, log them and return null or nothing, while readStream and the writers
 * throw IOException to the caller. Path helpers split on the last '/' and join by plain
 * concatenation.
 */
package com.brarebex.util;

import android.os.Environment;

import com.brarebex.AppContext;
import com.brarebex.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;

public class FileUtil {

	public static final File EXTERNAL_STORAGE_DIRECTORY = Environment
			.getExternalStorageDirectory();
	/**
	 * Ends with '/', so combineAppDir("img/a.png") gives APP_DIR + "img/a.png" with no extra
	 * separator.
	 */
	public static String APP_DIR = Environment.getExternalStorageDirectory()
			+ "/" + Config.AppDirName + "/";
	public static final String LOG_DIR = APP_DIR + "Log/";
	public static String CACHE_DIR = Environment.getDownloadCacheDirectory()
			+ "/" + Config.AppDirName + "/";

	public static String combineAppDir(String filepath) {
		return APP_DIR + filepath;
	}

	public static String combineCacheDir(String filepath) {
		return CACHE_DIR + filepath;
	}

	/**
	 * Example: "a/b/c.txt" gives "a/b", and "c.txt" gives "" because it has no slash.
	 */
	public static String getDir(String path) {
		if (path == null)
			return null;
		int idx = path.lastIndexOf('/');
		return idx < 0 ? "" : path.substring(0, idx);
	}

	/**
	 * Example: "a/b/c.txt" gives "c.txt"; a path without a slash is returned unchanged.
	 */
	public static String getFilename(String path) {
		if (path == null)
			return null;
		int idx = path.lastIndexOf('/');
		return idx < 0 ? path : path.substring(idx + 1);
	}

	public static boolean existsFile(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Set once at class load. A card mounted or removed later is not seen unless this field is
	 * reassigned.
	 */
	public static boolean sdcard_ready = checkSD();

	public static boolean checkSD() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static boolean prepareAppDir() {
		return prepareDir(APP_DIR);
	}

	/**
	 * True when the directory already exists or mkdirs creates it. False when storage is unmounted
	 * or creation fails.
	 */
	public static boolean prepareDir(String path) {
		if (!sdcard_ready)
			return false;
		File dir = new File(path);
		if (!dir.exists()) {
			try {
				return dir.mkdirs();
			} catch (Exception ex) {
				InnerLog.log(ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the existing or newly created file, or null when its directory cannot be made or the
	 * file cannot be created.
	 */
	public static File openOrCreateFile(String filepath) {
		if (prepareDir(getDir(filepath))) {
			File file = new File(filepath);
			try {
				if (file.exists() || file.createNewFile()) {
					return file;
				}
			} catch (Exception ex) {
				InnerLog.log(ex);
			}
		}
		return null;
	}
	
	public static void deleteFile(String filepath) {
		try {
			File file = new File(filepath);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception ex) {
			InnerLog.log(ex);
		}
	}
	
	public static void deleteAppFile(String filepath) {
		deleteFile(combineAppDir(filepath));
	}

	/**
	 * The path is used as given, not joined to APP_DIR. Returns null when storage is unmounted,
	 * the file is missing or access is denied.
	 */
	public static File getFile(String filepath) {
		if (sdcard_ready) {
			File file = new File(filepath);
			try {
				if (file.exists())
					return file;
			} catch (SecurityException ex) {
				InnerLog.log(ex);
			}
		}
		return null;
	}
	
	public static File getAppFile(String filepath) {
		return getFile(combineAppDir(filepath));
	}
	
	/**
	 * Bytes are decoded with the platform default charset; null comes back when the asset cannot
	 * be opened or read.
	 */
	public static String getTextFromAssets(String filepath) {
		InputStream is;
		byte[] buf = new byte[1024];
		int len;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			is = AppContext.getContext().getAssets().open(filepath);
			try {
				while ((len = is.read(buf)) > 0) {
					bos.write(buf, 0, len);
				}
			} finally {
				is.close();
			}
			bos.close();
			return bos.toString();
		} catch (IOException e) {
			InnerLog.log(e);
			return null;
		}
	} 

	/**
	 * Returns null both for a missing file and for a failed read, so callers cannot tell the two
	 * apart.
	 */
	public static byte[] readFileInBytes(String filepath) {
		byte[] text = null;
		FileInputStream fs;
		try {
			if (existsFile(filepath)) {
				fs = new FileInputStream(filepath);
				try {
					text = readStream(fs);
				} finally {
					fs.close();
				}
			}
		} catch (Exception ex) {
			InnerLog.log(ex);
			text = null;
		}
		return text;
	}

	public static String readAppFileInText(String filepath) {
		return readFileInText(combineAppDir(filepath));
	}
	
	public static String readFileInText(String filepath) {
		String text = null;
		FileReader in;
		try {
			if (existsFile(filepath)) {
				// Reads in chunks of at most 1024 chars; a missing or empty file yields null.
				CharBuffer buffer = CharBuffer.allocate(1024);
				StringBuilder sb = new StringBuilder();
				in = new FileReader(filepath);
				try {
					while (in.read(buffer) > 0) {
						// flip limits the buffer to the chars read, so only those are appended.
						buffer.flip();
						sb.append(buffer);
						buffer.clear();
					}
				} finally {
					in.close();
				}
				if (sb.length() > 0)
					text = sb.toString();
			}
		} catch (Exception ex) {
			LogUtil.writeLog("readFileInText - " + filepath, ex);
		}
		return text;
	}

	public static interface ReadLineListenner {
		public void readLine(String line) throws Exception;
	}

	/**
	 * Each line reaches the listener without its terminator; an exception from the listener stops
	 * reading and propagates.
	 */
	public static void readInLines(BufferedReader reader,
			ReadLineListenner readlistener) throws IOException, Exception {
		String line = null;
		while ((line = reader.readLine()) != null) {
			readlistener.readLine(line);
		}
	}

	/**
	 * Errors, including those thrown by the listener, are logged rather than rethrown, and a
	 * missing file is skipped without notice.
	 */
	public static void readFileInLines(String filepath,
			ReadLineListenner readlistener) {

		FileReader in;
		try {
			if (existsFile(filepath)) {
				in = new FileReader(filepath);
				try {
					readInLines(new BufferedReader(in), readlistener);
				} finally {
					in.close();
				}
			}
		} catch (Exception ex) {
			LogUtil.writeLog("readFileInLines - " + filepath, ex);
		}
	}

	/**
	 * Copies in 4 KB chunks until read reports no more bytes. The stream is left open for the
	 * caller.
	 */
	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int c = -1;
		byte[] b = new byte[1024 * 4];
		while ((c = in.read(b, 0, b.length)) > 0) {
			os.write(b, 0, c);
		}
		os.flush();
		return os.toByteArray();
	}

	/**
	 * Overwrites any existing file. The parent directory must already exist, which FileCache
	 * ensures with prepareDir.
	 */
	public static boolean writeFile(String filepath, InputStream in)
			throws IOException {
		if (!sdcard_ready)
			return false;
		FileOutputStream fs = new FileOutputStream(filepath);
		try {
			int c = -1;
			byte[] b = new byte[1024 * 4];
			while ((c = in.read(b, 0, b.length)) > 0) {
				fs.write(b, 0, c);
			}
			fs.flush();
		} finally {
			fs.close();
		}
		return true;
	}
	
	/**
	 * append chooses between adding to the end and replacing the content. Returns false when
	 * APP_DIR cannot be prepared.
	 */
	public static boolean writeAppFile(String filepath, String content, boolean append) throws IOException {
		if (prepareAppDir()) {
			filepath = combineAppDir(filepath);
			FileWriter out = new FileWriter(filepath, append);
			try {
				out.write(content);
			} finally {
				out.close();
			}
			return true;
		}
		return false;
	}

	/**
	 * Always appends, so repeated calls with one filename grow a single file under LOG_DIR.
	 */
	public static boolean writeAppLog(String filename, String content)
			throws IOException {
		if (prepareDir(LOG_DIR)) {
			String fullname = LOG_DIR + filename;
			FileWriter out = new FileWriter(fullname, true);
			try {
				out.write(content);
			} finally {
				out.close();
			}
			return true;
		}
		return false;
	}
	
	final static String INVALID_CHARS = "<>:*?\"|";
	/**
	 * Each character found in INVALID_CHARS becomes charSub, so "a:b?.txt" with '_' gives
	 * "a_b_.txt". '/' is not replaced, so directory parts survive, and input that
	 * StringUtil.isEmpty reports empty is returned as is.
	 */
	public static String qualifyFilename(String filename, char charSub) {
		if (StringUtil.isEmpty(filename))
			return filename;
		StringBuilder sb = new StringBuilder(filename.length());
		for (int i = 0; i < filename.length(); i++) {
			char ch = filename.charAt(i);
			if (INVALID_CHARS.indexOf(ch) >= 0)
				ch = charSub;
			sb.append(ch);
		}
		return sb.toString();
	}

}
