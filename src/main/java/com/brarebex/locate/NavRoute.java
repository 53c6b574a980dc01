/*
 * Builds a path as a chain of NavRoad legs and keeps the start node and a running total distance.
 * Nodes come either all at once through the array constructor or one at a time through addNode,
 * which links each new node to the current end.
 */
package com.brarebex.locate;

import java.util.ArrayList;

public class NavRoute {
	ArrayList<NavRoad> mRoads;
	float mTotalDistance;
	NavNode mStartNode;

	public NavRoute() {
		mTotalDistance = 0;
		mRoads = new ArrayList<NavRoad>(6);
		mStartNode = null;
	}
	
	public NavRoute(NavNode[] nodes) {
		mTotalDistance = 0;
		// A null or empty array leaves no start node, and a single node sets the start but adds no
		// road.
		int n = nodes == null ? 0 : nodes.length;
		mRoads = new ArrayList<NavRoad>(n);
		if (n > 0)
			mStartNode = nodes[0];
		if (n >= 2) {
			for (int i = 0; i < n - 1; i++) {
				NavRoad r = new NavRoad(nodes[i], nodes[i + 1]);
				mRoads.add(r);
				mTotalDistance += r.getDistance();
			}
		}
	}
	
	public synchronized void addNode(NavNode node) {
			if (mStartNode == null)
				mStartNode = node;
			else {
				NavNode last = getEndNode();
				// Before the first road exists there is no end node, so the new leg starts from
				// the start node.
				if (last == null) last = mStartNode;
				// A node at the same location as the current end is skipped, so consecutive
				// duplicates never add a zero-length leg.
				if (!NavNode.equals(last, node)) {
					NavRoad r = new NavRoad(last, node);
					mRoads.add(r);
					mTotalDistance += r.getDistance();
				}
			}
	}

	public synchronized NavRoad[] getRoads() {
		NavRoad[] a = new NavRoad[mRoads.size()];
		return mRoads.toArray(a);
	}
	
	public float getTotalDistance() {
		return mTotalDistance;
	}
	
	public synchronized NavNode getStartNode() {
		return mStartNode;
	}
	
	public synchronized NavNode getEndNode() {
		int n = mRoads.size();
		return n == 0 ? null : mRoads.get(n - 1).getEndNode();
	}
}
