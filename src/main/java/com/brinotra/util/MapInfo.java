/*
 * Models a road network on a 2D plane and finds and samples paths through it. Each road is held
 * twice: as a Road segment in the roads list and as directed OneWayRoad entries in its nodes'
 * adjacency lists. addSegment, removeRoad and removeRoadAt keep those two views in step. addRoad
 * inserts segments and splits them at crossings, and trim simplifies the graph. calcRoute snaps
 * both ends onto the nearest roads, temporarily splits those roads, runs a search ordered by total
 * distance, then restores them; the calcRoutePointBy methods turn the result into evenly spaced
 * points with headings.
 */
package com.brinotra.util;

import android.graphics.PointF;

import com.brinotra.config.Config;

import java.util.ArrayList;
import java.util.Collections;

public class MapInfo {

	/**
	 * Every graph vertex as a Node; lookups match nodes by coordinates, not by identity.
	 */
	ArrayList nodes = null;
	/**
	 * Road segments. Each one added through addSegment also has an adjacency entry from its start
	 * node, plus one back from its end node when it is two-way.
	 */
	ArrayList roads = null;

	public MapInfo() {
		nodes = new ArrayList<Node>();
		roads = new ArrayList<Road>();
	}

	/**
	 * Best-first search over whole partial routes kept sorted by TotalDistance. The first route
	 * taken from the head that ends at endNode is the shortest, because every leg distance added
	 * here is non-negative. Returns null once the queue empties. There is no visited set shared
	 * across routes, so the same node can sit at the end of many queued routes.
	 */
	public static Route Dijkstra(Node startNode, Node endNode) {
		Route firstRoute = new Route(startNode);
		int routeCount = startNode.Roads.size();
		// Only the initial capacity; the variable is reused below.
		ArrayList routeList = new ArrayList(routeCount);
		routeList.add(firstRoute);
		while (routeList.size() > 0) {
			Route route = (Route) routeList.get(0);
			Node curEndNode = route.getEndNode();
			if (Node.equals(curEndNode, endNode)) {
				return route;
			}
			// Queue size before expansion, used below to detect whether any route was added.
			routeCount = routeList.size();
			for (Object oRoad : curEndNode.Roads) {
				OneWayRoad road = (OneWayRoad) oRoad;
				// Skips nodes this route already passes through, so no route contains a cycle.
				if (!route.containsNode(road.getEndNode())) {
					Route newRoute = route.Clone();
					newRoute.roads.add(road);
					float f = newRoute.TotalDistance;
					newRoute.TotalDistance = (f + road.Distance);
					routeList.add(newRoute);
				}
			}
			// Dropping the head keeps an already sorted list sorted, so a sort is needed only
			// after new routes were appended.
			boolean sortRequest = false;
			if (routeCount < routeList.size()) {
				sortRequest = true;
			}
			routeList.remove(0);
			if (sortRequest) {
				Collections.sort(routeList);
			}
		}
		return null;
	}

	/**
	 * Direction in radians, from -π to π, of the vector from the first point to the second. A
	 * zero-length vector gives 0 rather than atan2(0, 0).
	 */
	public static double calcAtanLine(float x1, float y1, float x2, float y2) {
		double x = x2 - x1;
		double y = y2 - y1;
		if ((x == 0.0D) && (y == 0.0D)) {
			return 0.0D;
		}
		return Math.atan2(y, x);
	}

	/**
	 * Deviation in radians from a straight line through (k,m), arriving from (l,n) and leaving
	 * toward (r,s), folded into 0 to π/2. Example: (0,0) with neighbours (-1,0) and (1,0) gives 0
	 * and 0, so 0; with (0,1) instead gives π/2. A path that doubles back, toward (-1,0), gives π,
	 * which also folds to 0.
	 */
	public static double calcAtanLines(float k, float m, float l, float n, float r, float s) {
		double atanLine1 = calcAtanLine(l, n, k, m);
		double atanLine2 = calcAtanLine(k, m, r, s);
		double atanResult = Math.abs(atanLine1 - atanLine2);
		if (atanResult > 3.141592653589793D) {
			atanResult -= 3.141592653589793D;
		}
		if (atanResult > 1.570796326794897D) {
			atanResult = 3.141592653589793D - atanResult;
		}
		return atanResult;
	}

	/**
	 * Slope k and intercept yo of y = k·x + yo through both points; null for a vertical line.
	 * Example: (0,1),(2,5) gives k = 2 and yo = (1·2 − 5·0)/2 = 1.
	 */
	public static LineArgs calcLineArgs(float x1, float y1, float x2, float y2) {
		if (x2 == x1) {
			return null;
		}
		LineArgs line = new LineArgs();
		line.k = ((y2 - y1) / (x2 - x1));
		line.yo = ((y1 * x2 - y2 * x1) / (x2 - x1));
		return line;
	}

	/**
	 * The Road is returned even when its zero length kept it out of the lists; callers that later
	 * remove the returned road rely on this.
	 */
	private Road addSegment(Node startNode, Node endNode, boolean twoWay) {
		Road road = new Road(startNode, endNode, twoWay);
		if (road.Distance > 0f) {
			this.roads.add(road);
			startNode.addRoadTo(endNode, road.Distance);
			if (twoWay) {
				endNode.addRoadTo(startNode, road.Distance);
			}
		}
		return road;
	}

