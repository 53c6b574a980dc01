/*
 * One straight leg between two navigation nodes. Its distance and angle are computed once in the
 * constructor from the nodes' points through MapUtil. Both stay zero if either node or its
 * location is null.
 */
package com.brarebex.locate;

import android.graphics.PointF;

import com.brarebex.util.MapUtil;

public class NavRoad {
	NavNode mStartNode;
	NavNode mEndNode;
	/**
	 * Fixed at construction, so later changes to a node's location do not show up here.
	 */
	float mDistance;
	float mAngle;

	public NavRoad(NavNode startNode, NavNode endNode) {
		mStartNode = startNode;
		mEndNode = endNode;

		PointF ptStart = startNode == null || startNode.location == null ? 
				null : startNode.location.getPoint();
		PointF ptEnd = endNode == null || endNode.location == null ?
				null : endNode.location.getPoint();
		if (ptStart != null && ptEnd != null) {
			mDistance = MapUtil.calcDistance(ptStart.x, ptStart.y, ptEnd.x, ptEnd.y);
			mAngle = MapUtil.calcAngle(ptStart.x, ptStart.y, ptEnd.x, ptEnd.y);
		} else {
			mDistance = 0;
			mAngle = 0;
		}
	}
	
	public NavNode getStartNode() {
		return mStartNode;
	}
	
	public NavNode getEndNode() {
		return mEndNode;
	}
	
	public float getDistance() {
		return mDistance;
	}

	public float getAngle() {
		return mAngle;
	}
}
