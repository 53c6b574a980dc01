/*
 * Sends GET and POST requests through OkHttpUtils from one shared instance. Results go either to
 * Volley-style listeners through CallBackWrapper or to a ResponseHandler through CallbackWrapper2.
 * Every method that takes a parameter map passes it through parseRequestParams, which can add
 * system params and a "_sg" signature, trims the map and logs it. The listener-based and JSON
 * paths send only when Common.isConnect reports a connection. The ResponseHandler path has no such
 * check and is the only one that tags its calls for cancellation.
 */
package com.garravio.webcore.util.http;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.garravio.webcore.BrinotraApplication;
import com.garravio.webcore.data.UserData;
import com.garravio.webcore.util.Common;
import com.garravio.webcore.util.ParamUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAPI {

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Used for connectivity checks, the warning toasts in log and user data lookups.
     */
    private Context context;

    public WebAPI(Context context) {
        this.context = context;
    }

    private static volatile WebAPI instance = null;

    /**
     * Uses the application object as the context.
     */
    public static WebAPI getInstance() {
        return getInstance(BrinotraApplication.getInstance());
    }

    /**
     * The context is used only when the instance is first created. Later calls return the existing
     * instance and ignore the argument.
     */
    @Deprecated
    public static WebAPI getInstance(Context context) {
        if (instance == null) {
            synchronized (RestUtil.class) {
                if (instance == null) {
                    instance = new WebAPI(context);
                }
            }
        }
        return instance;
    }


    /**
     * mid is passed to ParamUtils.getSystemParams. The overloads without it pass -1.
     */
    public void requestPost(int mid, String url, Map<String,String> params,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        request(Request.Method.POST, mid, url, params, listener, errorListener, true);
    }

    public void requestPost(String url, Map<String,String> params,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        request(Request.Method.POST, -1,url, params, listener, errorListener, true);
    }

    public void requestPost(String url, Map<String,String> params,
                            Response.Listener<String> listener, Response.ErrorListener errorListener, boolean isParams) {
        request(Request.Method.POST, -1, url, params, listener, errorListener, isParams);
    }


    public void requestGet(String url, Map<String,String> params,
                            Response.Listener<String> listener, Response.ErrorListener errorListener, boolean isParams) {
        request(Request.Method.GET, -1, url, params, listener, errorListener, isParams);
    }

    /**
     * With false, the params are only trimmed, with no system params and no "_sg".
     * postWithSystemParams and getWithSystemParams pass true instead.
     */
    public void post(String url, Map<String,String> params, ResponseHandler<?> responseHandler) {
        request(Request.Method.POST, url, params, responseHandler, false, null);
    }

    public void postWithSystemParams(String url, Map<String,String> params, ResponseHandler<?> responseHandler) {
        request(Request.Method.POST, url, params, responseHandler, true, null);
    }

    public void get(String url, Map<String,String> params, ResponseHandler<?> responseHandler) {
        request(Request.Method.GET, url, params, responseHandler, false, null);
    }

    public void getWithSystemParams(String url, Map<String,String> params, ResponseHandler<?> responseHandler) {
        request(Request.Method.GET, url, params, responseHandler, true, null);
    }

    /**
     * Fixes mid at -1 when building params. Only GET and POST send anything; any other method
     * falls to default, and the handler is never called.
     */
    public void request(int method, String url, Map<String,String> requestParams, ResponseHandler<?> responseHandler, boolean needSystemParams, Object tag) {
        Map<String, String> newParams;

        newParams = parseRequestParams(-1, url, requestParams, needSystemParams);


        switch (method) {
            case Request.Method.GET:
                GetBuilder getBuilder = OkHttpUtils.get()
                        .url(url)
                        .tag(tag);

                // The tag set above is what cancelAllByTag and RestUtil.cancelByTag match against.
                getBuilder.params(newParams)
                        .build()
                        .execute(new CallbackWrapper2(responseHandler));
                break;
            case Request.Method.POST:
                PostFormBuilder postFormBuilder = OkHttpUtils.post()
                        .url(url)
                        .tag(tag);

                postFormBuilder.params(newParams)
                        .build()
                        .execute(new CallbackWrapper2(responseHandler));
                break;
            default:
                break;
        }
    }


    /**
     * The null params become an empty map in parseRequestParams, so the request still carries the
     * system params and signature.
     */
    public void requestPost(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        request(Request.Method.POST, -1, url, null, listener, errorListener, true);
    }

    public void requestGet(String url, Map<String,String> params,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        request(Request.Method.GET, -1, url, params, listener, errorListener, true);
    }

    public void cancelAll(Context context) {
    }

    /**
     * Calls from the listener-based and JSON methods are built without a tag, so this cannot
     * cancel them.
     */
    public void cancelAllByTag(Object tag) {
        OkHttpUtils.getInstance().cancelTag(tag);
    }

    private void log(String url, Map<String,String> params) {
        StringBuilder sb = new StringBuilder();
        // Entries with a null key or value are left out of the logged string and raise a toast
        // instead. For entries a=1 and b=2 in that order, the string is "a=1&b=2&".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                sb.append(key + "=" + value + "&");
            } else {
                Common.Toast(context, "警告参数为空:"+url+"====",""+entry.getKey());
            }
        }
        // Drops the trailing "&", so the example above logs as url?a=1&b=2.
        if (sb.length() > 0) {
            sb = sb.delete(sb.length() - 1, sb.length());
        }
        Common.println("传入参数:" + url + "?" + sb.toString());
    }

    /**
     * When requestParams is non-null, putAll writes the system params into the caller's own map.
     */
    private Map<String, String> parseRequestParams(final int mid, String url, Map<String,String> requestParams, boolean needSystemParams) {

        if (requestParams == null) {
            requestParams = new ArrayMap<>();
        }
        if (needSystemParams) {
            requestParams.putAll(ParamUtils.getSystemParams(mid, requestParams));
            requestParams = ParamUtils.trim(requestParams);
            String parseMapString = ParamUtils.parseMap(requestParams);
            // The signature is computed after trimming and before "_sg" is put, so "_sg" itself is
            // never part of the signed string, while the URL is.
            String sign = ParamUtils.getSignature(parseMapString, url);
            requestParams.put("_sg", sign);
        } else {
            requestParams = ParamUtils.trim(requestParams);
        }
        // Logged after signing, so the log shows "_sg" too.
        log(url, requestParams);
        return requestParams;
    }

    private void request(final int method, final int mid, String url, Map<String,String> requestParams,
                         Response.Listener<String> listener, Response.ErrorListener errorListener, boolean needSystemParams) {

        // With no connection, nothing is sent and neither listener is called.
        if (Common.isConnect(context)) {
            Map<String, String> newParams = parseRequestParams(mid, url, requestParams, needSystemParams);

            switch (method) {
                case Request.Method.GET:
                    GetBuilder getBuilder = OkHttpUtils.get()
                            .url(url);

                    getBuilder.params(newParams)
                            .build()
                            .execute(new CallBackWrapper(listener, errorListener));

                    break;
                case Request.Method.POST:
                    PostFormBuilder postFormBuilder = OkHttpUtils.post()
                            .url(url);

                    postFormBuilder.params(newParams)
                            .build()
                            .execute(new CallBackWrapper(listener, errorListener));
                    break;
                // PUT and DELETE send nothing and call no listener.
                case Request.Method.PUT:
                    break;
                case Request.Method.DELETE:
                    break;
            }
        }
    }

    public void requestPostJson(String url, Map<String, String> map, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        requestJson(Request.Method.POST, -1, url, map, listener, errorListener, true);
    }


    /**
     * The string is sent unchanged as the body. No parameters are added or signed here, whatever
     * the flag passed below.
     */
    public void requestPostJson(String url, String JSONString, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        requestJson(Request.Method.POST, -1, url, JSONString, listener, errorListener, true);
    }

    private void requestJson(int method, int mid, String url, String JSONString,
                             Response.Listener<String> listener, Response.ErrorListener errorListener, boolean needSystemParams) {
        if (Common.isConnect(context)) {
            Common.println("推送url == " + url);
            switch (method) {
                case Request.Method.POST:
                    // Any exception thrown while building or starting the call is only printed.
                    // The listeners are not called for it.
                    try {
                        OkHttpUtils.postString()
                                .url(url)
                                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                                .content(JSONString)
                                .build()
                                .execute(new CallBackWrapper(listener, errorListener));
                    } catch (Exception e) {
                        Common.println("发生异常："+e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                case Request.Method.PUT:
                    break;
                case Request.Method.DELETE:
                    break;

            }
        }
    }

    public void requestPostJson(String url, Map<String, String> map, boolean needSystemParams,Response.Listener<String> listener, Response.ErrorListener errorListener) {
        requestJson(Request.Method.POST, -1, url, map, listener, errorListener, needSystemParams);
    }

    /**
     * Builds both a query string and a JSONObject from the processed params, so the POST carries
     * the params in its URL and in its JSON body.
     */
    private void requestJson(int method, int mid, String url, Map<String, String> requestParams, Response.Listener<String> listener, Response.ErrorListener errorListener, boolean isSystemParams) {
        if (Common.isConnect(context)) {
            JSONObject json = new JSONObject();
            Map<String, String> newParams;
            newParams = parseRequestParams(mid, url, requestParams, isSystemParams);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : newParams.entrySet()) {

                // Null keys or values are skipped silently here, while log has already toasted
                // about them.
                if (entry.getKey() != null && entry.getValue() != null) {
                    String key = entry.getKey().toString();
                    String value = entry.getValue();
                    sb.append(key + "=" + value + "&");
                    try {
                        json.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Common.println("key:" + key + ":value:" + value);
                }
            }
            if (sb.length() > 0) {
                sb = sb.delete(sb.length() - 1, sb.length());
            }
            String s = url + "?" + sb.toString();
            Common.println("请求url：" + s);
            // Every backslash is removed from the JSON text, including any that escape quotes
            // inside values.
            Common.println("请求参数：" + json.toString().replace("\\", ""));
            switch (method) {
                case Request.Method.GET:
                    // The URL already holds the query built above, and params(newParams) is
                    // applied to it as well.
                    GetBuilder getBuilder = OkHttpUtils.get()
                            .url(s);
                    getBuilder.params(newParams)
                            .build()
                            .execute(new CallBackWrapper(listener, errorListener));
                    break;
                case Request.Method.POST:
                    try {
                        OkHttpUtils.postString()
                                .url(s)
                                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                                .content(json.toString().replace("\\", ""))
                                .build()
                                .execute(new CallBackWrapper(listener, errorListener));
                    } catch (Exception e) {
                        Common.println("发生异常："+e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                case Request.Method.PUT:
                    break;
                case Request.Method.DELETE:
                    break;

            }
        }
    }

    /**
     * Reads the stored uid and token for the context and passes them to Common.writeUserInfo with
     * the path "mnt/sdcard/beacons".
     */
    private void setUserInfo() {
        String uid = UserData.getUserUID(context);
        String token = UserData.getUserToken(context);
        Common.writeUserInfo("mnt/sdcard/beacons", uid, token);
    }

}
