/*
 * Runs a background Wi-Fi scan loop that buffers scan lists, averages signal levels per BSSID and
 * asks a location server for a fix, then filters and smooths the returned fixes and delivers them
 * to listeners on the main thread. While collection is enabled, run offers one scan list to
 * resultList per pass. Once five or more are buffered in mode 2 or 3, run calls requestLocation,
 * which sends the averaged levels (or an active request) and clears the buffer. LocationCallback
 * appends each reply to scanHistory on the main looper and sets fresh, and the next MSG_LOOP tick
 * runs filterLocation and smoothLocation and posts MSG_NOTIFY. scanHistory and locationHistory are
 * touched only from the main looper, while resultList is shared with the scan thread under this
 * object's lock.
 */
package com.garvotro.api.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garvotro.api.GarvoTroLocationOption;
import com.garvotro.api.GarvoTroManager;
import com.garvotro.api.GarvoTroManager.WifiLocationListener;
import com.garvotro.api.GarvoTroManager.WifiScanCollectionListener;
import com.garvotro.api.GarvoTroManager.WifiScanDebugListener;
import com.garvotro.api.entity.WPCoordinate;
import com.garvotro.api.entity.WPLocationEntity;
import com.garvotro.api.filters.GarvoTroFilter;
import com.garvotro.api.filters.GarvoTroJiaQuanFilter;
import com.garvotro.api.filters.GarvoTroMaxFilter;
import com.garvotro.api.filters.GarvoTroMedianAverageFilter;
import com.garvotro.utils.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends Thread so the scan loop in run executes off the main thread; the constructor already
 * schedules the first MSG_LOOP tick on the main looper one second out, whether or not the thread
 * has been started.
 */
public class GarvoTroScanHandler extends Thread {

    /**
     * Message codes dispatched by ScanMessageHandler: MSG_COLLECT ends a collection, MSG_NOTIFY
     * delivers a fix, MSG_DEBUG11 passes the filter window, MSG_LOOP is the periodic tick and
     * MSG_DEBUG_NETWORK_ERR reports a failed request.
     */
    public static final int MSG_COLLECT = 100;
    public static final int MSG_NOTIFY = 200;
    public static final int MSG_DEBUG11 = 203;
    public static final int MSG_LOOP = 300;
    public static final int MSG_DEBUG = 301;
    public static final int MSG_DEBUG_NETWORK_ERR = 303;


    /**
     * Compared against options.getFilterMode() in applyOptionSetting; any other mode value leaves
     * the current filter in place.
     */
    public final static int FILTER_JIAQUAN = 911;
    public final static int FILTER_MEDIANAVERAGE = 912;
    public final static int FILTER_NORMAL = 913;


    /**
     * The run loop scans only while this is true; enableCollected and disableCollected switch it.
     */
    protected boolean available = false;
    /**
     * Becomes true on the first MSG_LOOP tick, about one second after construction, and nothing in
     * this class sets it back.
     */
    private boolean ready;

    /**
     * Lists of ScanResult buffered by the run loop, emptied by requestLocation and
     * startCollectionImp.
     */
    protected LinkedList resultList;
    /**
     * Rebuilt on each requestLocation: the first ScanResult seen for a BSSID is kept, and its
     * level field is overwritten with the running average.
     */
    private HashMap bssidLevels;
    private int count;
    private Context mContext;

    /**
     * Raw server fixes, capped at twice scanMaxCount by LocationCallback; filterLocation reads
     * only the newest scanMaxCount of them.
     */
    LinkedList scanHistory;
    /**
     * Smoothed fixes already delivered, capped at 40; smoothLocation measures each new fix against
     * the last one here.
     */
    LinkedList locationHistory;
    /** Whether scanHistory got a fix since the last one was handed out. */
    boolean fresh;

    /**
     * Stays GarvoTroJiaQuanFilter until applyOptionSetting picks another one.
     */
    GarvoTroFilter filter;

