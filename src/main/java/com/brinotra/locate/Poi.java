package com.brinotra.locate;

import com.brinotra.biz.Primitive;

/**
 * A point on a floor, with the primitive found under it if any. Every primitive getter tolerates
 * a missing primitive or field and returns "".
 */
public class Poi extends IndoorLocation {
	Primitive primitive;

	public Poi(IndoorLocation location) {
		super(location);
	}

	public Primitive getPrimitive() {
		return primitive;
	}

	public void setPrimitive(Primitive p) {
		primitive = p;
	}

	public String getPrimitiveAreaID() {
		return (null == primitive || null == primitive.mapAreaId) ? "" : primitive.mapAreaId;
	}

	public String getPrimitiveBizID() {
		return (null == primitive || null == primitive.bizId) ? "" : primitive.bizId;
	}

	public String getPrimitiveName() {
		return (null == primitive || null == primitive.name) ? "" : primitive.name;
	}

	public String getPrimitiveType() {
		return (null == primitive || null == primitive.type) ? "" : primitive.type;
	}
}
