package com.brinotra.util;

/**
 * Distance is computed once in the constructor. Moving an endpoint later does not update it.
 */
public class MapInfo$Road {
    public float Distance;
    public boolean TwoWay;
    MapInfo$Node endNode;
    MapInfo$Node startNode;

    public MapInfo$Road(MapInfo$Node startNode, MapInfo$Node endNode, boolean twoWay) {
        this.startNode = startNode;
        this.endNode = endNode;
        this.TwoWay = twoWay;
        this.Distance = MapUtil.calcDistance(this.startNode.x, this.startNode.y, this.endNode.x, this.endNode.y);
    }

    public MapInfo$Node getEndNode() {
        return this.endNode;
    }

    /**
     * Returns this road's own endpoint matching node by coordinates, or null.
     */
    public MapInfo$Node getPeer(MapInfo$Node node) {
        if (MapInfo$Node.equals(this.startNode, node)) {
            return this.startNode;
        }
        if (MapInfo$Node.equals(this.endNode, node)) {
            return this.endNode;
        }
        return null;
    }

    public MapInfo$Node getStartNode() {
        return this.startNode;
    }

    /**
     * True for the end node, and for the start node as well when the road is two-way.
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
