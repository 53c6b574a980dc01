/*
 * Connects OkHttpUtils to a ResponseHandler. The body is read as text and Gson parses it into the
 * handler's mType. The parsed object goes to onResponse, and then the same object, serialized back
 * to JSON, goes to onResult. Failures reach onError with a null first argument.
 */
package com.garravio.webcore.util.http;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Response;

public class CallbackWrapper2 extends Callback {

    private ResponseHandler responseHandler;

    public CallbackWrapper2(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public Object parseNetworkResponse(Response response, int id) throws Exception {
        String string = response.body().string();

        return new Gson().fromJson(string, responseHandler.mType);
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        responseHandler.onError(null, new VolleyError(e));
    }

    @Override
    public void onResponse(Object response, int id) {
        responseHandler.onResponse(response);
        String data = new Gson().toJson(response);
        responseHandler.onResult(data);
    }
}
