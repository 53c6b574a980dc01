/*
 * Registers and unregisters receivers for two sets of actions, the app's login action and the
 * system connectivity and Wi-Fi state changes, and sends the login broadcast. Each register call
 * needs a matching unregister on the same context.
 */
package com.brinotra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.brinotra.util.Common;

public class Receiver {
	public void sendBroadcastReceiver(Context mContext){
		// Any receiver registered through registerBoradcastReceiver gets this, since both use the
		// same action string.
		Intent mIntent=new Intent("com.brinotra.login");
		mContext.sendBroadcast(mIntent);
	}
	public void registerBoradcastReceiver(Context mContext,BroadcastReceiver mBroadcastReceiver){
		IntentFilter mFilter = new IntentFilter(); 
		mFilter.addAction("com.brinotra.login");
		mContext.registerReceiver(mBroadcastReceiver, mFilter); 
	}
	
	public void unRegisterBoradcastReceiver(Context mContext,BroadcastReceiver mBroadcastReceiver){
		// A null receiver is skipped, but a non-null one never registered on this context makes
		// unregisterReceiver throw IllegalArgumentException.
		if(mBroadcastReceiver!=null){
			mContext.unregisterReceiver(mBroadcastReceiver);
		}
	}
	public void wifiRegisterBoradcastReceiver(Context mContext,BroadcastReceiver mBroadcastReceiver){
		IntentFilter filter = new IntentFilter(); 
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); 
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); 
		mContext.registerReceiver(mBroadcastReceiver, filter); 
	}
	
	public void unWifiRegisterBoradcastReceiver(Context mContext,BroadcastReceiver mBroadcastReceiver){
		Common.println("unWifiRegisterBoradcastReceiver:"+mBroadcastReceiver);
		if(mBroadcastReceiver!=null){
			mContext.unregisterReceiver(mBroadcastReceiver);
		}
	}
}
