/*
 * Plain data for one map area. DataService.getFloor sets floor, mapAreaId, bizId, name and type,
 * but not path or bounds; the constants are values type can take.
 */
package com.brarebex.biz;

import android.graphics.Path;
import android.graphics.RectF;

public class Primitive {
    public static final String STAIR = "stair";
    public static final String ELEVATOR = "elevator";
    public static final String ESCALATOR = "escalator";
    public static final String TOILET = "toilet";

    public Floor floor;
    public Path path;
    public String bizId;
    public String name;

    // stair/elevator/escalator/toilet/...
    public String type = "";
    public RectF bounds;
    public String mapAreaId;

}