	/**
	 * Crossing point of segment (k,l)-(m,n) with segment (r,s)-(t,u), or null.
	 */
	public static PointF calcPoi(float k, float l, float m, float n, float r, float s, float t, float u) {
		float minX1 = k;
		float maxX1 = m;
		if (k > m) {
			minX1 = m;
			maxX1 = k;
		}
		float minY1 = l;
		float maxY1 = n;
		if (l > n) {
			minY1 = n;
			maxY1 = l;
		}
		float minX2 = r;
		float maxX2 = t;
		if (r > t) {
			minX2 = t;
			maxX2 = r;
		}
		float minY2 = s;
		float maxY2 = u;
		if (s > u) {
			minY2 = u;
			maxY2 = s;
		}
		// Disjoint bounding boxes cannot cross; this also guarantees that two vertical segments
		// share the same x below.
		if ((minX1 > maxX2) || (maxX1 < minX2) || (minY1 > maxY2) || (maxY1 < minY2)) {
			return null;
		}
		LineArgs line1 = calcLineArgs(k, l, m, n);
		LineArgs line2 = calcLineArgs(r, s, t, u);
		float poiX;
		float poiY;
		// Both vertical: the first segment's lower, then upper, end is returned if it lies within
		// the second's y range.
		if (line1 == null) {
			if (line2 == null) {
				if ((minY1 >= minY2) && (minY1 <= maxY2)) {
					return new PointF(k, minY1);
				}
				if ((maxY1 >= minY2) && (maxY1 <= maxY2)) {
					return new PointF(k, maxY1);
				}
				return null;
			}
			// Only the second line has a slope, so it is evaluated at the first segment's x; the
			// other branch mirrors this.
			poiX = k;
			poiY = line2.k * poiX + line2.yo;
		} else {
			if (line2 == null) {
				poiX = r;
				poiY = line1.k * poiX + line1.yo;
			} else {
				// Parallel lines meet only when they are the same line. In that case the first
				// segment's endpoint that lies in the other's x range is used.
				if (line1.k == line2.k) {
					if (line1.yo == line2.yo) {
						if ((k >= minX2) && (k <= maxX2)) {
							return new PointF(k, l);
						}
						if ((m >= minX2) && (m <= maxX2)) {
							return new PointF(m, n);
						}
						return null;
					}
					return null;
				}
				// Solves k1·x + yo1 = k2·x + yo2 for x.
				poiX = (line1.yo - line2.yo) / (line2.k - line1.k);
				poiY = line1.k * poiX + line1.yo;
			}
		}
		// The lines' crossing counts only when it lies inside both segments' bounding boxes.
		if ((poiX >= minX1) && (poiX <= maxX1) && (poiX >= minX2) && (poiX <= maxX2)
				&& (poiY >= minY1) && (poiY <= maxY1) && (poiY >= minY2) && (poiY <= maxY2)) {
			return new PointF(poiX, poiY);
		}
		return null;
	}

	/**
	 * Projects (x,y) onto the closest road using the distance and point reported by
	 * MapUtil.calcDistance. The code is -1 when there are no roads, 0 when the point hits a road
	 * endpoint (which is reused), and 1 when it falls inside a road (a new Node is made and not
	 * added to nodes).
	 */
	private synchronized CalcResult findNearest(float x, float y) {
		CalcResult result = new CalcResult();
		result.code = -1;
		Road nearestRoad = null;
		if (!hasSkeleton()) {
			return result;
		}
		// Float.MAX_VALUE, so the first road always becomes the nearest.
		float minDistance = 3.4028235E+38F;
		float nearestX = x;
		float nearestY = y;
		for (Object rObj : this.roads) {
			Road road = (Road) rObj;
			PointF point = new PointF();
			float distance = MapUtil.calcDistance(x, y, road.getStartNode().x, road.getStartNode().y, road.getEndNode().x, road.getEndNode().y, point);
			if (distance < minDistance) {
				minDistance = distance;
				nearestX = point.x;
				nearestY = point.y;
				nearestRoad = road;
				// A zero distance cannot be beaten, so the scan stops.
				if (distance <= 0f) {
					break;
				}
			}
		}
		// Exact float equality decides whether the projection is an existing endpoint.
		if ((nearestRoad.getStartNode().x == nearestX) && (nearestRoad.getStartNode().y == nearestY)) {
			result.node = nearestRoad.getStartNode();
		} else if ((nearestRoad.getEndNode().x == nearestX) && (nearestRoad.getEndNode().y == nearestY)) {
			result.node = nearestRoad.getEndNode();
		}
		result.road = nearestRoad;
		if (result.node == null) {
			result.node = new Node(nearestX, nearestY);
			result.code = 1;
		} else {
			result.code = 0;
		}
		return result;
	}

