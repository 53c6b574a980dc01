/*
 * Process-wide holder for the application context and the user and application ids. init must run
 * first: until then getInstance returns null and getContext throws. init also copies the app id
 * and name into the static Config settings.
 */
package com.brinotra.config;

import android.content.Context;
import android.os.Handler;

import com.brinotra.util.FileUtil;
import com.brinotra.util.LogUtil;
import com.brinotra.util.StringUtil;

public class AppContext {
	static AppContext instance;

	Context mContext;
	String userId = "";
	String applicationId = "";

	private AppContext(Context context) {
		this.mContext = context;
	}

	public static AppContext getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.mContext;
	}

	public static void init(Context context,int appId,String appName) {
		instance = new AppContext(context);
		Config.AppId = appId;
		
		// An empty name leaves the default app, directory and database names in place.
		if(!StringUtil.isEmpty(appName)) {
			Config.AppName = appName;
			Config.AppDirName = appName;
			Config.AppDbName = appName;
		}
	}

	public void asyncPrepare(final Handler handler, final int stage) {

	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getUserId() {
		return userId;
	}

	public boolean prepare() {
		boolean isSuccess = false;

		ConfigLineReader reader = new ConfigLineReader();
		// Config file lines are handed to ConfigLineReader; a read failure is logged and does not
		// stop the method.
		String configFile = FileUtil.combineAppDir("brarebex.mc");
		try {
			FileUtil.readFileInLines(configFile, reader);
		} catch (Exception e) {
			LogUtil.writeLog("Failed to LoadConfigFromLocal - " + configFile, e);
		}

		StringBuilder info = new StringBuilder();
		// The settings summary is written to the log after the read attempt, whether or not that
		// attempt succeeded.
		info.append("SDKVersion=1.0.1008")
				.append("\nAppId=").append(Config.AppId)
				.append("\nAppName=").append(Config.AppName)
				.append("\nLocInterval=").append(Config.LocIntervalPerRequest)
				.append("\nLocFilter=").append(Config.LocFilterStrength)
				.append("\nRouteMode=").append(Config.RoutingMode)
				.append("\nLogo=").append(Config.LogoBaseUrl);
		LogUtil.writeLog(info.toString());
		
		return isSuccess;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
