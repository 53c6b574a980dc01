/*
 * Static settings shared across the app. Only the base service address is final, so the rest can
 * be changed at run time, as AppContext.init does for the app id and names.
 */
package com.brinotra.config;

import android.graphics.Color;

public final class Config {
	/**
	 * Building requests append "buildings/" and the id to this base, so it must end with a slash.
	 */
	public static final String MapBaseUrl = "http://203.0.113.10:8080/mapservice/api/";
	
	
	public static int LocIntervalPerRequest = 5000;
	/**
	 * Holds one of the Const.LocSampleMode values; the default is Normal.
	 */
	public static int LocSampleMode = Const.LocSampleMode_Normal;
	public static int LocSampleTimes = 5;
	public static int LocSampleDuration = 1000;
	public static int LocFilterStrength = 0;

	public static int RoutingMode = 0;
	
	public static float RoutingDistancePerStep = 0.5F;
	
	public static int RoutingMinInterval = 250;
	public static int InitViewRange = 50;

	public static int DebugMode = 0;
	public static int ProbeTimesPerLocation = 30;
	public static int ProbeInterval = 1000;
	public static String SsidFilter = null;
	
	public static int AppId = 0;
	public static String AppName = "brinotra";
	public static String AppDirName = "brinotra";
	public static String AppDbName = "brinotra";
	public static String LogoBaseUrl = "http://fs.maps.example/logos/";
	
	public static int MapViewBackgroundColor = Color.LTGRAY;
	public static int MapViewHighlightBorderColor = Color.BLUE;
	public static int MapViewPrimitiveNameColor = Color.BLACK;
	public static int MapViewMinWidth2ShowName = 36;
	public static int MapViewMaxLines2ShowName = 2;
	public static int MapViewMinFontSize2ShowName = 12;
	public static int MapViewMaxFontSize2ShowName = 24;
	public static int MapViewNavLineWidth = 8;
	/**
	 * ARGB value: alpha 0xA0 (160 of 255) over pure blue, so the route line is partly transparent.
	 */
	public static int MapViewNavLineColor = 0xA00000FF;
	
	public static boolean MapViewShowLogo = true;
}