	/**
	 * Adds a segment. Its endpoints are matched to existing nodes by exact coordinates, and it is
	 * split at every crossing with existing roads, which are split too. A zero-length input is
	 * ignored.
	 */
	public void addRoad(float startX, float startY, float endX, float endY, boolean twoWay) {
		if ((startX == endX) && (startY == endY)) {
			return;
		}
		Node startNode = null;
		Node endNode = null;
		// Scans from the end and stops once both ends are found; the else keeps one node from
		// filling both slots.
		for (int i = this.nodes.size(); (i-- > 0) && ((startNode == null) || (endNode == null));) {
			Node node = (Node) this.nodes.get(i);
			if ((startNode == null) && (node.x == startX) && (node.y == startY)) {
				startNode = node;
			} else if ((endNode == null) && (node.x == endX) && (node.y == endY)) {
				endNode = node;
			}
		}
		// When both endpoints already exist, the road is added directly with no crossing split,
		// and only if start has no adjacency entry to end yet.
		if ((startNode != null) && (endNode != null)) {
			for (Object oRoad : startNode.Roads) {
				if (Node.equals(((OneWayRoad) oRoad).getEndNode(), endNode)) {
					return;
				}
			}
			addSegment(startNode, endNode, twoWay);
			return;
		}
		if (startNode == null) {
			startNode = new Node(startX, startY);
		}
		if (endNode == null) {
			endNode = new Node(endX, endY);
		}
		// Local list, separate from the field: the new road's endpoints plus every crossing node,
		// later chained in order.
		ArrayList nodes = new ArrayList(5);
		nodes.add(startNode);
		nodes.add(endNode);
		// Iterating backwards lets removeRoadAt(i) and the pieces appended by addSegment leave the
		// unvisited lower indices unchanged, so new pieces are never rechecked.
		for (int i = this.roads.size(); i-- > 0;) {
			Road road = (Road) this.roads.get(i);
			PointF crossPoint = calcPoi(startX, startY, endX, endY, road.getStartNode().x, road.getStartNode().y, road.getEndNode().x, road.getEndNode().y);
			if (crossPoint != null) {
				float crossX = crossPoint.x;
				float crossY = crossPoint.y;
				Node crossNode = null;
				boolean canRemoveRoad = true;
				boolean needAddNode = true;
				// A crossing at an existing endpoint reuses that node; nothing is split and the
				// node is already in this.nodes.
				if ((road.getStartNode().x == crossX) && (road.getStartNode().y == crossY)) {
					crossNode = road.getStartNode();
					canRemoveRoad = false;
					needAddNode = false;
				} else if ((road.getEndNode().x == crossX) && (road.getEndNode().y == crossY)) {
					crossNode = road.getEndNode();
					canRemoveRoad = false;
					needAddNode = false;
				}
				if (crossNode == null) {
					crossNode = new Node(crossX, crossY);
				}
				// A crossing that coincides with a node already collected, such as the new road's
				// own start lying inside an old road, reuses that object so the split and the new
				// road share one node.
				int findIndex = nodes.indexOf(crossNode);
				if (findIndex < 0) {
					nodes.add(crossNode);
				} else if (needAddNode) {
					crossNode = (Node) nodes.get(findIndex);
					needAddNode = false;
				}
				// The crossed road is replaced by two pieces meeting at the crossing, keeping its
				// direction flag.
				if (canRemoveRoad) {
					removeRoadAt(i);
					addSegment(road.getStartNode(), crossNode, road.TwoWay);
					addSegment(crossNode, road.getEndNode(), road.TwoWay);
				}
				if (needAddNode) {
					this.nodes.add(crossNode);
				}
			}
		}
		// All collected nodes lie on the new segment, so sorting by x then y orders them along it.
		// Example: start (5,0), end (0,0), crossing (2,0) gives [(0,0),(2,0),(5,0)].
		Collections.sort(nodes);
		int nodeEndIndex = nodes.size() - 1;
		// If start sorted last, each pair is linked in reverse, so one-way pieces still run from
		// start toward end; in the example the pieces are (2,0)→(0,0) and (5,0)→(2,0).
		boolean startNodeIsFirst = Node.equals(startNode, (Node) nodes.get(0));
		for (int i = 0; i < nodeEndIndex; i++) {
			Node node1 = (Node) nodes.get(i);
			Node node2 = (Node) nodes.get(i + 1);
			if (startNodeIsFirst) {
				addSegment(node1, node2, twoWay);
			} else {
				addSegment(node2, node1, twoWay);
			}
		}
		// contains compares coordinates, so crossing nodes already added above are not added
		// twice.
		for (Object nObj : nodes) {
			Node node = (Node) nObj;
			if (!this.nodes.contains(node)) {
				this.nodes.add(node);
			}
		}
	}

	/**
	 * Snaps (x,y) onto the nearest road, or returns it unchanged when there are no roads.
	 */
	public PointF calcProjectedPoint(float x, float y) {
		CalcResult result = findNearest(x, y);
		Node node = result.node;
		if (node == null) {
			return new PointF(x, y);
		}
		return node.toPoint();
	}

