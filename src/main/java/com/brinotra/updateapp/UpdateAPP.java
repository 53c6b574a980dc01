/*
 * Checks a server for a newer build of the running app, prompts the user, downloads the package
 * and hands it to the system installer. checkIsNew or appUpdate post a request whose reply arrives
 * in mHandler as CHECK_UPDATE_APP or UPDATE_APP. The handler parses the JSON, stores url, apkName,
 * message text and version name in fields, compares version numbers and may show alertDialog.
 * Accepting the dialog creates a progress notification and runs download on a background thread,
 * which posts progress, failure and finish messages back to mHandler. Finishing leads to
 * installAPK, which installs only an archive signed like this app.
 */
package com.brinotra.updateapp;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.util.Constant;
import com.brinotra.util.LocalData;
import com.brinotra.util.WebAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAPP {

	/**
	 * Shared with the button and key listeners built in alertDialog; they read it at click time,
	 * after the dialog has been created and stored here.
	 */
	AlertDialog alertDialog;
	public final static int CHECK_UPDATE_APP = 10;
	public final static int UPDATE_APP = 11;
	/**
	 * Set from the server reply and reset to null when the name would leave the download
	 * directory; download, checkIsDown and installAPK append it to util.getPath(), and
	 * checkVersion passes it to util.delAPK.
	 */
	private String apkName = null;
	private NotificationManager notificationManager;
	private Notification notification;
	private Context context;
	private String url;
	private DownFile task;
	private UpdateAppUtil util;
	Message msg = null;
	private String msgStr;
	public interface CheckCode {
		public void noUpdate();
	}

	private CheckCode mCheckCode;

	public void setCheckCode(CheckCode checkCode) {
		this.mCheckCode = checkCode;
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * creates UpdateAPP; every message, including those posted by the download thread, is handled
	 * on that thread, which keeps dialog and notification changes there.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			JSONObject jsonObject;
			String mv = null, serverVersionName = null;
			Bundle b = msg.getData();
			switch (msg.what) {
			case CHECK_UPDATE_APP:
				try {
					// Keys by use: mv feeds checkMinVersion, v feeds checkVersion, u the download
					// url, n the file name, c the dialog text, vn the shown version, mc the
					// forced-update text. A missing key throws JSONException, which is caught, and
					// no dialog appears.
					jsonObject = new JSONObject(b.getString("str"));
					mv = jsonObject.getString("mv");
					serverVersionName = jsonObject.getString("v");
					url = jsonObject.getString("u");
					apkName = jsonObject.getString("n");
					// A name such as ../x.apk would resolve outside util.getPath(), so the reply
					// is dropped and apkName cleared before any dialog can start a download.
					if (!isInDownloadDir(apkName)) {
						apkName = null;
						break;
					}
					msgStr = jsonObject.getString("c");
					newVersionName = jsonObject.getString("vn");
					// The result is unused here; the call runs for its side effects, setting the
					// application's new-version flag or deleting the stored APK when the versions
					// are equal.
					checkVersion(serverVersionName);
					// Prompts at most once per day-of-month value, because alertDialog stores
					// today's day number and checkDate compares against it.
					if (checkDate()) {
						// A minimum at or above the installed versionCode makes the update
						// mandatory, e.g. mv 11 with versionCode 11 shows the forced dialog with
						// the mc text.
						if (checkMinVersion(mv)) {
							//当前版本不高于最低支持版本，必须升级
							msgStr = jsonObject.getString("mc");
							alertDialog(true);
						} else if(checkVersion(serverVersionName)) {
							alertDialog(false);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case UPDATE_APP:
				try {
					jsonObject = new JSONObject(b.getString("str"));
					mv = jsonObject.getString("mv");
					serverVersionName = jsonObject.getString("v");
					url = jsonObject.getString("u");
					apkName = jsonObject.getString("n");
					if (!isInDownloadDir(apkName)) {
						apkName = null;
						break;
					}
					msgStr = jsonObject.getString("c");
					newVersionName = jsonObject.getString("vn");
					// Unlike CHECK_UPDATE_APP, this branch skips the daily limit and the
					// minimum-version rule, and reports the no-update case through the callback
					// set by appUpdate.
					if(checkVersion(serverVersionName)){
						alertDialog(false);
					}else{
						mCheckCode.noUpdate();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Constant.INSTALL_APK:
				System.out.println("安装");
				installAPK();
				break;
			case Constant.UPDATE_PROGRESS:
				updateProgress();
				break;
			case Constant.IS_CONN:
				isConn();
				break;
			// Posted by download when the downloader throws; only the title text changes, and the
			// last percentage stays visible.
			case -1:
				notification.contentView.setTextViewText(
						R.id.notificationTitle, b.getString("error"));
				notificationManager.notify(123456789, notification);
				break;
			// The ints are widened to long before multiplying by 100, so size*100 cannot overflow;
			// e.g. 512000 of 2048000 bytes gives 25%. A zero size or length changes nothing,
			// avoiding division by zero.
			case 1:
				long size = b.getInt("size");
				long length = b.getInt("length");
				if (size != 0 && length != 0) {
					long sub = size * 100 / length;
					if (sub == 100) {
						notification.contentView.setTextViewText(
								R.id.notificationTitle, "下载完成 ");
					} else {
						notification.contentView.setTextViewText(
								R.id.notificationTitle, "正在下载");
					}
					notification.contentView.setTextColor(
							R.id.notificationTitle, 0xffffffff);
					notification.contentView.setTextViewText(
							R.id.notificationPercent, sub + "%");
					notification.contentView.setProgressBar(
							R.id.notificationProgress, 100, (int) sub, false);
					notificationManager.notify(123456789, notification);
				}
			}
		}

	};

	/**
	 * Must run on a thread with a Looper, since mHandler is created while this constructor runs.
	 */
	public UpdateAPP(Context context) {
		this.context = context;
		util = new UpdateAppUtil(context);
	}

	/**
	 * Replies arrive as UPDATE_APP; checkCode is kept because that branch calls noUpdate when the
	 * server version is not newer. The request sends an empty parameter list.
	 */
	public void appUpdate(CheckCode checkCode) {
		this.mCheckCode = checkCode;
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		new WebAPI(context).postData(UPDATE_APP, mHandler,
				"http://api.updates.example/app/GetAPKVers", list);
	}

	/**
	 * Replies arrive as CHECK_UPDATE_APP, a branch that never calls the callback.
	 */
	public void checkIsNew() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		new WebAPI(context).postData(CHECK_UPDATE_APP, mHandler,
				"http://api.updates.example/app/GetAPKVers", list);
	}

	/**
	 * Returns true unless the stored value equals today's day of the month from Date.getDate,
	 * which runs from 1 to 31; an empty stored value counts as 0 and so always allows a prompt.
	 */
	private boolean checkDate() {
		int localDate = 0;
		if (!TextUtils.isEmpty(new LocalData(context).getUpdateDate())) {
			localDate = Integer.parseInt(new LocalData(context)
					.getUpdateDate());
		}
		int date = new Date().getDate();
		if (localDate == date) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Lets isConn start at most one download; it turns false once a network is found, even when
	 * the connected type is -1 and nothing is started.
	 */
	boolean bool = true;

	/**
	 * Polls once per second by re-posting IS_CONN to mHandler until util reports a network.
	 */
	public void isConn() {
		if (bool) {
			System.out.println("util.isNetworkConnected():"
					+ util.isNetworkConnected());
			if (util.isNetworkConnected()) {
				if (util.getConnectedType() != -1) {
					creatNotification();
					download();
				}
				bool = false;
			} else {
				mHandler.sendEmptyMessageDelayed(Constant.IS_CONN, 1000);
			}
		}
	}

	private String fileName = null;

	/**
	 * Reads the version name inside the already downloaded archive; a missing or unparsable file
	 * gives false, otherwise true only when it equals serverName.
	 */
	public boolean checkIsDown(String serverName) {
		String clientFileName = util.getPath() + apkName;
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(clientFileName,
				PackageManager.GET_ACTIVITIES);
		if (info == null) {
			return false;
		} else {
			String clientVersionName = info.versionName.toString();
			if (!clientVersionName.equals(serverName)) {
				return false;
			} else {
				return true;
			}

		}
	}
    String newVersionName="";
	/**
	 * Both values are parsed as float: v "12" against versionCode 11 gives 12.0 > 11.0, so the
	 * application flag is set and true returned. An equal value deletes the stored APK, and a
	 * lower value or a missing package returns false.
	 */
	public boolean checkVersion(String serverVersionName) {
		PackageManager packageManager = context.getApplicationContext()
				.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
			int localVersion = packInfo.versionCode;
			String clientVersionName = localVersion + "";
			System.out.println("serverVersionName:" + serverVersionName
					+ ":clientVersionName:" + clientVersionName);
			if (Float.parseFloat(serverVersionName) > Float.parseFloat(clientVersionName)) {
				BrinotraApplication.getInstance().setIsNewVersion(true);
				return true;
			} else if (Float.parseFloat(serverVersionName) == Float.parseFloat(clientVersionName)) {
				util.delAPK(apkName);
				return false;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A null or empty min returns false. Otherwise true when min is at or above the installed
	 * versionCode, so mv 10 with versionCode 11 returns false.
	 */
	public boolean checkMinVersion(String min) {
		boolean flag = false;
		if (!TextUtils.isEmpty(min)) {
			PackageManager packageManager = context.getApplicationContext()
					.getPackageManager();
			PackageInfo packInfo;
			try {
				packInfo = packageManager.getPackageInfo(
						context.getPackageName(), 0);
				int localVersion = packInfo.versionCode;
				String clientVersionName = localVersion + "";
				System.out.println("min:" + min + ":clientVersionName:"
						+ clientVersionName);
				if (Float.parseFloat(min) >= Float
						.parseFloat(clientVersionName)) {
					
					flag=true;
				} 
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return flag;
	
	}

	/* ---通知操作--- */
	public void creatNotification() {
		// Restores the percentage saved by util, e.g. size 300 and length 1200 gives 25. Id
		// 123456789 is shared by every progress and error update, so each one replaces this
		// notification.
		long size=0;
		if(util.readSize("size")!=0&&util.readSize("length")!=0){
			size=util.readSize("size") * 100 / util
					.readSize("length");
		}

		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.icon,BrinotraApplication.getInstance().mallInfo.getName()+"升级",System.currentTimeMillis());
		notification.contentView=new RemoteViews(context.getPackageName(),R.layout.notification_item);
		notification.contentView.setTextViewText(R.id.notificationPercent,
				size+ "%");
		notification.contentView.setProgressBar(
				R.id.notificationProgress, 100,
				(int) size, false);
		
		// The content intent wraps an empty Intent with no target component.
		Intent intent = new Intent();
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notification.contentIntent = pIntent;
        notificationManager.notify(123456789, notification);
	}

	/**
	 * Takes the percentage from task's downloaded size and length rather than from a message; zero
	 * values leave the notification unchanged.
	 */
	public void updateProgress() {
		long size = 0;
		long length = 0;
		size = task.getDownSize();
		length = task.getLength();
		if (size != 0 && length != 0) {
			long sub = task.getDownSize() * 100 / task.getLength();
			if (sub == 100) {
				notification.contentView.setTextViewText(R.id.notificationTitle,
						"下载完成 ");
			} else {
				notification.contentView.setTextViewText(R.id.notificationTitle,
						"正在下载");
			}
			notification.contentView.setTextColor(R.id.notificationTitle,
					0xffffffff);
			notification.contentView.setTextViewText(
					R.id.notificationPercent, sub + "%");
			notification.contentView.setProgressBar(
					R.id.notificationProgress, 100, (int) sub, false);
			notificationManager.notify(123456789, notification);
		}
	}


	/* 安装 */
	public void installAPK() {
		// Installs only when the archive's package name and signatures match this app; otherwise
		// it returns without telling the user.
		if (!isSignedLikeThisApp(util.getPath() + apkName)) {
			return;
		}
		Uri uri = Uri.fromFile(new File(util.getPath() + apkName));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because context need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Canonical paths resolve .. and symbolic links, so this passes only for a file directly
	 * inside the download directory: base /sdcard/dl/ with ../a.apk gives parent /sdcard and
	 * fails, as does sub/a.apk. Null input or an IOException also fails.
	 */
	private boolean isInDownloadDir(String name) {
		String base = util.getPath();
		if (name == null || base == null) {
			return false;
		}
		try {
			File dir = new File(base).getCanonicalFile();
			File target = new File(base + name).getCanonicalFile();
			return dir.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Arrays.equals compares the signature arrays element by element in order. An archive with no
	 * readable signatures, another package name, or a NameNotFoundException gives false.
	 */
	private boolean isSignedLikeThisApp(String path) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path,
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return context.getPackageName().equals(archive.packageName)
					&& Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Runs the downloader off the calling thread and reports only through mHandler: what 1 for
	 * progress, INSTALL_APK on finish, and -1 with an error text on any exception.
	 */
	public void download() {
		new Thread(new Runnable() {
			public void run() {
				fileName = util.getPath();
				if (fileName != null) {
					File pathCheck = new File(fileName);
					// Creates the download directory on first use so the downloader can write into
					// it.
					if (!pathCheck.exists()) {
						pathCheck.mkdirs();
					}
				}
				fileName = fileName + apkName;
				FileDownloader downer = new FileDownloader(context, url,
						fileName, 1);
				try {
					downer.download(new DownloadProgressListener() {
						public void onDownloadSize(int size, int length) {
							Message msg = new Message();
							msg.what = 1;
							msg.getData().putInt("size", size);
							msg.getData().putInt("length", length);
							mHandler.sendMessage(msg);
						}

						public void onFinish() {
							System.out.println("准备安装");
							Message msg = new Message();
							msg.what = Constant.INSTALL_APK;
							mHandler.sendMessage(msg);
						}
					});
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = -1;
					msg.getData().putString("error", "下载失败");
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * bool true marks a forced update. Today's day number is stored first, so checkDate blocks
	 * further automatic prompts that day even if the dialog is dismissed.
	 */
	public void alertDialog(boolean bool) {
		new LocalData(context).setUpdateDate(new Date().getDate() + "");
		int j = util.getConnectedType();
		String title = "";
		// Connection type -1 leaves the title empty; a type above 1 shows a mobile data cost
		// warning, and other values the plain new-version title.
		if (j != -1) {
			if (j > 1) {
				title = "未使用wifi,升级可能产生费用是否继续更新？";
			} else {
				title = "发现新版本啦!";
			}
		}
		 View view = LayoutInflater.from(context).inflate(R.layout.update_app,
		 null);
		 TextView titleTv = (TextView) view.findViewById(R.id.update_title);
		TextView msg = (TextView) view.findViewById(R.id.update_msg);
		 TextView code = (TextView) view.findViewById(R.id.update_code);
		TextView update = (TextView) view.findViewById(R.id.update_update);
		TextView exit = (TextView) view.findViewById(R.id.update_exit);

		titleTv.setText(title);
		msg.setText(msgStr);
		code.setText("版本号:"+newVersionName);
		update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				creatNotification();
				download();
				alertDialog.dismiss();
			}
		});
		// A forced update hides the exit button, so updating is the only choice offered.
		if(bool){
			exit.setVisibility(View.GONE);
		}
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setView(view);
		alertDialog = alert.create();
		alertDialog.show();
		// Applied after show: an outside touch no longer closes the dialog, and the back key ends
		// the whole process with System.exit(0).
		if(bool){
			alertDialog.setCanceledOnTouchOutside(false);
			// 强制升级时按返回键直接退出应用
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						System.exit(0);
					}
					return false;
				}
			});
		}
	}
}
