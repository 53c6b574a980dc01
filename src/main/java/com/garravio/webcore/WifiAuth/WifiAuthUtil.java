/*
 * Runs the mall Wi-Fi sign-in check as a chain of asynchronous requests. It fetches the app config
 * to learn the mall SSID and compares it with the connected network. It then asks the portal
 * whether this device is online and, if needed, finds an authorization URL and posts to it.
 * Results go to IShowAuthViewListener.onShowAuth, but some paths, such as no connection or a
 * failed config request, end with no callback. The static SSID and isTest are shared by all
 * instances, and portal identity values are saved through CydycData so that exit can read them
 * back.
 */
package com.garravio.webcore.WifiAuth;

import android.content.Context;
import android.text.TextUtils;

import com.garravio.webcore.data.CydycData;
import com.garravio.webcore.util.Common;
import com.garravio.webcore.util.Constant;
import com.garravio.webcore.util.SystemInfoUtil;
import com.garravio.webcore.util.http.WebAPI;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商场wifi上网认证辅助类
 * <p/>
 * 传入Context即可使用
 * 通过方法onShowAuth(是否显示wifi认证界面，是否是商场wifi)
 */
public class WifiAuthUtil {

    /**
     * 商场上网成功
     **/
    public static final int WIFI_AUTH_SUCDESS = 1048;
    /**
     * 从服务端获取到的SSID
     */
    public static String SSID = "MallWifi-free";

    public static String TAG = "商场上网认证";
    /**
     * 是否是测试服务器
     */
    public static boolean isTest = false;
    /**
     * Used by every WebAPI, Common, SystemInfoUtil and CydycData call, including those made later
     * inside request callbacks, so it must stay valid until the chain finishes.
     */
    private Context context;

    public WifiAuthUtil(Context context) {
        this.context = context;
    }

    /**
     * Assigned only in getConfig; checkSSID, checkUserOfLine and upladMac all call it, so
     * getConfig must have run on this instance first.
     */
    private IShowAuthViewListener listener;

