package com.garvotro.api;

import com.garvotro.api.entity.WPCoordinate;

public interface GarvoTroManager$WifiLocationListener {
	/**
	 * Set through registerWifiLocationListener or registerInnerLocationListener on GarvoTroManager.
	 */
	public void onLocationChangeListener(WPCoordinate coordinate);
}
