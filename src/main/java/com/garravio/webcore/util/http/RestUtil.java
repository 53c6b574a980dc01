/*
 * Lazily created singleton that forwards GsonRequest and GsonRequestV2 objects to WebAPI and
 * cancels OkHttpUtils calls by tag.
 */
package com.garravio.webcore.util.http;

import com.android.volley.Request;
import com.zhy.http.okhttp.OkHttpUtils;

public class RestUtil {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile RestUtil instance = null;

    private RestUtil() {
    }

    public static RestUtil getInstance() {
        if (instance == null) {
            synchronized (RestUtil.class) {
                if (instance == null) {
                    instance = new RestUtil();
                }
            }
        }
        return instance;
    }


    /**
     * Copies the method, URL, params, handler, system-params flag and tag from either request type
     * into WebAPI.request. Any other Request type is ignored, and nothing is sent.
     */
    public void excute(Request request) {
        if (request instanceof GsonRequest) {
            GsonRequest gsonRequest = (GsonRequest) request;
            WebAPI.getInstance().request(gsonRequest.getMethod(),
                    gsonRequest.getUrl(),
                    gsonRequest.getRequestParams(),
                    gsonRequest.getResponseHandler(),
                    gsonRequest.isNeedSystemParams(),
                    gsonRequest.getTag());
        } else if (request instanceof GsonRequestV2) {
            GsonRequestV2 gsonRequest = (GsonRequestV2) request;
            WebAPI.getInstance().request(gsonRequest.getMethod(),
                    gsonRequest.getUrl(),
                    gsonRequest.getRequestParams(),
                    gsonRequest.getResponseHandler(),
                    gsonRequest.isNeedSystemParams(),
                    gsonRequest.getTag());
        }
    }

    /**
     * Works because WebAPI.request sets this same tag on the OkHttpUtils builder.
     */
    public void cancelByTag(Object tag) {
        OkHttpUtils.getInstance().cancelTag(tag);
    }

}
