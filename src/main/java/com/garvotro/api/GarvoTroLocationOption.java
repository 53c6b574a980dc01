package com.garvotro.api;

/**
 * Read-only settings copied from a Builder. There are no setters, so
 * changing a setting means building a new option.
 */
public class GarvoTroLocationOption {

	private GarvoTroLocationOption(Builder builder) {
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
	GarvoTroLocationOption(Builder builder, byte b) {
		this(builder);
	}

	/**
	 * 创建默认的设置选项
	 */
	public static GarvoTroLocationOption createDefaultOption() {
		// Takes every value from the builder's field initialisers.
		return new Builder().build();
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

	/**
	 * 设置参数的可选对象
	 * 
	 */
	public static class Builder {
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
		public Builder baseUrl(String baseUrl) {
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
		public Builder cacheOnDisc() {
			this.cacheOnDisc = true;
			return this;
		}


		public Builder disableAuthWifi() {
			this.autoEnableWifi = false;
			return this;
		}

		/**
		 * @param filterMode
		 *            the filterMode to set
		 */
		public Builder filterMode(int filterMode) {
			this.filterMode = filterMode;
			return this;
		}

		/**
		 * 设置最大信号强度
		 * 
		 * @param level
		 */
		public Builder maxScanLevel(float level) {
			this.maxScanLevel = level;
			return this;
		}

		/**
		 * @param measureValue
		 *            the measureValue to set
		 */
		public Builder measureValue(double measureValue) {
			this.measureValue = measureValue;
			return this;
		}

		/**
		 * 设置最小信号强度
		 * 
		 * @param level
		 */
		public Builder minScanLevel(float level) {
			this.minScanLevel = level;
			return this;
		}

		/**
		 * @param notifyMillis
		 *            the notifyMillis to set
		 */
		public Builder notifyMillis(long notifyMillis) {
			this.notifyMillis = notifyMillis;
			return this;
		}


		/**
		 * 设置扫描间隔
		 * 
		 * @param interval
		 */
		public Builder scanInterval(long interval) {
			this.scanInterval = interval;
			return this;
		}

		/**
		 * 设置最大缓存扫描数
		 * 
		 * @param maxCount
		 */
		public Builder scanMaxCount(int maxCount) {
			this.scanMaxCount = maxCount;
			return this;
		}

		/**
		 * @param activeMode the activeMode to set
		 */
		public Builder setActiveMode(boolean activeMode) {
			this.activeMode = activeMode;
			return this;
		}
	}
}
