/*
 * Owns a single scanning session: its constructor starts a scan handler and a background thread
 * that consumes queued request events. Public methods mostly forward to the scan handler and
 * record the current mode, so calls made before the constructor finishes have nothing to act on.
 * Requests flow through addRequestEvent into the shared pendingEvents queue; the event thread
 * waits until the handler reports ready, then takes one event at a time and maps code 1001 to a
 * collect request and code 1000 to a location request. Mode constants are bit values, so modes can
 * be tested with masks.
 */
package com.garvotro.api;

import android.content.Context;

import com.garvotro.api.entity.WPRequestEvent;
import com.garvotro.api.impl.MyLogger;
import com.garvotro.api.impl.GarvoTroScanHandler;

import java.util.LinkedList;
import com.garvotro.api.entity.WPCoordinate;
import com.garvotro.api.entity.WPLocationEntity;

/**
 * Process-wide singleton. getManager() returns null until createGarvoTroManager has run.
 */
public class GarvoTroManager {

	public final static int Mode_Collection = 1;

	public final static int Mode_Idle = 1 << 4;

	public final static int Mode_Location = 1 << 1;

	/**
	 * Shift binds tighter than or, so this is (1 << 1) | 1 = 3, carrying both the Collection bit
	 * (1) and the Location bit (2).
	 */
	public final static int Mode_Navigateion = 1 << 1 | 1;

	/**
	 * Assigned once, inside the class lock in createGarvoTroManager.
	 */
	public static GarvoTroManager pManager = null;

	/**
	 * Holds the runnable of the event thread started by the constructor.
	 */
	private static EventHander eventHandler;

	/**
	 * 创建定位服务
	 * 
	 * @param context
	 * @param key
	 *            定位SDK KEY
	 */
	public static GarvoTroManager createGarvoTroManager(Context context,
			String key, boolean debug) {
		// The class lock ensures concurrent first calls build one instance; later calls ignore
		// their context, key and debug arguments and return the existing one.
		synchronized (GarvoTroManager.class) {
			if (pManager == null) {
				pManager = new GarvoTroManager(context);
				// Default options are applied after construction, so the already-started handler
				// receives them through applyOptionSetting.
				pManager.setOptions(GarvoTroLocationOption
						.createDefaultOption());
				pManager.bindApp(key);
				MyLogger.debug = debug;
			}
			return pManager;
		}
	}

	public static GarvoTroManager getManager() {
		return pManager;
	}

	protected Context mContext;

	protected GarvoTroScanHandler mHandler;

	/**
	 * Queue of WPRequestEvent, guarded by its own monitor. EventHander consumes it.
	 */
	LinkedList pendingEvents = new LinkedList();

	protected WifiLocationListener mListener;

	private int mode = Mode_Location;
	private GarvoTroLocationOption options;

	/**
	 * 设备appId
	 */
	protected String appId;

	/**
	 * Starts the handler and then the event thread; the thread itself waits on mHandler.isReady
	 * before it handles any queued event.
	 */
	private GarvoTroManager(Context context) {
		mContext = context;
		mode = Mode_Location;
		mHandler = new GarvoTroScanHandler(this, mContext);
		mHandler.start();
		eventHandler = new EventHander(this);
		new Thread(eventHandler).start();
	}

	/**
	 * 发送一个事件
	 */
	public boolean addRequestEvent(WPRequestEvent event) {
		// Queues the event and wakes the waiting event thread; the result is true even when the
		// event could not be queued.
		if (pendingEvents != null) {
			synchronized (pendingEvents) {
				pendingEvents.offer(event);
				pendingEvents.notifyAll();
			}
		}
		return true;
	}

	/**
	 * 绑定app信息
	 */
	public boolean bindApp(String key) {
		this.appId = key;
		return true;
	}

	/**
	 * 关闭收集
	 */
	public void disableCollection() {
		if (mHandler != null) {
			mHandler.disableCollected();
		}
	}

	/**
	 * 获取当前管理的模式 GarvoTroManager.Mode_Collection
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * 获取定位服务设置
	 */
	public GarvoTroLocationOption getOptions() {
		return options;
	}

	/**
	 * Wakes the event thread without adding an event; finding the queue still empty, it goes back
	 * to waiting.
	 */
	public void notifyEventHandler() {
		try {
			synchronized (pendingEvents) {
				pendingEvents.notifyAll();
			}
		} catch (Exception e) {
			MyLogger.log("eee" + e.toString());
			;
		}
	}

	/**
	 * 注册debug信息监听
	 * 
	 * @param listener
	 */
	public void registerDebugListener(WifiScanDebugListener listener) {
		if (mHandler != null) {
			mHandler.setDebugListener(listener);
		}
	}

	/**
	 * 注册内部定位监听
	 * 
	 * @param localListner
	 */
	public void registerInnerLocationListener(WifiLocationListener localListner) {
		if (mHandler != null) {
			mHandler.registerInnerLocationListener(localListner);
		}
	}

	/**
	 * 注册定位监听
	 * 
	 * @param listener
	 */
	public void registerWifiLocationListener(WifiLocationListener listener) {
		if (mHandler != null) {
			mHandler.setGarvoTroListener(listener);
		}
	}

