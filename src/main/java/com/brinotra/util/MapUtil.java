/*
 * Static helpers that convert between map coordinates and screen pixels, compute visible map
 * windows and zoom rates, and draw the map, area names, logos and overlays onto a Canvas. Most
 * conversions pair a map-space RectF (screenArea or usedArea) with a pixel Rect and derive one
 * rate from their widths only, so vertical positions use that same width-based rate. The constant
 * yAxisFlipped chooses whether map y grows downward like the screen (false, so every flipped
 * branch is skipped) or upward. drawSVG rebuilds a Picture on each call from the SVG plus an
 * AreaDrawer's icons and shapes, draws it, then draws names on top. namePaint is shared static
 * state reused by drawText.
 */
package com.brinotra.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;
import android.view.View.MeasureSpec;

import com.brinotra.config.Config;
import com.brinotra.locate.IndoorLocation;
import com.brinotra.svg.SVG;
import com.brinotra.svg.SVG.Area;
import com.brinotra.widget.MapView.AreaDrawer;
import com.brinotra.widget.MapView.DefaultAreaDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图相关
 */
public class MapUtil {
	/**
	 * False means map y grows downward like screen y; every conversion and window calculation
	 * branches on this value.
	 */
	static final Boolean yAxisFlipped = false;
	/**
	 * Created on the first drawText call and kept; drawText changes its text size on every call,
	 * so each call must set the size before measuring.
	 */
	static TextPaint namePaint = null;

	/**
	 * Returns a bearing in degrees from (x0,y0) to (x2,y2) where 0 points up the screen and 90
	 * points right; since atan2 spans -180..180, results range from -90 up to 270. Example: a
	 * target one unit to the right gives dx=1, dy=0, atan2=0, angle 90; one unit up gives dy=1,
	 * atan2=90, angle 0.
	 */
	public static float calcAngle(float x0, float y0, float x2, float y2) {
		float angle;
		// 点到中心点的连线的角度
		double dx = x2 - x0;
		// Subtracted in reverse so that "up" on the screen (smaller y) counts as positive.
		double dy = y0 - y2;

		// Coincident points have no direction, so they report 0.
		if (dx == 0 && dy == 0)
			return 0;

		angle = 90 - (float) (Math.atan2(dy, dx) * 180 / Math.PI);

		return angle;
	}

