package com.garvotro.api;

public interface GarvoTroManager$WifiScanCollectionListener {

	/**
	 * Set with registerWifiScanCollectionListener and cleared with
	 * unregisterWifiScanCollectionListener.
	 */
	public void onCollectWifiEnd();

	public void onCollectWifiStart();
}
