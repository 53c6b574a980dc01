package com.brinotra.util;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * Equality, ordering and hashing use exact float coordinates. Roads holds this node's outgoing
 * links.
 */
public class MapInfo$Node implements Comparable {
    public float x;
    public float y;
    public ArrayList Roads = new ArrayList(4);

    public MapInfo$Node(float p_x, float p_y) {
        this.x = p_x;
        this.y = p_y;
    }

    /**
     * A link to an end already present is ignored, even if the distance differs.
     */
    public void addRoadTo(MapInfo$Node node, float distance) {
        for (int i = 0; i < this.Roads.size(); i++) {
            if (equals(((MapInfo$OneWayRoad) this.Roads.get(i)).getEndNode(), node)) {
                return;
            }
        }
        this.Roads.add(new MapInfo$OneWayRoad(node, distance));
    }

    /**
     * Orders by x, then y.
     */
    public static int compare(MapInfo$Node node1, MapInfo$Node node2) {
        int v = Float.compare(node1.x, node2.x);
        if (v == 0) {
            v = Float.compare(node1.y, node2.y);
        }
        return v;
    }

    /**
     * Null on either side gives false.
     */
    public static boolean equals(MapInfo$Node node1, MapInfo$Node node2) {
        if (node1 == null || node2 == null) {
            return false;
        }
        return (node1.x == node2.x) && (node1.y == node2.y);
    }

    public int compareTo(MapInfo$Node node) {
        return compare(this, node);
    }

    public int compareTo(Object other) {
        return compareTo((MapInfo$Node) other);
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
        return equals(this, (MapInfo$Node) other);
    }

    public int hashCode() {
        return new Float(this.x).hashCode() ^ new Float(this.y).hashCode();
    }

    /**
     * Removes only the first link to that end.
     */
    public void removeRoadTo(MapInfo$Node node) {
        for (int i = 0; i < this.Roads.size(); i++) {
            if (equals(((MapInfo$OneWayRoad) this.Roads.get(i)).getEndNode(), node)) {
                this.Roads.remove(i);
                break;
            }
        }
    }

    public PointF toPoint() {
        return new PointF(this.x, this.y);
    }
}