	/**
	 * Returns null with no roads or no path. A returned route always has at least one leg, which
	 * the sampling methods read without checking.
	 */
	public synchronized Route calcRoute(float fromX, float fromY, float toX, float toY) {
		if (!hasSkeleton()) {
			return null;
		}
		ArrayList removedRoads = new ArrayList(4);
		CalcResult fromResult = findNearest(fromX, fromY);
		Road fromRoad = fromResult.road;
		Node fromNode = fromResult.node;
		CalcResult toResult = findNearest(toX, toY);
		Road toRoad = toResult.road;
		Node toNode = toResult.node;
		Route route;
		// Both ends project onto the same road: a single straight leg between the projections,
		// whatever the road's direction.
		if (fromRoad == toRoad) {
			route = new Route(fromNode);
			route.TotalDistance = MapUtil.calcDistance(fromNode.x, fromNode.y, toNode.x, toNode.y);
			route.roads.add(new OneWayRoad(toNode, route.TotalDistance));
		} else {
			// A projection inside a road becomes a temporary vertex by splitting that road; the
			// pieces are collected so they can be removed afterwards.
			if (fromResult.code == 1) {
				removeRoad(fromRoad);
				removedRoads.add(addSegment(fromRoad.getStartNode(), fromNode, fromRoad.TwoWay));
				removedRoads.add(addSegment(fromNode, fromRoad.getEndNode(), fromRoad.TwoWay));
			}
			if (toResult.code == 1) {
				removeRoad(toRoad);
				removedRoads.add(addSegment(toRoad.getStartNode(), toNode, toRoad.TwoWay));
				removedRoads.add(addSegment(toNode, toRoad.getEndNode(), toRoad.TwoWay));
			}
			route = Dijkstra(fromNode, toNode);
			// Start and target are the same node: a zero-length leg keeps roads non-empty.
			if ((route != null) && (route.roads.size() == 0)) {
				route.roads.add(new OneWayRoad(toNode, 0f));
			}
			// Restoring with addSegment appends a new Road object, so the order of roads changes
			// after each call.
			if (fromResult.code == 1) {
				addSegment(fromRoad.getStartNode(), fromRoad.getEndNode(), fromRoad.TwoWay);
			}
			if (toResult.code == 1) {
				addSegment(toRoad.getStartNode(), toRoad.getEndNode(), toRoad.TwoWay);
			}
			for (Object rObj : removedRoads) {
				removeRoad((Road) rObj);
			}
		}
		// Logs the query and the node sequence of the route.
		if (Config.DebugMode >= 200) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("CalcRoute: x1=").append(fromX).append(", y1=").append(fromY).append(", x2=").append(toX).append(", y2=").append(toY);
			buffer.append("\nroads=").append(this.roads.size()).append(", nodes=").append(this.nodes.size());
			if (route != null) {
				buffer.append("\n").append(route.startNode.x).append(",").append(route.startNode.y);
				for (int i = 0; i < route.roads.size(); i++) {
					OneWayRoad oneWayRoad = (OneWayRoad) route.roads.get(i);
					buffer.append("->").append(oneWayRoad.endNode.x).append(",").append(oneWayRoad.endNode.y);
				}
			}
			LogUtil.writeLog(buffer.toString());
		}
		return route;
	}

	/**
	 * Samples the route every step units, from the start to the end point inclusive. Falls back to
	 * a straight line when calcRoute returns null.
	 */
	public synchronized RoutePoint[] calcRoutePointByLength(float fromX, float fromY, float toX, float toY, float step) {
		Route route = calcRoute(fromX, fromY, toX, toY);
		if (route == null) {
			float angle = MapUtil.calcAngle(fromX, fromY, toX, toY);
			float distance = MapUtil.calcDistance(fromX, fromY, toX, toY);
			int total = 1;
			// Step ≤ 0 gives one interval. Example: distance 10 and step 4 give total 3, with
			// points at 0, 3.33 and 6.67 and then the exact end, because the line is divided
			// evenly. A zero distance gives total 0, so only the end point is returned.
			if (step > 0f) {
				total = (int) Math.ceil(distance / step);
			}
			float dx = (toX - fromX) / total;
			float dy = (toY - fromY) / total;
			RoutePoint[] routePoints = new RoutePoint[total + 1];
			for (int i = 0; i < total; i++) {
				RoutePoint routePoint = new RoutePoint();
				routePoint.point = new PointF(fromX + i * dx, fromY + i * dy);
				routePoint.direction = angle;
				routePoints[i] = routePoint;
			}
			RoutePoint routePoint = new RoutePoint();
			routePoint.point = new PointF(toX, toY);
			routePoint.direction = angle;
			routePoints[total] = routePoint;
			return routePoints;
		}

		int total = 1;
		if (step > 0f) {
			total = (int) Math.ceil(route.TotalDistance / step);
		}
		RoutePoint[] routePoints = new RoutePoint[total + 1];
		// The first sample faces the end of the first leg.
		PointF startPoint = route.getStartNode().toPoint();
		OneWayRoad oneWayRoad = (OneWayRoad) route.roads.get(0);
		RoutePoint routePoint = new RoutePoint();
		routePoint.point = startPoint;
		routePoint.direction = MapUtil.calcAngle(startPoint.x, startPoint.y, oneWayRoad.endNode.x, oneWayRoad.endNode.y);
		routePoints[0] = routePoint;

		// The last sample keeps the last leg's heading, measured from the previous leg's end, or
		// from the start when there is one leg.
		PointF prePoint = startPoint;
		int roadCount = route.roads.size();
		if (roadCount > 1) {
			prePoint = ((OneWayRoad) route.roads.get(roadCount - 2)).getEndNode().toPoint();
		}
		OneWayRoad lastRoad = (OneWayRoad) route.roads.get(roadCount - 1);
		routePoint = new RoutePoint();
		routePoint.point = lastRoad.getEndNode().toPoint();
		routePoint.direction = MapUtil.calcAngle(prePoint.x, prePoint.y, lastRoad.endNode.x, lastRoad.endNode.y);
		routePoints[total] = routePoint;

		// stepLength is the distance left to the next sample. Example: legs 3 and 5 with step 2
		// give total 4. Leg 1 puts a sample at 2 and carries 1; leg 2 puts samples at 4 and 6,
		// then routeIndex reaches 4. With slot 4 already set to the end (8), the result is
		// 0,2,4,6,8.
		int routeIndex = 1;
		PointF point = route.getStartNode().toPoint();
		float stepLength = step;
		for (int i = 0; (i < route.roads.size()) && (routeIndex < total); i++) {
			oneWayRoad = (OneWayRoad) route.roads.get(i);
			// A leg shorter than the remaining step is consumed whole.
			if (stepLength > oneWayRoad.Distance) {
				stepLength -= oneWayRoad.Distance;
				point = oneWayRoad.getEndNode().toPoint();
			} else if (stepLength == oneWayRoad.Distance) {
				routePoint = new RoutePoint();
				routePoint.direction = MapUtil.calcAngle(point.x, point.y, oneWayRoad.endNode.x, oneWayRoad.endNode.y);
				point = oneWayRoad.getEndNode().toPoint();
				routePoint.point = point;
				routePoints[routeIndex] = routePoint;
				routeIndex++;
				stepLength = step;
			} else {
				Node endNode = oneWayRoad.getEndNode();
				float distance = oneWayRoad.Distance;
				float angle = MapUtil.calcAngle(point.x, point.y, endNode.x, endNode.y);
				for (; routeIndex < total; routeIndex++) {
					routePoint = new RoutePoint();
					routePoint.direction = angle;
					point = pointAlongLine(point.x, point.y, endNode.x, endNode.y, stepLength);
					routePoint.point = point;
					routePoints[routeIndex] = routePoint;
					distance -= stepLength;
					// The unused remainder of this leg counts toward the next sample, which lands
					// step − distance into the next leg.
					if (distance < step) {
						stepLength = step - distance;
						point = endNode.toPoint();
						break;
					}
					stepLength = step;
				}
				// The break skips the for increment, so the slot just written is accounted for
				// here.
				routeIndex++;
			}
		}
		return routePoints;
	}

	/**
	 * Same as calcRoutePointByLength, but the route is split into a fixed number of equal
	 * intervals; steps ≤ 0 means one.
	 */
	public synchronized RoutePoint[] calcRoutePointBySteps(float fromX, float fromY, float toX, float toY, int steps) {
		Route route = calcRoute(fromX, fromY, toX, toY);
		int total = steps;
		if (total <= 0) {
			total = 1;
		}

		RoutePoint[] routePoints = new RoutePoint[total + 1];
		if (route == null) {
			float angle = MapUtil.calcAngle(fromX, fromY, toX, toY);
			float dx = (toX - fromX) / total;
			float dy = (toY - fromY) / total;
			for (int i = 0; i < total; i++) {
				RoutePoint routePoint = new RoutePoint();
				routePoint.point = new PointF(fromX + i * dx, fromY + i * dy);
				routePoint.direction = angle;
				routePoints[i] = routePoint;
			}
			RoutePoint routePoint = new RoutePoint();
			routePoint.point = new PointF(toX, toY);
			routePoint.direction = angle;
			routePoints[total] = routePoint;
			return routePoints;
		}
		// Equal spacing, for example 8 units over 4 steps gives 2; the walk below matches
		// calcRoutePointByLength with this spacing.
		float stepLength = route.TotalDistance / total;

		PointF startPoint = route.getStartNode().toPoint();
		OneWayRoad oneWayRoad = (OneWayRoad) route.roads.get(0);
		RoutePoint routePoint = new RoutePoint();
		routePoint.point = startPoint;
		routePoint.direction = MapUtil.calcAngle(startPoint.x, startPoint.y, oneWayRoad.endNode.x, oneWayRoad.endNode.y);
		routePoints[0] = routePoint;

		PointF prePoint = startPoint;
		int roadCount = route.roads.size();
		if (roadCount > 1) {
			prePoint = ((OneWayRoad) route.roads.get(roadCount - 2)).getEndNode().toPoint();
		}
		OneWayRoad lastRoad = (OneWayRoad) route.roads.get(roadCount - 1);
		routePoint = new RoutePoint();
		routePoint.point = lastRoad.getEndNode().toPoint();
		routePoint.direction = MapUtil.calcAngle(prePoint.x, prePoint.y, lastRoad.endNode.x, lastRoad.endNode.y);
		routePoints[total] = routePoint;

		int routeIndex = 1;
		PointF point = route.getStartNode().toPoint();
		float curStep = stepLength;
		for (int i = 0; (i < route.roads.size()) && (routeIndex < total); i++) {
			oneWayRoad = (OneWayRoad) route.roads.get(i);
			if (curStep > oneWayRoad.Distance) {
				curStep -= oneWayRoad.Distance;
				point = oneWayRoad.getEndNode().toPoint();
			} else if (curStep == oneWayRoad.Distance) {
				routePoint = new RoutePoint();
				routePoint.direction = MapUtil.calcAngle(point.x, point.y, oneWayRoad.endNode.x, oneWayRoad.endNode.y);
				point = oneWayRoad.getEndNode().toPoint();
				routePoint.point = point;
				routePoints[routeIndex] = routePoint;
				routeIndex++;
				curStep = stepLength;
			} else {
				Node endNode = oneWayRoad.getEndNode();
				float distance = oneWayRoad.Distance;
				float angle = MapUtil.calcAngle(point.x, point.y, endNode.x, endNode.y);
				for (; routeIndex < total; routeIndex++) {
					routePoint = new RoutePoint();
					routePoint.direction = angle;
					point = pointAlongLine(point.x, point.y, endNode.x, endNode.y, curStep);
					routePoint.point = point;
					routePoints[routeIndex] = routePoint;
					distance -= curStep;
					if (distance < stepLength) {
						curStep = stepLength - distance;
						point = endNode.toPoint();
						break;
					}
					curStep = stepLength;
				}
				routeIndex++;
			}
		}
		return routePoints;
	}

	/**
	 * Point step units from start toward end. Step is not clamped, so a larger value lands beyond
	 * end; a zero-length line returns start.
	 */
	private static PointF pointAlongLine(float startX, float startY, float endX, float endY, float step) {
		float distance = MapUtil.calcDistance(startX, startY, endX, endY);
		if (distance == 0f) {
			return new PointF(startX, startY);
		}
		float x = startX + (endX - startX) * step / distance;
		float y = startY + (endY - startY) * step / distance;
		return new PointF(x, y);
	}

	/**
	 * Returns the live list, so callers' changes affect this map; the same holds for getRoads.
	 */
	public ArrayList getNodes() {
		return this.nodes;
	}

	public ArrayList getRoads() {
		return this.roads;
	}

	/**
	 * True once at least one road exists; findNearest and calcRoute need this.
	 */
	public boolean hasSkeleton() {
		return this.roads.size() > 0;
	}

	/**
	 * Removes every road touching the node's coordinates, walking backwards so removeRoadAt keeps
	 * unvisited indices valid, then removes the node.
	 */
	private void removeNode(Node node) {
		int size = this.roads.size();
		while (size-- > 0) {
			Road road = (Road) this.roads.get(size);
			if (road.isNode(node.x, node.y)) {
				removeRoadAt(size);
			}
		}
		this.nodes.remove(node);
	}

	/**
	 * Roads are removed by identity, but adjacency entries are removed by their end coordinates.
	 */
	private void removeRoad(Road road) {
		this.roads.remove(road);

		road.getStartNode().removeRoadTo(road.getEndNode());
		if (road.TwoWay) {
			road.getEndNode().removeRoadTo(road.getStartNode());
		}
	}

	private void removeRoadAt(int index) {
		Road road = (Road) this.roads.get(index);

		this.roads.remove(index);

		road.getStartNode().removeRoadTo(road.getEndNode());
		if (road.TwoWay) {
			road.getEndNode().removeRoadTo(road.getStartNode());
		}
	}

	/**
	 * Simplifies the graph in four passes: short dead ends, near-straight middle nodes, nodes
	 * close to other roads, and duplicate segments. With two or fewer nodes it does nothing.
	 */
	public synchronized boolean trim() {
		boolean trimmed = false;
		Node node;
		// Initial node count, used only in the log.
		int otkcomponentlimit = nodes.size();
		int circleComponentlimit = 0;
		if (otkcomponentlimit <= 2) {
			return false;
		}
		int sizeStart = this.roads.size();
		Road road;
		// drop dead-end nodes whose road is at most 1 unit long
		int size = this.nodes.size();
		// Walks downward so nodes removed by removeNode do not shift the ones still to visit.
		while (size-- > circleComponentlimit) {
			node = (Node) this.nodes.get(size);
			if (node.Roads.size() < 2) {
				boolean has1Dis = false;
				// A node with no outgoing entries has nothing to test here and is kept.
				for (Object rObj : node.Roads) {
					OneWayRoad roadTemp = (OneWayRoad) rObj;
					if (roadTemp.Distance > 1f) {
						continue;
					}
					has1Dis = true;
					trimmed = true;
					break;
				}
				if (has1Dis) {
					removeNode(node);
				}
			}
		}

		// merge nodes lying on an almost straight line between their two neighbours
		size = this.nodes.size();
		while (size-- > 0) {
			node = (Node) this.nodes.get(size);
			// Two outgoing entries with a deviation of at most 0.3 rad (about 17°, see
			// calcAtanLines) mark a middle node to drop.
			if (node.Roads.size() == 2) {
				Node endNode1 = ((OneWayRoad) node.Roads.get(0)).getEndNode();
				Node endNode2 = ((OneWayRoad) node.Roads.get(1)).getEndNode();
				double angle = calcAtanLines(node.x, node.y, endNode1.x, endNode1.y, endNode2.x, endNode2.y);
				if (angle <= .3) {
					removeNode(node);
					// The bridging segment is always two-way, whatever the removed roads were.
					addSegment(endNode1, endNode2, true);
					trimmed = true;
				}
			}
		}

		// snap nodes closer than 1 unit to another road onto that road
		size = this.nodes.size();
		while (size-- > 0) {
			node = (Node) this.nodes.get(size);
			ArrayList nodeRoads = new ArrayList();
			float x = node.x;
			float y = node.y;
			Road nearestRoad = null;
			float nearestY = 0f;
			// Only roads strictly closer than 1 unit qualify; lastDis shrinks as closer ones are
			// found.
			float lastDis = 1f;
			float nearestX = 0f;
			for (Object rObj : this.roads) {
				road = (Road) rObj;
				// Roads that touch this node are not snap targets but are rerouted later.
				if (road.isNode(x, y)) {
					nodeRoads.add(road);
					continue;
				}
				PointF nearestPoint = new PointF();
				float distanceTemp = MapUtil.calcDistance(x, y, road.startNode.x, road.startNode.y, road.endNode.x, road.endNode.y,
						nearestPoint);
				if (!(distanceTemp >= lastDis)) {
					nearestX = nearestPoint.x;
					nearestY = nearestPoint.y;
					nearestRoad = road;
					lastDis = distanceTemp;
				}
			}
			if (nearestRoad == null) {
				continue;
			}
			// The node lies on the road itself, so the road is split there instead of moving the
			// node.
			if ((node.x == nearestX) && (node.y == nearestY)) {
				removeRoad(nearestRoad);
				addSegment(nearestRoad.startNode, node, nearestRoad.TwoWay);
				addSegment(node, nearestRoad.endNode, nearestRoad.TwoWay);
				continue;
			}
			Node joinNode;
			// The node snaps to the road's endpoint if the projection hits it; otherwise the road
			// is split at a new join node.
			if ((nearestRoad.startNode.x == nearestX) && (nearestRoad.startNode.y == nearestY)) {
				joinNode = nearestRoad.startNode;
			} else if ((nearestRoad.endNode.x == nearestX) && (nearestRoad.endNode.y == nearestY)) {
				joinNode = nearestRoad.endNode;
			} else {
				joinNode = new Node(nearestX, nearestY);
				removeRoad(nearestRoad);
				addSegment(nearestRoad.startNode, joinNode, nearestRoad.TwoWay);
				addSegment(joinNode, nearestRoad.endNode, nearestRoad.TwoWay);
				this.nodes.add(joinNode);
			}
			// Each road of the node is rebuilt to the join node, keeping its direction and two-way
			// flag.
			for (Object rObj : nodeRoads) {
				road = (Road) rObj;
				removeRoad(road);
				if (Node.equals(road.startNode, node)) {
					addSegment(joinNode, road.endNode, road.TwoWay);
				} else {
					addSegment(road.startNode, joinNode, road.TwoWay);
				}
			}
			this.nodes.remove(node);
		}

		// Drops later roads that repeat an earlier one with the same two-way flag and the same
		// endpoints in either order.
		size = this.roads.size();
		Road road2;
		while (size-- > 0) {
			road = (Road) this.roads.get(size);
			int size2 = size;
			while (size2-- > 0) {
				road2 = (Road) this.roads.get(size2);
				if (road2.TwoWay != road.TwoWay) {
					continue;
				}
				if ((!Node.equals(road.startNode, road2.startNode) || !Node.equals(road.endNode, road2.endNode))
						&& (!Node.equals(road.endNode, road2.startNode) || !Node.equals(road.startNode, road2.endNode))) {
					continue;
				}
				// Only the roads list entry goes; node adjacency is left as it is.
				this.roads.remove(size);
				break;
			}
		}

		if (Config.DebugMode >= 100) {
			// This sort reorders the live nodes list, so node order after trim depends on the
			// debug level.
			Collections.sort(nodes);
			StringBuilder buffer = new StringBuilder();
			buffer.append(String.format("Skeleton trim result: nodes=%d/%d, roads=%d/%d", new Integer[] { Integer.valueOf(this.nodes.size()),
					Integer.valueOf(otkcomponentlimit), Integer.valueOf(this.roads.size()), Integer.valueOf(sizeStart) }));
			for (int i = 0; i < this.nodes.size(); i++) {
				Node pNode = (Node) this.nodes.get(i);
				buffer.append("\n#").append(i).append(" (").append(pNode.x).append(",").append(pNode.y).append(")");
				for (Object roadObj : pNode.Roads) {
					OneWayRoad oneWayRoad = (OneWayRoad) roadObj;
					buffer.append("\n->").append(oneWayRoad.endNode.x).append(",").append(oneWayRoad.endNode.y);
				}
			}
			LogUtil.writeLog(buffer.toString());
		}
		// Reflects only the first two passes; snapping and duplicate removal do not set it.
		return trimmed;
	}

	/**
	 * Result of findNearest; code is -1 (no roads), 0 (existing endpoint) or 1 (new point inside
	 * road).
	 */
	public static class CalcResult {
	    public int code;
	    public Node node;
	    public Road road;
	}

	/**
	 * Line y = k·x + yo, as built by calcLineArgs.
	 */
	public static class LineArgs {
	    public float k;
	    public float yo;
	}

	/**
	 * Graph vertex. Equality and ordering use only the coordinates; Roads holds its outgoing
	 * OneWayRoad entries.
	 */
	public static class Node implements Comparable {
	    public float x;
	    public float y;
	    public ArrayList Roads = new ArrayList(4);

	    public Node(float p_x, float p_y) {
	        this.x = p_x;
	        this.y = p_y;
	    }

	    /**
	     * Keeps at most one entry per target coordinates; a repeat is ignored and the first
	     * distance kept.
	     */
	    public void addRoadTo(Node node, float distance) {
	        for (int i = 0; i < this.Roads.size(); i++) {
	            if (equals(((OneWayRoad) this.Roads.get(i)).getEndNode(), node)) {
	                return;
	            }
	        }
	        this.Roads.add(new OneWayRoad(node, distance));
	    }

	    /**
	     * Orders by x, then y, as used by the sorts in addRoad and trim.
	     */
	    public static int compare(Node node1, Node node2) {
	        int v = Float.compare(node1.x, node2.x);
	        if (v == 0) {
	            v = Float.compare(node1.y, node2.y);
	        }
	        return v;
	    }

	    /**
	     * False when either argument is null, even when both are.
	     */
	    public static boolean equals(Node node1, Node node2) {
	        if (node1 == null || node2 == null) {
	            return false;
	        }
	        return (node1.x == node2.x) && (node1.y == node2.y);
	    }

	    public int compareTo(Node node) {
	        return compare(this, node);
	    }

	    public int compareTo(Object other) {
	        return compareTo((Node) other);
	    }

	    public boolean equals(Object other) {
	        if (other == null) {
	            return false;
	        }
	        if (other == this) {
	            return true;
	        }
	        if (getClass() != other.getClass()) {
	            return false;
	        }
	        return equals(this, (Node) other);
	    }

	    public int hashCode() {
	        return new Float(this.x).hashCode() ^ new Float(this.y).hashCode();
	    }

	    /**
	     * Removes only the first entry to that target, which is the only one given addRoadTo.
	     */
	    public void removeRoadTo(Node node) {
	        for (int i = 0; i < this.Roads.size(); i++) {
	            if (equals(((OneWayRoad) this.Roads.get(i)).getEndNode(), node)) {
	                this.Roads.remove(i);
	                break;
	            }
	        }
	    }

	    public PointF toPoint() {
	        return new PointF(this.x, this.y);
	    }
	}

	/**
	 * Directed adjacency entry: the target node and the length to it.
	 */
	public static class OneWayRoad {
	    public float Distance;
	    Node endNode;

	    public OneWayRoad(Node endNode, float distance) {
	        this.endNode = endNode;
	        this.Distance = distance;
	    }

	    public Node getEndNode() {
	        return this.endNode;
	    }
	}

	/**
	 * Undirected segment record; TwoWay says whether the adjacency lists hold the reverse
	 * direction too.
	 */
	public static class Road {
	    public float Distance;
	    public boolean TwoWay;
	    Node endNode;
	    Node startNode;

	    public Road(Node startNode, Node endNode, boolean twoWay) {
	        this.startNode = startNode;
	        this.endNode = endNode;
	        this.TwoWay = twoWay;
	        // Computed once from the coordinates at construction.
	        this.Distance = MapUtil.calcDistance(this.startNode.x, this.startNode.y, this.endNode.x, this.endNode.y);
	    }

	    public Node getEndNode() {
	        return this.endNode;
	    }

	    /**
	     * Returns this road's own node object at the argument's coordinates, start checked first,
	     * or null.
	     */
	    public Node getPeer(Node node) {
	        if (Node.equals(this.startNode, node)) {
	            return this.startNode;
	        }
	        if (Node.equals(this.endNode, node)) {
	            return this.endNode;
	        }
	        return null;
	    }

	    public Node getStartNode() {
	        return this.startNode;
	    }

	    /**
	     * True if (x,y) is the end node, or, for a two-way road, the start node.
	     */
	    public boolean isEndNode(float x, float y) {
	        boolean isEndNode = (this.endNode.x == x) && (this.endNode.y == y);
	        if (this.TwoWay && !isEndNode) {
	            isEndNode = (this.startNode.x == x) && (this.startNode.y == y);
	        }
	        return isEndNode;
	    }

	    public boolean isNode(float x, float y) {
	        return ((this.endNode.x == x) && (this.endNode.y == y)) || ((this.startNode.x == x) && (this.startNode.y == y));
	    }
	}

	/**
	 * Path as a start node plus ordered legs. TotalDistance is set by whoever appends legs, and
	 * routes compare by it.
	 */
	public static class Route implements Comparable {
	    public float TotalDistance = 0f;
	    Node startNode;
	    ArrayList roads;

	    public Route(Node startNode) {
	        this.startNode = startNode;
	        this.roads = new ArrayList(6);
	    }

	    /**
	     * Copies the leg list but shares the OneWayRoad objects.
	     */
	    public Route Clone() {
	        Route newRoute = new Route(this.startNode);
	        newRoute.roads.addAll(this.roads);
	        newRoute.TotalDistance = this.TotalDistance;
	        return newRoute;
	    }

	    public int compareTo(Route other) {
	        return compare(this, other);
	    }

	    /**
	     * Matches by coordinates against the start and each leg's end.
	     */
	    public boolean containsNode(Node node) {
	        if (Node.equals(this.startNode, node)) {
	            return true;
	        }
	        for (Object oRoad : this.roads) {
	            if (Node.equals(((OneWayRoad) oRoad).getEndNode(), node)) {
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * The start node for a route with no legs.
	     */
	    public Node getEndNode() {
	        return (this.roads.size() > 0) ? ((OneWayRoad) this.roads.get(this.roads.size() - 1)).getEndNode() : startNode;
	    }

	    public OneWayRoad[] getRoads() {
	        OneWayRoad[] roads = new OneWayRoad[this.roads.size()];
	        return (OneWayRoad[]) this.roads.toArray(roads);
	    }

	    public Node getStartNode() {
	        return this.startNode;
	    }

	    public int compareTo(Object other) {
	        return compareTo((Route) other);
	    }

	    public static int compare(Route route1, Route route2) {
	        return Float.compare(route1.TotalDistance, route2.TotalDistance);
	    }
	}

	/**
	 * One sample: a position and the heading returned by MapUtil.calcAngle.
	 */
	public static class RoutePoint {
	    public float direction;
	    public PointF point;
	}
}
