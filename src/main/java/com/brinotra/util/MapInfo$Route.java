package com.brinotra.util;

import java.util.ArrayList;

/**
 * Start node plus ordered links. Callers keep TotalDistance equal to the sum of link distances.
 */
public class MapInfo$Route implements Comparable {
    public float TotalDistance = 0f;
    MapInfo$Node startNode;
    ArrayList roads;

    public MapInfo$Route(MapInfo$Node startNode) {
        this.startNode = startNode;
        this.roads = new ArrayList(6);
    }

    /**
     * Shallow copy: both routes share the same link objects, but each has its own list.
     */
    public MapInfo$Route Clone() {
        MapInfo$Route newRoute = new MapInfo$Route(this.startNode);
        newRoute.roads.addAll(this.roads);
        newRoute.TotalDistance = this.TotalDistance;
        return newRoute;
    }

    public int compareTo(MapInfo$Route other) {
        return compare(this, other);
    }

    public boolean containsNode(MapInfo$Node node) {
        if (MapInfo$Node.equals(this.startNode, node)) {
            return true;
        }
        for (Object oRoad : this.roads) {
            if (MapInfo$Node.equals(((MapInfo$OneWayRoad) oRoad).getEndNode(), node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A route with no links ends at its start.
     */
    public MapInfo$Node getEndNode() {
        return (this.roads.size() > 0) ? ((MapInfo$OneWayRoad) this.roads.get(this.roads.size() - 1)).getEndNode() : startNode;
    }

    public MapInfo$OneWayRoad[] getRoads() {
        MapInfo$OneWayRoad[] roads = new MapInfo$OneWayRoad[this.roads.size()];
        return (MapInfo$OneWayRoad[]) this.roads.toArray(roads);
    }

    public MapInfo$Node getStartNode() {
        return this.startNode;
    }

    public int compareTo(Object other) {
        return compareTo((MapInfo$Route) other);
    }

    /**
     * Ordered by TotalDistance, so a sort puts the shortest route first.
     */
    public static int compare(MapInfo$Route route1, MapInfo$Route route2) {
        return Float.compare(route1.TotalDistance, route2.TotalDistance);
    }
}
