/* Stand-in for the Baidu location SDK's LocationClient: there is no location service, so no fix
   comes unless one is handed in with setTestLocation; a started client then gives it to its
   listeners, on the main looper, on each requestLocation. */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private static volatile BDLocation testLocation;
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	/** Test hook: the fix every started client reports from now on; null for none. */
	public static void setTestLocation(BDLocation location) {
		testLocation = location;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	/** 0 when the request is taken, 1 when the client is not started. */
	public int requestLocation() {
		if (!started)
			return 1;
		final BDLocation location = testLocation;
		if (location != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
						l.onReceiveLocation(location);
				}
			});
		return 0;
	}
}
