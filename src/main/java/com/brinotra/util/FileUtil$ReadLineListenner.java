package com.brinotra.util;

/**
 * 读取文件每条数据后面的操作
 */
public interface FileUtil$ReadLineListenner {
	public void readLine(String s);
}
