/*
 * Plain holder of a float x,y position with optional floor and building. The two-argument
 * constructor leaves floor and building at 0 and macAddress null.
 */
package com.garvotro.api.entity;

public class WPCoordinate {

	public int building;
	public String macAddress;
	public int floor;
	public float x;
	public float y;

	public WPCoordinate(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public WPCoordinate(float x, float y, int floor, int build) {
		this.x = x;
		this.y = y;
		this.floor = floor;
		this.building = build;
	}

}
