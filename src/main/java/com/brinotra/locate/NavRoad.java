/*
 * One directed leg between two NavNodes, with length and angle computed once by MapUtil from the
 * endpoints' float points at construction.
 */
package com.brinotra.locate;

import android.graphics.PointF;

import com.brinotra.util.MapUtil;

public class NavRoad {
	NavNode startNode, endNode;
	float   distance;
	float   angle;
	
	public NavRoad(NavNode start, NavNode end) {
		startNode = start;
		endNode = end;
		
		PointF pA = (null == start || null==start.location) ? null : start.location.getPoint(),
			   pB = (null == end || null==end.location) ? null : end.location.getPoint();
		// If either node or its location is null, both distance and angle stay 0.
		if (null != pA && null != pB) {
			distance = MapUtil.calcDistance(pA.x, pA.y, pB.x, pB.y);
			angle = MapUtil.calcAngle(pA.x, pA.y, pB.x, pB.y);
		} else {
			distance = 0;
			angle = 0;
		}
	}
	
	public float getAngle() {
		return angle;
	}
	
	public float getDistance() {
		return distance;
	}
	
	public NavNode getEndNode() {
		return endNode;
	}
	
	public NavNode getStartNode() {
		return startNode;
	}
}
