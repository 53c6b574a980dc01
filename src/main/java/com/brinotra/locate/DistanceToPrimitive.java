/*
 * Pairs one SVG.Area with a distance that a caller stores afterwards through setDistance. The
 * getters read the area's fields and return an empty string for text, or null for bounds and path,
 * when the area is null.
 */
package com.brinotra.locate;

import android.graphics.Path;
import android.graphics.RectF;

import com.brinotra.svg.SVG;

public class DistanceToPrimitive {
	/**
	 * Stays 0 until setDistance is called.
	 */
	float distance;
	SVG.Area primitive;

	public DistanceToPrimitive(SVG.Area aPrimitive) {
		primitive = aPrimitive;
	}

	public float getDistance() {
		return distance;
	}

	public String getPrimitiveAreaID() {
		return (null == primitive) ? "" : primitive.ID;
	}

	public String getPrimitiveBizID() {
		return (null == primitive) ? "" : primitive.bizId;
	}

	public RectF getPrimitiveBounds() {
		return (null == primitive) ? null : primitive.bounds();
	}

	public String getPrimitiveName() {
		return (null == primitive) ? "" : primitive.name;
	}

	public Path getPrimitivePath() {
		return (null == primitive) ? null : primitive.path;
	}

	public String getPrimitiveType() {
		return (null == primitive) ? "" : primitive.type;
	}

	public void setDistance(float d) {
		distance = d;
	}
}