    private BroadcastReceiver scanReceiver;

    /**
     * Read by both the scan thread and the main-looper tick; once stopRun sets it, the run loop
     * exits and the tick stops rescheduling itself.
     */
    private volatile boolean stopped;
    private WifiManager wifiManager;
    /**
     * While true, the run loop sleeps in 50 ms steps without scanning; stopRunable and
     * startRunable toggle it.
     */
    private boolean paused = false;

    GarvoTroManager pManager;

    WifiLocationListener mListener;
    WifiLocationListener innerLocationListener;
    WifiScanCollectionListener collectionListener;
    WifiScanDebugListener debugListener;

    int floor;

    /**
     * Null until the first loop pass or applyOptionSetting, so each reader falls back to its own
     * default (threshold 100, window 7, tick 1000 ms).
     */
    GarvoTroLocationOption options;

    /**
     * The handler must exist before scheduleLoop, which uses it to queue the first MSG_LOOP tick
     * 1000 ms out.
     */
    public GarvoTroScanHandler(GarvoTroManager manager, Context context) {

        filter = new GarvoTroJiaQuanFilter();

        scanHistory = new LinkedList();
        locationHistory = new LinkedList();
        bssidLevels = new HashMap();
        resultList = new LinkedList();

        this.pManager = manager;
        mContext = context;

        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        mContext.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        mHandler = new ScanMessageHandler(this, Looper.getMainLooper());


        long delay = 1000;
        scheduleLoop(delay);


    }

    /**
     * Run loop refreshes options every pass but not the filter, so this must be called again after
     * the filter mode changes.
     */
    public void applyOptionSetting() {
        options = pManager.getOptions();
        if (options.getFilterMode() == FILTER_JIAQUAN) {
            filter = new GarvoTroJiaQuanFilter();
        } else if (options.getFilterMode() == FILTER_MEDIANAVERAGE) {
            filter = new GarvoTroMedianAverageFilter();
        } else if (options.getFilterMode() == FILTER_NORMAL) {
            filter = new GarvoTroMaxFilter();
        }
    }

    public void disableCollected() {
        available = false;
    }

