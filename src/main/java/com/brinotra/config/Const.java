/*
 * Fixed constants, including bit fields for routing and location sampling modes.
 */
package com.brinotra.config;

public final class Const {
	public static final String SDK_VERSION = "1.0.1";
	public static final int DistancePerStep = 20;
	public static final int MarginToScrollMap = 150;
	
	public static final int RoutingMode_Skeleton = 0x10;
	public static final int RoutingMode_DelayMask = 0x0f;
	
	public static final int LocSampleMode_Min = 0x03;
	public static final int LocSampleMode_Max = 0x02;
	public static final int LocSampleMode_TrimMean = 0x01;
	public static final int LocSampleMode_Normal = 0x00;
	/**
	 * Fast lies outside ComputeMask, so 0x101 keeps the Fast flag while its masked value 1 selects
	 * TrimMean.
	 */
	public static final int LocSampleMode_Fast = 0x100;
	public static final int LocSampleMode_ComputeMask = 0xf;
}
