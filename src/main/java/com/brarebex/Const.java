/*
 * Fixed SDK constants: the version string that AppContext.prepare logs, and bit layouts for the
 * sampling and routing mode fields.
 */
package com.brarebex;

public final class Const {
    public static final String SDK_VERSION = "1.0.1008";

    public static final int LocSampleMode_Normal = 0x00;
    public static final int LocSampleMode_TrimMean = 0x01;
    public static final int LocSampleMode_Max = 0x02;
    public static final int LocSampleMode_Min = 0x03;
    /**
     * The low nibble picks compute mode 0 to 3, and Fast (0x100) lies outside it, so 0x101 means
     * trim-mean plus Fast.
     */
    public static final int LocSampleMode_ComputeMask = 0x0F;

    public static final int LocSampleMode_Fast = 0x100;

    public static final int MarginToScrollMap = 150;

    public static final int RoutingMode_DelayMask = 0x0F;
    public static final int RoutingMode_Skeleton = 0x10;

    public static final int DistancePerStep = 20;

}
