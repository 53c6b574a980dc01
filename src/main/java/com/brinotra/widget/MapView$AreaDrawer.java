package com.brinotra.widget;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.brinotra.svg.SVG$Area;

/**
 * Per-area drawing hooks passed to MapUtil.drawSVG via setAreaDrawer.
 */
public interface MapView$AreaDrawer
{
  void drawIcon(Canvas canvas, SVG$Area area);

  void drawNameOrLogo(Canvas canvas, SVG$Area area, Rect rect);

  void drawShape(Canvas canvas, SVG$Area area, float scale);
}
