package com.brinotra.widget;

import android.graphics.Point;

import com.brinotra.locate.Poi;

import java.util.EventListener;

/**
 * Called in order; an exception skips the remaining listeners.
 */
public abstract interface MapView$PoiChangedListener extends EventListener
{
  public abstract void onPoiChanged(Poi poi, Point point, MapView$PoiChangeMode mode);
}