    /**
     * In test mode the request is skipped and the current static SSID is checked at once.
     * Otherwise the config is fetched only when a connection exists, and the rest of the chain
     * starts from its callback.
     */
    public void getConfig(IShowAuthViewListener listener, final IAppConfigCompleteListener appConfigCompleteListener) {
        Common.println("获取配置数据");
        this.listener = listener;
        if (isTest) {
            checkSSID();
        } else {
            // With no connection, neither listener is ever called.
            if (Common.isConnect(context)) {
                Map<String, String> map = new HashMap<>();
                com.garravio.webcore.util.http.WebAPI.getInstance(context).requestGet(Constant.GET_APP_CONFIG, map, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Common.println("========");
                        Common.println("获取配置数据 == " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Expected shape is {"Mall":{"<mid>":{"ssid":"X"}}}, where mid is
                            // Common.getMid; that example sets SSID to X. The config listener
                            // receives the whole raw response whenever "Mall" exists, even if this
                            // device's mid is absent, and in that case the flow stops with no
                            // onShowAuth.
                            jsonObject = jsonObject.optJSONObject("Mall");
                            if (jsonObject != null) {
                                appConfigCompleteListener.onAppConfigComplete(response);
                            }
                            if (jsonObject != null && jsonObject.has(Common.getMid(context))) {
                                jsonObject = jsonObject.optJSONObject(Common.getMid(context));
                                // optString gives "" for a missing key; with SSID "", contains("")
                                // is true for any non-null local SSID, so checkSSID takes the
                                // mall-network branch.
                                String ssid = jsonObject.optString("ssid");
                                Common.println("解析数据" + jsonObject);
                                // Static, so other instances and later checks see the server
                                // value.
                                SSID = ssid;
                                checkSSID();

                            }


                        } catch (JSONException e) {
                            // A malformed config ends the flow silently, with neither listener
                            // called.
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failure is only logged; no listener is called.
                        Common.println("获取配置数据异常" + error.getMessage());
                    }
                });
            }

        }
    }

    /**
     * 判断是否连接了商场的wifi
     */
    private void checkSSID() {
        // The check is a substring match, not equality: a local name such as MallWifi-free-2F also
        // counts as the mall network.
        Common.println(TAG + "服务端获取到的SSID:" + SSID + ":本地获取到的SSID:" + SystemInfoUtil.getSSID(context));

        try {
            if (SystemInfoUtil.getSSID(context).contains(SSID)) {
                Common.println(TAG + "链接了商场的wifi");
                checkUserOfLine();
            } else {
                listener.onShowAuth(true, false, SSID);
            }
        } catch (Exception e) {
            listener.onShowAuth(true, false, SSID);
        }

    }

    /**
     * 检测是否在线
     */
    public void checkUserOfLine() {
        // Public, so it can be called again, for example to retry, but only after getConfig has
        // set the listener.
        if (isTest) {
            testIsUserOfLine();
        } else {
            isUserOfLine();

        }
    }

    /**
     * 是否在线(在线直接显示)（测试服务器）
     */
    private void testIsUserOfLine() {
        // Test flow: sends a fixed market id and the device's Wi-Fi IP to the ifOnline endpoint.
        Map<String, String> map = new HashMap<>();
        map.put("marketId", "539020d8b97dee0e6c48b6ff");
        String IP = SystemInfoUtil.getLocalIpAddressByWifi(context);
        map.put("userip", IP);
        WebAPI.getInstance(context).requestPost("https://portal-auth.example/portal86/iAuth/mvc/portal/ifOnline", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Common.println("isUserOfLine返回数据:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt yields 0 when "msg" is missing or not numeric, so such a response
                    // takes the msg 0 branch. Identity values are saved only for msg 1 or 3, and
                    // only when a result object exists.
                    int msg = jsonObject.optInt("msg");
                    jsonObject = jsonObject.optJSONObject("result");
                    if (jsonObject != null && (msg == 1 || msg == 3)) {
                        String marketId = jsonObject.optString("marketId");
                        String endUserMac = jsonObject.optString("endUserMac");
                        String userurl = jsonObject.optString("userurl");
                        String userip = jsonObject.optString("userip");
                        CydycData.setMarketId(context, marketId);
                        CydycData.setendUserMac(context, endUserMac);
                        CydycData.setUserUrl(context, userurl);
                        CydycData.setUserip(context, userip);
                    }
                    // In test mode, msg 0 and 2 post straight to a fixed upload URL instead of
                    // discovering one. Any msg outside 0 to 3 ends with no callback.
                    if (msg == 0) {
                        /**
                         * 无MAC 上传下
                         */
                        upladMac("http://www.baidu.com?isAppClient=1");
                    } else if (msg == 1) {
                        /**
                         * 在线 直接显示也面
                         */
                        listener.onShowAuth(true, true, SSID);

                    } else if (msg == 2) {
                        /**
                         * 无上网账号，也就是说mac在白名单中，可以访问互联网,但是要上传下
                         */


                        upladMac("http://www.baidu.com?isAppClient=1");
                    } else if (msg == 3) {
                        /**
                         * 已授权 请下线 直接显示也面
                         */
                        listener.onShowAuth(false, true, SSID);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure here, like a network error below, defaults to showing the
                    // page as on the mall network.
                    listener.onShowAuth(true, true, SSID);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onShowAuth(true, true, SSID);
                Common.println("isUserOfLine返回异常:" + error.getMessage());
            }
        });
    }


    /**
     * 是否在线(在线直接显示)(正式)
     */
    private void isUserOfLine() {
        // Production counterpart of testIsUserOfLine; it differs in the market id and in sending
        // msg 0 and 2 through getCheckIsInternetUrl.
        Map<String, String> map = new HashMap<>();
        map.put("marketId", "57a2f93e62b8a97857edd57f");
        String IP = SystemInfoUtil.getLocalIpAddressByWifi(context);


        map.put("userip", IP);

        com.garravio.webcore.util.http.WebAPI.getInstance(context).requestPost("https://portal-auth.example/portal86/iAuth/mvc/portal/ifOnline", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Common.println("isUserOfLine返回数据:" + response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int msg = jsonObject.optInt("msg");
                    jsonObject = jsonObject.optJSONObject("result");
                    // These stored values, marketId and endUserMac in particular, are what exit
                    // later sends when signing out.
                    if (jsonObject != null && (msg == 1 || msg == 3)) {
                        String marketId = jsonObject.optString("marketId");
                        String endUserMac = jsonObject.optString("endUserMac");
                        String userurl = jsonObject.optString("userurl");
                        String userip = jsonObject.optString("userip");
                        CydycData.setMarketId(context, marketId);
                        CydycData.setendUserMac(context, endUserMac);
                        CydycData.setUserUrl(context, userurl);
                        CydycData.setUserip(context, userip);
                    }
                    // Any msg outside 0 to 3 leaves the listener uncalled.
                    if (msg == 0) {
                        /**
                         * 无MAC 上传下
                         */
                        getCheckIsInternetUrl();

                    } else if (msg == 1) {
                        /**
                         * 在线 直接显示也面
                         */
                        listener.onShowAuth(true, true, SSID);

                    } else if (msg == 2) {
                        /**
                         * 无上网账号，也就是说mac在白名单中，可以访问互联网,但是要上传下
                         */

                        getCheckIsInternetUrl();

                    } else if (msg == 3) {
                        /**
                         * 已授权 请下线 直接显示也面
                         */
                        listener.onShowAuth(false, true, SSID);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Same fallback as the error listener: show the page as on the mall network.
                    listener.onShowAuth(true, true, SSID);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onShowAuth(true, true, SSID);

                Common.println("isUserOfLine返回异常:" + error.getMessage());
            }
        });
    }

    /**
     * 获取认证地址
     */
    private void getCheckIsInternetUrl() {
        // Posts an empty body to a fixed plain-http address and scans the returned body for the
        // first http URL, which becomes the upload target.
        Map<String, String> map = new HashMap<>();
        com.garravio.webcore.util.http.WebAPI.getInstance(context).requestPost("http://www.baidu.com?isAppClient=1", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String reslutUrl;
                Common.println(TAG + "访问商场网络华三返回数据：" + response);
                reslutUrl = interceptionUrl(response);
                Common.println(TAG + "截取地址：" + reslutUrl);
                // An empty result, meaning no match or test mode, shows the page instead of
                // uploading.
                if (!TextUtils.isEmpty(reslutUrl)) {
                    /**
                     * 有认证地址
                     */
                    upladMac(reslutUrl);
                } else {
                    listener.onShowAuth(true, true, SSID);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Common.println(TAG + "getCheckIsInternetUrl异常：" + error.getMessage());
                listener.onShowAuth(true, true, SSID);
            }
        });
    }

    /**
     * 获取法mac上传地址
     *
     * @param content 访问华三返回的数据
     */
    private String interceptionUrl(String content) {
        String url;
        // In test mode this always returns "", so getCheckIsInternetUrl ends with onShowAuth(true,
        // true).
        if (!isTest) {
            url = getUrl(content);
            Common.println(url);
        } else {
            url = "";
        }
        return url;
    }

    public String getUrl(String content) {
        String reg = "http://[\\w\\.\\-/:?=&]+";
        String url = "";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(content);
        // Only the first match is kept; a body with no match, or with only https links, returns
        // "".
        if (m.find())
            url = m.group();
        return url;
    }

    /**
     * 上传MAC
     * （true 显示也面，
     * false 不显示也面
     * )
     *
     * @param url 上传地址
     */
    public void upladMac(String url) {
        // Posts an empty body to the given url and maps the reply: msg 1 means no page, while msg
        // 0 and 2 show the page.
        Common.println("upladMac；" + url);
        Map<String, String> map = new HashMap<>();
        com.garravio.webcore.util.http.WebAPI.getInstance(context).requestPost(url, map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Common.println("upladMac返回数据:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int msg = jsonObject.optInt("msg");
                    jsonObject = jsonObject.optJSONObject("result");
                    // Unlike the ifOnline handlers, identity values are saved for msg 0, 1 and 2.
                    if (jsonObject != null && (msg == 0 || msg == 1 || msg == 2)) {
                        String marketId = jsonObject.optString("marketId");
                        String endUserMac = jsonObject.optString("endUserMac");
                        String userurl = jsonObject.optString("userurl");
                        String userip = jsonObject.optString("userip");
                        CydycData.setMarketId(context, marketId);
                        CydycData.setendUserMac(context, endUserMac);
                        CydycData.setUserUrl(context, userurl);
                        CydycData.setUserip(context, userip);
                    }
                    // A missing msg reads as 0 and shows the page; values above 2 end with no
                    // callback.
                    if (msg == 0) {
                        /**
                         * 错误
                         */
                        listener.onShowAuth(true, true, SSID);

                    } else if (msg == 1) {
                        /**
                         * 不需要授权（永久授权）成功
                         */
                        listener.onShowAuth(false, true, SSID);

                    } else if (msg == 2) {
                        /**
                         *  授权成功
                         */
                        listener.onShowAuth(true, true, SSID);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onShowAuth(true, true, SSID);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onShowAuth(true, true, SSID);
            }
        });
    }

    /**
     * 手动下线
     */
    public void exit() {
        // Relies on marketId and endUserMac saved by an earlier ifOnline or upladMac reply. The
        // response and any error are both ignored, so the caller is never told whether sign-out
        // succeeded.
        Map<String, String> map = new HashMap<>();
        map.put("marketId", CydycData.getMarketId(context));
        map.put("endUserMac", CydycData.getEndUserMac(context));
        com.garravio.webcore.util.http.WebAPI.getInstance(context).requestPost("https://portal-auth.example/portal86/iAuth/mvc/portal/appOffLine", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * 显示wifi认证界面
     */
    public interface IShowAuthViewListener {
        /**
         * @param isShowAuth  是否显示也面
         * @param isCydycSSID 是否是商场的wifi
         * @param SSID        商场认证的sid
         */
        void onShowAuth(boolean isShowAuth, boolean isCydycSSID, String SSID);
    }

    /**
     * AppConfig
     * 的回调
     */
    public interface IAppConfigCompleteListener {
        /**
         * Receives the full raw config response, not just the "Mall" object, and is called before
         * the SSID check runs.
         */
        void onAppConfigComplete(String CONFIG);
    }
}
