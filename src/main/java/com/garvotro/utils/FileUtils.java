/*
 * Formats byte counts as short size strings, reads a file's size through its input stream channel,
 * and appends text lines to files. getSaveFilePath joins the external storage root with the
 * changeable FilePath, and the two-argument writeFile appends there.
 */
package com.garvotro.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;

public class FileUtils {

	public static final String FileDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public static String FilePath = "scanresult.txt";
	
	/**
	 * 转换文件大小
	 */
	public static String FormetFileSize(long fileS) {// 转换文件大小
		// Units step by 1024: 1536 is below 1048576, so it becomes 1536/1024 = 1.5, printed "#.00"
		// as "1.50K"; values under 1 print with no leading digit, so 0 gives ".00B".
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}

	/**
	 * 获取指定文件大小
	 * 
	 * @throws IOException
	 */
	public static long getFileSizes(File f) throws IOException {
		long size = 0;
		// A missing file returns 0 without opening a stream.
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			try {
				// The channel size is the whole file, whatever has been read before.
				size = fis.getChannel().size();
			} finally {
				fis.close();
			}
		}
		return size;
	}

	public static long getFileSizes(String path) throws IOException {
		File f = new File(path);
		return getFileSizes(f);
	}

	public static String getSaveFilePath() {
		return FileDir + File.separator + FilePath;
	}

	public static boolean writeFile(Context context, String str) {
		return writeFile(context, getSaveFilePath(), str);
	}

	public static boolean writeFile(Context context, String fileName, String str) {
		BufferedWriter writer = null;
		try {
			File file = new File(fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(fileName, true)));
			writer.write(str);
			writer.write("\n");
			// Closing here flushes the buffer, so a close failure makes the method return false.
			writer.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// This runs even after the close in the try; closing an already closed writer again
			// has no effect.
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
