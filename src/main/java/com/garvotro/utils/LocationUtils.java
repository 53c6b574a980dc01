/*
 * Maps a map coordinate to a screen location by a linear scale and offset per axis, then
 * multiplies by the device density ratio taken from Util.density.
 */
package com.garvotro.utils;

import com.garvotro.api.entity.WPCoordinate;
import com.garvotro.api.entity.WPLocationEntity;

public class LocationUtils {
	
	public static float SCALE_X = 7.25f;
	
	public static float SCALE_Y = 7.25f;
	
	public static float OFFSET_X = 210f;
	
	public static float OFFSET_Y = 140.25f;
	
	public static float BASE_DENSITY = 1f;
	
	/**
	 * 
	 * @param x 坐标 x
	 * @param y 坐标 y
	 */
	public static WPLocationEntity Coordinate2Location(float x, float y){
		// With x = 10 and density 2: (7.25*10 + 210) * 2 = 565.
		double xx = (SCALE_X * x + OFFSET_X) * getScaleFactor();
		double yy = (SCALE_Y * y + OFFSET_Y) * getScaleFactor();
		return new WPLocationEntity(xx, yy);		
	}
	
	public static WPLocationEntity Coordinate2Location(WPCoordinate coord){
		return Coordinate2Location(coord.x, coord.y);	
	}
	
	public static float getScaleFactor(){
		// Util.density is read on each call, so changing it affects every later conversion.
		return Util.density / BASE_DENSITY;
	}
}
