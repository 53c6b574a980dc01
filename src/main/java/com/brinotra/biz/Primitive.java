/*
 * One map element on a floor, found by business id or map area id; paraseJson fills it from a
 * business-list entry.
 */
package com.brinotra.biz;

import android.graphics.Path;
import android.graphics.RectF;

import org.json.JSONObject;

public class Primitive {
	public static final String STAIR = "stair";
	public static final String ESCALATOR = "escalator";
	public static final String ELEVATOR = "elevator";
	public static final String TOILET = "toilet";
	public static final String MERCHANT = "merchant";

	public String bizId;
	public Path path;
	public String name;
	public String type = "";
	public RectF bounds;
	public Floor floor;

	public String mapAreaId;

	public void paraseJson(JSONObject obj) {
		this.bizId = obj.optString("bizRefId");
		this.mapAreaId = obj.optString("mapareaid");
		this.name = obj.optString("bizName");
		// optString gives "" for a missing key, so an item without "bizRefId" is keyed by its name
		// instead.
		if(bizId==null||bizId.equals("")){
			bizId=name;
		}
	}

}
