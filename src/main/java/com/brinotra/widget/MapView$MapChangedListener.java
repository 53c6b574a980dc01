package com.brinotra.widget;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.EventListener;

/**
 * Registered on getMapChangedEvent; exceptions thrown here are caught and printed.
 */
public abstract interface MapView$MapChangedListener extends EventListener
{
  public abstract void onFloorChanged(String buildingId, String floorId);

  public abstract void onVisibleAreaChanged(RectF visibleArea, Rect viewUsedArea);

  public abstract void onZoomChanged(float zoom);
}
