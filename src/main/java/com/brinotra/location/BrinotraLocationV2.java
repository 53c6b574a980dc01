/*
 * Keeps one listener and one WifiLocationListener, locListener, for the application-wide
 * locManager. A request registers locListener and asks locManager for a fix, and each coordinate
 * it reports goes to the stored listener. The three-argument request can first ask the user to
 * turn WiFi on. The broadcast receiver it registers waits for WiFi to reach the enabled state,
 * then starts the same request and unregisters itself.
 */
package com.brinotra.location;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.brinotra.activity.BrinotraApplication;
import com.brinotra.receiver.Receiver;
import com.brinotra.util.Common;
import com.brinotra.widget.LoadingDialog;
import com.garvotro.api.GarvoTroManager;
import com.garvotro.api.entity.WPCoordinate;

/**
 * Forwards GarvoTro location updates from the application's location manager to a single stored
 * listener.
 */
public class BrinotraLocationV2 {
	private static BrinotraLocationV2 instance;
	

	class WifiBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			 if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) 
			 {      
	                // A missing extra yields 0, which equals WIFI_STATE_DISABLING, so such an
	                // intent is only logged.
	                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);      			                   
	                // Only the enabled state acts; the other states are logged.
	                switch(wifiState) 
	                  {      
	                   
	                     case WifiManager.WIFI_STATE_DISABLING:     
	                    	 Common.println(":::::::::::::::::::::WIFI_STATE_DISABLING");         
	                         break;      
	                     case WifiManager.WIFI_STATE_DISABLED:     
	                    	 Common.println(":::::::::::::::::::::WIFI_STATE_DISABLED");
	                         break;      
	                     case WifiManager.WIFI_STATE_ENABLING:     
	                    	 Common.println(":::::::::::::::::::::WIFI_STATE_ENABLING");    
	                         break;      
	                     case WifiManager.WIFI_STATE_ENABLED:   
	                         
		                    	 Common.println(":::::::::::::::::::::WIFI_STATE_ENABLED:"+mListener);
		                    	
		                    	 // This uses mListener as last stored. The dialog branch of the
		                    	 // three-argument requestLocation assigns it before prompting.
		                    	 requestLocation(mListener);
		                    	 // Unregistering after the first enabled broadcast keeps later
		                    	 // WiFi toggles from issuing further requests.
		                    	 new Receiver().unWifiRegisterBoradcastReceiver(context,mBroadcastReceiver);
		                    	 break;      
	                     default:      
	                 }      
	        }   
		}
		
	}
	
	private BrinotraLocationV2() {
	}
	
	public static synchronized BrinotraLocationV2 getInstance() {
		if (instance == null) {
			instance = new BrinotraLocationV2();
		}
		return instance;
	}
	
	private BrinotraLocationV2Listener mListener;
	WifiBroadcastReceiver	mBroadcastReceiver;
	
	public void requestLocation(BrinotraLocationV2Listener listener) {
		// The listener is stored first, so a fix reported right after registration already has a
		// target.
		mListener = listener;
		BrinotraApplication.getInstance().locManager.registerWifiLocationListener(locListener);
		BrinotraApplication.getInstance().locManager.requestLocation();
	}
	
	public void requestLocation(final Activity  activity,boolean isWifiOpenDialog,BrinotraLocationV2Listener listener) {
		
		if (isWifiOpenDialog) {
			// The prompt shows only when the flag is set and WiFi is off; every other case runs
			// the same steps as the one-argument requestLocation.
			if (!Common.isWiFiOpen(BrinotraApplication.getInstance())) {
				mListener = listener;
				mBroadcastReceiver = new WifiBroadcastReceiver();
					LoadingDialog.alertDialogCallback(
						activity,
						"提示",
						"您的WiFi未开启，不能正常使用室内定位，是否打开WiFi?",
						"确定",
						"取消",
						new LoadingDialog.CallbackListener() {
							
							@Override
							public void callback(int type) {
								// Only callback type 1 acts; any other type leaves WiFi as it is
								// and makes no request, so the listener receives nothing.
								if (type == 1) {
									WifiManager wifiManager = (WifiManager)activity.getSystemService(Activity.WIFI_SERVICE);
									 // If WiFi came on while the dialog was open, nothing is
									 // registered and no request follows.
									 if(!wifiManager.isWifiEnabled()){
										 // Registering before setWifiEnabled puts the receiver in
										 // place by the time the enabled broadcast arrives.
										 new Receiver().wifiRegisterBoradcastReceiver(activity,mBroadcastReceiver);
										 wifiManager.setWifiEnabled(true);
										 
									 }
								}
							}
						});
					
			
				
				 
			}else{
				mListener = listener;
				BrinotraApplication.getInstance().locManager.registerWifiLocationListener(locListener);
				BrinotraApplication.getInstance().locManager.requestLocation();
			}
		}else{
			mListener = listener;
			BrinotraApplication.getInstance().locManager.registerWifiLocationListener(locListener);
			BrinotraApplication.getInstance().locManager.requestLocation();
		}
		
	}
	/**
	 * Registers null in place of locListener and stops collecting scans, so no more requests go
	 * out. mListener itself is kept.
	 */
	public void stopLocation(){
		BrinotraApplication.getInstance().locManager.registerWifiLocationListener(null);
		BrinotraApplication.getInstance().locManager.disableCollection();
	}
	private GarvoTroManager.WifiLocationListener locListener = new GarvoTroManager.WifiLocationListener()
	{
		public void onLocationChangeListener(WPCoordinate loc)
		{
			// An exception thrown by the stored listener is caught and printed here, so it does
			// not propagate back into locManager's callback.
			try {
				// With no stored listener, the coordinate is dropped.
				if (mListener != null) {
					mListener.onReceiveLocation(loc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	 
		}
	};
	
	public interface BrinotraLocationV2Listener {
		public void onReceiveLocation(WPCoordinate loc);
	}
}
