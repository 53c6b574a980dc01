package com.brinotra.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 崩溃日志:未捕获的异常写入应用私有目录下的崩溃文件(Common.getCrashFile()),再交给原来的处理器;
 * 下次启动时由 sendPreviousReportsToServer 上报并删除。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;
	/** True while a send is running, so repeated focus changes start no second upload. */
	private volatile boolean sending = false;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/** Installs this handler once; the handler found before it gets every exception afterwards. */
	public void init(Context context) {
		this.context = context.getApplicationContext();
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveReport(thread, ex);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveReport(Thread thread, Throwable ex) throws Exception {
		if (context == null) {
			return;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("time:" + new Date() + " thread:" + thread.getName());
		pw.println("device:" + Build.MODEL + " sdk:" + Build.VERSION.SDK_INT);
		ex.printStackTrace(pw);
		pw.println();
		pw.close();
		FileOutputStream out = context.openFileOutput(Common.getCrashFile(),
				Context.MODE_APPEND);
		out.write(sw.toString().getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Posts the saved reports on a worker thread and deletes the file once the server has
	 * answered. Returns at once when nothing is saved or a send is already running.
	 */
	public void sendPreviousReportsToServer() {
		if (context == null || sending) {
			return;
		}
		final File file = new File(context.getFilesDir(), Common.getCrashFile());
		if (!file.exists()) {
			return;
		}
		sending = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileInputStream in = new FileInputStream(file);
					String report = new String(FileUtil.readStream(in), "UTF-8");
					in.close();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("e", report));
					String ret = new WebAPI(context).postData(params,
							"https://api.shopping-service.example/app/LogSystemError");
					// Client-side failures (no network, timeout, HTTP error) come back as a
					// negative m; the report is then kept for the next try.
					if (ret != null && new JSONObject(ret).optInt("m", 0) >= 0) {
						file.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					sending = false;
				}
			}
		}).start();
	}
}