    public void enableCollected() {
        available = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void registerInnerLocationListener(WifiLocationListener listener) {
        this.innerLocationListener = listener;
    }

    /**
     * Defaults to the request that carries averaged scan data.
     */
    public void requestLocation() {
        requestLocation(true);
    }

    // Requests a location from the server, either from the averaged scan results or in active mode
    public synchronized void requestLocation(boolean normalRequest) {
        // Being synchronized, this excludes the run loop's offer, so the buffer cannot change
        // while it is averaged and cleared.
        MyLogger.log("requestLocation");
        // Without a network, or while the client reports full, nothing is sent, yet the clearing
        // at the end still runs and the buffered scans are dropped.
        if (Util.isNetworkConnected(this.mContext)) {
            MyLogger.log("requestLocation..");
            if (!httpClient.isFull()) {


                if (normalRequest) {
                    Iterator iterator = resultList.iterator();
                    while (iterator.hasNext()) {
                        List<ScanResult> result = (List) iterator.next();
                        for (ScanResult s : result) {

                            // Keeps only levels strictly between -80 and -20. Repeats of a BSSID
                            // are folded into the first entry by halving, so -50, -60, -70 give
                            // (-50 + -60)/2 = -55, then (-55 + -70)/2 = -62 with integer
                            // truncation; later scans therefore weigh more.
                            if (s.level > -80 && s.level < -20) {
                                if (bssidLevels.containsKey(s.BSSID)) {
                                    ScanResult scanResult = (ScanResult) bssidLevels.get(s.BSSID);
                                    scanResult.level = (scanResult.level + s.level) / 2;
                                } else {
                                    bssidLevels.put(s.BSSID, s);
                                }
                            }
                        }
                    }


                    MyLogger.log("requestLocationImp");
                    if (httpClient != null) {
                        // The reply arrives on the main looper through LocationCallback.
                        httpClient.requestLocation(bssidLevels.values(), this.mContext, new LocationCallback(this));
                    }
                } else {
                    Log.d("wifitest", "requestLocationActiveImp");
                    if (httpClient != null) {
                        httpClient.requestLocationActive(this.mContext, new ActiveLocationCallback(this));
                    }
                }
            }
        }
        // Runs on every call, even when nothing was sent, so the next request starts from an empty
        // buffer and empty map.
        count = 0;
        bssidLevels.clear();
        resultList.clear();
    }


    public void requestSendCollect() {
    }

    @Override
    public void run() {
        // Each pass waits out a pause, refreshes options, scans when collection is enabled and
        // sleeps 200 ms, so five buffered scans, and with them the first request, take about a
        // second.
        while (!stopped) {
            try {

                while (paused) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Re-read every pass so changes to active mode and the limits take effect without
                // a restart.
                options = pManager.getOptions();

                if (available) {
                    wifiManager.startScan();
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    // getScanResults returns the last completed scan, which may predate the
                    // startScan just issued, or null when there is none (a null buffered would
                    // make requestLocation throw on every pass, and this loop skip its sleep).
                    if (scanResults != null) {
                        synchronized (this) {
                            resultList.offer(scanResults);
                        }
                    }


                    // With 5 or more scans buffered, a request is made on each pass while the mode
                    // is 2 or 3. requestLocation then empties the buffer. Active mode asks without
                    // scan data.
                    if (resultList.size() >= 5) {
                        if (pManager.getMode() == 2 || pManager.getMode() == 3) {
                            MyLogger.log("onStart");
                            requestLocation(!options.isActiveMode());
                        }
                    }

                }


                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Posts MSG_COLLECT so onCollectWifiEnd runs on the main looper instead of the caller's
     * thread.
     */
    public void sendInnerSuccessMessage() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_COLLECT));
    }

    public void setDebugListener(WifiScanDebugListener debugListener) {
        this.debugListener = debugListener;

    }

    public void setGarvoTroListener(WifiLocationListener listener) {
        this.mListener = listener;
    }

    public void setWifiScanCollectionListener(WifiScanCollectionListener listener) {
        this.collectionListener = listener;
    }

    /**
     * Drops scans buffered earlier so the next request uses only this session's scans;
     * synchronized against requestLocation and the loop's offer.
     */
    public synchronized void startCollectionImp() {
        enableCollected();
        resultList.clear();
        if (collectionListener != null) {
            collectionListener.onCollectWifiStart();
        }
    }

    public void startRunable() {
        paused = false;

    }

    /**
     * Stops new scans without clearing the buffer, and posts the end-of-collection callback to the
     * main looper.
     */
    public void stopCollectionImp() {

        disableCollected();
        sendInnerSuccessMessage();
    }

    public void stopRun() {
        stopped = true;
    }

    /**
     * Pauses scanning but keeps the thread alive; startRunable resumes it.
     */
    public void stopRunable() {
        paused = true;
    }

    /**
     * isFull is checked before each request, and nothing is sent while it reports full.
     */
    private WPHttpClient httpClient = new WPHttpClient();

    private long time = 0;

    /**
     * Bound to the main looper, so each message and posted runnable runs on the UI thread in the
     * order it was queued.
     */
    private Handler mHandler;


    /**
     * Once more than 20 smoothed fixes exist, a fix farther than the threshold from the last one
     * is pulled toward it by repeated midpointing. With threshold 100 and a jump of 300 by
     * Util.distince, one halving leaves 150 and a second leaves 75. The passed entity is changed
     * in place and returned.
     */
    private final WPLocationEntity smoothLocation(WPLocationEntity location) {
        int n = locationHistory.size();
        double threshold;
        if (options != null) {
            threshold = options.getMeasureValue();
        } else {
            threshold = 100.0; // 异常跳变
        }
        // With 20 or fewer stored fixes, the fix is returned untouched, so the first 21 fixes are
        // delivered as received.
        if (n > 20) {
            try {
                WPLocationEntity last = (WPLocationEntity) locationHistory
                        .getLast();
                double d = Util.distince(location, last);
                // 跳变
                if (d > threshold) {
                    while (Util.distince(location, last) > threshold) {
                        location.x = (location.x + last.x) / 2;
                        location.y = (location.y + last.y) / 2;
                    }
                }
            } catch (Exception e) {
                MyLogger.log(e.toString());
            }
        }
        return location;
    }

    // Filters the latest scan locations, smooths the result and posts it to the handler
    private void filterLocation() {
        try {
            // Falls back to a window of 7 before options are first read.
            int scanMaxCount;
            if (options != null) {
                scanMaxCount = options.getScanMaxCount();
            } else {
                scanMaxCount = 7;
            }
            int size = scanHistory.size();
            WPLocationEntity last;
            // With fewer fixes than the window, the newest one is used unfiltered; with window 7
            // and 3 fixes, the third goes straight to smoothing.
            if (size < scanMaxCount && size > 0) {
                last = (WPLocationEntity) scanHistory.getLast();
            } else if (size >= scanMaxCount) {
                // Copies the newest scanMaxCount fixes, oldest first; with 10 fixes and window 7
                // these are indices 3 through 9.
                LinkedList list = new LinkedList();
                for (int i = 0; i < scanMaxCount; i++) {
                    list.add((WPLocationEntity) scanHistory.get(size - scanMaxCount + i));
                }
                // The debug listener sees the window before the filter reduces it.
                postMessage(MSG_DEBUG11, list);
                if (filter != null) {
                    last = filter.onFilter(list);
                } else {
                    last = null;
                }
            } else {
                last = null;
            }
            if (last != null) {
                WPLocationEntity entity = smoothLocation(last);
                if (entity != null) {
                    locationHistory.offer(entity);
                    // Keeps only the newest 40 smoothed fixes.
                    while (locationHistory.size() > 40) {
                        locationHistory.poll();
                    }
                    // Goes through the queue even though this already runs on the main looper, so
                    // listeners are called after the current tick finishes.
                    postMessage(MSG_NOTIFY, entity);
                }
            }
        } catch (Exception e) {
            MyLogger.log("onFliter excepion==" + e.toString());
        }
    }

    /**
     * Used from the scan thread, HTTP callbacks and the handler itself; in every case extra is
     * consumed on mHandler's looper.
     */
    final void postMessage(int messageid, Object extra) {
        Message msg = mHandler.obtainMessage(messageid);
        msg.obj = extra;
        mHandler.sendMessage(msg);
    }


    /**
     * Each MSG_LOOP tick schedules the next one, so a single chain of ticks, started by the
     * constructor, runs until stopRun.
     */
    private void scheduleLoop(long delay) {
        Message m = mHandler.obtainMessage(MSG_LOOP);
        mHandler.sendMessageDelayed(m, delay);
    }

    /**
     * Runs on the main looper: the MSG_LOOP tick (marks the handler ready, filters the buffered
     * fixes while locating or navigating when a new fix came in, and ticks again after
     * notifyMillis until stopRun), and delivery of fixes and events to the listeners.
     */
    static class ScanMessageHandler extends Handler {
        /**
         * A strong reference, so queued messages keep the outer object reachable until they are
         * handled.
         */
        final GarvoTroScanHandler scanHandler;

        ScanMessageHandler(GarvoTroScanHandler scanHandler, Looper looper) {
            super(looper);
            this.scanHandler = scanHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            GarvoTroScanHandler h = scanHandler;
            switch (msg.what) {
            case MSG_LOOP:
                h.ready = true;
                int mode = h.pManager.getMode();
                if ((mode == 2 || mode == 3) && h.fresh) {
                    // fresh is cleared before filtering, so a fix arriving during the next
                    // interval triggers filtering on the following tick.
                    h.fresh = false;
                    h.filterLocation();
                }
                if (!h.stopped) {
                    h.scheduleLoop(h.options != null ? h.options.getNotifyMillis() : 1000L);
                }
                break;
            case MSG_NOTIFY:
                WPLocationEntity entity = (WPLocationEntity) msg.obj;
                // x and y are narrowed to float for WPCoordinate, and the MAC address is copied
                // over separately.
                WPCoordinate coordinate = new WPCoordinate((float) entity.x, (float) entity.y, entity.floor, entity.build);
                coordinate.macAddress = entity.macAddress;
                // The public listener and the inner listener receive the same coordinate object.
                if (h.mListener != null) {
                    h.mListener.onLocationChangeListener(coordinate);
                }
                if (h.innerLocationListener != null) {
                    h.innerLocationListener.onLocationChangeListener(coordinate);
                }
                break;
            case MSG_COLLECT:
                if (h.collectionListener != null) {
                    h.collectionListener.onCollectWifiEnd();
                }
                break;
            case MSG_DEBUG11:
                if (h.debugListener != null) {
                    h.debugListener.onDebugEx((LinkedList) msg.obj);
                }
                break;
            case MSG_DEBUG_NETWORK_ERR:
                if (h.debugListener != null) {
                    h.debugListener.onNetworkError();
                }
                break;
            }
        }
    }

    /**
     * Reads a fix {"X":..,"Y":..,"Floor":<floorNum>,"Building":<building id>,"MacAddress":..} and
     * appends it to scanHistory on the main looper (it is made on the scan thread, which has no
     * looper, so it is given the main one for its replies), keeping at most twice scanMaxCount
     * fixes. A failed or unreadable reply posts MSG_DEBUG_NETWORK_ERR.
     */
    static class LocationCallback extends AsyncHttpResponseHandler {
        final GarvoTroScanHandler scanHandler;

        LocationCallback(GarvoTroScanHandler scanHandler) {
            super(Looper.getMainLooper());
            this.scanHandler = scanHandler;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // getDouble and getInt throw on a missing or non-numeric key, which sends the
                // reply to onFailure; MacAddress is optional and null when absent.
                JSONObject json = new JSONObject(new String(responseBody, "UTF-8"));
                final WPLocationEntity entity = new WPLocationEntity(json.getDouble("X"), json.getDouble("Y"),
                        json.getInt("Floor"), json.getInt("Building"));
                entity.macAddress = json.optString("MacAddress", null);
                // Posted so scanHistory is touched only from mHandler's queue, in order with the
                // MSG_LOOP ticks that read it.
                scanHandler.mHandler.post(new Runnable() {
                    public void run() {
                        LinkedList history = scanHandler.scanHistory;
                        history.offer(entity);
                        scanHandler.fresh = true;
                        // Trimming to twice the window leaves filterLocation a full window plus
                        // slack; with window 7 at most 14 fixes stay.
                        int max = scanHandler.options != null ? scanHandler.options.getScanMaxCount() : 7;
                        while (history.size() > 2 * max) {
                            history.poll();
                        }
                    }
                });
            } catch (Exception e) {
                onFailure(statusCode, headers, responseBody, e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            MyLogger.log("location request failed: " + error);
            // The Throwable travels as msg.obj, but the handler only calls onNetworkError.
            scanHandler.postMessage(MSG_DEBUG_NETWORK_ERR, error);
        }
    }

    /**
     * The reply of the request without scan data has the same form.
     */
    static class ActiveLocationCallback extends LocationCallback {
        ActiveLocationCallback(GarvoTroScanHandler scanHandler) {
            super(scanHandler);
        }
    }
}
