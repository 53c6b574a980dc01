/*
 * Adapts an OkHttpUtils string callback to Volley's listener interfaces, so WebAPI's
 * listener-based calls can report to Volley-style code: the body string goes to the success
 * listener, and a failure's message is wrapped in a VolleyError for the error listener.
 */
package com.garravio.webcore.util.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class CallBackWrapper extends StringCallback {

    private Response.Listener successListener;
    private Response.ErrorListener errorListener;

    public CallBackWrapper(Response.Listener successListener, Response.ErrorListener errorListener) {
        this.successListener = successListener;
        this.errorListener = errorListener;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        errorListener.onErrorResponse(new VolleyError(e.getMessage()));
    }

    @Override
    public void onResponse(String response, int id) {
        successListener.onResponse(response);
    }
}
