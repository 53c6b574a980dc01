package com.garvotro.api;

import com.garvotro.api.entity.WPLocationEntity;

import java.util.LinkedList;

public interface GarvoTroManager$WifiScanDebugListener {

	/**
	 * Set through GarvoTroManager.registerDebugListener, which passes it on to the scan handler.
	 */
	public void onDebug(WPLocationEntity locationEntity);

	public void onDebugEx(LinkedList scanResult);

	public void onNetworkError();
}
