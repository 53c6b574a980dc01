/*
 * Runs an external command as a child process and returns everything it wrote to standard output
 * and standard error as one string. The result is empty when no working directory is given or when
 * starting or reading fails.
 */
package com.garvotro.utils;

import java.io.File;
import java.io.InputStream;

public class CMDExecutor {

    /**
     * 执行命令并且输出结果
     */
    public synchronized String run(String[] cmd, String workdirectory) {
        String result = "";
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            InputStream in = null;
            // 设置一个路径
            if (workdirectory != null) {
                // 设置工作目录
                builder.directory(new File(workdirectory));
                // 合并标准错误和标准输出
                builder.redirectErrorStream(true);
                // 启动一个新进程
                Process process = builder.start();

                // 读取进程标准输出流
                in = process.getInputStream();
                byte[] re = new byte[1024];
                int len;
                // Reads until end of stream, so the call blocks until the process closes its
                // output.
                while ((len = in.read(re)) != -1) {
                    result = result + new String(re, 0, len);
                }
            }
            // 关闭输入流
            if (in != null) {
                in.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

}
