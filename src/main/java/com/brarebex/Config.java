/*
 * Holds process-wide mutable settings in public static fields, with defaults that stand until
 * AppContext.init overwrites AppId and the three name fields, or AppContext's parser overwrites a
 * key it knows. NavUrl, DownloadRetryTimes, the background colour, the highlight colour and the
 * name colour have no parser key. AppDirName and AppDbName copy AppName once, when the class
 * initialises, so a later assignment to AppName alone does not change them. The navigation line
 * colour 0xA00000FF holds alpha 0xA0 over full blue.
 */
package com.brarebex;

import android.graphics.Color;

public final class Config {
    // 附件中的配置项，如果【服务器文件】存在且能下载，就使用其值，否则保持原值不变
    // Nav服务的Url
    public static String NavUrl = "https://mapvendor.example/client_nav/android.mc";

    /**
     * The 1000 floor is applied only when the value comes from the parser's Interval key; a direct
     * assignment is not clamped.
     */
    public static int LocIntervalPerRequest = 5000;            // 每次定位请求以后到下次定位请求之前的间隔
    public static int LocSampleMode = Const.LocSampleMode_Normal;   // 采样处理模式
    public static int LocSampleTimes = 5;                      // 内部一次定位请求的采样次数
    public static int LocSampleDuration = 1000;                // 内部一次定位请求的采样时长
    public static int LocFilterStrength = 0;                   // 数据过滤强度

    public static int RoutingMode = 0;
    public static float RoutingDistancePerStep = 0.5f;
    public static int RoutingMinInterval = 250;

    public static int InitViewRange = 50;

    public static int DebugMode = 0;
    public static int ProbeTimesPerLocation = 30;  // 每个采样点扫描的次数
    public static int ProbeInterval = 1000;        // 单次扫描周期(毫秒)

    public static String SsidFilter = null;        // 实体连接点的Ssid过滤器

    // 参考 NavUrl
    public static String LocSvcUrl = "http://loc.mapvendor.example/com.brarebex.BrarebexIndoorService/BrarebexIndoorLocationService";
    public static String LogUploadUrl = "http://ds.mapvendor.example/diag/upload.aspx";
    public static String DataSvcUrl = "http://ds.mapvendor.example/building";
    public static String MapUrl = "http://ms.mapvendor.example/map";
    public static String LogoBaseUrl = "http://fs.mapvendor.example/logos/";

    public static int DownloadRetryTimes = 5;    // 下载失败后重试的次数
    public static int NetTimeOutConnect = 30000; // TimeOut
    public static int NetTimeOutPool = 10000;    // ReadPool TimeOut
    public static int NetTimeOutSocket = 90000;  // Socket Read TimeOut

    // 当前应用的AppId
    public static int AppId = 0;

    // 当前应用的AppName, 用于AppDirName
    public static String AppName = "brarebex";

    // 当前应用的名称，用于创建目录
    public static String AppDirName = Config.AppName;

    // 当前应用的名称，用于数据库名
    public static String AppDbName = Config.AppName;

    // 地图背景填充色
    public static int MapViewBackgroundColor = Color.BLACK;

    // 点击后高亮显示的Primitive轮廓的线条颜色
    public static int MapViewHighlightBorderColor = Color.BLUE;

    /**
     * Unlike the name size fields below, this colour has no config key.
     */
    public static int MapViewPrimitiveNameColor = Color.BLACK;

    // 达到或超过此宽度的Primitive才显示名称
    public static int MapViewMinWidth2ShowName = 36;

    // 名字最多可以折行多少行
    public static int MapViewMaxLines2ShowName = 2;
    // 名字字号最小值
    public static int MapViewMinFontSize2ShowName = 12;
    // 名字字号最大值
    public static int MapViewMaxFontSize2ShowName = 24;

    // 导航线条宽度
    public static int MapViewNavLineWidth = 8;


    // 导航线条颜色，透明度
    public static int MapViewNavLineColor = 0xA00000FF;

    // 是否显示Logo
    public static boolean MapViewShowLogo = false;

}
