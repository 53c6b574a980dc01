/*
 * Holds one process-wide instance that init creates and that getInstance and getContext return, so
 * init must run before either. init also copies the app id and name into Config. prepare fills
 * Config from INI-style text twice, through one IniReadLineListenner: first from the stream at
 * Config.NavUrl, then from a local file named through FileUtil.combineAppDir. When a key is set in
 * both, the local value is applied last and wins. asyncPrepare runs the same work on ThreadPool
 * and reports through an Android Handler.
 */
package com.brarebex;

import android.content.Context;
import android.os.Handler;

import com.brarebex.util.FileUtil;
import com.brarebex.util.HttpUtil;
import com.brarebex.util.LogUtil;
import com.brarebex.util.StringUtil;
import com.brarebex.util.ThreadPool;
import com.brarebex.util.WifiUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppContext {

    /**
     * Replaced on every init call. It is null before the first call, so getInstance returns null
     * and getContext throws.
     */
    static AppContext inst = null;
    /**
     * Empty strings until the setters run; the setters store any value as given, null included.
     */
    String mUserId = "";
    String mApplicationId = "";
    Context mContext;

    /**
     * Private, so instances come only from init; WifiUtil.init gets the same context.
     */
    private AppContext(Context context) {
        mContext = context;
        WifiUtil.init(mContext);
    }

    public void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }
    public String getApplicationId() {
        return mApplicationId;
    }
    public void setUserId(String userId) {
        mUserId = userId;
    }
    public String getUserId() {
        return mUserId;
    }

    /**
     * An appName that StringUtil.isEmpty rejects leaves the three name fields as they were.
     * Otherwise all three take appName, e.g. init(ctx, 7, "shop") gives AppId 7 and AppDirName
     * "shop".
     */
    public static void init(Context context, int appId, String appName) {
        inst = new AppContext(context);

        Config.AppId = appId;
        if (!StringUtil.isEmpty(appName)) {
            Config.AppName = appName;
            Config.AppDirName = appName;
            Config.AppDbName = appName;
        }
    }

    /**
     * Applies each line of INI-style text to Config. A header sets the current section, and each
     * key=value line is matched to a field by section and key, both case-insensitively. Lines
     * before any header, lines in a Comments section and unknown keys are ignored.
     */
    static class IniReadLineListenner implements FileUtil.ReadLineListenner {

        /**
         * Kept across calls, so a key line belongs to the most recent header; null until the first
         * header is seen.
         */
        String cfgSection = null;

        public void readLine(String line) {
            String s = line.trim();
            int len = s.length();
            if (len <= 0)
                return;

            // [XXXX]
            if (len > 2 && s.charAt(0) == '[' && s.charAt(len - 1) == ']') {
                // A header needs at least one character between the brackets, so "[]" is not one;
                // "[ Net ]" gives the section "Net" after the inner trim.
                cfgSection = s.substring(1, len - 1).trim();
                return;
            }

            // "; 注释或无效内容"
            if (StringUtil.isEmpty(cfgSection) || cfgSection.equalsIgnoreCase("Comments"))
                return;

            //  AAA=BBB
            String[] ar = StringUtil.separate(s, "=");
            // Only lines that StringUtil.separate splits into exactly two parts are used; others
            // are skipped without a log entry.
            if (ar == null || ar.length != 2)
                return;

            // A malformed number aborts only this line, and the target field keeps its earlier
            // value.
            try {
            if (cfgSection.equalsIgnoreCase("UI")) {
                if (ar[0].equalsIgnoreCase("RoutingMode")) {
                    Config.RoutingMode = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("RoutingMinInterval")) {
                    Config.RoutingMinInterval = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("RoutingDistancePerStep")) {
                    Config.RoutingDistancePerStep = Float.parseFloat(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("InitViewRange")) {
                    Config.InitViewRange = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("MinWidth2ShowName")) {
                    Config.MapViewMinWidth2ShowName = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("MaxLines2ShowName")) {
                    Config.MapViewMaxLines2ShowName = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("MinFontSize2ShowName")) {
                    Config.MapViewMinFontSize2ShowName = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("MaxFontSize2ShowName")) {
                    Config.MapViewMaxFontSize2ShowName = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("NavLineColor")) {
                    // Integer.parseInt takes signed decimal only, so an ARGB colour must be
                    // written that way: opaque blue 0xFF0000FF is -16776961, while hex text lands
                    // in the catch below.
                    Config.MapViewNavLineColor = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("NavLineWidth")) {
                    Config.MapViewNavLineWidth = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("ShowLogo")) {
                    // Only 1 turns the logo on; any other integer turns it off.
                    Config.MapViewShowLogo = (Integer.parseInt(ar[1]) == 1);
                }
            }
            else if (cfgSection.equalsIgnoreCase("Url")) {
                if (ar[0].equalsIgnoreCase("LocUrl")) {
                    Config.LocSvcUrl = ar[1];
                }
                else if (ar[0].equalsIgnoreCase("DataUrl")) {
                    Config.DataSvcUrl = ar[1];
                }
                else if (ar[0].equalsIgnoreCase("MapUrl")) {
                    Config.MapUrl = ar[1];
                }
                else if (ar[0].equalsIgnoreCase("LogoBaseUrl")) {
                    Config.LogoBaseUrl = ar[1];
                }
                else if (ar[0].equalsIgnoreCase("UploadUrl")) {
                    Config.LogUploadUrl = ar[1];
                }
            }
            else if (cfgSection.equalsIgnoreCase("Net")) {
                if (ar[0].equalsIgnoreCase("TimeOutPool")) {
                    Config.NetTimeOutPool = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("TimeOutConnect")) {
                    Config.NetTimeOutConnect = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("TimeOutSocket")) {
                    Config.NetTimeOutSocket = Integer.parseInt(ar[1]);
                }
            }
            else if (cfgSection.equalsIgnoreCase("Locate")) {
                if (ar[0].equalsIgnoreCase("SsidFilter")) {
                    Config.SsidFilter = ar[1];
                }
                else if (ar[0].equalsIgnoreCase("SampleTimes")) {
                    // 每次请求定位时内部采样次数
                    Config.LocSampleTimes = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("SampleMode")) {
                    // 采样处理模式: 0-普通; 1-剔除最高最低后平均; 2-最高; 3-最低
                    Config.LocSampleMode = StringUtil.parseInt(ar[1], Config.LocSampleMode);
                }
                else if (ar[0].equalsIgnoreCase("SampleDuration")) {
                    // 内部采样总时长
                    Config.LocSampleDuration = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("FilterStrength")) {
                    // 数据过滤强度
                    Config.LocFilterStrength = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("Interval")) {
                    // 每次定位请求以后到下次定位请求之前的间隔
                    // 最小间隔1000毫秒
                    Config.LocIntervalPerRequest = Integer.parseInt(ar[1]);
                    // Smaller values are raised, so Interval=500 becomes 1000.
                    if (Config.LocIntervalPerRequest < 1000)
                        Config.LocIntervalPerRequest = 1000;
                }
            }
            else if (cfgSection.equalsIgnoreCase("Diag")) {
                if (ar[0].equalsIgnoreCase("DebugMode")) {
                    Config.DebugMode = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("ProbeTimesPerLocation")) {
                    Config.ProbeTimesPerLocation = Integer.parseInt(ar[1]);
                }
                else if (ar[0].equalsIgnoreCase("ProbeInterval")) {
                    Config.ProbeInterval = Integer.parseInt(ar[1]);
                }
            }
            }
            catch (NumberFormatException ex) {
                // Logs the whole trimmed line and drops it; reading goes on with the next line.
                LogUtil.writeLog("Invalid config value - " + s, ex);
            }
        }
    }

    /**
     * Returns true only when the server text was fetched and read without an exception; the
     * outcome of the local file does not change the result. Lines are applied as they are read, so
     * values applied before a failure stay in Config.
     */
    public boolean prepare() {

        IniReadLineListenner rll = new IniReadLineListenner();
        boolean result = false;

        // 尝试到指定服务器获取最新的配置项
        {
            InputStream isNav = null;
            try {
                isNav = HttpUtil.getStream(Config.NavUrl);
                InputStreamReader reader = new InputStreamReader(isNav);
                BufferedReader br = new BufferedReader(reader);
                FileUtil.readInLines(br, rll);

                // Reached only after every line has been read.
                result = true;
            }
            catch (Exception ex) {
                LogUtil.writeLog("Failed to LoadConfigFromServer - " + Config.NavUrl, ex);
            }
            finally {
                // Closing the underlying stream in finally covers the failure path too; the reader
                // wrappers are not closed separately.
                if (isNav != null) {
                    try {
                        isNav.close();
                    }
                    catch (IOException ex1) {
                    }
                }
            }
        }

        // 加载本地配置文件
        String configFilePath = FileUtil.combineAppDir("brarebex.mc");
        // Runs even when the server read failed, so the local file alone can supply settings.
        try {
            FileUtil.readFileInLines(configFilePath, rll);
        }
        catch (Exception ex) {
            LogUtil.writeLog("Failed to LoadConfigFromLocal - " + configFilePath, ex);
        }

        // 打印相关配置项的值
        StringBuilder sb = new StringBuilder();
        // Logs the effective values after both sources have been applied.
        sb.append("SDKVersion=").append(Const.SDK_VERSION)
                .append("\nAppId=").append(Config.AppId)
                .append("\nAppName=").append(Config.AppName)

                .append("\nLocInterval=").append(Config.LocIntervalPerRequest)
                .append("\nLocFilter=").append(Config.LocFilterStrength)
                .append("\nRouteMode=").append(Config.RoutingMode)

                .append("\nLoc=").append(Config.LocSvcUrl)
                .append("\nData=").append(Config.DataSvcUrl)
                .append("\nMap=").append(Config.MapUrl)
                .append("\nLogo=").append(Config.LogoBaseUrl);

        LogUtil.writeLog(sb.toString());

        return result;
    }

    /**
     * Runs prepare on a ThreadPool worker. The runnable returns its Boolean result to
     * ThreadPool.asyncExecute, together with handler and msgWhat.
     */
    public void asyncPrepare(Handler handler, final int msgWhat) {
        ThreadPool.asyncExecute(new ThreadPool.AsyncRunnable() {
            @Override
            public Object run() {
                return AppContext.this.prepare();
            }
        }, handler, msgWhat);
    }

    public static AppContext getInstance() {
        return inst;
    }

    /**
     * Throws NullPointerException if init has not run.
     */
    public static Context getContext() {
        return inst.mContext;
    }
}
