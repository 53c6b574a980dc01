/*
 * Holds an indoor position as building and floor ids with their aliases, plus an X,Y point in
 * doubles. Both the overridden equals and the static helper rest on isSameLocation, which compares
 * ids and coordinates but ignores both aliases. So two locations that differ only in alias are
 * equal and hash alike.
 */
package com.brinotra.locate;

import android.graphics.PointF;

import com.brinotra.util.StringUtil;

public class IndoorLocation {
	private String buildingId, buildingAlias;
	private String floorId, floorAlias;

	private double pointX, pointY;

	public IndoorLocation() {
	}

	/**
	 * A null source leaves every field at its default: null strings and 0.0 coordinates.
	 */
	public IndoorLocation(final IndoorLocation another) {
		if (null == another)
			return;
		this.buildingAlias = another.buildingAlias;
		this.buildingId = another.buildingId;
		this.floorAlias = another.floorAlias;
		this.floorId = another.floorId;
		this.pointX = another.pointX;
		this.pointY = another.pointY;
	}

	public static boolean equals(final IndoorLocation a, final IndoorLocation b) {
		// Two nulls count as equal; a null and a non-null never do.
		return (null == a) ? (null == b) : a.isSameLocation(b);
	}

	@Override
	public IndoorLocation clone() {
		IndoorLocation a = new IndoorLocation();
		a.buildingAlias = this.buildingAlias;
		a.buildingId = this.buildingId;
		a.floorAlias = this.floorAlias;
		a.floorId = this.floorId;
		a.pointX = this.pointX;
		a.pointY = this.pointY;
		return a;
	}

	@Override
	public boolean equals(final Object another) {
		if (another == null)
			return false;
		if (another == this)
			return true;
		if (getClass() != another.getClass())
			return false;
		return isSameLocation((IndoorLocation) another);
	}

	@Override
	public int hashCode() {
		// Only the coordinates are hashed; zero is normalised because 0.0 == -0.0 in equals.
		long x = Double.doubleToLongBits(pointX == 0.0 ? 0.0 : pointX);
		long y = Double.doubleToLongBits(pointY == 0.0 ? 0.0 : pointY);
		// Folds each 64-bit pattern to 32 bits by XOR of its halves. Building and floor ids are
		// left out, which keeps equal objects on equal hashes but lets same-point locations on
		// different floors collide.
		int h = (int) (x ^ (x >>> 32));
		return 31 * h + (int) (y ^ (y >>> 32));
	}

	public String getBuildingAlias() {
		return buildingAlias;
	}

	public String getBuildingId() {
		return buildingId;
	}

	public String getFloorAlias() {
		return floorAlias;
	}

	public String getFloorId() {
		return floorId;
	}

	public PointF getPoint() {
		// Narrows both coordinates to float, so precision beyond float is lost.
		return new PointF((float) pointX, (float) pointY);
	}

	public double getX() {
		return pointX;
	}

	public double getY() {
		return pointY;
	}

	public boolean isSameBuilding(IndoorLocation another) {
		return (null == another) ? false : StringUtil.equals(buildingId, another.buildingId);
	}

	public boolean isSameFloor(IndoorLocation another) {
		// Matches only when both building and floor ids match, so equal floor ids in different
		// buildings are different floors.
		return (null == another) ? false : (StringUtil.equals(buildingId, another.buildingId) && StringUtil.equals(floorId, another.floorId));
	}

	public boolean isSameLocation(IndoorLocation another) {
		if (another == null)
			return false;
		if (this == another)
			return true;
		return StringUtil.equals(buildingId, another.buildingId) && StringUtil.equals(floorId, another.floorId) && (pointX == another.pointX) && (pointY == another.pointY);
	}

	public void setBuildingAlias(String buildingAlias) {
		this.buildingAlias = buildingAlias;
	}

	public void setBuildingId(String buildingId) {
		this.buildingId = buildingId;
	}

	public void setFloorAlias(String floorAlias) {
		this.floorAlias = floorAlias;
	}

	public void setFloorId(String floorId) {
		this.floorId = floorId;
	}

	public void setX(double x) {
		pointX = x;
	}

	public void setY(double y) {
		pointY = y;
	}

	public String toString() {
		return "{" + "BuildingAlias=" + buildingAlias + ", " + "BuildingId=" + buildingId + ", " + "FloorId=" + floorId + ", " + "FloorAlias=" + floorAlias + ", " + "X=" + pointX + ", "
				+ "Y=" + pointY + "}";
	}
}
