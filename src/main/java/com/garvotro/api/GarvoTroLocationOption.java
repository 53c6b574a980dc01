package com.garvotro.api;

/**
 * Read-only settings copied from a GarvoTroLocationOption$Builder. There are no setters, so
 * changing a setting means building a new option.
 */
public class GarvoTroLocationOption {

	private GarvoTroLocationOption(GarvoTroLocationOption$Builder builder) {
		// Some builder fields have different names here: cacheOnDisc becomes cachePolicy,
		// minScanLevel becomes minLevel, and maxScanLevel becomes maxLevel.
		this.cachePolicy = builder.cacheOnDisc;
		this.autoEnableWifi = builder.autoEnableWifi;
		this.minLevel = builder.minScanLevel;
		this.maxLevel = builder.maxScanLevel;
		this.scanInterval = builder.scanInterval;
		this.scanMaxCount = builder.scanMaxCount;
		this.baseUrl = builder.baseUrl;
		this.measureValue = builder.measureValue;
		this.notifyMillis = builder.notifyMillis;
		this.filterMode = builder.filterMode;
		this.activeMode = builder.activeMode;
	}

	/**
	 * build() calls this package-private constructor. The byte argument is ignored, and the
	 * private constructor does the copying.
	 */
	GarvoTroLocationOption(GarvoTroLocationOption$Builder builder, byte b) {
		this(builder);
	}

	/**
	 * 创建默认的设置选项
	 */
	public static GarvoTroLocationOption createDefaultOption() {
		// Takes every value from the builder's field initialisers.
		return new GarvoTroLocationOption$Builder().build();
	}

	private boolean activeMode;
	/**
	 * 接口基础url
	 */
	private String baseUrl;
	/**
	 * 是否使用缓存系统,默认为false即不缓存
	 */
	private boolean cachePolicy;
	/**
	 * 自动开启wifi，默认为true
	 */
	private boolean autoEnableWifi;;
	/**
	 * 最小信号强度，默认为-80
	 */
	private float minLevel;
	/**
	 * 最大信号强度，默认为-20
	 */
	private float maxLevel;
	/**
	 * 扫描间隔，默认为200毫秒
	 */
	private long scanInterval;
	/**
	 * 最大扫描数，默认为10个
	 */
	private int scanMaxCount;

	/**
	 * 滤波模式
	 */
	private int filterMode;

	private double measureValue;
	private long notifyMillis;
	private long scanAccuracy;

	/**
	 * @return the measureValue
	 */
	public double getMeasureValue() {
		return measureValue;
	}

	/**
	 * @return the notifyMillis
	 */
	public long getNotifyMillis() {
		return notifyMillis;
	}

	/**
	 * @return the baseUrl
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * @return the filterMode
	 */
	public int getFilterMode() {
		return filterMode;
	}

	/**
	 * @return the maxLevel
	 */
	public float getMaxLevel() {
		return maxLevel;
	}

	/**
	 * @return the minLevel
	 */
	public float getMinLevel() {
		return minLevel;
	}

	/**
	 * @return the scanAccuracy
	 */
	public long getScanAccuracy() {
		return scanAccuracy;
	}

	/**
	 * @return the scanInterval
	 */
	public long getScanInterval() {
		return scanInterval;
	}

	/**
	 * @return the scanMaxCount
	 */
	public int getScanMaxCount() {
		return scanMaxCount;
	}

	/**
	 * @return the autoEnableWifi
	 */
	public boolean isAutoEnableWifi() {
		return autoEnableWifi;
	}

	/**
	 * @return the cachePolicy
	 */
	public boolean isCachePolicy() {
		return cachePolicy;
	}

	/**
	 * @return the activeMode
	 */
	public boolean isActiveMode() {
		return activeMode;
	}

}
