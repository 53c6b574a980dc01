/*
 * Plain data for one floor. DataService.getBuilding creates it, and getFloor fills both primitive
 * maps and sets ready once every primitive has parsed.
 */
package com.brarebex.biz;

import android.graphics.RectF;

import java.util.HashMap;

public class Floor {
    public boolean ready = false;

    public Building building;
    public RectF bounds;

    public String floorId;
    public String floorUid;
    public String floorAlias;

    // key = bizId
    public HashMap<String, Primitive> primitivesByBizId = new HashMap<String, Primitive>();

    // key = mapAreaId
    public HashMap<String, Primitive> primitivesByAreaId = new HashMap<String, Primitive>();
}
