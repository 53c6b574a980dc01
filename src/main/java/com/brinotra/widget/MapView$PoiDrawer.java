package com.brinotra.widget;

import android.graphics.Canvas;
import android.graphics.Point;

/**
 * When set, drawn instead of targetBitmap for the target POI.
 */
public abstract interface MapView$PoiDrawer
{
  public abstract void drawTargetPoi(Canvas canvas, Point point);
}