	/**
	 * 计算两点之间的距离
	 *
	 * @param x0
	 *            基准点
	 * @param y0
	 *            基准点
	 * @param x2
	 * @param y2
	 * @return
	 */
	public static float calcDistance(float x0, float y0, float x2, float y2) {
		// Plain Euclidean distance; e.g. (0,0) to (3,4) gives 5.
		float dx = x2 - x0;
		float dy = y2 - y0;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * point (x,y) to line (x1,y1) - (x2, y2)
	 *
	 * @param x
	 * @param y
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param p
	 *            the nearest point on the segment
	 * @return nearest distance
	 */
	public static float calcDistance(float x, float y, float x1, float y1,
			float x2, float y2, PointF p) {
		// Works on the triangle formed by the point and the two segment ends: a, b and c are
		// squared side lengths, and the law of cosines decides whether the perpendicular foot
		// falls inside the segment. The nearest point is written into p, which must be non-null,
		// and the distance is returned.
		float a, b, c, cosA, cosB, d;

		a = (x - x1) * (x - x1) + (y - y1) * (y - y1);
		float ad = (float) Math.sqrt(a);
		// A zero-length segment is just its single endpoint.
		if (x1 == x2 && y1 == y2) {
			p.x = x1;
			p.y = y1;
			return ad;
		}

		b = (x - x2) * (x - x2) + (y - y2) * (y - y2);
		float bd = (float) Math.sqrt(b);
		c = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
		float cd = (float) Math.sqrt(c);
		// When the distances to both ends add up to the segment length, the point lies on the
		// segment and is its own nearest point; this also covers a point sitting on an endpoint,
		// which would otherwise make the cosines below divide by zero.
		if (ad + bd == cd) {
			p.x = x;
			p.y = y;
			return 0;
		}
		
		// cosA is the cosine of the angle at (x1,y1) between the point and the segment, cosB the
		// same at (x2,y2).
		cosA = (a + c - b) / (2 * ad * cd);
		cosB = (b + c - a) / (2 * bd * cd);
		// A right or obtuse angle at either end means the foot lies past that end, so the closer
		// endpoint wins. Example: segment (0,0)-(10,0), point (-3,4): a=25, b=185, c=100,
		// cosA=-0.6, so p=(0,0) and distance 5.
		if (cosA <= 0 || cosB <= 0) {
			// 垂足不在线段上，取较近的端点
			if (ad < bd) {
				p.x = x1;
				p.y = y1;
				return ad;
			}
			p.x = x2;
			p.y = y2;
			return bd;
		} else {
			// Horizontal segment: the foot keeps the point's x.
			if (y1 == y2) {
				p.x = x;
				p.y = y1;
				d = Math.abs(y1 - y);
			} else if (x1 == x2) {
				p.x = x1;
				p.y = y;
				d = Math.abs(x1 - x);
			} else {
				// c, a and b are reused as scratch: c becomes the slope m, and p.x solves the
				// segment line y=m(x-x1)+y1 against the perpendicular through the point. Example:
				// segment (0,0)-(2,2), point (0,2): m=1, p.x=(0+0+2-0)/2=1, p=(1,1), d≈1.414.
				c = (y1 - y2) / (x1 - x2);
				a = x / c;
				b = c * x1;
				p.x = (b + a + y - y1) / (c + 1 / c);
				p.y = c * (p.x - x1) + y1;
				d = (float) Math.sqrt((p.x - x) * (p.x - x) + (p.y - y)
						* (p.y - y));
			}
			return d;
		}
	}

	/**
	 * 计算本来图比例、以及初始化显示时候的图比例
	 *
	 * @param mapWidth
	 * @param mapHeight
	 * @param screenWidth
	 * @param screenHeight
	 * @return
	 */
	public static float calcMapRate(float mapWidth, float mapHeight,
			int screenWidth, int screenHeight) {
		// Map units per pixel needed to fit the whole map; the larger axis ratio is taken so both
		// axes fit. Example: a 2000x1000 map on a 1000x1000 screen gives max(2,1)=2.
		return Math.max(mapWidth / screenWidth, mapHeight / screenHeight);
	}

	/**
	 * @param mapVisibleArea
	 *            地图范围
	 * @param bestRate
	 * @param screenWidth
	 * @param screenHeight
	 * @return 使用的屏幕区域
	 */
	public static Rect calcUsedScreenArea(final RectF mapVisibleArea,
			final float bestRate, final int screenWidth, final int screenHeight) {
		// Centres the map's pixel footprint on the screen, clamps it to the screen and shifts it
		// back inside when it overflows on the right or bottom. screenWidth / 2 is integer
		// division, so a width of 1081 centres at 540. Example: screen 1000x800, area 1500x600,
		// rate 2: width 750, left 125, right 875; height 300, top 250, bottom 550.
		final float centerX = screenWidth / 2, centerY = screenHeight / 2;

		float usedWidth = mapVisibleArea.width() / bestRate;
		float left = Math.round(centerX - usedWidth / 2);
		if (left < 0)
			left = 0;

		float right = left + usedWidth;
		if (right > screenWidth) {
			right = screenWidth;
			left = right - usedWidth;
		}

		float top;
		float bottom;
		float usedHeight = mapVisibleArea.height() / bestRate;
		if (yAxisFlipped) {
			bottom = centerY - usedHeight / 2;
			if (bottom < mapVisibleArea.bottom)
				bottom = mapVisibleArea.bottom;
			
			top = bottom + usedHeight;
			if (top > mapVisibleArea.top) {
				top = mapVisibleArea.top;
				bottom = top - usedHeight;
			}
		}else{
			top = Math.round(centerY - usedHeight / 2);
			if (top < 0)
				top = 0;
			
			bottom = top + usedHeight;
			if (bottom > screenHeight) {
				bottom = screenHeight;
				top = bottom - usedHeight;
			}
		}

		// Edges are rounded to the nearest pixel.
		return new Rect(Math.round(left), Math.round(top), Math.round(right),
				Math.round(bottom));
	}

	/**
	 * @param remainArea
	 *            供计算的区域
	 * @param usedArea
	 *            中心区域
	 * @return 使用的屏幕区域
	 */
	public static Rect calcUsedScreenArea(final RectF remainArea,
			final Rect usedArea) {
		// 求screenArea/mapVisibleArea比例的最小值（scaleX,scaleY）
		// 以scale为比例 拉动mapVisibleArea信息填充满screenArea
		float scale = Math.min(usedArea.width() / remainArea.width(),
				usedArea.height() / remainArea.height());
		// Fits remainArea's aspect ratio inside usedArea with one uniform scale (the smaller axis
		// ratio), centred on usedArea and clamped to its edges. Example: usedArea (0,0,1000,800),
		// remainArea 500x200: scale=min(2,4)=2, size 1000x400, result (0,200,1000,600).
		float centerX = usedArea.exactCenterX(), centerY = usedArea.exactCenterY();

		float usedWidth = scale * remainArea.width();
		float left = centerX - usedWidth / 2;
		if (left < usedArea.left)
			left = usedArea.left;

		float right = usedWidth + left;
		if (right > usedArea.right)
			right = usedArea.right;

		float top ;
		float bottom ;
		float usedHeight = scale * remainArea.height();
		if (yAxisFlipped) {
			bottom = centerY - usedHeight / 2;
			if (bottom < remainArea.bottom)
				bottom = remainArea.bottom;

			top = usedHeight + bottom;
			if (top > remainArea.top)
				top = remainArea.top;
		}else{
			top = centerY - usedHeight / 2;
			if (top < usedArea.top)
				top = usedArea.top;
	
			bottom = usedHeight + top;
			if (bottom > usedArea.bottom)
				bottom = usedArea.bottom;
		}

		// Edges are truncated, not rounded as in the other overload.
		return new Rect((int) left, (int) top, (int) right, (int) bottom);
	}

	/**
	 * 计算新的地图显示范围
	 *
	 * @param usedArea
	 * @param newCenter
	 * @param newVisibleMapRate
	 *            新的地图显示倍数
	 * @param screenWidth
	 * @param screenHeight
	 * @return
	 */
	public static RectF calcVisibleArea(final RectF usedArea,
			final PointF newCenter, final float newVisibleMapRate,
			int screenWidth, int screenHeight) {
		// Map units per pixel that fit all of usedArea on the screen, before applying the zoom.
		float mapWillApearRate = Math.max(usedArea.width() / screenWidth,
				usedArea.height() / screenHeight); // 跟加载图片比的大小

		// A larger newVisibleMapRate means fewer map units per pixel, i.e. zoomed in. Example:
		// usedArea (0,0,2000,1000), screen 1000x1000: 2 units/pixel, zoom 2 gives 1; centre
		// (1500,500) yields the window (1000,0,2000,1000).
		mapWillApearRate /= newVisibleMapRate;

		float displayWidth = screenWidth * mapWillApearRate;
		float left = newCenter.x - displayWidth / 2;
		// Edges are clamped independently: past the right or bottom edge the window is cut short
		// rather than shifted, so it can come out smaller than the screen would hold.
		if (left < usedArea.left)
			left = usedArea.left;

		float right = displayWidth + left;

		if (right > usedArea.right)
			right = usedArea.right;

		float top ;
		float bottom ;
		float displayHeight = screenHeight * mapWillApearRate;
		if (yAxisFlipped) {
			bottom = newCenter.y - displayHeight / 2;
			if (bottom < usedArea.bottom)
				bottom = usedArea.bottom;

			top = bottom + displayHeight;
			if (top > usedArea.top)
				top = usedArea.top;
		}else{
			top = newCenter.y - displayHeight / 2;
			if (top < usedArea.top)
				top = usedArea.top;

			bottom = top + displayHeight;
			if (bottom > usedArea.bottom)
				bottom = usedArea.bottom;
		}

		return new RectF(left, top, right, bottom);
	}

	/**
	 * 计算新的地图显示范围
	 *
	 * @param usedArea
	 *            加载图片位置
	 * @param screenArea
	 *            地图显示位置
	 * @param visibleMapRate
	 *            需要的地图显示倍数
	 * @param newScreenCenter
	 *            需要使新地图中央位于 newScreenCenter的位置
	 * @return
	 */
	public static RectF calcVisibleArea(final RectF usedArea,
			final Rect screenArea, final float visibleMapRate,
			final PointF newScreenCenter, final Point oldScreenCenter) {
		// Zoom around an anchor: newScreenCenter is a map point and oldScreenCenter a pixel; the
		// window is placed so that the pixel's offset inside screenArea shows that map point.
		// Example: 1 unit/pixel, screenArea.left 0, oldScreenCenter.x 300, newScreenCenter.x 800
		// gives left 500, so pixel 300 shows map x 800.
		int screenWidth = screenArea.width();
		int screenHeight = screenArea.height();
		float mapWillApearRate = Math.max(usedArea.width() / screenWidth,
				usedArea.height() / screenHeight);

		mapWillApearRate /= visibleMapRate;

		float displayWidth = screenWidth * mapWillApearRate;
		float left = newScreenCenter.x
				- (oldScreenCenter.x - screenArea.left) * mapWillApearRate;
		if (left < usedArea.left)
			left = usedArea.left;

		float right = displayWidth + left;
		if (right > usedArea.right)
			right = usedArea.right;

		float top ;
		float bottom ;
		float displayHeight = screenHeight * mapWillApearRate;
		if (yAxisFlipped) {
			bottom = newScreenCenter.y
					- (oldScreenCenter.y - screenArea.top) * mapWillApearRate;
			if (bottom < usedArea.bottom)
				bottom = usedArea.bottom;
			
			top = bottom + displayHeight;
			if (top > usedArea.top)
				top = usedArea.top;
		}else{
			top = newScreenCenter.y
					- (oldScreenCenter.y - screenArea.top) * mapWillApearRate;
			if (top < usedArea.top)
				top = usedArea.top;
			
			bottom = top + displayHeight;
			if (bottom > usedArea.bottom)
				bottom = usedArea.bottom;
		}

		return new RectF(left, top, right, bottom);
	}

	/**
	 * Largest power of ten not above x, e.g. 345 gives 100 and 0.5 gives 0.1; x is expected to be
	 * positive.
	 */
	private static float floorToPowerOfTen(float x) {
		int log = (int) Math.floor(Math.log10(x));
		return (float) Math.pow(10, log);
	}
	
	/**
	 * Records a new Picture the size of the SVG picture, in map coordinates for the caller to
	 * scale: first the base SVG, then in debug mode the road skeleton, then for each area with a
	 * path whose bounds meet screenArea its icon and then its shape, so shapes land over icons.
	 */
	private static Picture buildAreaPicture(SVG svg, RectF screenArea, float mapRate, AreaDrawer areaDrawer) {
		Picture pic = svg.getPicture();
		Picture newPic = new Picture();
		Canvas canvas = newPic.beginRecording(pic.getWidth(), pic.getHeight());
		canvas.drawPicture(pic);
		// At debug level 100 or more, each road is drawn as a thin light-grey line from its start
		// node to its end node.
		if(Config.DebugMode >= 100) {
			Paint p= new Paint();
			p.setColor(Color.LTGRAY);
			p.setAlpha(255);
			p.setStyle(Style.STROKE);
			p.setStrokeWidth(0.25f);
			MapInfo mapInfo = svg.getMapInfo();
			if (mapInfo != null && mapInfo.hasSkeleton()) {
				ArrayList<MapInfo.Road> roads = mapInfo.getRoads();
				for(MapInfo.Road road : roads) {
					canvas.drawLine(road.startNode.x, road.startNode.y, road.endNode.x, road.endNode.y, p);
				}
			}
		}
		for(SVG.Area a : svg.getAreas()){
			if( a.path == null || !RectF.intersects(screenArea, a.bounds())){
				continue;
			}
			
			// A failure in one area's drawer is logged and the loop goes on with the next area.
			try {
				// draw icon (0~1)
				areaDrawer.drawIcon(canvas,a);
				// draw border and highlight
				areaDrawer.drawShape(canvas, a, mapRate);
			} catch (Exception e) {
				InnerLog.log(e);
			}

		}

		return newPic;
	}

	/**
	 * Measures with UNSPECIFIED on both axes so the view takes its own preferred size, lays it out
	 * at the origin and returns the view's drawing-cache bitmap.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	/**
	 * Draws a translucent blue disc (alpha 0x23, 35 of 255) and then a one-pixel outline of the
	 * same radius over it.
	 */
	public static void drawAccuracyCircle(Canvas canvas, Point spoint,
			float radiusPixels) {
		Paint circlePaint = new Paint();
		circlePaint.setARGB(0x23, 0, 0, 0x80); // 这里可以改变圆圈颜色
		circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		circlePaint.setAntiAlias(true);

		canvas.drawCircle(spoint.x, spoint.y, radiusPixels, circlePaint);

		circlePaint.setColor(0xe00084c0);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setAntiAlias(true);
		circlePaint.setStrokeWidth(1);
		canvas.drawCircle(spoint.x, spoint.y, radiusPixels, circlePaint);
	}

	/**
	 * Draws a grid in map space with lines at each multiple of a power-of-ten step, labelled with
	 * their map value. Example: left 130, right 480: width 350 gives step 100, the first line at
	 * ceil(1.3)*100=200, so lines at 200, 300 and 400. With no paint given, a dashed blue stroke
	 * is built.
	 */
	public static void drawCoordinate(Canvas canvas, RectF mapDrawArea,
			Rect screenArea, Paint paint) {
		if (paint == null) {
			paint = new Paint();
			paint.setColor(Color.BLUE);
			paint.setAlpha(255);
			paint.setStyle(Style.STROKE);
			float[] intervals = { 5, 5, 5, 5 };
			DashPathEffect dashPathEffect = new DashPathEffect(intervals, 1);
			paint.setPathEffect(dashPathEffect);
		}
		// Saved so each label can be drawn without the dash effect and the dash restored for the
		// next line.
		PathEffect oldEffect = paint.getPathEffect();

		// 绘制垂直线
		float xStep = floorToPowerOfTen(mapDrawArea.width()); // 1,10,100,1000...
		float xLeft = ((float) Math.ceil(mapDrawArea.left / xStep)) * xStep;
		for (float x = xLeft; x < mapDrawArea.right; x += xStep) {
			// Each vertical line runs from the map's bottom edge to its top edge; its label sits
			// 20 px above the bottom endpoint.
			Point start = mapPoint2Screen(mapDrawArea, screenArea,
					new PointF(x, mapDrawArea.bottom));
			Point end = mapPoint2Screen(mapDrawArea, screenArea,
					new PointF(x, mapDrawArea.top));
			canvas.drawLine(start.x, start.y, end.x, end.y, paint);

			paint.setPathEffect(null);
			canvas.drawText(String.format("%.0f", x), start.x, start.y - 20,
					paint);
			paint.setPathEffect(oldEffect);
		}
		// 绘制水平线
		float yStep = floorToPowerOfTen(mapDrawArea.height());
		// Starts at the first multiple of yStep at or after mapDrawArea.top, which is the top of
		// the map since y grows downward.
		float yBottom = ((float) Math.ceil(mapDrawArea.top / yStep)) * yStep;
		for (float y = yBottom; y < mapDrawArea.bottom; y += yStep) {
			Point start = mapPoint2Screen(mapDrawArea, screenArea,
					new PointF(mapDrawArea.left, y));
			Point end = mapPoint2Screen(mapDrawArea, screenArea,
					new PointF(mapDrawArea.right, y));
			canvas.drawLine(start.x, start.y, end.x, end.y, paint);

			paint.setPathEffect(null);
			canvas.drawText(String.format("%.0f", y), start.x + 10, start.y,
					paint);
			paint.setPathEffect(oldEffect);
		}
	}

	/**
	 * x,y 指代图片中心
	 *
	 * @param picture
	 * @param canvas
	 * @param x
	 * @param y
	 * @param angle
	 */
	public static void drawImageCenter(Bitmap picture, Canvas canvas, int x,
			int y, float angle) {
		// Rotates about the bitmap's own centre, then translates so that centre lands on (x,y); in
		// the other order the rotation would pivot on the wrong point. Example: a 40x20 bitmap at
		// (100,100) is moved by (80,90).
		Matrix mat = new Matrix();
		float dx = picture.getWidth() / 2.0f;
		float dy = picture.getHeight() / 2.0f;
		if (angle != 0)
			mat.postRotate(angle, dx, dy); // 围绕图片中心旋转
		mat.postTranslate(x - dx, y - dy);
		canvas.drawBitmap(picture, mat, null);// x，y 表示的是图片的中心
	}

	/**
	 * Anchors the bitmap at its bottom centre; a 40x20 bitmap at (100,100) gets its top-left
	 * corner at (80,80).
	 */
	public static void drawImageCenterX(Bitmap image,Canvas canvas, int x,int y) {
		Matrix mat = new Matrix();
		float dx = image.getWidth() / 2.0f;
		float dy = image.getHeight();
		mat.postTranslate(x - dx, y - dy);// x，y 表示的是图片的底部中心
		canvas.drawBitmap(image, mat, null);
	}

	/**
	 * Draws a ready Picture scaled so that usedArea fills its pixel rectangle, clipped to
	 * usedArea2DrawScreen; the clip stays on the canvas after return since no save/restore
	 * surrounds it.
	 */
	public static void drawPic(Picture picture, Canvas canvas, RectF usedArea,
			RectF screenArea, Rect usedArea2DrawScreen, Rect screenRect,
			int backgroundColor) {
		// True when usedArea2DrawScreen sticks out past screenRect on any side, so that region is
		// first filled with the background colour.
		if (screenRect.left > usedArea2DrawScreen.left
				|| screenRect.right < usedArea2DrawScreen.right
				|| screenRect.top > usedArea2DrawScreen.top
				|| screenRect.bottom < usedArea2DrawScreen.bottom) {
			Paint paint = new Paint();
			paint.setColor(backgroundColor);
			paint.setStyle(Style.FILL);
			paint.setAlpha(255);
			canvas.drawRect(usedArea2DrawScreen, paint);
		}

		Rect picArea = mapRect2Screen(screenArea, screenRect, usedArea);
		canvas.clipRect(usedArea2DrawScreen);
		canvas.drawPicture(picture, picArea);
	}

	/**
	 * @param picture
	 * @param canvas
	 * @param dx
	 *            距离原点x轴
	 * @param dy
	 *            距离原点y轴
	 * @param angle
	 *            angle 角度 暂时不旋转
	 */
	public static void drawPicCenter(Picture picture, Canvas canvas, float dx,
			float dy, float angle) {
		// The save/restore pair leaves the canvas matrix as it was after the offset drawing.
		Matrix mat = new Matrix(); // 主要为了偏移
		mat.postTranslate(dx, dy);

		canvas.save();
		canvas.concat(mat);
		canvas.drawPicture(picture);
		canvas.restore();
	}

	/**
	 * Elements of the raw list must be android.graphics.Point or the cast throws; fewer than two
	 * points draw nothing.
	 */
	public static void drawPolyLine(Canvas canvas, ArrayList list, Paint paint) {
		if (list.size() < 2)
			return;
		Path path = new Path();
		Point start = (Point) list.get(0);
		path.moveTo(start.x, start.y);
		for (int i = 1; i < list.size(); ++i) {
			Point p = (Point) list.get(i);
			path.lineTo(p.x, p.y);
		}
		canvas.drawPath(path, paint);
	}

	/**
	 * Scales the area's logo bitmap uniformly to fit screenRect, never beyond 2x, and centres it;
	 * returns true only when a logo was drawn. Example: a 50x20 logo in a 400x100 rect: zoom
	 * min(8,5)=5, capped at 2, drawn 100x40 around the centre.
	 */
	public static boolean drawPrimitiveLogo(Canvas canvas, Rect screenRect,
			Area primitive) {
		boolean logoExisted = false;

		try {
			String logoBaseUri = Config.LogoBaseUrl;
			Bitmap logo = primitive.logo;

			if (logo != null) {
				int width = logo.getWidth();
				int height = logo.getHeight();
				float zoomWidth = screenRect.width() / (float) width;
				float zoomHeight = screenRect.height() / (float) height;
				float zoom = (zoomHeight < zoomWidth) ? zoomHeight : zoomWidth;
				if (zoom > 2)
					zoom = 2;

				Matrix matrix = new Matrix();
				matrix.postScale(zoom, zoom);

				int cx = screenRect.centerX();
				int cy = screenRect.centerY();

				// Applied after the scale, so the offsets are in scaled pixels.
				matrix.postTranslate(cx - width * zoom / 2, cy - zoom * height / 2);

				canvas.drawBitmap(logo, matrix, null);
				logoExisted = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return logoExisted;
	}

	/**
	 * Pipeline: background fill where the map footprint exceeds the screen, then clip, then the
	 * area picture scaled into the map footprint, then names or logos per area.
	 */
	public static void drawSVG(SVG svg, Canvas canvas, RectF usedArea,
			RectF screenArea, Rect usedArea2DrawScreen, Rect screenRect,
			AreaDrawer areaDrawer) {

		if (screenRect.left > usedArea2DrawScreen.left
				|| screenRect.right < usedArea2DrawScreen.right
				|| screenRect.top > usedArea2DrawScreen.top
				|| screenRect.bottom < usedArea2DrawScreen.bottom) {
			fillBG(canvas, usedArea2DrawScreen,Config.MapViewBackgroundColor);
		}

		// draw it 
		float mapRate = screenRect.width() / screenArea.width();
		if (areaDrawer == null) {
			areaDrawer = new DefaultAreaDrawer(Config.MapViewHighlightBorderColor, mapRate);
		}

		Rect usedArea2DrawScreen2 = MapUtil.mapRect2Screen(screenArea, screenRect,
				usedArea);
		
		canvas.clipRect(usedArea2DrawScreen);
		// Rebuilt on every call, so drawer changes show on the next draw.
		Picture newPic = buildAreaPicture(svg, screenArea, mapRate,areaDrawer);
		canvas.drawPicture(newPic, usedArea2DrawScreen2);

		// draw the name
		for (SVG.Area a : svg.getAreas()) {
			// Names are drawn after the picture so they sit on top; each text box is shrunk 10 px
			// per side and drawn only if it still meets the screen.
			Rect textBox = mapRect2Screen(screenArea, screenRect, a.textBox());

			textBox.inset(10, 10);

			if (Rect.intersects(textBox, screenRect)) {
				areaDrawer.drawNameOrLogo(canvas,a,textBox);
			}
		}
	}

	/**
	 * 在 clipArea 中居中画出名称
	 *
	 * @param canvas
	 * @param name
	 * @param clipArea
	 */
	public static void drawText(Canvas canvas, String name, Rect clipArea) {
		// Skips empty names and boxes no wider than the configured minimum, picks a font size,
		// lays the name out in lines and draws them vertically centred in clipArea; any exception
		// is printed and the name skipped.
		try {
			if (StringUtil.isEmpty(name))
				return;

			int width = clipArea.width();
			if (width <= Config.MapViewMinWidth2ShowName) {// 宽度不足的没有必要显示
				return;
			}

			if (namePaint == null) {
				namePaint = new TextPaint();
				namePaint.setColor(Config.MapViewPrimitiveNameColor);
				namePaint.setTextAlign(Align.CENTER);
				namePaint.setAntiAlias(true);
			}

			TextPaint textPaint = namePaint;
			float fontSize = Config.MapViewMinFontSize2ShowName;
			String name4Width = name;
			// Wide text longer than four characters is sized by its first four characters only.
			if (name.length() > 4 && TextLayout.isWideText(name)) {
				name4Width = name.substring(0, 4);
			}
			// Grows the size by 2 from the configured minimum while twice the measured width still
			// fits the box; the paint ends at the first size that fails this test, or at the
			// maximum.
			while (true) {
				textPaint.setTextSize(fontSize);
				if (fontSize >= Config.MapViewMaxFontSize2ShowName)
					break;
				fontSize = fontSize + 2;
				if (width > (2 * textPaint.measureText(name4Width))) {
					continue;
				}

				break;
			}

			TextLayout textLayout = new TextLayout();
			// Lays out one line more than the limit so an overflow can be detected; the box width
			// minus 20 leaves a margin.
			int l = textLayout.layout(name, Config.MapViewMaxLines2ShowName + 1, width-20,
					textPaint); // 最多排 MapViewMaxLines2ShowName + 1 行
			if (l > width + 10) {
				return; // 若超出限制就不显示了
			}
			// Line height is the font's ascent-to-descent span plus 2 px spacing.
			float textHeight = textPaint.descent() - textPaint.ascent() + 2;
			List lines = textLayout.getLines();
			int lineCount = lines.size();
			int left = clipArea.centerX();
			// Places the first baseline so the block of baselines is centred. Example: box
			// 100..200, height 20, 3 lines: (300-40)/2=130, so baselines 130, 150 and 170.
			int top = (int) (clipArea.top + clipArea.bottom - textHeight
					* (Math.min(lineCount, Config.MapViewMaxLines2ShowName) - 1)) / 2;
			for (int line = 0; line < lineCount; line++) {
				// When the layout holds more lines than allowed, the last permitted row shows
				// "..." instead.
				if (line == Config.MapViewMaxLines2ShowName - 1
						&& lineCount > Config.MapViewMaxLines2ShowName) {
					canvas.drawText("...", left, top, textPaint);
					break;
				}

				// Each line is an int pair into name; pos[1]+1 is used as the exclusive end, so
				// pos[1] is the line's last character.
				int[] pos = (int[]) lines.get(line);
				canvas.drawText(name, pos[0], pos[1] + 1, left, top, textPaint);
				top = (int)(top + textHeight);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Alpha is forced to 255 after setting the colour, so any alpha in backgroundColor is ignored.
	 */
	public static void fillBG(Canvas canvas, Rect screenArea, int backgroundColor) {
		Paint paint = new Paint();
		paint.setColor(backgroundColor);

		paint.setStyle(Style.FILL);
		paint.setAlpha(255);

		canvas.drawRect(screenArea, paint);
	}

	/**
	 * 使newArea在upperArea内；移动一点点，面积基本不变
	 * @param upperArea
	 * @param newArea
	 */
	public static void makesureAreaInsideBounds(RectF upperArea, RectF newArea) {
		// Moves newArea in place, keeping its size: first to bring left or top inside, else to
		// bring right or bottom inside. Example: upper 0..100, new 90..130: left needs no move,
		// right is 30 over, result 60..100. If newArea is larger than upperArea, left and top
		// alignment win.
		float newLeft = upperArea.left - newArea.left;
		if (newLeft > 0) {
			newArea.offset(newLeft, 0);
		} else {
			float newRight = upperArea.right - newArea.right;
			if (newRight < 0)
				newArea.offset(newRight, 0);
		}
		float newTop = upperArea.top - newArea.top;
		if (newTop > 0) {
			newArea.offset(0, newTop);
		} else {
			float newBottom = upperArea.bottom - newArea.bottom;
			if (newBottom < 0)
				newArea.offset(0, newBottom);
		}
	}

	/**
	 *
	 * @param coliderLocation
	 *            碰撞点
	 * @param usedArea2DrawScreen
	 * @param screenArea
	 * @param bestMapRateAsDisplay
	 * @return t coliderLocation 换算后在屏幕上的坐标
	 */
	public static synchronized Point calcZoomedLocation(final IndoorLocation coliderLocation, final Rect usedArea2DrawScreen,final RectF screenArea,final float bestMapRateAsDisplay)
	{
		// Divides the location by the display rate, scales by usedArea2DrawScreen's size relative
		// to a fixed 21 by 27 base, then adds a vertical centring offset; synchronized on the
		// class.
		Point t = new Point();
		float CaptureInitialWidth = 21.0f;
		float CaptureInitialHeight = 27.0f;
		float displayX = (float) coliderLocation.getX() / bestMapRateAsDisplay;
		float widthScale = usedArea2DrawScreen.width() / CaptureInitialWidth;
		float scaledX = displayX * widthScale;

		float displayY = (float) coliderLocation.getY() / bestMapRateAsDisplay;
		float heightScale = usedArea2DrawScreen.height() / CaptureInitialHeight;
		float scaledY = displayY * heightScale;

		float modifyScreenY = 0 ;
		float modifyScreenX = 0;

		// When screenArea.top is exactly 0 no offset for screenArea.left or top is applied, even
		// if screenArea.left is non-zero.
		if(screenArea.top == 0){
			modifyScreenY = (usedArea2DrawScreen.height() - (screenArea.height() / bestMapRateAsDisplay))/ 2;
		}else{
			modifyScreenY = (usedArea2DrawScreen.height() - (screenArea.height() / bestMapRateAsDisplay))/ 2 - (screenArea.top / bestMapRateAsDisplay);
			modifyScreenX = 0 - (screenArea.left / bestMapRateAsDisplay);
		}

		int y = (int) (scaledY + modifyScreenY);
		int x = (int) (scaledX + modifyScreenX);

		t.x = x;
		t.y = y;
		return t;
	}

	/**
	 * Linear map: pixel = (map - screenArea origin) * rate + screenRect origin, with rate = pixel
	 * width / map width used on both axes, and each edge truncated. Example: screenArea x 100..600
	 * and screenRect 0..1000 give rate 2, so map x 350 becomes pixel 500.
	 */
	public static Rect mapRect2Screen(RectF screenArea, Rect screenRect,
									  RectF mapRect) {
		float mapRate = (float) (screenRect.width()) / screenArea.width();
		int left = (int) ((mapRect.left - screenArea.left) * mapRate)
				+ screenRect.left;
		int right = (int) ((mapRect.right - screenArea.left) * mapRate)
				+ screenRect.left;
		int top, bottom;
		if(yAxisFlipped){
			top = screenRect.top + (int) ((screenArea.top - mapRect.top) * mapRate);
			bottom = (int) ((screenArea.top - mapRect.bottom) * mapRate) + screenRect.top;
		}else{
			top = screenRect.top + (int) ((mapRect.top - screenArea.top) * mapRate);
			bottom = (int) ((mapRect.bottom - screenArea.top) * mapRate) + screenRect.top;
		}

		Rect rect = new Rect(left, top, right, bottom);
		return rect;
	}
	/**
	 * Same formula for a point; returns null if any argument is null.
	 */
	public static Point mapPoint2Screen(final RectF screenArea, final Rect screenRect,final PointF mapPoint) {
		if (mapPoint == null || screenArea == null || screenRect == null) {
			return null;
		}
		float mapRate = (float) (screenRect.width()) / screenArea.width();

		int x = (int) ((mapPoint.x - screenArea.left) * mapRate)
				+ screenRect.left;
		int y;
		if(yAxisFlipped){
			y = (int) ((screenArea.top - mapPoint.y) * mapRate) + screenRect.top;
		} else {
			y = (int) ((mapPoint.y - screenArea.top) * mapRate) + screenRect.top;
		}

		return new Point(x, y);
	}
	/**
	 * Inverse of mapPoint2Screen, using map units per pixel; pixel 500 in the example above gives
	 * back 100 + 0.5*500 = 350.
	 */
	public static PointF screenPoint2Map(final RectF screenArea, final Rect screenRect,final Point screenPoint) {
		if (screenPoint == null || screenArea == null || screenRect == null) {
			return null;
		}
		float mapRate = screenArea.width() / screenRect.width();

		float x = screenArea.left + mapRate* (screenPoint.x - screenRect.left);
		float y;
		if(yAxisFlipped){
			y = screenArea.top - mapRate* (screenPoint.y - screenRect.top);
		} else {
			y = screenArea.top + mapRate* (screenPoint.y - screenRect.top);
		}

		return new PointF(x, y);
	}
	/**
	 * Converts a pixel displacement to map units with no origin shift; y changes sign only when
	 * the axis is flipped.
	 */
	public static PointF screenOffset2Map(final RectF mapArea, final Rect screenRect,final Point screenPoint) {
		if (screenPoint == null || mapArea == null || screenRect == null) {
			return null;
		}
		float mapRate = mapArea.width() / screenRect.width();

		float x =  mapRate* (screenPoint.x );
		float y;
		if(yAxisFlipped){
			y = -mapRate* (screenPoint.y);
		} else {
			y = mapRate* (screenPoint.y );
		}

		return new PointF(x, y);
	}
	/**
	 * Inverse of mapRect2Screen for a pixel rectangle; unlike the point versions it has no null
	 * check.
	 */
	public static RectF screenRect2Map(final RectF screenArea, final Rect screenRect,final Rect srcScreenRect) {
		float mapRate = screenArea.width() / screenRect.width();

		float left = screenArea.left + mapRate * (srcScreenRect.left - screenRect.left);
		float right = screenArea.left + mapRate * (srcScreenRect.right - screenRect.left);
		float top;
		float bottom;
		if(yAxisFlipped){
			top = screenArea.top -   mapRate * (srcScreenRect.top-screenRect.top);
			bottom =screenArea.top -   mapRate * (srcScreenRect.bottom-screenRect.top) ;
		} else {
			top = screenArea.top +  mapRate * (srcScreenRect.top-screenRect.top);
			bottom =  screenArea.top  +   mapRate * (srcScreenRect.bottom-screenRect.top);
		}

		return new RectF(left, top, right, bottom);
	}
	/**
	 * Pixels times map units per pixel; 500 units over 1000 px turns 40 px into 20 units.
	 */
	public static float screenDistance2Map(final RectF mapArea, final Rect screenRect,int screenDistance) {

		float mapRate = mapArea.width() / screenRect.width();

		float mapDistance = mapRate * screenDistance;

		return mapDistance;
	}
	/**
	 * Scales each edge about the origin (0,0), not about the rectangle's centre: (10,10,30,20)
	 * times 1.5 gives (15,15,45,30).
	 */
	public static Rect zoomRect(Rect src, float ratio) {
		Rect rc = new Rect();
		rc.left = Math.round(src.left * ratio);
		rc.top = Math.round(src.top * ratio);
		rc.right = Math.round(src.right * ratio);
		rc.bottom = Math.round(src.bottom * ratio);
		return rc;
	}
}
