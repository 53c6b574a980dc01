/*
 * Holds an indoor position made of building and floor ids, their display aliases, and X and Y
 * coordinates. Comparisons use only the ids and coordinates, so two locations that differ only in
 * their aliases are equal. hashCode hashes the same four fields, which keeps it consistent with
 * equals. The copy constructor and clone copy every field, aliases included.
 */
package com.brarebex.locate;

import android.graphics.PointF;

import com.brarebex.util.StringUtil;

public class IndoorLocation {
	private String BuildingAlias;
	private String BuildingId;
	private String FloorAlias;
	private String FloorId;
	private double X;
	private double Y;

	public IndoorLocation() {
	}

	public IndoorLocation(IndoorLocation loc) {
		if (loc != null) {
			this.BuildingAlias = loc.BuildingAlias;
			this.BuildingId = loc.BuildingId;
			this.FloorAlias = loc.FloorAlias;
			this.FloorId = loc.FloorId;
			this.X = loc.X;
			this.Y = loc.Y;
		}
	}

	public boolean isSameBuilding(IndoorLocation loc) {
		return loc == null ? false : StringUtil.equals(this.BuildingId,
				loc.BuildingId);
	}

	public boolean isSameFloor(IndoorLocation loc) {
		return loc == null ? false : (StringUtil.equals(this.BuildingId,
				loc.BuildingId) && StringUtil.equals(this.FloorId, loc.FloorId));
	}

	public boolean isSameLocation(IndoorLocation loc) {
		if (loc == null)
			return false;
		else if (this == loc)
			return true;
		else {
			// Coordinates are compared with exact double equality, so 1.0 and 1.0000001 count as
			// different locations.
			return StringUtil.equals(this.BuildingId, loc.BuildingId)
					&& StringUtil.equals(this.FloorId, loc.FloorId)
					&& this.X == loc.X && this.Y == loc.Y;
		}
	}

	/**
	 * Null-safe static form: two nulls are equal, and a null is never equal to a non-null.
	 */
	public static boolean equals(IndoorLocation loc1, IndoorLocation loc2) {
		return loc1 == null ? loc2 == null : loc1.isSameLocation(loc2);
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a base-class
	 * instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		if (getClass() == obj.getClass())
			return isSameLocation((IndoorLocation) obj);
		else return false;
	}

	@Override
	public int hashCode() {
		int result = BuildingId == null ? 0 : BuildingId.hashCode();
		result = 31 * result + (FloorId == null ? 0 : FloorId.hashCode());
		// Adding 0.0 turns -0.0 into +0.0, so both hash alike. This matches isSameLocation, where
		// -0.0 == 0.0 is true.
		long bits = Double.doubleToLongBits(X + 0.0);
		// Folds the 64-bit pattern into an int by XOR-ing its high half into its low half.
		result = 31 * result + (int) (bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(Y + 0.0);
		result = 31 * result + (int) (bits ^ (bits >>> 32));
		return result;
	}

	public String getBuildingAlias() {
		return BuildingAlias;
	}

	public void setBuildingAlias(String buildingAlias) {
		BuildingAlias = buildingAlias;
	}

	public String getBuildingId() {
		return BuildingId;
	}

	public void setBuildingId(String buildingId) {
		BuildingId = buildingId;
	}

	public String getFloorId() {
		return FloorId;
	}

	public void setFloorId(String floorId) {
		FloorId = floorId;
	}

	public String getFloorAlias() {
		return FloorAlias;
	}

	public void setFloorAlias(String floorAlias) {
		FloorAlias = floorAlias;
	}

	/**
	 * Narrows both coordinates to float, so very large or very precise values lose digits in the
	 * returned point.
	 */
	public PointF getPoint() {
		return new PointF((float) this.X, (float) this.Y);
	}

	public double getX() {
		return X;
	}

	public void setX(double x) {
		X = x;
	}

	public double getY() {
		return Y;
	}

	public void setY(double y) {
		Y = y;
	}

	@Override
	public IndoorLocation clone() {
		IndoorLocation loc = new IndoorLocation();
		loc.BuildingAlias = this.BuildingAlias;
		loc.BuildingId = this.BuildingId;
		loc.FloorAlias = this.FloorAlias;
		loc.FloorId = this.FloorId;
		loc.X = this.X;
		loc.Y = this.Y;
		return loc;
	}
	
	@Override
	public String toString() {
		return "{BuildingAlias=" + BuildingAlias + ", BuildingId=" + BuildingId + ", FloorId=" + FloorId + ", FloorAlias=" + FloorAlias + ", X=" + X + ", Y=" + Y + "}";
	}
}
