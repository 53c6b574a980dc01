package com.brinotra.util;

/**
 * code: -1 means no roads, 0 means node is a road end, 1 means node is a new point inside road.
 */
public class MapInfo$CalcResult {
    public int code;
    public MapInfo$Node node;
    public MapInfo$Road road;
}
