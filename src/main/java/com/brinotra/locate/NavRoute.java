/*
 * Builds a route as a list of NavRoad legs from a start node and keeps a running total of their
 * distances. The array constructor joins each neighbouring pair, while addNode extends the route
 * one node at a time.
 */
package com.brinotra.locate;

import java.util.ArrayList;

public class NavRoute {
	float totalDistance;
	ArrayList roads;
	NavNode startNode;

	public NavRoute() {
		this.totalDistance = 0;
		this.roads = new ArrayList(6);
		this.startNode = null;
	}

	public NavRoute(NavNode[] path) {
		this.totalDistance = 0;
		this.roads = new ArrayList((null == path) ? 0 : path.length);

		if (null == path)
			return;
		int pathLen = path.length;
		// An empty array leaves no start node, and a single node sets the start with no roads;
		// three nodes give two roads.
		startNode = (pathLen < 1) ? null : path[0];
		if (pathLen < 2)
			return;
		for (int i = 0; i < pathLen - 1; ++i) {
			NavRoad road = new NavRoad(path[i], path[i + 1]);
			this.roads.add(road);
			this.totalDistance += road.getDistance();
		}
	}

	public synchronized void addNode(NavNode next) {
		if (null == this.startNode) {
			this.startNode = next;
		} else {
			// Before any road exists the end is null, so the first leg starts from the start node.
			NavNode prev = this.getEndNode();
			if (null == prev)
				prev = this.startNode;
			// A node equal by location to the current end is dropped, so repeats add no
			// zero-length road.
			if (!NavNode.equals(prev, next)) {
				NavRoad road = new NavRoad(prev, next);
				this.roads.add(road);
				this.totalDistance += road.getDistance();
			}
		}
	}

	public synchronized NavNode getEndNode() {
		int numRoads = this.roads.size();
		return (numRoads == 0) ? null : ((NavRoad) this.roads.get(numRoads - 1)).getEndNode();
	}

	public synchronized NavRoad[] getRoads() {
		NavRoad outRoads[] = new NavRoad[roads.size()];
		return (NavRoad[]) roads.toArray(outRoads);
	}

	public synchronized NavNode getStartNode() {
		return this.startNode;
	}

	public float getTotalDistance() {
		return totalDistance;
	}
}
