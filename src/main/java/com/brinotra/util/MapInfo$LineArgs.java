package com.brinotra.util;

/**
 * Line y = k·x + yo; never built for vertical lines.
 */
public class MapInfo$LineArgs {
    public float k;
    public float yo;
}
