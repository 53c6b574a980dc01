package com.garvotro.api;

/**
 * 设置参数的可选对象
 * 
 */
public class GarvoTroLocationOption$Builder {
	/**
	 * These initial values are the defaults used by createDefaultOption(). No setter checks its
	 * value, so, for example, minScanLevel can be set above maxScanLevel.
	 */
	boolean cacheOnDisc = false;
	boolean autoEnableWifi = true;
	float minScanLevel = -80;
	float maxScanLevel = -20;
	long scanInterval = 200;
	int scanMaxCount = 10;
	String baseUrl = "http://203.0.113.10:81/";
	long notifyMillis = 1000L;
	double measureValue = 1.42;
	int filterMode = 911;
	boolean activeMode = false;


	/**
	 * @param baseUrl
	 *            the baseUrl to set
	 */
	public GarvoTroLocationOption$Builder baseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		return this;
	}

	public GarvoTroLocationOption build() {
		// Each call copies the builder's current values into a new option, so one builder can be
		// changed and built again.
		return new GarvoTroLocationOption(this, (byte) 0);
	}


	/**
	 * cacheOnDisc and disableAuthWifi only switch their flag one way. A builder cannot switch it
	 * back.
	 */
	public GarvoTroLocationOption$Builder cacheOnDisc() {
		this.cacheOnDisc = true;
		return this;
	}
	

	public GarvoTroLocationOption$Builder disableAuthWifi() {
		this.autoEnableWifi = false;
		return this;
	}

	/**
	 * @param filterMode
	 *            the filterMode to set
	 */
	public GarvoTroLocationOption$Builder filterMode(int filterMode) {
		this.filterMode = filterMode;
		return this;
	}

	/**
	 * 设置最大信号强度
	 * 
	 * @param level
	 */
	public GarvoTroLocationOption$Builder maxScanLevel(float level) {
		this.maxScanLevel = level;
		return this;
	}

	/**
	 * @param measureValue
	 *            the measureValue to set
	 */
	public GarvoTroLocationOption$Builder measureValue(double measureValue) {
		this.measureValue = measureValue;
		return this;
	}

	/**
	 * 设置最小信号强度
	 * 
	 * @param level
	 */
	public GarvoTroLocationOption$Builder minScanLevel(float level) {
		this.minScanLevel = level;
		return this;
	}

	/**
	 * @param notifyMillis
	 *            the notifyMillis to set
	 */
	public GarvoTroLocationOption$Builder notifyMillis(long notifyMillis) {
		this.notifyMillis = notifyMillis;
		return this;
	}


	/**
	 * 设置扫描间隔
	 * 
	 * @param interval
	 */
	public GarvoTroLocationOption$Builder scanInterval(long interval) {
		this.scanInterval = interval;
		return this;
	}

	/**
	 * 设置最大缓存扫描数
	 * 
	 * @param maxCount
	 */
	public GarvoTroLocationOption$Builder scanMaxCount(int maxCount) {
		this.scanMaxCount = maxCount;
		return this;
	}

	/**
	 * @param activeMode the activeMode to set
	 */
	public GarvoTroLocationOption$Builder setActiveMode(boolean activeMode) {
		this.activeMode = activeMode;
		return this;
	}
}
