/*
 * Keeps app-wide state in one Application object that other code reaches through the static
 * getInstance: the current mall, an indoor locator, the last outdoor position and city, the
 * ordering menu cache and cart, and two version-check flags. onCreate stores the instance before
 * anything else, so getInstance returns null until the system has created the application.
 */
package com.brinotra.activity;

import android.app.Application;

import com.brinotra.entity.MallInfo;
import com.brinotra.util.CrashHandler;
import com.brinotra.util.LocalData;
import com.garvotro.api.GarvoTroManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序:保存全局的商场信息、室内定位、点菜缓存和启动标志
 */
public class BrinotraApplication extends Application {

	private static BrinotraApplication instance;

	/** 当前商场信息,首页加载后写入 */
	public MallInfo mallInfo;
	/** 室内(Wi-Fi)定位 */
	public GarvoTroManager locManager;
	/** 室外定位结果 */
	public boolean isLoction;
	public double localLat;
	public double localLng;
	public String localCity = "";
	/** 点菜:菜单缓存和购物车 */
	public JSONArray jsonItemArray;
	public List<JSONObject> shoppingCarList = new ArrayList<JSONObject>();

	/**
	 * These flags are false until set and are reached only through the getters and setters below.
	 */
	private boolean isCheckVersion;
	private boolean isNewVersion;

	public static BrinotraApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CrashHandler.getInstance().init(this);
		localCity = new LocalData(this).getCity();
		locManager = GarvoTroManager.createGarvoTroManager(this, getString(R.string.app_id), false);
	}

	public boolean getIsCheckVersion() {
		return isCheckVersion;
	}

	public void setIsCheckVersion(boolean isCheckVersion) {
		this.isCheckVersion = isCheckVersion;
	}

	public boolean getIsNewVersion() {
		return isNewVersion;
	}

	public void setIsNewVersion(boolean isNewVersion) {
		this.isNewVersion = isNewVersion;
	}
}
