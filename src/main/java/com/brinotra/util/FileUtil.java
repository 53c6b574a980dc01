/*
 * Static helpers for files under an app folder on external storage, with a log subfolder and a
 * cache path. Paths are plain strings built by concatenation, and each directory constant ends
 * with a slash so file names can be appended directly. Most methods log failures and return null
 * or false; the writers that declare IOException let write errors escape. getFile, prepareDir and
 * writeFile, and every method that goes through them, first check sdcard_ready.
 */
package com.brinotra.util;

import android.os.Environment;

import com.brinotra.config.AppContext;
import com.brinotra.config.Config;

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

	/**
	 * 检查SD是否正常
	 * 
	 * @return
	 */
	public static boolean checkSD() {
		// sdcard是否可用
		String status = Environment.getExternalStorageState();
		// Only the mounted read-write state counts; a read-only mount returns false.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	public static String combineAppDir(String filename) {
		return APP_DIR + filename;
	}

	public static String combineCacheDir(String filename) {
		return CACHE_DIR + filename;
	}

	public static void deleteAppFile(String filename) {
		deleteFile(combineAppDir(filename));
	}

	public static void deleteFile(String path) {
		try {
			File f = new File(path);
			if (f.exists())
				f.delete();
		} catch (Exception e) {
			InnerLog.log(e);
		}
	}

	public static boolean existsFile(String path) {
		File file = new File(path);
		return file.exists();
	}

	public static File getAppFile(String filename) {
		return FileUtil.getFile(combineAppDir(filename));
	}
	
	/**
	 * 取目录
	 * @param path
	 * @return
	 */
	public static String getDir(String path) {
		if(path == null)
			return null;
		// Takes everything before the last slash, so "a/b/c.txt" gives "a/b" and a name with no
		// slash gives "".
		int i = path.lastIndexOf('/');
		return i < 0 ? "" : path.substring(0, i);
	}

	public static File getFile(String path) {
		File f = null;
		// Returns null when storage is not ready, when the file does not exist, or when the
		// existence check throws SecurityException.
		if (FileUtil.sdcard_ready) {
			f = new File(path);
			try {
				if (!f.exists())
					f = null;
			} catch (SecurityException e) {
				InnerLog.log(e);
				f = null;
			}
		}
		return f;
	}

	public static String getFilename(String path) {
		if(path == null)
			return null;
		int i = path.lastIndexOf('/');
		// For "a/b/c.txt" this yields "c.txt"; a path ending in a slash yields "".
		if (i >= 0)
			return path.substring(i + 1);
		return path;
	}

	public static String getTextFromAssets(String filename) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			InputStream is = AppContext.getContext().getAssets().open(filename);
			try {
				// Reads 1024-byte chunks until end of stream; toString decodes them with the
				// platform default charset.
				while (true) {
					int c = is.read(buf);
					if (c <= 0)
						break;
					bos.write(buf, 0, c);
				}
				bos.close();
				return bos.toString();
			} finally {
				is.close();
			}
		} catch (IOException e) {
			InnerLog.log(e);
		}
		return null;
	}

	/**
	 * 打开或创建一个文件
	 * 
	 * @param filepath
	 *            完整路径
	 * @return
	 */
	public static File openOrCreateFile(String filepath) {
		// Returns null when storage is not ready or the parent folder cannot be made; an existing
		// file comes back untouched, not truncated.
		if(prepareDir(getDir(filepath))){
			File file = new File(filepath);
			try {
				if (file.exists() || file.createNewFile())
					return file;
			} catch (Exception e) {
				InnerLog.log(e);
			}
		}
		return null;
	}

	public static boolean prepareAppDir() {
		return prepareDir(APP_DIR);
	}
	
	/**
	 * 创建目录
	 * @param dirPath
	 * @return
	 */
	public static boolean prepareDir(String dirPath) {
		if (!FileUtil.sdcard_ready)
			return false;
		File dir = new File(dirPath);
		// An existing directory counts as success; otherwise mkdirs creates every missing parent.
		if (dir.exists())
			return true;
		try {
			return dir.mkdirs();
		} catch (Exception e) {
			InnerLog.log(e);
			return false;
		}
	}

	/**
	 * 文件名称合法化
	 * @param filename
	 * @param replaceChar 替换非法名称的字符
	 * @return
	 */
	public static String qualifyFilename(String filename, char replaceChar){
		if(StringUtil.isEmpty(filename)){
			return filename;
		}
		StringBuilder sb = new StringBuilder(filename.length());
		for (int i = 0; i < filename.length(); i++) {
			char c = filename.charAt(i);
			// Characters from the forbidden set become replaceChar, so "a:b?" with '_' becomes
			// "a_b_"; every other character passes through.
			if(!(("<>:*?\"|".indexOf(c) < 0))){
				c = replaceChar;
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * 读取文件内容的文本
	 * 
	 * @param filename
	 * @return
	 */
	public static String readAppFileInText(String filename) {
		return readFileInText(combineAppDir(filename));
	}

	public static byte[] readFileInBytes(String path) {
		try {
			// A missing file and any exception both end in null.
			if (existsFile(path)) {
				FileInputStream f = new FileInputStream(path);
				try {
					return readStream(f);
				} finally {
					f.close();
				}
			}
		} catch (Exception e) {
			InnerLog.log(e);
		}
		return null;
	}

	public static void readFileInLines(String filepath, ReadLineListenner listenner) {
		try {
			if (existsFile(filepath)) {
				FileReader fr = new FileReader(filepath);
				try {
					BufferedReader br = new BufferedReader(fr);
					// Lines reach the listener in file order without terminators; closing the
					// FileReader also ends the BufferedReader built on it.
					readInLines(br, listenner);
				} finally {
					fr.close();
				}
			}
		} catch (Exception e) {
			LogUtil.writeLog("readFileInLines - " + filepath, e);
		}
	}

	/**
	 * 读取文件内容的文本
	 * 
	 * @param filepath
	 * @return
	 */
	public static String readFileInText(String filepath) {
		try {
			if (existsFile(filepath)) {
				CharBuffer cb = CharBuffer.allocate(1024);
				StringBuilder sb = new StringBuilder();
				FileReader fr = new FileReader(filepath);
				try {
					int c;
					// Flip exposes the chars just read, and clear readies the buffer for the next
					// 1024-char chunk.
					while ((c = fr.read(cb)) > 0) {
						cb.flip();
						sb.append(cb);
						cb.clear();
					}
				} finally {
					fr.close();
				}
				// An empty file gives null, the same as a missing one.
				return sb.length() > 0 ? sb.toString() : null;
			}
		} catch (Exception e) {
			LogUtil.writeLog("readFileInText - " + filepath, e);
		}
		return null;
	}

	/**
	 * 逐行读取
	 * 
	 * @param br
	 * @param listenner
	 * @throws IOException
	 */
	public static void readInLines(BufferedReader br, ReadLineListenner listenner) throws IOException {
		String line;
		while ((line = br.readLine()) != null) {
			listenner.readLine(line);
		}
	}

	// 输入流读取数据
	public static byte[] readStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int dataSize = 0;
		while ((dataSize = inputStream.read(buffer, 0, 4096)) > 0) {
			outputStream.write(buffer, 0, dataSize);
		}
		outputStream.flush();
		return outputStream.toByteArray();
	}

	/**
	 * 保存文件
	 * 
	 * @param filename
	 *            文件名
	 * @param contents
	 *            文件内容
	 * @param append
	 *            true:续写，false，重写
	 * @return
	 * @throws IOException
	 */
	public static boolean writeAppFile(String filename, String contents, boolean append) throws IOException {
		if (prepareAppDir()) {
			String path = combineAppDir(filename);
			FileWriter fw = new FileWriter(path, append);
			try {
				fw.write(contents);
			} finally {
				fw.close();
			}
			return true;
		}
		return false;
	}

	/**
	 * 写日志
	 * 
	 * @param filename
	 * @param contents
	 * @return
	 * @throws IOException
	 */
	public static boolean writeAppLog(String filename, String contents) throws IOException {
		if (prepareDir(LOG_DIR)) {
			String path = LOG_DIR + filename;
			// The file is always opened in append mode, so each call adds to the same log file.
			FileWriter fw = new FileWriter(path, true);
			try {
				fw.write(contents);
			} finally {
				fw.close();
			}
			return true;
		}
		return false;
	}

	/**
	 * 写文件
	 * 
	 * @param filepath
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	public static boolean writeFile(String filepath, InputStream inputStream) throws IOException {
		if (!sdcard_ready)
			return false;
		// Unlike the other writers this does not create the parent folder, and inputStream is left
		// open for the caller to close.
		FileOutputStream fos = new FileOutputStream(filepath);
		try {
			int dataSize = 0;
			byte[] buffer = new byte[4096];
			while ((dataSize = inputStream.read(buffer, 0, 4096)) > 0) {
				fos.write(buffer, 0, dataSize);
			}
			fos.flush();
		} finally {
			fos.close();
		}
		return true;
	}

	public static final File EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory();
	/**
	 * Static fields initialise in textual order, so LOG_DIR must stay below APP_DIR; because
	 * APP_DIR is not final, reassigning it later leaves LOG_DIR unchanged.
	 */
	public static String APP_DIR = Environment.getExternalStorageDirectory() + "/" + Config.AppDirName + "/";
	public static final String LOG_DIR = APP_DIR + "Log/";
	public static String CACHE_DIR = Environment.getDownloadCacheDirectory() + "/" + Config.AppDirName + "/";

	/**
	 * Evaluated once when the class loads; a later mount or removal is not seen unless this field
	 * is reassigned.
	 */
	public static boolean sdcard_ready = checkSD();

	/**
	 * 读取文件每条数据后面的操作
	 */
	public interface ReadLineListenner {
		public void readLine(String s);
	}
}
