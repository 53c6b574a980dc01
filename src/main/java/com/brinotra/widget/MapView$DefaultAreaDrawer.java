package com.brinotra.widget;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brinotra.config.Config;
import com.brinotra.svg.SVG$Area;
import com.brinotra.util.MapUtil;
import com.brinotra.util.StringUtil;

public class MapView$DefaultAreaDrawer
  implements MapView$AreaDrawer
{
  Paint outlinePaint;

  public MapView$DefaultAreaDrawer()
  {
    this(Config.MapViewHighlightBorderColor, 1.0F);
  }

  /**
   * Stroke width shrinks with scale, so scale 2 gives 2. Shadow blur and offsets equal the width.
   */
  public MapView$DefaultAreaDrawer(int color, float scale)
  {
    float width = 4.0F / scale;
    this.outlinePaint = new Paint();
    this.outlinePaint.setColor(color);
    this.outlinePaint.setStrokeWidth(width);
    this.outlinePaint.setAlpha(255);
    this.outlinePaint.setShadowLayer(width, width, width, -16777216);
    this.outlinePaint.setStyle(Paint.Style.STROKE);
  }

  @Override
  public void drawIcon(Canvas canvas, SVG$Area area)
  {
    String type = area.type;
    // Types without a picture get no icon. The "_h" variant replaces it only when highlighted and
    // present.
    if (MapView.AreaPictures.containsKey(type))
    {
      Picture picture = (Picture)MapView.AreaPictures.get(type);
      if (area.highlight)
      {
        String highlightType = type + "_h";
        if (MapView.AreaPictures.containsKey(highlightType))
          picture = (Picture)MapView.AreaPictures.get(highlightType);
      }
      RectF textBox = area.textBox();
      Matrix matrix = new Matrix();
      // Scaling before translating puts the picture's origin, not its middle, on the text box
      // center.
      matrix.postScale(MapView.AreaIconScale, MapView.AreaIconScale);
      matrix.postTranslate(textBox.centerX(), textBox.centerY());
      canvas.save();
      canvas.concat(matrix);
      canvas.drawPicture(picture);
      canvas.restore();
    }
  }

  @Override
  public void drawNameOrLogo(Canvas canvas, SVG$Area area, Rect rect)
  {
    // The name is the fallback when logos are off or no logo was drawn.
    if ((!Config.MapViewShowLogo) || (!MapUtil.drawPrimitiveLogo(canvas, rect, area)))
      if (!StringUtil.isEmpty(area.name))
        MapUtil.drawText(canvas, area.name, rect);
  }

  @Override
  public void drawShape(Canvas canvas, SVG$Area area, float scale)
  {
    // Only highlighted areas get the outline.
    if (area.highlight)
      canvas.drawPath(area.path, this.outlinePaint);
  }
}
