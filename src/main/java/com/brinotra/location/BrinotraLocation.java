/*
 * Runs an indoor location request as a chain of Handler messages. requestLocation reports null at
 * once when WiFi is off. Otherwise it asks AppContext to prepare navigation data, which answers
 * with NAV_LOADED; that leads to LocationService.asyncLocate, whose MSG_LOCATE reply reaches the
 * single stored listener. A separate path handles WIFI_DISABLED with a dialog, turns WiFi on in a
 * polling thread, waits for a network, then rejoins the chain at NET_READY.
 */
package com.brinotra.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.brinotra.util.Common;
import com.brarebex.AppContext;
import com.brarebex.locate.LocateResult;
import com.brarebex.locate.LocationService;
import com.brarebex.util.WifiUtil;

public class BrinotraLocation {
    private static BrinotraLocation single = null;
    private LocationService mLocationService;
    private BrinotraLocationListener listener;
    private AlertDialog wifiDialog;
    private AlertDialog navDialog;
    /**
     * Kept apart from the 100-series WiFi and network codes so every case in the one handler
     * switch is distinct.
     */
    private static final int MSG_LOCATE = 1;
    
    static final int WIFI_DISABLED = 100;
    
    static final int WIFI_ENABLED = 101;
    
    static final int WIFI_OPENNED = 102;
    
    static final int NET_READY = 111;
    
    static final int NAV_LOADED = 120;

    private String bssids = "c4:ca:d9:e9:99:a0;c4:ca:d9:e9:d2:d0;c4:ca:d9:e9:6a:70;c4:ca:d9:e9:68:60;c4:ca:d9:e9:97:80;c4:ca:d9:e9:d3:a0";

    /**
     * Static and replaced by every getInstance call, so dialogs and connectivity checks use the
     * most recent context.
     */
    private static Context mContext;

    /**
     * AppContext is initialised only once, with the context passed to the first getInstance call.
     */
    private BrinotraLocation(Context context) {
        // 初始化上下文和配置

        AppContext.init(context, 10001, "brarebex");

        // 初始化定位服务
        mLocationService = LocationService.getInstance();
    }

    public static synchronized BrinotraLocation getInstance(Context context) {

        if (single == null) {
            single = new BrinotraLocation(context);
        }
        mContext = context;
        return single;
    }

    /**
     * 获取位置信息
     * 
     * @param mlistener
     *            成功获取到位置信息后的回调接口
     */
    public void requestLocation(BrinotraLocationListener mlistener) {
        // A new request replaces the stored listener, so replies to an earlier, unfinished request
        // go to this one.
        listener = mlistener;
        if (!Common.isWiFiOpen(mContext)) {
            listener.onReceiveLocation(null);
        } else {
            AppContext.getInstance().asyncPrepare(mHandler, NAV_LOADED);
        }
    }

    // =====================内部方法===========================

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            case NAV_LOADED:
                Boolean isNavLoaded = (Boolean) msg.obj;
                if (isNavLoaded) //关键在这里通过msg.obj返回结果，当结果为true时，成功加载导航数据
                {
                    LocationService.asyncLocate(mHandler, MSG_LOCATE);
                } else {
                    // A failed load still ends in MSG_LOCATE, but with no obj, so the listener
                    // receives null.
                    mHandler.sendEmptyMessage(MSG_LOCATE);
                }
                break;

            case NET_READY:
                // The network is up after the WiFi path, so the request resumes as in
                // requestLocation.
                AppContext.getInstance().asyncPrepare(this, NAV_LOADED);
                break;

            case MSG_LOCATE:
                LocateResult result = null;
                // Anything but an OK LocateResult, including a missing obj or a status outside
                // 100–199, is reported as null.
                if (msg.obj instanceof LocateResult) {
                    LocateResult locateResult = (LocateResult) msg.obj;
                    // 仅在定位成功时返回结果
                    if (locateResult.isOK()) {
                        result = locateResult;
                    }
                }
                listener.onReceiveLocation(result);

                break;

            case WIFI_DISABLED:
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("没有打开WIFI？");
                builder.setMessage("应用有定位功能，需要开启WIFI,是否开启WIFI？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only dismisses the dialog, so no location request follows from
                        // this path.
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("开启WIFI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWifi();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case WIFI_ENABLED:
                waitNetReady();
                break;
            default:
                break;
            }
        }
    };

    /**
     * 获取位置的回调接口
     * 
     */
    public interface BrinotraLocationListener {
        /**
         * 获取到位置的监听
         * 
         * @param result
         *            位置信息
         */
        public void onReceiveLocation(LocateResult result);
    }

    void openWifi() {
        new Thread() {
            public void run() {
                WifiUtil.openWifi();
                // Polls every 50 ms until WiFi reports enabled, then posts WIFI_ENABLED to the
                // handler thread.
                while (!WifiUtil.isWifiEnabled()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Message message = new Message();
                message.what = WIFI_ENABLED;
                mHandler.sendMessage(message);
            }
        }.start();
    }

    boolean isNetReady() {
        ConnectivityManager con = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ready means either the WiFi or the mobile network reports connected.
        return con.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() || con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
    }

    void waitNetReady() {
        new Thread() {
            public void run() {
                // Uses the same 50 ms polling as openWifi; NET_READY is posted only once a network
                // connects.
                while (!isNetReady()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Message message = new Message();
                message.what = NET_READY;
                mHandler.sendMessage(message);
            }
        }.start();
    }

}
