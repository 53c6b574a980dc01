/*
 * Converts between map coordinates and screen pixels, and draws the map, labels, logos and
 * overlays onto an Android Canvas. The sizing helpers (calcMapRate, calcUsedScreenArea,
 * calcVisibleArea) find the scale and the visible window. The mapPoint2Screen / screenPoint2Map
 * family then converts points and rectangles using a single width-based ratio. drawSVG records the
 * SVG plus per-area icons and shapes into a Picture, stretches it onto the screen rectangle of the
 * whole map, then draws names or logos for each area. Text layout for names goes through the
 * private LineBreaker, which splits a string into index pairs that drawText renders line by line
 * with one shared TextPaint.
 */
package com.brarebex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;

import com.brarebex.Config;
import com.brarebex.svg.SVG;
import com.brarebex.widget.MapView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MapUtil {

	/**
	 * Y-axis convention switch; with the value false, every method below takes its screen-style
	 * branch, where map y grows downward like pixel y.
	 */
	final static Boolean Natural_Coordinate = false;		//true表示Y轴向上（笛卡尔坐标），false表示Y轴向下（屏幕坐标）

	/**
	 * Lazily created TextPaint shared by every drawText call; its text size is changed on each
	 * call, so concurrent callers would interfere with each other.
	 */
	static TextPaint sTextPaint = null;

	static TextPaint getMapTextPaint() {
		if (sTextPaint == null) {
			sTextPaint = new TextPaint();
			sTextPaint.setColor(Config.MapViewPrimitiveNameColor);
			sTextPaint.setTextAlign(Paint.Align.CENTER);
			sTextPaint.setAntiAlias(true);
		}
		return sTextPaint;
	}

	static float pow2(float v) {
		return v * v;
	}
	/**
	 * Euclidean distance between (x1,y1) and (x2,y2).
	 */
	public static float calcDistance (float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(pow2(x2-x1) + pow2(y2-y1));
	}
	//返回值是点 <x0,y0> 到线段 <x1,y1,x2,y2> 的距离。同时 ptFinal 返回垂点坐标
	public static float calcDistance (float x0, float y0, float x1, float y1, float x2, float y2, PointF ptFinal) {
		// Shortest distance from p0 to the segment p1-p2, plus the nearest point written into
		// ptFinal. If p0 equals an endpoint, d1+d2 equals d12 exactly, so the on-segment branch
		// catches it before the cosine divisions by d1 or d2. Example: segment (0,0)-(4,4) with
		// point (0,4) gives k=1, foot x=(0+0+4-0)/2=2, foot (2,2), distance sqrt(8)≈2.83.
		float pd1 = pow2(x0-x1) + pow2(y0-y1), d1 = (float) Math.sqrt(pd1);
		if (x1 == x2 && y1 == y2) {
			ptFinal.x = x1; ptFinal.y = y1;
		} else {
			float pd2 = pow2(x0-x2) + pow2(y0-y2), d2 = (float) Math.sqrt(pd2);
			float pd12 = pow2(x2-x1) + pow2(y2-y1), d12 = (float) Math.sqrt(pd12);
			if (d1 + d2 == d12) {
				ptFinal.x = x0; ptFinal.y = y0; d1 = 0; // <x0,y0> 在线段 <x1,y1,x2,y2> 上
			} else {
				// Cosines of the angles at p1 and p2; a non-positive value means the perpendicular
				// foot lies outside the segment, beyond that endpoint.
				double r1 = (pd1 + pd12 - pd2) / (2.0f * d1 * d12); //余弦定理: 端点x1处夹角的余弦
				double r2 = (pd2 + pd12 - pd1) / (2.0f * d2 * d12);
				if (r1 <= 0 || r2 <= 0) { //角x1和角x2至少有一个是钝角（包括直角）
					if (d1 < d2) { ptFinal.x = x1; ptFinal.y = y1; } //垂点不在线段上, 取最近的端点
					else         { ptFinal.x = x2; ptFinal.y = y2; d1 = d2; }
				} else if (y1 == y2) { //点落在边的投影之内
					ptFinal.x = x0; ptFinal.y = y1; d1 = Math.abs(y1-y0);
				} else if (x1 == x2) {
					ptFinal.x = x1; ptFinal.y = y0; d1 = Math.abs(x1-x0);
				} else {  //两点不在同一水平或垂直线上: y = k x + b
					// The foot is where the segment's line (slope k) meets the perpendicular
					// through p0 (slope -1/k). The horizontal and vertical cases are handled
					// above, so k is neither 0 nor infinite here.
					float k = (y1-y2)/(x1-x2);
					ptFinal.x = (k*x1 + x0/k + y0-y1) / (1/k+k); ptFinal.y = k * (ptFinal.x-x1) + y1;
					d1 = (float) Math.sqrt(pow2(x0-ptFinal.x) + pow2(y0-ptFinal.y));
				}
			}
		}
		return d1;
	}

	public static float calcAngle (float x1, float y1, float x2, float y2) { //p1→p2 方向与竖直向上方向之间的夹角, 顺时针
		// dy is flipped so screen-down becomes negative. atan2 measures counterclockwise from +x,
		// and 90 minus that angle gives clockwise degrees from straight up, in the range [-90,
		// 270). Examples: p2 to the right gives 90, directly above gives 0, below gives 180, left
		// gives -90. Identical points give 0.
		double dx = (x2-x1), dy = (y1-y2);
		float direction;
		if (dx == 0.0 && dy == 0.0) direction = 0;
		else {
			double radia = Math.atan2(dy, dx);
			direction = 90 - (float)(180*radia/Math.PI);
		}
		return direction;
	}

	public static float calcMapRate(float mapWidth, float mapHeight, int screenWidth, int screenHeight) {
		// Map units per pixel so the whole map fits on both axes; the larger ratio wins. Example:
		// a 1000x500 map on a 500x500 screen gives max(2, 1) = 2.
		float rateX = mapWidth/screenWidth;
		float rateY = mapHeight/screenHeight;
		float rate = Math.max(rateX, rateY);
		return rate;
	}

    //返回值为非负, 只利用了屏幕的一部分, 对左上角进行取整, 整体居中
    public static Rect calcUsedScreenArea(RectF mapArea, float rate, int screenWidth, int screenHeight) { //居中(mapArea按rate换算后在screenWidth*screenHeight的矩形框中居中)
		// Centers the map, scaled by rate (map units per pixel), inside the screen and clamps it
		// to [0, screen size]. Example: 1000x500 map, rate 2, 500x500 screen gives 500x250 pixels,
		// so the result is left 0, top 125, right 500, bottom 375. The centre uses integer halves
		// of the screen size.
		float centerX = screenWidth/2, centerY = screenHeight/2;
		float usedWidth = mapArea.width()/rate;
		float left =  centerX - usedWidth/2;
		left = Math.round(left); if (left < 0) left = 0;
		float right = left + usedWidth;
		if (right > screenWidth) { right = screenWidth; left = right - usedWidth; }  //right<=screenWidth: 不允许超出范围

		float usedHeight = mapArea.height()/rate;
		float top ,bottom;
		if (Natural_Coordinate) {
            bottom = centerY - usedHeight/2; if (bottom < mapArea.bottom) bottom = mapArea.bottom;
            top = bottom + usedHeight;      if (top > mapArea.top) { top = mapArea.top; bottom = top - usedHeight; }
        } else {
            top = centerY - usedHeight/2;
            top = Math.round(top); if (top < 0) top = 0;
            bottom = top + usedHeight;
            if (bottom > screenHeight) { bottom = screenHeight; top = bottom - usedHeight; }  //bottom<=screenHeight: 不允许超出范围
        }
		return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
	}

    //返回值是被包含在 screenBounds 中的一个方框, 以screenBounds为中心, 取此时最大的放大比率, 并且居中
	public static Rect calcUsedScreenArea(RectF mapArea, Rect screenBounds) {
		// Here rate is pixels per map unit, the inverse of calcMapRate. The smaller ratio keeps
		// the map's aspect ratio while fitting inside screenBounds. Example: bounds 400x800 and
		// map 200x100 give min(2, 8) = 2 and a 400x200 box, with top 300 and bottom 500 around
		// centre y 400. Edges are truncated by the int casts.
		float rateX = screenBounds.width() / mapArea.width();
		float rateY = screenBounds.height() / mapArea.height();
		float rate = Math.min(rateX, rateY); //base rate to calculate used area with same aspect ratio as mapArea
		float centerX = screenBounds.exactCenterX(), centerY = screenBounds.exactCenterY();
		float usedWidth, usedHeight, left, right, top, bottom;
		usedWidth = rate * mapArea.width(); left = centerX - usedWidth/2;
		if (left < screenBounds.left) left = screenBounds.left;
		right = left + usedWidth;
		if (right > screenBounds.right) right = screenBounds.right;
		usedHeight = rate * mapArea.height();
		if (Natural_Coordinate) {
            bottom = centerY - usedHeight/2;
            if (bottom < mapArea.bottom) bottom = mapArea.bottom;
            top = bottom + usedHeight;
            if (top > mapArea.top) top = mapArea.top;
        } else {
            top = centerY - usedHeight/2;
            if (top < screenBounds.top) top = screenBounds.top;
            bottom = top + usedHeight;
            if (bottom > screenBounds.bottom) bottom = screenBounds.bottom;
        }
		return new Rect((int)left, (int)top, (int)right, (int)bottom);
	}

	//返回值 是被地图的矩形范围 mapBounds 包含的按照当前屏幕 width*height 的宽高比计算的可视范围，被包含在地图范围之内
	public static RectF calcVisibleArea(RectF mapBounds, PointF center, float zoomLevel, int width, int height) {
		// Visible map window of a screen width*height centred on center at zoomLevel. The low edge
		// is clamped first and the high edge second, and the high-edge clamp trims the window
		// instead of shifting it. Example: map 1000x500, screen 500x500, zoom 2, rate max(2,1)/2 =
		// 1, center (100,250) gives left -150 clamped to 0, so the window is (0,0)-(500,500).
		float rateX = mapBounds.width()/width;
		float rateY = mapBounds.height()/height;
		float rateLevel1 = Math.max(rateX, rateY); //base rate to calculate visible area when zoomLevel = 1.0
		float rate = rateLevel1 / zoomLevel; //zoomLevel>1表示放大的比率
		float visibleWidth, visibleHeight, left, top, right, bottom;

		visibleWidth = rate * width;
		left = center.x - visibleWidth/2;
		if (left < mapBounds.left) left = mapBounds.left;
		right = left + visibleWidth;
        if (right > mapBounds.right) right = mapBounds.right;

		visibleHeight = rate * height;
		if (Natural_Coordinate) {
            bottom = center.y - visibleHeight/2;
            if (bottom < mapBounds.bottom) bottom = mapBounds.bottom;
            top = bottom + visibleHeight;
            if (top > mapBounds.top) top = mapBounds.top;
        } else {
            top = center.y - visibleHeight/2;
            if (top < mapBounds.top) top = mapBounds.top;
            bottom = top + visibleHeight;
            if (bottom > mapBounds.bottom) bottom = mapBounds.bottom;
        }
		return new RectF(left, top, right, bottom);
	}

    //返回值 是被地图的矩形范围 mapBounds 包含的按照当前屏幕 width*height 的宽高比计算的可视范围，被包含在地图范围之内
    public static RectF calcVisibleArea(RectF mapBounds, Rect screenBounds, float zoomLevel, PointF ptPinnedMap, Point ptPinnedScreen) {
        // Like the centred version, but anchors the window so the map point ptPinnedMap stays
        // under the screen pixel ptPinnedScreen after zooming. The pixel offset from the screen's
        // top-left, times rate, gives how far the window edge lies before the pinned map point.
        // Example: pinned map x 300, screen x 100 from the left, rate 0.5 gives left 250.
        int width = screenBounds.width(), height = screenBounds.height();
        float rateX = mapBounds.width()/width;
        float rateY = mapBounds.height()/height;
        float rateLevel1 = Math.max(rateX, rateY); //base rate to calculate visible area when zoomLevel = 1.0
        float rate = rateLevel1 / zoomLevel; //zoomLevel>1表示放大的比率
        float visibleWidth, visibleHeight, left, top, right, bottom;

        visibleWidth = rate * width;
        left = ptPinnedMap.x - (ptPinnedScreen.x-screenBounds.left) * rate;
        if (left < mapBounds.left) left = mapBounds.left;
        right = left + visibleWidth;
        if (right > mapBounds.right) right = mapBounds.right;

        visibleHeight = rate * height;
        if (Natural_Coordinate) {
            bottom = ptPinnedMap.y - (ptPinnedScreen.y-screenBounds.top) * rate;
            if (bottom < mapBounds.bottom) bottom = mapBounds.bottom;
            top = bottom + visibleHeight;
            if (top > mapBounds.top) top = mapBounds.top;
        } else {
            top = ptPinnedMap.y - (ptPinnedScreen.y-screenBounds.top) * rate;
            if (top < mapBounds.top) top = mapBounds.top;
            bottom = top + visibleHeight;
            if (bottom > mapBounds.bottom) bottom = mapBounds.bottom;
        }
        return new RectF(left, top, right, bottom);
    }

	//如果区域 area 不在矩形范围 bounds 内,进行上下左右的平移
	public static void makesureAreaInsideBounds(RectF bounds, RectF area) {
		// Shifts area in place, without resizing it, until it lies inside bounds. The left and top
		// edges are checked first, so an area larger than bounds ends up aligned to the left or
		// top edge.
		float offset;
		offset = bounds.left-area.left;
		if (offset>0) area.offset(offset, 0);
		else {
			offset = bounds.right-area.right;
			if (offset < 0) area.offset(offset, 0);
		}
		offset = bounds.top-area.top;
		if (offset>0) area.offset(0, offset);
        else{
            offset = bounds.bottom-area.bottom;
            if (offset<0) area.offset(0, offset);
        }
	}

	//将数值screenDistance, 从屏幕单位(像素)转换成地图单位
	public static float screenDistance2Map(RectF mapArea, Rect screenArea, int screenDistance) {
		// Uses only the width ratio, so it assumes screen and map share an aspect ratio.
		float rate = mapArea.width() / screenArea.width();
		return screenDistance * rate;
	}

	//convert point from map unit to screen unit.
	public static Point mapPoint2Screen(RectF mapArea, Rect screenArea, PointF mapPoint) { //对结果取整
		// Returns null if any argument is null. Offsets are cut toward zero by the int cast, not
		// rounded.
		if (mapPoint == null || mapArea == null || screenArea == null) return null;

		float rate = screenArea.width() / mapArea.width();
		int xPoint = screenArea.left + (int) ((mapPoint.x - mapArea.left) * rate);
        int yPoint;
        if (Natural_Coordinate) {
            yPoint = screenArea.top + (int) ((mapArea.top - mapPoint.y) * rate);
        } else {
            yPoint = screenArea.top + (int) ((mapPoint.y - mapArea.top) * rate);
        }
		return new Point(xPoint, yPoint);
	}

	public static PointF screenPoint2Map(RectF mapArea, Rect screenArea, Point screenPoint) {
		// Inverse of mapPoint2Screen with the same width-based ratio, kept as float without
		// rounding.
		if (screenPoint == null || mapArea == null || screenArea == null) return null;
		float rate = mapArea.width() / screenArea.width();
		float xCoord = mapArea.left + (screenPoint.x - screenArea.left) * rate;
        float yCoord;
        if (Natural_Coordinate) {
            yCoord = mapArea.top - (screenPoint.y - screenArea.top) * rate;
        } else {
            yCoord = mapArea.top + (screenPoint.y - screenArea.top) * rate;
        }
		return new PointF(xCoord, yCoord);
	}

	public static PointF screenOffset2Map(RectF mapArea, Rect screenArea, Point screenOffset) { //=screenPoint2Map-screenPoint2Map，但不用取决于起始点坐标
		// Scales a pixel delta into a map delta without needing an origin, so it suits drag
		// gestures. The sign of dy flips only under the natural-coordinate setting.
		if (screenOffset == null || mapArea == null || screenArea == null) return null;

		float rate = mapArea.width() / screenArea.width();
		float dx = screenOffset.x * rate;
        float dy;
        if (Natural_Coordinate) {
            dy = -(screenOffset.y * rate);
        } else {
            dy =  screenOffset.y * rate;
        }
		return new PointF(dx, dy);
	}

	public static RectF screenRect2Map(RectF mapArea, Rect screenArea, Rect screenRect) {
		// Maps both corners of screenRect with the ratio from the widths alone, the same way as
		// screenPoint2Map.
		float rate = mapArea.width() / screenArea.width(); //假定屏幕和地图同比例, 以screenArea.width()为基准
		float x1 = mapArea.left + (screenRect.left - screenArea.left) * rate, x2 = mapArea.left + (screenRect.right - screenArea.left) * rate;
        float y1, y2;
        if (Natural_Coordinate) {
            y1 = mapArea.top - (screenRect.top - screenArea.top) * rate;
            y2 = mapArea.top - (screenRect.bottom - screenArea.top) * rate;
        } else {
            y1 = mapArea.top + (screenRect.top - screenArea.top) * rate;
            y2 = mapArea.top + (screenRect.bottom - screenArea.top) * rate;
        }
		return new RectF(x1, y1, x2, y2);
	}

	//convert Rectangle from map unit to screen unit.
	public static Rect mapRect2Screen(RectF mapArea, Rect screenArea, RectF mapRect) { //对结果取整
		// Corners are truncated separately, so the resulting width can differ from the exact
		// scaled width by one pixel.
		float rate = screenArea.width() / mapArea.width(); //假定屏幕和地图同比例, 以screenArea.width()为基准
		int x1 = screenArea.left + (int) ((mapRect.left - mapArea.left) * rate), x2 = screenArea.left + (int) ((mapRect.right - mapArea.left) * rate);
		int y1, y2;
        if (Natural_Coordinate) {
            y1 = screenArea.top + (int) ((mapArea.top - mapRect.top) * rate);
            y2 = screenArea.top + (int) ((mapArea.top - mapRect.bottom) * rate);
        } else {
            y1 = screenArea.top + (int) ((mapRect.top - mapArea.top) * rate);
            y2 = screenArea.top + (int) ((mapRect.bottom - mapArea.top) * rate);
        }
		return new Rect(x1, y1, x2, y2);
	}

	public static void drawPolyLine(Canvas c, ArrayList<Point> points, Paint paint) { //至少需要2个点
		// Fewer than two points draw nothing. Otherwise it builds one open Path through the points
		// in order, so the dash pattern of a dashed paint runs on across the vertices.
		if (points.size() < 2) return;
		Path p = new Path();
		Point pt = points.get(0);
		p.moveTo(pt.x, pt.y);
		for (int i = 1; i < points.size(); i++) {	pt = points.get(i);	p.lineTo(pt.x, pt.y);	}
		c.drawPath(p, paint);
	}

	//利用Matrix和Canvas.drawBitmap()在屏幕上画图，图片中心在x水平、底边在y垂直
	public static void drawImageCenterX(Bitmap img, Canvas c, int x, int y) {
		// Anchors the bitmap at its bottom-centre, as for a pin marker. Example: a 40x60 bitmap at
		// (100,200) covers x 80..120 and y 140..200.
		Matrix m = new Matrix();

		float centerX = img.getWidth()/2.0f, centerY = img.getHeight();
		m.postTranslate(x-centerX, y-centerY);

		c.drawBitmap(img, m, null);
	}

	//利用Matrix和Canvas.drawBitmap()在屏幕上画图，图片中心在(x, y)，绕中心旋转rotation度
	public static void drawImageCenter(Bitmap img, Canvas c, int x, int y, float rotation) {
		// The rotation is applied about the bitmap's own centre before translating, so the image
		// spins in place and its centre lands on (x,y).
		Matrix m = new Matrix();

		float centerX = img.getWidth()/2.0f, centerY = img.getHeight()/2.0f;
		if (rotation != 0.0f) {
			m.postRotate(rotation, centerX, centerY);
		}
		m.postTranslate(x-centerX, y-centerY);

		c.drawBitmap(img, m, null);
	}

	//利用Matrix和Canvas.drawPicture()在屏幕上画图，图片左上角平移到(x, y)
	public static void drawPicCenter(Picture pic, Canvas c, float x, float y, float scale) {
		// Only translation is applied here, putting the picture's top-left at (x,y). save/restore
		// keeps the caller's canvas matrix unchanged for later drawing.
		Matrix m = new Matrix();
        m.postTranslate(x, y);

		c.save();
		c.concat(m);
		c.drawPicture(pic);
		c.restore();
	}

	public static void fillBG(Canvas c, Rect screenBounds, int bgColor) {
		// Alpha is forced to 255 after setColor, so the fill is opaque even if bgColor carries
		// transparency.
		Paint bgPaint = new Paint();
		bgPaint.setColor(bgColor);
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setAlpha(255);
		c.drawRect(screenBounds, bgPaint);
	}

	//在svg图片之上录制与mapArea相交的区域的图标和形状
	private static Picture getSvgPic(SVG svg, RectF mapArea, float scale, MapView.AreaDrawer drawer) {
		// The new Picture has the SVG picture's size, so map coordinates can be drawn on it
		// directly before it is scaled to the screen as a whole.
		Picture svgPic = svg.getPicture();
		Picture pic = new Picture();
		Canvas c = pic.beginRecording(svgPic.getWidth(), svgPic.getHeight());
		c.drawPicture(svgPic);

		// Debug overlay: thin grey lines along each road of the map skeleton, shown only when
		// DebugMode is at least 100.
		boolean deBug = Config.DebugMode >= 100;
		if (deBug) {
			Paint paint = new Paint();
			paint.setColor(Color.LTGRAY);
			paint.setAlpha(255);
			paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.25f);
			MapInfo mi = svg.getMapInfo();
            if (mi != null && mi.hasSkeleton()) {
				//draw skeleton
				for (MapInfo.Road r : mi.getRoads()) { c.drawLine(r.mStart.x, r.mStart.y, r.mEnd.x, r.mEnd.y, paint); }
			}
		}

		// Only areas with a path and bounds overlapping the visible mapArea get icons and shapes.
		// An exception from the drawer is logged and skips just that area.
		for (SVG.Area area : svg.getAreas()) {
			if (area.path == null || !RectF.intersects(mapArea, area.bounds())) continue;
			try {
				drawer.drawIcon(c, area);
                drawer.drawShape(c, area, scale);
			} catch (Exception ex) {
                InnerLog.log(ex);
            }
		}
		return pic;
	}

	//利用Canvas.drawPicture()在屏幕上画图
	// mapBounds 整张地图的范围
	// mapArea = 当前绘制窗口在地图坐标系中的范围
	// screenArea 窗口在屏幕坐标系中的范围
	// screenBounds 屏幕的范围
	public static void drawSVG(SVG svg, Canvas c, RectF mapBounds, RectF mapArea, Rect screenBounds, Rect screenArea, MapView.AreaDrawer drawer) {
		// A background fill is needed only when the map's screen rectangle leaves some part of
		// screenBounds uncovered. scale is pixels per map unit and is passed to the default drawer
		// and to drawShape.
		if (screenArea.left > screenBounds.left || screenArea.right < screenBounds.right || screenArea.top > screenBounds.top || screenArea.bottom < screenBounds.bottom)
			fillBG(c, screenBounds, Config.MapViewBackgroundColor); //在地图外部区域填充背景色

		float scale = screenArea.width()/mapArea.width();
		if (drawer == null) drawer = new MapView.DefaultAreaDrawer(Config.MapViewHighlightBorderColor, scale);

		// dst is where the whole map's bounds land on screen, possibly far off-screen when zoomed
		// in. The clip set here stays on the canvas for the name drawing below as well.
		Rect dst = mapRect2Screen(mapArea, screenArea, mapBounds);
		c.clipRect(screenBounds); //drawPicture以mapRect2Screen映射到dst，clipRect将其限制在屏幕范围内
		Picture pic = getSvgPic(svg, mapArea, scale, drawer);
        c.drawPicture(pic, dst);

        for(SVG.Area area: svg.getAreas()) {
			// Each text box is shrunk by 10 pixels on every side, and labels whose box misses the
			// visible screen area are skipped.
			Rect rect = mapRect2Screen(mapArea, screenArea, area.textBox());
			rect.inset(10, 10);
			if (Rect.intersects(rect, screenArea))
				drawer.drawNameOrLogo(c, area, rect);
		}
	}

	//在屏幕上画商户Logo图标，必要时从缓存或网络加载Logo
	public static boolean drawPrimitiveLogo(Canvas c, Rect rect, SVG.Area area) {
		// Uses the area's cached bitmap, or loads it through FileCache from the logo base URL plus
		// the file name. An IOException bumps loadLogoFailedTimes, and loading stops after 5
		// failures. Returns true only if a logo was drawn; any other exception ends in false.
		try {
			String urlLogoBase = Config.LogoBaseUrl;
			Bitmap logo = area.logo;
			if (logo == null && FileUtil.sdcard_ready && area.loadLogoFailedTimes < 5) {
				String filename = area.logoFileName;
				if (!StringUtil.isEmpty(filename)) {
					try {
						InputStream is = FileCache.getFile(urlLogoBase+filename, "Logos/"+filename, true);
						if (is != null) {
							try {
								logo = Utils.decodeBitmap(is);
								area.logo = logo;
							} finally {
								is.close();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						area.loadLogoFailedTimes ++;
					}
				}
			}
			if (logo != null) {
				int logoWidth = logo.getWidth(), logoHeight = logo.getHeight();
				// Fits the logo inside rect by the smaller axis ratio, enlarges it at most 2x, and
				// centres it. Example: rect 100x50 and logo 40x40 give min(2.5, 1.25) = 1.25, so a
				// 50x50 logo is drawn around the rect centre.
				float rate = (float)rect.width()/logoWidth, rateY = (float)rect.height()/logoHeight;
				if (rateY < rate) rate = rateY;
				if (rate > 2) rate = 2; //最多放大2倍

				Matrix mLogo = new Matrix();
				mLogo.postScale(rate, rate);
				mLogo.postTranslate(rect.centerX()-logoWidth*rate/2, rect.centerY()-logoHeight*rate/2);
				c.drawBitmap(logo, mLogo, null);
				return true;
			}
		} catch (Exception ex) { ex.printStackTrace(); }
		return false;
	}


	/**
	 * 画当前位置外面的一圈圆
	 * @param r - 圆圈半径
	 */
	public static void drawAccuracyCircle(Canvas c, Point pt, float r) {
		// Draws a translucent dark-blue filled disc first, then a one-pixel outline in a stronger
		// blue over it, both at the same radius.
		final int _colorPrecision_2 = 0xE00084C0;
		Paint pCircle = new Paint();
		pCircle.setARGB(0x23, 0, 0, 0x80);
		pCircle.setStyle(Paint.Style.FILL_AND_STROKE);
		pCircle.setAntiAlias(true);
		c.drawCircle(pt.x, pt.y, r, pCircle);

		pCircle.setColor(_colorPrecision_2);
		pCircle.setStyle(Paint.Style.STROKE);
		pCircle.setAntiAlias(true);
		pCircle.setStrokeWidth(1);
		c.drawCircle(pt.x, pt.y, r, pCircle);
	}

	//利用Canvas.drawPicture()在屏幕上画图，整张地图事先makePicture()的性能较好
	public static void drawPic(Picture pic, Canvas c, RectF mapBounds, RectF mapArea, Rect screenBounds, Rect screenArea, int bgColor) {
		// Same placement as drawSVG without the per-area overlays: the whole prerecorded picture
		// is scaled into dst and clipped to the screen.
		if (screenArea.left > screenBounds.left || screenArea.right < screenBounds.right || screenArea.top > screenBounds.top || screenArea.bottom < screenBounds.bottom) {
			Paint bgPaint = new Paint();
			bgPaint.setColor(bgColor);
			bgPaint.setStyle(Paint.Style.FILL);
			bgPaint.setAlpha(255);
			c.drawRect(screenBounds, bgPaint); //在地图外部区域填充背景色
		}

		Rect dst = mapRect2Screen(mapArea, screenArea, mapBounds);
		c.clipRect(screenBounds); //drawPicture以mapRect2Screen映射到dst，clipRect将其限制在屏幕范围内
		c.drawPicture(pic, dst);
	}

	//paint不应该多线程使用
    public static void drawText(Canvas c, String text, Rect bounds) {
        // Names are skipped when the box is too narrow. Text size starts at the minimum and grows
        // by 2 until it reaches the maximum, or until twice the measured text width reaches the
        // box width. For Chinese text over 4 characters only the first 4 are measured. Example:
        // box 100 and a measurement of 55 give 110 >= 100, so the loop stops at that size.
        try {
            if (StringUtil.isEmpty(text)) return;
            int boundsWidth = bounds.width();
            if (boundsWidth <= Config.MapViewMinWidth2ShowName) return;
            TextPaint paint = getMapTextPaint();
            float textSize = Config.MapViewMinFontSize2ShowName;
            String textToMeasure = text;
            if (text.length() > 4 && LineBreaker.hasChinese(text)) textToMeasure = text.substring(0, 4);
            for (; ; textSize += 2) {
                paint.setTextSize(textSize);
                if (textSize >= Config.MapViewMaxFontSize2ShowName) break;
                if (boundsWidth <= paint.measureText(textToMeasure)*2) break; //如果boundsWidth大于文本长度的2倍，尝试加大字体
            }

            LineBreaker breaker = new LineBreaker();
            // Allowing one line beyond the maximum lets the loop below detect overflow. The
            // 20-pixel margin inside the box and the 10-pixel tolerance on the result decide
            // whether the label is dropped.
            int nWidthNeeded = breaker.breakText(text, null, null, Config.MapViewMaxLines2ShowName+1, boundsWidth-20, paint);
            if (nWidthNeeded > boundsWidth+10) return; //文本框太窄时不显示

            float lineHeight = paint.descent() - paint.ascent() + 2;
            List<int[]> lines = breaker.getLines();
            int nLines = lines.size();
            final int x = bounds.centerX();
            // The first baseline is moved up by half the height of the extra lines. Example:
            // bounds top 0, bottom 100, 3 lines, lineHeight 20 give y = (100 - 40)/2 = 30, so the
            // baselines are 30, 50 and 70.
            int y = (int) (bounds.top+bounds.bottom - (Math.min(nLines, Config.MapViewMaxLines2ShowName) - 1)*lineHeight) / 2; //调整纵坐标使字符串居中
            for (int i = 0; i < nLines; i++) { //注意在屏幕上的纵坐标是自上而下递增
                // When more lines exist than allowed, the last allowed line becomes "..." instead
                // of text. Line end indices are inclusive, hence the +1 for Canvas.drawText's
                // exclusive end.
                if (i == Config.MapViewMaxLines2ShowName-1 && nLines >  Config.MapViewMaxLines2ShowName) { c.drawText( "...", x, y, paint); break; }
                int[] pair= lines.get(i);
                c.drawText( text, pair[0], pair[1]+1, x, y, paint);
                y += lineHeight;
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

	public static void drawCoordinate(Canvas c, RectF mapArea, Rect screenArea, Paint paint) {
		// The default paint draws blue dashed lines. Dashes are turned off while each label is
		// drawn and then restored, so the numbers render solid.
		if (paint == null) {
			paint = new Paint();
			paint.setColor(Color.BLUE);	paint.setAlpha(255);
			paint.setStyle(Paint.Style.STROKE);
			PathEffect effects = new DashPathEffect(new float[]{5, 5, 5, 5}, 1); //虚实线间隔单位数，偏移量
			paint.setPathEffect(effects);
		}
		PathEffect effects = paint.getPathEffect();

        // Grid lines sit at whole multiples of a power of ten. Example: width 350 gives unit 100,
        // and left 120 makes the first line ceil(1.2)*100 = 200, then 300, 400 and so on while
        // below the right edge.
        float unit = calcCoordinateUnit(mapArea.width()); //以10、100、..等为单位
        float pos = (float) Math.ceil(mapArea.left/unit)*unit;
        for (; pos < mapArea.right; pos += unit) {
            Point ptScreen1 = mapPoint2Screen(mapArea, screenArea, new PointF(pos, mapArea.bottom));
            Point ptScreen2 = mapPoint2Screen(mapArea, screenArea, new PointF(pos, mapArea.top));
            c.drawLine(ptScreen1.x, ptScreen1.y, ptScreen2.x, ptScreen2.y, paint);
            paint.setPathEffect(null);
            c.drawText(String.format("%.0f", pos), ptScreen1.x, ptScreen1.y-20, paint);
            paint.setPathEffect(effects);
        }

        unit = calcCoordinateUnit(mapArea.height());
        pos = (float) Math.ceil(mapArea.top/unit)*unit;
        for (; pos < mapArea.bottom; pos += unit) {
            Point ptScreen1 = mapPoint2Screen(mapArea, screenArea, new PointF(mapArea.left, pos));
            Point ptScreen2 = mapPoint2Screen(mapArea, screenArea, new PointF(mapArea.right, pos));
            c.drawLine(ptScreen1.x, ptScreen1.y, ptScreen2.x, ptScreen2.y, paint);
            paint.setPathEffect(null);
            c.drawText(String.format("%.0f", pos), ptScreen1.x+10, ptScreen1.y, paint);
            paint.setPathEffect(effects);
        }
	}
	static float calcCoordinateUnit(float total) {
		// Largest power of ten not above total, found via floor(log10). Example: 350 gives 10^2 =
		// 100 and 0.05 gives 10^-2 = 0.01.
		float unit = (float) Math.pow(10, (int) Math.floor(Math.log10(total)));
		return unit;
	}


	public static Bitmap convertViewToBitmap(View view){
		// Measures the view with UNSPECIFIED specs, so it takes its natural size, and lays it out
		// at the origin before building its drawing cache. This works for views that are not
		// attached to a window.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	//返回对矩形框放大或缩小scale倍的矩形框
	public static Rect zoomRect(Rect rt, float scale) {
		// Scales every edge about the origin (0,0), not about the rectangle's centre, rounding
		// each edge. Example: (10,10,30,20) times 1.5 gives (15,15,45,30).
		return new Rect(Math.round(rt.left*scale),Math.round(rt.top*scale),Math.round(rt.right*scale),Math.round(rt.bottom*scale));
	}

	/**
	 * Splits a string into lines that fit a pixel width, storing each line as an {start,
	 * endInclusive} index pair. Text counted as Chinese by hasChinese breaks per character; other
	 * text breaks at spaces. State is reset at the start of every breakText call, so getters
	 * reflect only the latest call.
	 */
	private static class LineBreaker {
		private boolean mRequiredEllipsis = false;
		private float mLengthLastLine;
		private float mLengthEllipsis, mLengthEllipsisMore;
		private ArrayList<int[]> mLines = new ArrayList<int[]>();
		public LineBreaker() { }

		public int breakText(String input, int maxWidth, TextPaint tp) {
			return breakText(input, null, null, -1, maxWidth, tp);
		}
		/**
		 * A maxWidth of -1 means no limit, giving a single line. maxLines of -1, as the
		 * three-argument overload passes, never equals the line count, so lines are unlimited.
		 * Returns 0 with no lines, the measured full width with one line, and otherwise maxWidth
		 * (possibly reduced for ellipsis). Empty input with a width limit yields no lines and 0.
		 */
		public int breakText(String input, String ellipsis, String ellipsisMore, int maxLines, int maxWidth, TextPaint tp) {
			// Reset earlier states.
			mLines.clear();
			mRequiredEllipsis = false;
			mLengthLastLine = 0.0f;
			mLengthEllipsis = 0.0f;
			mLengthEllipsisMore = 0.0f;
			//--------------------------------------------------------
			if(maxWidth != -1){
				// Determine the length of strings we will be appending to the string
				// that we will need later.
				if(ellipsis != null)
					mLengthEllipsis = tp.measureText(ellipsis);
				if(ellipsisMore != null)
					mLengthEllipsisMore = tp.measureText(ellipsisMore);

				//--------------------------------------------------------
				// Contains the offset in the string at which the current line starts.
				int posStartThisLine = -1;
				// Width of the current line so far.
				float lengthThisLine = 0.0f;

				//--------------------------------------------------------
				boolean breakWords = true;  //true: 非中文文本在空格处断行
				//--------------------------------------------------------
				for (int pos= 0; pos < input.length(); pos++){
					// Checked before adding anything, so reaching maxLines stops layout and marks
					// that an ellipsis is required.
					if(posStartThisLine == -1) // We need to init the start buffer index.
						posStartThisLine = pos;

					if(mLines.size() == maxLines) {
						mRequiredEllipsis = true;
						break;
					}
					// The final character closes the current line without being measured, so it
					// never causes a wrap.
					if (pos == input.length()-1) {
						mLines.add(new int[]{posStartThisLine, pos});  //最后一个字符
						break;
					}
					//--------------------------------------------------------
					// Retrieve the width of this particular character.

					float widthOfChar= tp.measureText(""+input.charAt(pos));
					//--------------------------------------------------------
					// newLineRequired denotes whether we've encountered a character
					// that either demands line-end (\n) or is too large to fit into
					// the available space.
					boolean newLineRequired= false;
					// The non-Chinese path. At overflow it looks back for a space after the line
					// start, else forward, else to the end. It sets pos to that space so the
					// loop's pos++ skips the space, and the line ends just before it.
					if(!hasChinese(input)) {
						if (input.charAt(pos) == '\n') { // We encountered a new line
							newLineRequired= true;
							// Notify the buffer of the the start and end of the string.
							mLines.add(new int[]{posStartThisLine, pos - 1});
						} else if((lengthThisLine + widthOfChar) >= maxWidth) {
							if(!breakWords) {
								newLineRequired = true;
								mLines.add(new int[]{posStartThisLine, pos});
							} else {
								int nearWS = input.lastIndexOf(' ', pos);
								if (nearWS <=  posStartThisLine) {
									nearWS = input.indexOf(' ', pos);
									if (nearWS < 0) nearWS= input.length();
								}
								newLineRequired = true;
								pos = nearWS;
								mLines.add(new int[]{posStartThisLine, nearWS - 1});
							}
						}
					}
					else {
						// Chinese path: the character that overflows is pushed to the next line by
						// stepping pos back. Example: chars 10 wide, maxWidth 30 give running
						// widths 10.5 and 21; the third char makes 31 > 30, so the line is [0,1]
						// and the next starts at 2.
						if (input.charAt(pos) == '\n') { // We encountered a new line
							newLineRequired= true;
							// Notify the buffer of the the start and end of the string.
							mLines.add(new int[]{posStartThisLine, pos - 1});
						} else if((lengthThisLine + widthOfChar) >= maxWidth) {
							newLineRequired = true;
							// The character that crosses maxWidth starts the next line.
							if((lengthThisLine + widthOfChar) > maxWidth && pos > posStartThisLine)
								pos--;
							mLines.add(new int[]{posStartThisLine, pos});
						}
					}
					//--------------------------------------------------------
					// If we require a new line, then reset some values, and
					// reserve room for the ellipsis on the last line.
					if(newLineRequired) {
						// Once only the final allowed line remains, maxWidth shrinks by the
						// ellipsis widths and word breaking is turned off, so that line is cut by
						// character.
						posStartThisLine = -1;
						lengthThisLine = 0.0f;

						if(mLines.size() == maxLines - 1) {
							maxWidth -= (mLengthEllipsis + mLengthEllipsisMore); breakWords = false;
						}
					} else  {
						if(!hasChinese(input)) {
							lengthThisLine += widthOfChar;
						}
						else {
							// Chinese characters add an extra 0.5 pixel each, so lines wrap
							// slightly earlier than the pure glyph widths would.
							lengthThisLine += widthOfChar + 0.5f;
						}
					}
					//--------------------------------------------------------
				}
				if(mRequiredEllipsis) {
					int[] pairLast = mLines.get(mLines.size()-1);
					// Width of the last kept line, which getLengthLastEllipsizedLine reports for
					// placing the ellipsis after it.
					mLengthLastLine = tp.measureText(input.substring(pairLast[0], pairLast[1]+1));
				}
				//------------------------------------------------------------------
				// Approximate width needed for the laid out text.
				return mLines.size() == 0? 0: mLines.size() == 1? (int)(tp.measureText(input)+0.5f): maxWidth;
			}
			// No width limit: the whole input is one line.
			mLines.add(new int[]{0, input.length()-1});
			return (int)(tp.measureText(input)+0.5f);
		}
		public boolean getRequiredEllipsis() { return mRequiredEllipsis; }
		public List<int[]> getLines() { return mLines; }
		public float getLengthLastEllipsizedLine() { return mLengthLastLine; }
		public float getLengthLastEllipsizedLinePlusEllipsis() { return mLengthLastLine + mLengthEllipsis; }
		public float getLengthEllipsis() { return mLengthEllipsis; }
		public float getLengthEllipsisMore() { return mLengthEllipsisMore; }
		/**
		 * A string counts as Chinese when its bytes in the default charset (UTF-8 on Android)
		 * outnumber its chars. Any non-ASCII character therefore qualifies, not only Chinese.
		 */
		static boolean hasChinese(String input) { boolean result = input.getBytes().length == input.length(); return ! result; }
	}

}