	/**
	 * 注册监听扫描信息采集
	 */
	public void registerWifiScanCollectionListener(
			WifiScanCollectionListener listener) {
		if (mHandler != null) {
			mHandler.setWifiScanCollectionListener(listener);
		}
	}

	/**
	 * 开启定位
	 */
	public void requestLocation() {
		// Enables collection and switches to location mode, but unlike requestNavigation does not
		// start the handler's runnable.
		if (mHandler != null) {
			mHandler.enableCollected();
			setMode(Mode_Location);
		}
	}

	/**
	 * 开始导航
	 */
	public void requestNavigation() {
		// The mode is set before the runnable starts and collection is enabled; startNavigation
		// does the same without starting the runnable.
		if (mHandler != null) {
			setMode(Mode_Navigateion);
			mHandler.startRunable();
			mHandler.enableCollected();
		}
	}

	/**
	 * 设置模式
	 * 
	 * @param mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * 设置定位服务设置
	 */
	public void setOptions(GarvoTroLocationOption options) {
		// The new options are stored before the handler is told to apply them, so the handler sees
		// them through getOptions.
		this.options = options;
		if (mHandler != null) {
			mHandler.applyOptionSetting();
		}
	}

	/**
	 * 开始导航
	 */
	public void startNavigation() {
		if (mHandler != null) {
			mHandler.enableCollected();
			setMode(Mode_Navigateion);
		}
	}

	/**
	 * 开始服务
	 */
	public void startService() {
		if (mHandler != null) {
			mHandler.startRunable();
		}
	}

	/**
	 * 暂停导航
	 */
	public void stopNavigation() {
		if (mHandler != null) {
			mHandler.disableCollected();
			setMode(Mode_Idle);
		}
	}

	/**
	 * 停止定位服务
	 */
	public void stopService() {
		// Stops the handler's runnable and drops queued events; the event thread keeps running and
		// simply waits for new ones.
		if (mHandler != null) {
			mHandler.stopRunable();
		}
		synchronized (pendingEvents) {
			pendingEvents.clear();
		}
	}

	/**
	 * 解除定位监听
	 */
	public void unregisterWifiLocationListener() {
		if (mHandler != null) {
			mHandler.setGarvoTroListener(null);
		}
	}

	/**
	 * 取消监听扫描数据监听
	 */
	public void unregisterWifiScanCollectionListener() {
		if (mHandler != null) {
			mHandler.setWifiScanCollectionListener(null);
		}
	}

	/**
	 * Runnable of the background thread that drains pendingEvents one event per handleFirstEvent
	 * call.
	 */
	public static class EventHander implements Runnable {

			final GarvoTroManager manager;

			public EventHander(GarvoTroManager manager) {
				this.manager = manager;
			}

			/**
			 * Handles at most one event per call. It waits first until the scan handler is ready, then
			 * until an event is queued. It polls for readiness without holding the queue lock, so
			 * addRequestEvent does not block meanwhile.
			 */
			private boolean handleFirstEvent() {

				try {
					if (manager.pendingEvents != null) {
						// Polls every 100 ms without a time limit.
						while (!manager.mHandler.isReady()) {
							Thread.sleep(100);
						}
						synchronized (manager.pendingEvents) {
							while (manager.pendingEvents.isEmpty()) {
								try {
									// An interrupt during wait is only printed; the loop then
									// waits again.
									manager.pendingEvents.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// The head is removed only after dispatch, so addRequestEvent blocks
							// on the queue lock until the handler call returns. Codes other than
							// 1001 and 1000 are removed with no action.
							Object temp = manager.pendingEvents.getFirst();
							if (temp != null) {
								WPRequestEvent event = (WPRequestEvent) temp;
								switch (event.getEvent()) {
								// collect request
								case 1001:
									manager.mHandler.requestSendCollect();
									break;
								// location request
								case 1000:
									manager.mHandler.requestLocation();
									break;
								}

								manager.pendingEvents.remove(event);
								return true;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					MyLogger.log("ee1-" + e.toString());
				}

				return false;
			}

			@Override
			public void run() {
				try {
					// Only an interrupt landing in the 10 ms sleep, or an exception escaping
					// handleFirstEvent, ends this loop, since handleFirstEvent catches its own
					// exceptions.
					while (true) {
						handleFirstEvent();
						Thread.sleep(10);
					}
				} catch (Exception e) {
					// interrupted: stop handling events
				}
			}

		}

	public interface WifiLocationListener {
		/**
		 * Set through registerWifiLocationListener or registerInnerLocationListener on GarvoTroManager.
		 */
		public void onLocationChangeListener(WPCoordinate coordinate);
	}

	/**
	 * Set or cleared through registerWifiScanCollectionListener and
	 * unregisterWifiScanCollectionListener, which pass it to the scan handler.
	 */
	public interface WifiScanCollectionListener {

		public void onCollectWifiEnd();

		public void onCollectWifiStart();
	}

	public interface WifiScanDebugListener {

		/**
		 * Set through GarvoTroManager.registerDebugListener, which passes it on to the scan handler.
		 */
		public void onDebug(WPLocationEntity locationEntity);

		public void onDebugEx(LinkedList scanResult);

		public void onNetworkError();
	}
}
