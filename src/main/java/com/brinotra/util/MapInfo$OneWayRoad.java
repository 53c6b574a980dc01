package com.brinotra.util;

/**
 * One outgoing link in a node's adjacency or a route. Distance is a copy taken at creation.
 */
public class MapInfo$OneWayRoad {
    public float Distance;
    MapInfo$Node endNode;

    public MapInfo$OneWayRoad(MapInfo$Node endNode, float distance) {
        this.endNode = endNode;
        this.Distance = distance;
    }

    public MapInfo$Node getEndNode() {
        return this.endNode;
    }
}
