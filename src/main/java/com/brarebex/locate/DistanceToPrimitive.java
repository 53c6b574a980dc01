/*
 * Pairs a float distance with an SVG.Area and exposes that area's name, ids, type, path and
 * bounds. Each getter tolerates a null area: text getters then return an empty string, and path
 * and bounds return null.
 */
package com.brarebex.locate;

import android.graphics.Path;
import android.graphics.RectF;

import com.brarebex.svg.SVG;

public class DistanceToPrimitive {
	/**
	 * Stays zero until setDistance is called, because the constructor only stores the area.
	 */
	float mDistance;
	SVG.Area mArea;

	public DistanceToPrimitive(SVG.Area area) {
		mArea = area;
	}

	public float getDistance() {
		return mDistance;
	}

	public void setDistance(float distance) {
		mDistance = distance;
	}

	public String getPrimitiveName() {
		return mArea == null ? "" : mArea.name;
	}
	
	public String getPrimitiveBizID() {
		return mArea == null ? "" : mArea.bizId;
	}
	
	public String getPrimitiveAreaID() {
		return mArea == null ? "" : mArea.ID;
	}
	
	public String getPrimitiveType() {
		return mArea == null ? "" : mArea.type;
	}

	public Path getPrimitivePath() {
		return mArea == null ? null : mArea.path;
	}

	public RectF getPrimitiveBounds() {
		return mArea == null ? null : mArea.bounds();
	}
}
