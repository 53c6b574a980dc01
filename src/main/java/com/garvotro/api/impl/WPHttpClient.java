/*
 * Wraps one AsyncHttpClient to send location queries as JSON over HTTP. requestLocation and
 * requestLocationActive build a body with buildScanJson and send it through post. The body holds
 * device fields and, when scans are given, an access point list sorted by signal strength. Every
 * request path goes through buildUrl, which joins it to the base URL held in the manager's
 * options. Responses arrive asynchronously through the caller's handler.
 */
package com.garvotro.api.impl;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garvotro.api.GarvoTroManager;
import com.garvotro.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WPHttpClient {

    private AsyncHttpClient httpClient;

    /**
     * Replaced with the options' base URL on every buildUrl call.
     */
    public static String BASE_URL = "http://203.0.113.10:83/";

    public final static String TAG = WPHttpClient.class.getSimpleName();
    /**
     * Caps how many access points buildScanJson writes; see the break test in its loop.
     */
    public static final int Max_Scan_List = 20;

    public WPHttpClient() {
        this.httpClient = new AsyncHttpClient();
    }

    /**
     * The GET method and both post overloads pass the relative path through buildUrl before
     * handing it to the library.
     */
    public void get(String url, RequestParams params,
                    final AsyncHttpResponseHandler responseHandler) {

        httpClient.get(buildUrl(url), params, responseHandler);
    }

    /**
     * Casts the library's thread pool to ThreadPoolExecutor and returns true as soon as a single
     * request task is active.
     */
    public boolean isFull() {
        return ((java.util.concurrent.ThreadPoolExecutor) httpClient.getThreadPool()).getActiveCount() > 0;
    }

    public void post(Context context, String url, HttpEntity entity,
                     String contentType, AsyncHttpResponseHandler responseHandler) {
        httpClient.post(context, buildUrl(url), entity, contentType,
                responseHandler);
    }

    public void post(String url, RequestParams params,
                     AsyncHttpResponseHandler responseHandler) {
        httpClient.post(buildUrl(url), params, responseHandler);
    }

    public void sendScanData(Collection<ScanResult> scanList, Context context,
                             final AsyncHttpResponseHandler responseHandler) {
    }

    /**
     * 使用中模式，查询接口
     *
     * @param scanList
     * @param context
     * @param responseHandler
     */
    public void requestLocation(Collection<ScanResult> scanList,
                                Context context, AsyncHttpResponseHandler responseHandler) {
        // buildScanJson always returns a non-empty JSON string, so the post goes out unless
        // building the StringEntity throws, in which case nothing is sent and no error is
        // reported.
        String json = buildScanJson(scanList, context);
        if (json != null && json.length() > 0) {
            try {
                StringEntity entity = new StringEntity(json);
                post(context, "GarvoTroLocationService.svc/GetGarvoTroLocation", entity, "application/json", responseHandler);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 保持激活的情况，不带扫描数据获取位置
     *
     * @param context
     * @param responseHandler
     */
    public void requestLocationActive(Context context,
                                      AsyncHttpResponseHandler responseHandler) {
        // Passing null scans produces a body with the device fields and no BssList key.
        String json = buildScanJson(null, context);
        if (json != null && json.length() > 0) {
            try {
                StringEntity entity = new StringEntity(json);
                post(context, "GarvoTroLocationService.svc/GetGarvoTroLocationFromAPSide", entity, "application/json", responseHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The device fields come from DeviceUtils and Build.USER, while Carrier, HardwareModel and
     * Location are sent as empty strings.
     */
    private String buildScanJson(Collection<ScanResult> scanList, Context context) {
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("ApplicationId",
                    DeviceUtils.getPackageName(context));
            bodyJson.put("OSModel", DeviceUtils.getOSInfo());
            bodyJson.put("Carrier", "");
            bodyJson.put("HardwareModel", "");
            bodyJson.put("RequestDeviceId", DeviceUtils.getMacAddress(context));
            bodyJson.put("RequestUserId", android.os.Build.USER);

            bodyJson.put("Location", "");
            // The scans are copied into a new list so they can be sorted without reordering the
            // caller's collection.
            int size = scanList == null ? 0 : scanList.size();
            ScanResult[] scanArray = new ScanResult[size];
            if (scanList != null) {
                scanList.toArray(scanArray);
            }
            List<ScanResult> scans = new ArrayList<ScanResult>();
            for (int i = 0; i < size; i++) {
                scans.add(scanArray[i]);
            }
            int total = Max_Scan_List;
            // 按信号强度从强到弱排序
            Collections.sort(scans, new Comparator<ScanResult>() {
                public int compare(ScanResult arg0, ScanResult arg1) {
                    return arg1.level - arg0.level;
                }
            });

            // PhysicalType and Ssid are written as fixed values, and Channel carries the scan's
            // frequency.
            if (scanList != null) {
                JSONArray bssList = new JSONArray();
                int index = 0;
                for (ScanResult scanResult : scans) {
                    JSONObject bssObj = new JSONObject();
                    bssObj.put("Bssid", scanResult.BSSID);
                    bssObj.put("Channel", scanResult.frequency);
                    bssObj.put("PhysicalType", 7);
                    bssObj.put("Rss", scanResult.level);
                    bssObj.put("Ssid", "SSID");
                    bssList.put(bssObj);
                    index++;
                    // The test runs after the entry is added, so the loop breaks only once index
                    // has passed total.
                    if (index > total) {
                        break;
                    }
                }
                bodyJson.put("BssList", bssList);
            }
        } catch (JSONException e) {
            // On a JSONException the partly filled body is still serialised and returned below.
            e.printStackTrace();
        }

        String json = bodyJson.toString();
        return json;
    }


    /**
     * build url
     *
     * @param relativeUrl
     * @return String
     */
    private static String buildUrl(String relativeUrl) {
        // Reads the base URL from the manager's options on each call and stores it in the static
        // field, so a changed option takes effect on the next request.
        BASE_URL = GarvoTroManager.getManager().getOptions().getBaseUrl();
        MyLogger.log("url==" + BASE_URL + relativeUrl);
        // The concatenated base URL and path go through WebAPI.resolve, and its result becomes the
        // request URL.
        return com.brinotra.util.WebAPI.resolve(BASE_URL + relativeUrl);
    }


}
