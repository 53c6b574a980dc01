package com.brinotra.util;

import android.graphics.PointF;

/**
 * Sampled position with its direction of travel from MapUtil.calcAngle.
 */
public class MapInfo$RoutePoint {
    public float direction;
    public PointF point;
}
