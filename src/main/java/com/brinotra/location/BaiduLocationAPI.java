/*
 * Wraps a LocationClient as a process-wide singleton. Construction registers an inner listener and
 * applies options once, and requestLocationInfo starts the client and stores a callback. Each fix
 * the client reports is kept in mBDLocation and passed to that callback.
 */
package com.brinotra.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brinotra.util.Common;

public class BaiduLocationAPI {
	private static BaiduLocationAPI single = null;
	private Context mContext;
	public BDLocation mBDLocation = null;

	public SuccessLocationListenner mSLListenner;
	private LocationClient mLocClient;

	private BaiduLocationAPI(Context context) {
		mContext = context;
		mLocClient = new LocationClient(context);
		mLocClient.registerLocationListener(new MyLocationListenner());

		setLocationOption();
	}

	/**
	 * Only the first call uses its context; later calls return the same instance and ignore their
	 * argument.
	 */
	public static synchronized BaiduLocationAPI getInstance(Context context) {
		if (single == null) {
			single = new BaiduLocationAPI(context);
		}
		return single;
	}

	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setServiceName("com.baidu.location.service_v2.9"); // 设置定位服务的版本
		option.setPoiExtraInfo(true);
		option.setAddrType("all");
		option.setScanSpan(1); // 设置扫描间隔，单位是毫秒，当<1000(1s)时，定时定位无效
		option.setPriority(LocationClientOption.NetWorkFirst); // 设置网络优先
		option.setPoiNumber(10); // 最多返回POI个数
		option.disableCache(true); // 禁止启用缓存定位
		mLocClient.setLocOption(option);
	}

	/**
	 * 获取位置信息，位置信息为百度获取
	 * 
	 * @param listener
	 *            成功获取到位置信息后的回调接口
	 */
	public void requestLocationInfo(SuccessLocationListenner listener) {
		// Without a connection per Common.isConnect, nothing starts, the listener is not stored
		// and no callback follows.
		if (Common.isConnect(mContext)) {
			mLocClient.start();
			mLocClient.requestLocation();
			// Replaces any earlier callback, so only the latest one receives fixes.
			mSLListenner = listener;
		}
	}

	public void stop() {

		mLocClient.stop();

	}

	/**
	 * 成功获取到位置信息后的回调接口
	 * 
	 */
	public interface SuccessLocationListenner {
		/**
		 * 获取到位置的监听
		 * 
		 * @param location
		 *            位置信息
		 */
		public void onReceiveLocation(BDLocation location);
	}

	/**
	 * 实现定位监听接口
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Stored even when no callback is registered, so the last fix stays readable from the
			// field.
			mBDLocation = location;
			if (mSLListenner != null) {
				mSLListenner.onReceiveLocation(location);
			}
		}

		/**
		 * POI results take the same path as plain fixes and also overwrite mBDLocation.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
			mBDLocation = poiLocation;
			if (mSLListenner != null) {
				mSLListenner.onReceiveLocation(poiLocation);
			}
		}
	}

}
