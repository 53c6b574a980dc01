package com.brinotra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.brinotra.biz.BizHelper;
import com.brinotra.biz.Building;
import com.brinotra.biz.Floor;
import com.brinotra.biz.Primitive;
import com.brinotra.config.AppContext;
import com.brinotra.config.Config;
import com.brinotra.config.Const;
import com.brinotra.locate.DistanceToPrimitive;
import com.brinotra.locate.IndoorLocation;
import com.brinotra.locate.LocateResult;
import com.brinotra.locate.NavNode;
import com.brinotra.locate.NavRoad;
import com.brinotra.locate.NavRoute;
import com.brinotra.locate.Poi;
import com.brinotra.svg.SVG;
import com.brinotra.svg.SVGParser;
import com.brinotra.util.CacheUtil;
import com.brinotra.util.EventHandler;
import com.brinotra.util.FileCache;
import com.brinotra.util.InnerLog;
import com.brinotra.util.LogUtil;
import com.brinotra.util.MapInfo;
import com.brinotra.util.MapUtil;
import com.brinotra.util.StringUtil;
import com.brinotra.util.Utils;
import com.brinotra.util.WebAPI;
import com.garvotro.api.GarvoTroLocationOption;
import com.garvotro.api.GarvoTroManager;
import com.garvotro.api.entity.WPCoordinate;
import com.garvotro.api.impl.MyLogger;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Scale applied to every area icon picture before it is moved onto its area; at 0.05 an icon
	 * drawn 200 units wide comes out 10 map units wide.
	 */
	public static float AreaIconScale = 0.05f;
	
	/**
	 * Icon pictures by area type, with a type plus "_h" key for the highlighted variant; static,
	 * so every MapView shares one set. Values are read back as Picture. loadSvg starts a
	 * PictureLoader each time it runs while this map is still empty.
	 */
	public static HashMap AreaPictures = new HashMap();

	/**
	 * Business id of a primitive to highlight after a map is applied, and the key findFloorId uses
	 * to choose the floor holding that primitive.
	 */
	private String highlightBizId;
	GestureDetector.SimpleOnGestureListener gestureListener;
	String buildingId;
	String floorId;
	/**
	 * When true, loadSvg replaces floorId with the floor that holds highlightBizId before choosing
	 * the SVG.
	 */
	boolean needFloorLookup;

	Paint textPaint;
	Bitmap startLocBitmap;
	Bitmap endLocBitmap;    
	Bitmap locBitmap;
	Bitmap poiBitmap;
	Bitmap targetBitmap;

	Building building;

	/**
	 * Runs fling animations on its own thread; every touch on a ready map stops a running fling
	 * first.
	 */
	MapMover mover;

	SurfaceHolder surfaceHolder;
	/**
	 * Null until the first map is applied, then replaced wholesale by applyMap. Many public
	 * getters read its fields directly, so they need a map to have been loaded.
	 */
	MapState mapState;
	/**
	 * True while a floor switch or retry runs in the background; the task clears it when its
	 * result is posted back.
	 */
	boolean loading;

	private String statusText;

	/**
	 * Every change goes through changeState, which redraws so the status text follows; viewMap
	 * also branches on the failed state 10.
	 */
	private int state;

	/**
	 * Set by the surface callbacks; while false, doDraw returns at once, so refreshes before
	 * surfaceCreated or after surfaceDestroyed draw nothing.
	 */
	boolean surfaceReady = false;

	/**
	 * Bound to the main looper whatever thread builds the view; background tasks post through it
	 * so applying a map and changing state happen on the main thread.
	 */
	private Handler mHandler;

	private AreaDrawer areaDrawer;

	private PoiDrawer poiDrawer;

	private EventHandler mapChangedEvent;

	/**
	 * When set, applyMap takes the floor from it instead of floorId.
	 */
	private IndoorLocation currentLocation;

	/**
	 * A location asked for through applyLocation before a map was ready; applyMap applies it once
	 * and clears it.
	 */
	private IndoorLocation pendingLocation;

	/**
	 * The caller's listener; only one is held, and InnerLocationListener forwards every position
	 * to it.
	 */
	GarvoTroManager.WifiLocationListener locationListener;

	/**
	 * Created once in initView and registered with each location manager passed to
	 * setLocationManager.
	 */
	GarvoTroManager.WifiLocationListener innerLocationListener;

	GarvoTroManager wifiManager;

	private EventHandler poiChangedEvent;

	/**
	 * Drawable resource id drawn at the view centre while no SVG is shown; 0 means draw nothing.
	 * It is decoded again on every such frame.
	 */
	int imageBeforeLoad;

	public int getImageBeforeLoadMap() {
		return imageBeforeLoad;
	}

	public void setImageBeforeLoadMap(int imageBeforeLoad) {
		this.imageBeforeLoad = imageBeforeLoad;
	}

	public MapView(Context context) {
		super(context);
		initView();
	}

	public MapView(Context context, AttributeSet attr) {
		super(context, attr);
		initView();
	}

	public MapView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initView();
	}

	/**
	 * Picks the floor to show and returns its parsed SVG when the SVG text is cached. On a cache
	 * miss it starts an SvgDownloader thread and returns null. Without a building it returns null.
	 * On any exception the state becomes 10; a map already shown stays, otherwise the map is
	 * applied with what was parsed so far, possibly null.
	 */
	private SVG loadSvg(IndoorLocation location)
	{
		// State 2 is set first so the redraw in changeState shows the loading text while the floor
		// is chosen.
		this.changeState(2);
		
		// The shared icon map is filled on a separate thread; until it holds something, each call
		// starts another loader.
		if(AreaPictures.size() == 0){
			new Thread(new PictureLoader(this)).start();
		}

		SVG svg = null;

		if (building != null) {
			try {
				String url;
				if (location == null) {
					location = new IndoorLocation();
					location.setBuildingId(buildingId);

					if (this.needFloorLookup) {
						this.floorId = findFloorId(this.floorId, this.highlightBizId);
					}
					location.setFloorId(floorId);

					// floors.get returns null for an unknown floor id, and reading .svg then
					// throws; the catch below turns that into state 10.
					url = building.floors.get(floorId).svg;
				} else {
					// A given location overrides the stored floor, so later readers of floorId,
					// such as highlightByBizId, see this floor.
					this.floorId = location.getFloorId();
					url = building.floors.get(floorId).svg;
				}

				MyLogger.log("svg="+url);
				// A cache hit is parsed and applied on the calling thread; a miss goes to a
				// download thread, which applies the map and notifies listeners itself.
				String svgContent = CacheUtil.loadSvgFromCache(getContext(), url);
				if (svgContent != null) {
					// A parse failure yields null here, and applyMap still runs with it, leaving
					// the map not ready and the state at 10.
					svg = LoadPublicAreaIconsFromServer(svgContent);
					applyMap(svg);
					if (svg == null)
						changeState(10);
				} else {
					// This path returns null, which is why callers notify listeners only on a
					// non-null result.
					new Thread(new SvgDownloader(this, url)).start();
				}
			} catch (Exception e) {
				MyLogger.log("exception ="+e.toString());
				if (!isMapReady())
					applyMap(svg);
				changeState(10);
				e.printStackTrace();
			}
		}
		return svg;
	}
	
	/**
	 * Moves the visible area by (dx, dy) map units and returns true only if it really moved.
	 * Example: with the area already at the right edge, panMap(50, 0, true) is undone by the
	 * bounds step, left and top stay the same, so it returns false without notifying or redrawing.
	 * That false result is what ends a fling in MapMover.
	 */
	private Boolean panMap(float dx, float dy, Boolean needRefresh)
	{
		Boolean result = false;
		
		if (dx != 0 || dy != 0)
		{
			// A zero offset returns false before readiness is checked.
			if (!isMapReady()) 
				return false;

			MapState ms = this.mapState;
			RectF oldVa;
			RectF va;
			// The new area is built on a copy and swapped in under the mapState lock, so readers
			// never see it unclamped.
			synchronized (ms) {
				oldVa = ms.visibleArea;
				va = new RectF(oldVa);
				va.offset(dx, dy);

				RectF bounds = this.getMapBounds();
				MapUtil.makesureAreaInsideBounds(bounds, va);
				ms.visibleArea = va;
			}
			
			result = ((oldVa.left != va.left) || (oldVa.top != va.top));
			if (result)
			{
				this.notifyVisibleAreaChanged();
				if (needRefresh)
					refresh();
			}
		}		
		return result;
	}

	/**
	 * Shared by the three constructors. The event handlers exist before any callback could fire,
	 * the surface callback makes surfaceReady track the surface, and the touch listener, mover and
	 * main-thread handler are made before any map can load.
	 */
	private void initView() {

		this.poiChangedEvent = new EventHandler();
		this.mapChangedEvent = new EventHandler();		

		// register our interest in hearing about changes to our surface
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		// make the view focusable so it can handle events
		setFocusable(true);
		setFocusableInTouchMode(true);
		setLongClickable(true);

		// Every touch goes to TouchListener, which ignores touches until a map is ready and
		// otherwise routes them to pinch, gesture and fling handling.
		super.setOnTouchListener(new TouchListener(this));

		this.mover = new MapMover(this,this);		

		textPaint = new Paint();
		textPaint.setColor(Config.MapViewPrimitiveNameColor);

		// textPaint draws the status text centred on the view, hence the centre alignment.
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(18);
		textPaint.setAntiAlias(true);

		mHandler = new Handler(Looper.getMainLooper());
		this.innerLocationListener = new InnerLocationListener(this);
	}

	/**
	 * The POI is picked only if screenPt lies inside the drawn part of the view; otherwise it
	 * becomes null and highlightAreaByID gets null. Any failure is logged and the map is not
	 * redrawn.
	 */
	private void updatePoi(PointF pt, android.graphics.Point screenPt) {
		try {
			mapState.updatePoi(pt, screenPt);
			refresh();
		} catch (java.lang.Exception e) {
			InnerLog.log(e);
		}
	}

	private void applyMap(SVG svg)
	{
		// State 100 is set before the new MapState exists, so this redraw still uses the previous
		// state or none.
		changeState(100);

		// A fresh MapState drops the previous POIs, route, located point and zoom.
		this.mapState = new MapState(this);
		IndoorLocation loc = new IndoorLocation();
		// The floor is the current location's when one is set, otherwise floorId, with "F0" for a
		// null floorId.
		if(this.currentLocation == null){
			loc.setBuildingId(this.buildingId);
			if(this.floorId == null){
				loc.setFloorId("F0");
			}else{
				loc.setFloorId(this.floorId);
			}
		}
		else{
			loc.setBuildingId(this.buildingId);
			loc.setFloorId(this.currentLocation.getFloorId());
		}

		mapState.setup(svg, loc);
		// The highlight is applied after setup because setup installs the svg it marks.
		if (this.highlightBizId != null)
			this.highlightByBizId(this.highlightBizId);

		// Replays, once, a location that was requested before the map was ready.
		if (pendingLocation != null) {
			IndoorLocation location = pendingLocation;
			pendingLocation = null;
			this.applyLocation(location);
		}

		refresh();
	}

	/**
	 * Returns the floor key holding bizId, taking the first hit in the floors map's iteration
	 * order. An id found on no floor gives "F0" even when floorId was given: findFloorId("F2",
	 * "X") with no floor holding X returns "F0", while findFloorId("F2", null) returns "F2". No
	 * building or no floors also gives "F0".
	 */
	private String findFloorId(String floorId, String bizId) {
		if (this.building == null || this.building.floors == null)
			return "F0";
		else if(bizId != null){

			Iterator iterator = this.building.floors.keySet().iterator();    
			while (iterator.hasNext()) {    
				String fid = (String) iterator.next();    
				Floor floor = this.building.floors.get(fid);
				if (floor != null && floor.primitivesByBizId != null)
					if (floor.primitivesByBizId.containsKey(bizId))
						return fid;
			}
			
			return "F0";
		}
		else if (floorId != null)
			return floorId;
		else
			return "F0";
	}

	/**
	 * Synchronized on the view, so frames from the main thread, the fling thread and loader
	 * threads do not interleave. Layers are painted each over the last: background, then the map
	 * or the placeholder image, route, located marker, POI pin, target, and the status text on
	 * top. Any exception is logged so doDraw can still post the canvas.
	 */
	private synchronized void drawContent(Canvas canvas)
	{
		try {		
			// draw the content to the surface
			MapUtil.fillBG(canvas, this.getViewBounds(), Config.MapViewBackgroundColor);

			this.drawStatusText(canvas);

			SVG svg = mapState == null ? null : this.mapState.svg;
			
			if (svg == null)
			{
				if (imageBeforeLoad != 0)
				{
					Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), imageBeforeLoad);
					MapUtil.drawImageCenter(imageBitmap, canvas, canvas.getWidth()/2, canvas.getHeight()/2,0);
				}
			}
			else
			{				
				MapUtil.drawSVG(svg, canvas, this.getMapBounds(), this.getMapVisibleArea(), this.getViewBounds(), this.getViewUsedArea(), this.areaDrawer);			

				// The route line runs through the start node and then each road's end node, so n
				// roads give n + 1 points; the start and end bitmaps go on the first and last of
				// them.
				NavRoute route = mapState.navRoute;
				if (route != null)
				{
					Paint paint = new Paint();
					paint.setColor(Config.MapViewNavLineColor);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(Config.MapViewNavLineWidth);
					ArrayList<android.graphics.Point> list = new ArrayList<android.graphics.Point>();

					android.graphics.Point pt;
					pt = this.mapPoint2Screen(route.getStartNode().location.getPoint());
					list.add(pt);
					android.graphics.Point ptStart = pt;
					android.graphics.Point ptEnd = null;
					for(NavRoad dr:route.getRoads())
					{
						pt = this.mapPoint2Screen(dr.getEndNode().location.getPoint());
						list.add(pt);
						ptEnd = pt;
					}

					MapUtil.drawPolyLine(canvas, list, paint);

					if ((startLocBitmap != null) && (ptStart != null) )
						MapUtil.drawImageCenterX(startLocBitmap, canvas, ptStart.x, ptStart.y);
					if ((endLocBitmap != null) && (ptEnd != null) )
						MapUtil.drawImageCenterX(endLocBitmap, canvas, ptEnd.x, ptEnd.y);
				}
				
				// Flag 0x1 is set by updateLocation once a location with a point has arrived, so
				// no marker shows before the first one.
				if ((this.mapState.flags & 1) != 0)
				{
					if (locBitmap != null)
					{
						MapInfo.RoutePoint rp;
						synchronized(this.mapState)
						{
							rp = mapState.getRoutePoint();
						}
						if (rp != null)
						{
							float direction = rp.direction;
							PointF pt = rp.point;
							android.graphics.Point ptCurLoc = this.mapPoint2Screen(pt);

							// The accuracy circle radius is 5 divided by the map-units-per-pixel
							// scale: with 1000 units visible across 500 px the scale is 2 and the
							// radius 2.5.
							MapUtil.drawAccuracyCircle(canvas,ptCurLoc,5/this.getScale());

							MapUtil.drawImageCenter(locBitmap, canvas, ptCurLoc.x, ptCurLoc.y, direction);
						}
					}
				}

				if (mapState.poi != null)
				{
					// The POI bitmap is centred half its height above the point, so its bottom
					// edge sits on the point.
					android.graphics.Point ptPoi = MapUtil.mapPoint2Screen(this.getMapVisibleArea(), this.getViewUsedArea(), mapState.poi.getPoint());
					if (ptPoi != null)
					{
						if (poiBitmap != null)
							MapUtil.drawImageCenter(poiBitmap, canvas, ptPoi.x, ptPoi.y - poiBitmap.getHeight()/2, 0);
					}
				}

				if (mapState.targetPoi != null)
				{
					android.graphics.Point ptPoi = MapUtil.mapPoint2Screen(this.getMapVisibleArea(), this.getViewUsedArea(), mapState.targetPoi.getPoint());
					// A PoiDrawer, when set, replaces the target bitmap.
					if (this.poiDrawer != null)
						this.poiDrawer.drawTargetPoi(canvas, ptPoi);
					else if (targetBitmap != null)
						MapUtil.drawImageCenterX(targetBitmap, canvas, ptPoi.x, ptPoi.y);
				}
				
				this.drawStatusText(canvas);
			}
		} catch (java.lang.Exception e) {
			LogUtil.writeLog("MapView.innerDraw", e);
		}
	}

	/**
	 * Before a map is ready, starts loading the location's building and floor and parks the
	 * location for applyMap. On a ready map, a location on another floor is loaded through
	 * showLocation; in every ready case the target POI is then set at the location's screen point.
	 */
	private void applyLocation(IndoorLocation location) {
		try {
			if (!isMapReady()) {
				this.loadBuilding(location.getBuildingId(), location.getFloorId());
				this.pendingLocation = location;
			} else {
				if (this.mapState.updateLocation(location))
					this.showLocation(location);

				// The full view size and mapState.rate are passed as the used area and zoom for
				// calcZoomedLocation.
				this.setTargetPoiOnScerrn(this.calcZoomedLocation(location,new Rect(0,0,this.getWidth(),this.getHeight()), this.mapState.visibleArea, this.mapState.rate ));
			}
		} catch (java.lang.Exception e) {
			InnerLog.log(e);
		}	
	}
	
	/**
	 * Each state change redraws at once, on the calling thread.
	 */
	private void changeState(int state)
	{
		this.state = state;
		this.refresh();
	}

	// state 1, 2: loading; 100: map ready; 10: loading failed
	private void drawStatusText(Canvas canvas) {
		if (this.state == 1 || this.state == 2 )
			statusText = "正在加载数据";
		else if (this.state == 100)
			statusText = null;
		else if (this.state == 10)
			statusText = "获取地图失败";


		// A state outside the listed ones leaves statusText as it was; it starts null, so nothing
		// is drawn before the first load.
		if (statusText != null)
			canvas.drawText(statusText, canvas.getWidth()/2, canvas.getHeight()/2, textPaint);
	}

	private void showLocation(IndoorLocation location)	{
		if (location == null)
			return;

		try {
			// loadSvg returns the SVG only on a cache hit, having already applied it; on a miss
			// this method does nothing more and the downloader applies the map.
			SVG svg = this.loadSvg(location);
			if (svg != null)
			{
				// This second setup passes the full location, so the located point is placed on
				// the freshly applied map.
				mapState.setup(svg, location);

				if ((mapState.flags & 1) != 0) {
					Rect viewBounds = this.getViewBounds();
					PointF center = location.getPoint();
					android.graphics.Point viewCenter = new android.graphics.Point(viewBounds.centerX(),viewBounds.centerY());
					// The zoom leaves Config.InitViewRange map units visible across: a map 2000
					// units wide with a range of 500 gives zoom 4, with the located point pinned
					// to the view centre before centerOn pans to it.
					this.zoom(svg.getBounds().width()/Config.InitViewRange, viewCenter, center);

					if (this.isMapReady() && ((mapState.flags & 1) != 0))
						this.mover.centerOn(center);
				}

				// keepNavPointVisible runs 50 ms later on the main thread, after this call
				// returns.
				if (mHandler != null)
					mHandler.postDelayed(new Task(this), 50);

				this.notifyMapChanged(location.getBuildingId(), location.getFloorId());
				this.loading = false;
			}
		} catch (java.lang.Exception e) {
			LogUtil.writeLog("加载地图失败", e);
		}
	}

	private void notifyMapChanged(String buildingId, String floorId) {
		
		// Zoom, visible area and used area are read once, so every listener sees the same values.
		// Each listener gets floor, zoom and visible area in that order, and one that throws is
		// logged without stopping the others.
		float zoom = this.getZoomLevel();
		RectF va = this.getMapVisibleArea();
		Rect viewUsed = this.getViewUsedArea();

		MapChangedListener[] listeners = new MapChangedListener[this.mapChangedEvent.size()];
		listeners = (MapChangedListener[]) this.mapChangedEvent.toArray(listeners);
		for (MapChangedListener listener : listeners) {
			try {
				listener.onFloorChanged(buildingId, floorId);
				listener.onZoomChanged(zoom);
				listener.onVisibleAreaChanged(va, viewUsed);
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}
		}
	}

	final void highlightByBizId(String bizId) {
		// Does nothing for an empty id, without a building, or when the current floor has no
		// primitive with that id; otherwise the primitive's map area becomes the highlighted one.
		if (!StringUtil.isEmpty(bizId) && this.building != null) {
			Floor floor = this.building.floors.get(this.floorId);

			if (floor != null && floor.primitivesByBizId.containsKey(bizId)) {
				Primitive primitive = floor.primitivesByBizId.get(bizId);
				this.mapState.svg.highlightAreaByID(new String[] {primitive.mapAreaId});
				this.refresh();
			}
		}
	}

	private void reloadBuilding() {
		// State 1 shows the loading text; the watchdog starts before the request so a reply that
		// never comes still ends in state 10 after its timeout. The reply's callback stores the
		// building and loads the floor SVG.
		this.changeState(1);
		new Thread(new ReloadTask(this)).start();
		BizHelper.getInstance().getBuildByIdFromWeb(this.buildingId, new BuildingCallback(this));
	}

	private void notifyVisibleAreaChanged() {
		// Same dispatch as notifyMapChanged but with only the visible area, sent after a pan.
		RectF va = this.getMapVisibleArea();
		Rect viewUsed = this.getViewUsedArea();

		MapChangedListener[] listeners = new MapChangedListener[this.mapChangedEvent.size()];
		listeners = (MapChangedListener[]) this.mapChangedEvent.toArray(listeners);
		for (MapChangedListener listener : listeners) {
			try {
				listener.onVisibleAreaChanged(va, viewUsed);
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public SVG LoadPublicAreaIconsFromResource(String resName)
	{
		SVG aiSVG = null;
		
		try {
			// Reads an SVG from the app assets by name; null, after logging, on failure.
			aiSVG = SVGParser.getSVGFromResource(AppContext.getContext().getAssets(),resName);			
		} catch (Exception e) {
			LogUtil.writeLog("Failed to load area icons", e);
		}
		
		return aiSVG;
	}

	public SVG LoadPublicAreaIconsFromServer(String xml)
	{
		SVG aiSVG = null;
		try {			
			// Parses any SVG text, floor maps included; null, after logging, when parsing fails.
			aiSVG = SVGParser.getSVGFromString(xml);
			
		} catch (Exception e) {
			LogUtil.writeLog("Failed to load area icons", e);
		}
		return aiSVG;
	}
	
	public void LoadPublicAreaIconsFromServer()
	{
		try {			
			// Text cached under "common.svg" is parsed here; without it, FileCache reads the file
			// through FileReadCallback, which stores the text under that key for later calls.
			String svgContent = CacheUtil.loadSvgFromCache(
					AppContext.getContext(), "common.svg");
			if(null != svgContent){
				SVGParser.getSVGFromString(svgContent);
			}
			else{
				FileCache.readFile(AppContext.getContext(), new FileReadCallback(this));
			}
			
		} catch (Exception e) {
			LogUtil.writeLog("Failed to load area icons", e);
		}
	}
	
	// return map image
	final Bitmap createMapImage(int width, int height) {
		// Needs mapState set; null when no SVG is shown or on failure.
		Bitmap bm = null;
		SVG svg = this.mapState.svg;
		if (svg != null) {
			try {
				Rect rctCanvas = new Rect(0, 0, width, height);
				Bitmap image = Bitmap.createBitmap(rctCanvas.width(), rctCanvas.height(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(image);

				// dst is the whole map bounds placed as the current visible area places them, so
				// the picture is scaled into dst and the clip keeps only the visible part.
				Rect dst = MapUtil.mapRect2Screen(this.getMapVisibleArea(),
						rctCanvas, this.getMapBounds());
				canvas.clipRect(rctCanvas);
				
				canvas.drawPicture(svg.getAreaPicture(), dst);
				bm = image;
			} catch (java.lang.Exception e) {
				LogUtil.writeLog("MapView.innerGetMapImage", e);
			}
		}
		return bm;
	}

	public void addLocationListener(GarvoTroManager.WifiLocationListener locListener) {
		// Replaces any previous listener.
		this.locationListener = locListener;
	}

	/**
	 * Returns areas sorted nearest first by distance from pt, in map units, to each area's bounds
	 * centre: pt at (0, 0) and an area centred at (3, 4) give 5. The area holding pt's POI gets 0.
	 * Null or empty types keeps all areas; null is returned when no map is ready.
	 */
	public DistanceToPrimitive[] calcDistance2Primitives(PointF pt,
			String[] types) {
		if (this.isMapReady()) {
			ArrayList<SVG.Area> areas = this.mapState.svg.getAreas();
			Poi poi = this.getPOI(pt);
			ArrayList<DistanceToPrimitive> results = new ArrayList<DistanceToPrimitive>(
					areas.size());
			for (SVG.Area area : areas) {
				if (types != null && types.length > 0) {
					if (Utils.indexOf(types, area.type) < 0)
						continue;
				}

				DistanceToPrimitive distance = new DistanceToPrimitive(area);
				float dis = -1;

				if (poi != null) {
					String areaID = poi.getPrimitiveAreaID();

					if (!StringUtil.isEmpty(areaID))
						if (StringUtil.equals(areaID, area.ID))
							dis = 0;
				}

				if (dis < 0) {
					RectF r = area.bounds();

					dis = MapUtil
							.calcDistance(pt.x, pt.y, r.centerX(), r.centerY());
				}

				distance.setDistance(dis);
				results.add(distance);
			}

			Collections.sort(results, new DistanceComparator(this));

			return results.toArray(new DistanceToPrimitive[results.size()]);
		}
		return null;
	}

	public NavRoute calcRoute(PointF fromPoint, PointF toPoint, boolean focusViewRoute) {
		NavRoute route = null;

		// Returns null unless a map is ready and both points exist. With focusViewRoute the route
		// is kept in mapState, so it is drawn, and the view redraws; otherwise it is only
		// computed.
		if (this.isMapReady() && fromPoint != null && toPoint != null) {
			route = this.mapState.planRoute(fromPoint.x, fromPoint.y, toPoint.x, toPoint.y, focusViewRoute);
			if (focusViewRoute)
				this.refresh();
		}

		return route;
	}

	public NavRoute calcRoute(PointF pt, boolean focusViewRoute) {
		// Starts from the current located point; null before the first position, which then makes
		// the route null. Needs mapState set.
		MapInfo.RoutePoint rp = this.mapState.getRoutePoint();
		PointF ptCurLoc = rp == null ? null : rp.point;
		return calcRoute(ptCurLoc,pt, focusViewRoute);
	}

	public NavRoute calcRoute(IndoorLocation loc1, IndoorLocation loc2, boolean focusViewRoute) {
		PointF pt1 = loc1.getPoint();
		PointF pt2 = loc2.getPoint();
		return calcRoute(pt1,pt2, focusViewRoute);
	}

	public NavRoute calcRoute(IndoorLocation loc, boolean focusViewRoute) {
		return calcRoute(loc.getPoint(),focusViewRoute);
	}

	public synchronized Point calcZoomedLocation(IndoorLocation loc, Rect viewUsed, RectF visibleArea, float zoom)
	{		
		// Maps a location to view pixels: x = widthMap / widthFloor × loc.x + (viewUsed.width −
		// visible.width / zoom) / 2 − visible.left / zoom, with widthMap = mapBounds.width / zoom.
		// Example: map 1000 wide, zoom 2, floor 100 wide give rate 5, so loc.x 10 → 50; viewUsed
		// 800 and visible width 500 add 275; visible.left 100 subtracts 50; x = 275. y is done the
		// same way.
		Point pt = new Point();
		float widthMap = 0;
		float heightMap = 0;
		float widthFloor = 0;
		float heightFloor = 0;	

		// Without a floor both rates are 0 / 0, which is NaN, and Java's (int) cast of NaN is 0,
		// so the point comes out (0, 0).
		if (this.mapState.floor != null)
		{
			widthMap = this.mapState.mapBounds.width()/zoom;
			heightMap = this.mapState.mapBounds.height()/zoom;		
			widthFloor = this.mapState.floor.bounds.width();
			heightFloor = this.mapState.floor.bounds.height();
		}
		
		float heightRate = heightMap / heightFloor;// map height divided by floor height
		float widthRate = widthMap / widthFloor;// map width divided by floor width

		// scale the location into screen coordinates
		float xPdf1 = widthRate * (float)loc.getX();
		float yPdf1 = heightRate * (float)loc.getY();

		float xDev1 = (viewUsed.width() - visibleArea.width()/zoom)/2.0f;
		float yDev1 = (viewUsed.height() - visibleArea.height()/zoom)/2.0f;

		float xDev2 = - visibleArea.left/zoom;
		float yDev2 = - visibleArea.top/zoom;
		xPdf1 += (xDev1+xDev2);
		yPdf1 += (yDev1+yDev2);

		pt.x = (int) xPdf1;
		pt.y = (int) yPdf1;
		return pt;
	}

	public void clearRoute() {
		// Needs mapState set; redraws only when a kept route was removed.
		this.mapState.clearRoute();
	}

	protected synchronized void doDraw() {
		if(surfaceReady == false)
			return ;

		Canvas canvas = surfaceHolder.lockCanvas(null);
		try {            
			this.drawContent(canvas);
		} finally {
			// The canvas is posted in finally, so the surface is unlocked even if drawing throws.
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// View drawing goes through the same drawContent as surface frames.
		drawContent(canvas);
	}

	public AreaDrawer getAreaDrawer() {
		return this.areaDrawer;
	}

	public Floor getCurFloor() {
		return this.mapState.floor;
	}

	public RectF getMapBounds() {
		// Copies, so callers may change the result without touching map state; an empty rectangle
		// before any map.
		return this.mapState.mapBounds == null ? new RectF(0, 0, 0, 0) : new RectF(this.mapState.mapBounds);
	}

	public EventHandler getMapChangedEvent() {
		return mapChangedEvent;
	}

	public RectF getMapVisibleArea() {
		// Needs mapState set; a copy, like getMapBounds.
		return new RectF(this.mapState.visibleArea);
	}

	public Poi getPOI(PointF pt) {
		return ! this.isMapReady() ? null : this.mapState.findPoi(pt, MapUtil.mapPoint2Screen(this.getMapVisibleArea(), this.getViewUsedArea(), pt));
	}

	public Poi getPOIonScreen(Point ptScreen) {
		return ! this.isMapReady() ? null : this.mapState.findPoi(MapUtil.screenPoint2Map(this.getMapVisibleArea(), this.getViewUsedArea(), ptScreen), ptScreen);
	}

	public EventHandler getPoiChangedEvent() {
		return poiChangedEvent;
	}

	public float getRate() {
		return this.mapState.rate;
	}

	public float getScale() {
		// Map units per view pixel across the width: 1000 units in 500 px give 2; 0 before a map
		// is ready.
		return ! this.isMapReady() ? 0 : this.getMapVisibleArea().width() / this.getViewUsedArea().width();
	}

	public Rect getViewBounds() {
		return new Rect(0, 0, this.getWidth(), this.getHeight());
	}

	public Rect getViewUsedArea() {
		return new Rect(this.mapState.viewUsedArea);
	}

	public RectF getViewVisibleArea() {
		return new RectF(this.mapState.visibleArea);
	}

	public float getZoom() {
		return this.getZoomLevel();
	}

	/**
	 * 0 until a map is loaded.
	 */
	public float getZoomLevel() {
		return this.mapState == null ? 0 : this.mapState.getZoom();
	}

	public void highlightPirmitive(String type) {
		// Highlights every area of the given type.
		String[] types = new String[] {type};
		if (this.isMapReady())
			try {
				this.mapState.svg.highlightAreaByType(types);
				this.refresh();
			} catch (java.lang.Exception e) {
				InnerLog.log(e);
			}
	}

	public void innerRefreshPoiChangedListener(Poi poi,Point pt,PoiChangeMode mode)
	{
		// Unlike the map-changed dispatch, an exception from a listener is not caught here; it
		// stops the remaining listeners and reaches the caller's catch.
		PoiChangedListener[] listeners = new PoiChangedListener[this.poiChangedEvent.size()];
		listeners = (PoiChangedListener[]) this.poiChangedEvent.toArray(listeners);
		for (PoiChangedListener listener : listeners) {
			listener.onPoiChanged(poi, pt, mode);
		}
	}

	public boolean isMapReady() {
		// A map whose SVG failed to parse leaves mapState set with a null svg, which counts as not
		// ready.
		return this.mapState != null && this.mapState.svg != null;
	}

	final void keepNavPointVisible() {
		if (this.isMapReady()) {
			try {
				// Skipped while the user drags (flag 0x10), so the map does not pull away from the
				// finger.
				if ((this.mapState.flags & 0x10) == 0) {
					MapInfo.RoutePoint rp = this.mapState.getRoutePoint();
					if (rp == null)
						return;

					PointF ptCurLoc = rp.point;
					Rect viewUsed = this.getViewUsedArea();
					android.graphics.Point pt = MapUtil.mapPoint2Screen(this.getMapVisibleArea(), viewUsed, ptCurLoc);
					Rect rctAccepted = new Rect(viewUsed);
					// The accepted area is the used area inset by Const.MarginToScrollMap on every
					// side. A point outside it is panned by its offset from the accepted area's
					// centre: centre (400, 300) and point (900, 300) give a 500 px offset to the
					// right, turned into map units, which brings the point near the centre unless
					// the bounds stop it.
					rctAccepted.inset(Const.MarginToScrollMap, Const.MarginToScrollMap);
					if (!rctAccepted.contains(pt.x, pt.y)) {
						int x1 = rctAccepted.centerX(); 
						int y1 = rctAccepted.centerY();
						int xDay = pt.x - x1;
						int yDay = pt.y - y1;
						PointF delta = MapUtil.screenOffset2Map(this.getMapVisibleArea(), viewUsed, new Point(xDay, yDay));
						if (this.panMap(delta.x, delta.y,false))
						{
							pt = MapUtil.mapPoint2Screen(this.getMapVisibleArea(), viewUsed, ptCurLoc);
						}
					}
				}
				this.refresh();
			} catch (java.lang.Exception e) {
				InnerLog.log(e);
			}
		}
	}

	final Bitmap createThumbnail() {
		Bitmap bm = null;
		SVG svg = this.mapState.svg;
		if (svg != null) {
			try {
				RectF mapRect = this.getMapBounds();
				// Fits the map into 120 × 120 px keeping its shape by taking the smaller ratio:
				// 2000 × 1000 map units give 0.06 and 0.12, so 0.06 and a 120 × 60 bitmap.
				float widthRate = 120/ mapRect.width();
				float heightRate = 120/ mapRect.height();
				float rate = widthRate > heightRate ? heightRate : widthRate;
				Rect rct = new Rect(0,0,Math.round(mapRect.width()*rate),Math.round(mapRect.height()*rate));
				Bitmap image = Bitmap.createBitmap(rct.width(),rct.height(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(image);
				canvas.drawPicture(svg.getAreaPicture(), rct);
				bm = image;
			} catch (java.lang.Exception e) {
				LogUtil.writeLog("MapView.innerGetMapImage", e);
			}
		}
		return bm;
	}

	public void loadBuilding(String bizId) {

		// Each overload stores the target and reloads from the web, even for the building already
		// shown; only the three-argument form sets a primitive to highlight.
		this.buildingId = bizId;
		this.floorId = "F0";
		this.highlightBizId = null;
		this.reloadBuilding();
	}

	public void loadBuilding(String bizId, String floorNum) {

		this.buildingId = bizId;
		this.floorId = floorNum;
		this.highlightBizId = null;
		this.reloadBuilding();
	}	

	public void loadBuilding(String bizId, String floorNum, String primitiveBizId) {

		this.buildingId = bizId;
		this.floorId = floorNum;
		this.highlightBizId = primitiveBizId;
		this.reloadBuilding();
	}

	public android.graphics.Point mapPoint2Screen(PointF pt) {
		// Uses the live fields rather than copies; needs mapState set.
		return MapUtil.mapPoint2Screen(this.mapState.visibleArea, this.mapState.viewUsedArea, pt);
	}

	public Boolean moveToScreen(float x, float y) {
		Boolean result = false;
		
		if (!this.isMapReady())
			return result;

		try {
			Rect viewUsed = this.getViewUsedArea();
			// x and y are screen offsets in pixels, as onScroll and the fling pass them, truncated
			// to int and turned into map units before panning with a redraw.
			PointF delta = MapUtil.screenOffset2Map(this.getMapVisibleArea(), viewUsed, new Point((int)x, (int)y));
			result = this.panMap(delta.x, delta.y,true);
		} catch (java.lang.Exception e) {
			InnerLog.log(e);
		}
		
		return result;
	}

	public void onLocated(LocateResult locateResult) {
		try {
			// Results that are not OK are ignored.
			if (locateResult.isOK()) {
				IndoorLocation loc = locateResult.getLocation();
				// keep the reference floor when the located floor differs within the same building
				if(locateResult.getStatusCode() != 100 && this.mapState.referenceLocation != null && StringUtil.equals(loc.getBuildingId(), this.mapState.referenceLocation.getBuildingId()) && !StringUtil.equals(loc.getFloorId(), this.mapState.referenceLocation.getFloorId())){
					loc.setFloorId(this.mapState.referenceLocation.getFloorId());
				}
				// setLocation is called with animate false.
				this.setLocation(loc, false);
			}

		} catch (java.lang.Exception e) {
			InnerLog.log(e);
		}
	}

	/*
	 * 公开方法：手工刷新地图。
	 */
	public void refresh() {
		// Draws at once on the calling thread rather than scheduling a redraw, so it works from
		// the background threads that call it.
		this.doDraw();
	}

	public void requestLocation() {
		if (this.wifiManager != null) {
			this.wifiManager.requestLocation();
		}
	}

	public void requestNavigation(boolean needNav) {
		// Without a location manager both cases do nothing.
		if (this.wifiManager != null)
			if (needNav)
				this.wifiManager.requestNavigation();
			else
				this.wifiManager.stopNavigation();

	}

	public PointF screenPoint2Map(Point pt) {
		// Uses the live fields; needs mapState set.
		return MapUtil.screenPoint2Map(this.mapState.visibleArea, this.mapState.viewUsedArea, pt);
	}

	public void setAreaDrawer(AreaDrawer areaDrawer) {
		this.areaDrawer = areaDrawer;
	}

	public void setClickPOIonScreen(Point pt) {
		// Picks the POI under the tap, redraws, then tells POI listeners with Clicked; a tap
		// outside the drawn map gives listeners a null POI.
		if (isMapReady()) {
			PointF pt2 = MapUtil.screenPoint2Map(this.getMapVisibleArea(), this.getViewUsedArea(), pt);
			try {
				this.mapState.setClickedPoi(pt2, pt);
				this.refresh();

				this.innerRefreshPoiChangedListener(
						this.mapState.clickedPoi,pt,PoiChangeMode.PoiChangeClicked);
			}catch (java.lang.Exception e) {
				InnerLog.log(e);
			}
		}

	}

	public void setImageOfEndLoc(int res) {
		// Each setImageOf method decodes its bitmap once, when set, and drawing skips a layer
		// whose bitmap is null.
		this.endLocBitmap = BitmapFactory.decodeResource(this.getResources(), res); 
	}

	public void setImageOfLoc(int res) {
		this.locBitmap = BitmapFactory.decodeResource(this.getResources(), res); 
	}

	public void setImageOfPoi(int res) {
		this.poiBitmap = BitmapFactory.decodeResource(this.getResources(), res); 
	}

	public void setImageOfStartLoc(int res) {
		this.startLocBitmap = BitmapFactory.decodeResource(this.getResources(), res); 
	}	

	public void setImageOfTarget(int res) {
		this.targetBitmap = BitmapFactory.decodeResource(this.getResources(), res);		
	}

	public void setLocation(IndoorLocation location) {
		// Defaults to animate true.
		this.setLocation(location, true);
	}

	public void setLocation(IndoorLocation location, boolean animate) {
		try {
			// Unlike applyLocation, this needs mapState set and sets the POI, not the target POI.
			// A true result from updateLocation means another floor, which showLocation loads.
			if (this.mapState.updateLocation(location))
				this.showLocation(location);

			this.setPOIonScreen(this.calcZoomedLocation(location,new Rect(0,0,this.getWidth(),this.getHeight()), this.mapState.visibleArea, this.mapState.rate ));
		} catch (java.lang.Exception e) {
			InnerLog.log(e);
		}
	}

	public void setLocation(WPCoordinate coordinate) {
		IndoorLocation location = new IndoorLocation();
		location.setBuildingId(this.buildingId);
		// The floor id is "F" plus the coordinate's floor number, so floor 3 becomes "F3"; the
		// building is this view's.
		location.setFloorId("F" + coordinate.floor);
		location.setX(coordinate.x);
		location.setY(coordinate.y);
		this.applyLocation(location);
	}

	public void setLocationFloorId(String buildingId, String floorId, double x, double y) {
		IndoorLocation location = new IndoorLocation();
		location.setBuildingId(buildingId);
		String floorNum = null;
		// Looks up the floor whose fid equals floorId and uses that floor's floorId instead; when
		// none matches, the location's floor id stays null.
		if (this.building != null && this.building.floors != null)
		{
			Iterator iterator = this.building.floors.keySet().iterator();    
			while (iterator.hasNext()) {    
				String fid = (String) iterator.next();    
				Floor floor = this.building.floors.get(fid);
				if (floor != null && floor.fid != null && floor.fid.equals(floorId))
				{
					floorNum = floor.floorId;
					break;
				}
			}
		}

		location.setFloorId(floorNum);
		location.setX(x);
		location.setY(y);
		this.applyLocation(location);
	}

	public void setLocationFloorNum(String buildingId, String floorId, double x, double y) {
		IndoorLocation location = new IndoorLocation();
		location.setBuildingId(buildingId);
		// Here floorId is used as given.
		location.setFloorId(floorId);
		location.setX(x);
		location.setY(y);
		this.applyLocation(location);
	}

	public void setLocationManager(GarvoTroManager wifiMgr) {
		// The inner listener shows positions on this view and then forwards them to the caller's
		// listener.
		this.wifiManager = wifiMgr;
		if (this.wifiManager != null)
			this.wifiManager.registerInnerLocationListener(this.innerLocationListener);

	}

	public void setLocationOptions(GarvoTroLocationOption opt) {
		if(this.wifiManager != null)
			this.wifiManager.setOptions(opt);
	}

	public void setMap(SVG svg) {
		try {
			// Reuses an existing MapState, unlike applyMap.
			if (this.mapState == null)
				this.mapState = new MapState(this);
			// With no location, setup joins no primitives, places no located point and leaves the
			// reference location null; listeners then get null building and floor.
			this.mapState.setup(svg,null);
			this.refresh();

			this.notifyMapChanged(null, null);
		}catch (java.lang.Exception e) {
			InnerLog.log(e);
		}
	}

	public void setOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {

		this.gestureListener = listener;
	}

	public void setPOI(PointF pos) {
		// pos is in map units; its screen point is computed from the current view.
		if (this.isMapReady())
			this.updatePoi(pos,MapUtil.mapPoint2Screen(this.getMapVisibleArea(), this.getViewUsedArea(), pos));
	}

	public void setPOIonScreen(Point ptScreen) {
		if (isMapReady()) {
			// ptScreen is in view pixels; its map point is computed from the current view.
			this.updatePoi(MapUtil.screenPoint2Map(this.getMapVisibleArea(), this.getViewUsedArea(), ptScreen),ptScreen);
		}

	}

	public void setPoiDrawer(PoiDrawer poiDrawer) {
		this.poiDrawer = poiDrawer;
	}

	public void setTargetPoiOnScerrn(Point pt) {
		if (isMapReady()) {
			// Long-press counterpart of setClickPOIonScreen: the target POI is picked and
			// listeners get LongClicked.
			PointF pt2 = MapUtil.screenPoint2Map(this.getMapVisibleArea(), this.getViewUsedArea(), pt);
			try {
				this.mapState.setTargetPoi(pt2, pt);
				this.refresh();

				this.innerRefreshPoiChangedListener(
						this.mapState.targetPoi,pt,PoiChangeMode.PoiChangeLongClicked);
			}catch (java.lang.Exception e) {
				InnerLog.log(e);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// onSurfaceChanged recomputes rate and used area for the new size before the redraw.
		Log.d("MapView", String.format("surfaceChanged: %d, %d", width, height));
		if (this.mapState != null)
			this.mapState.onSurfaceChanged();
		this.refresh();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only the flag is set; the first frame comes from surfaceChanged, which Android calls
		// after surfaceCreated.
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	public void viewMap(String buildingId) {
		this.viewMap(buildingId, null, null);
	}

	public void viewMap(String buildingId, String floorId) {
		this.viewMap(buildingId, floorId, null);
	}

	/**
	 * On a ready map or in state 10, another building is loaded on floorId, or "F0" when null.
	 * Otherwise, on a ready map, a floor change sets the loading flag and starts
	 * ViewMapWithCheckTask, while the same floor only highlights. From state 10 a ViewMapTask
	 * retries. In any other state the call is ignored.
	 */
	public void viewMap(String buildingId, String floorId, String primitiveBizId) {
		if ((this.isMapReady() || this.state == 10) && !StringUtil.equals(buildingId, this.buildingId)) {
			this.loadBuilding(buildingId, floorId == null ? "F0" : floorId, primitiveBizId);
		} else if (this.isMapReady()) {
			IndoorLocation location = new IndoorLocation();
			location.setBuildingId(buildingId);
			this.highlightBizId = primitiveBizId;
			this.floorId = this.findFloorId(floorId, primitiveBizId);
			location.setFloorId(this.floorId);

			// True means the location is on another floor, whose SVG is fetched off the main
			// thread; false means the same floor, so only the highlight changes.
			if (this.mapState.updateLocation(location)) {
				this.loading = true;
				this.refresh();
				
				new Thread(new ViewMapWithCheckTask(this, location, primitiveBizId)).start();
			}
			else
				this.highlightByBizId(primitiveBizId);
		} else if (this.state == 10){
			IndoorLocation location = new IndoorLocation();
			location.setBuildingId(buildingId);
			this.highlightBizId = primitiveBizId;
			this.floorId = this.findFloorId(floorId, primitiveBizId);
			location.setFloorId(this.floorId);
			loading = true;
			this.refresh();
			// ViewMapTask posts straight back to the main thread, where it reloads the building if
			// none arrived, else retries the floor SVG.
			new Thread(new ViewMapTask(this, location, primitiveBizId)).start();
			
		}
	}

	public void zoom(float zoom, Point focusPtOnScreen,PointF focusPtOnMap) {
		if (this.isMapReady()) {
			try {
				// A zoom below 1 is raised to 1, the whole map: zoomOut from 1.5 asks for 0.75 and
				// gets 1. An unchanged level does nothing.
				if (zoom < 1)
					zoom = 1;
				if (zoom != this.getZoomLevel()) {
					if (this.mapState.zoomAt(zoom, focusPtOnScreen, focusPtOnMap))
						this.refresh();

					// Listeners are told the requested zoom after zoomAt, also when zoomAt left
					// the area unchanged.
					RectF va = this.getMapVisibleArea();
					Rect viewUsed = this.getViewUsedArea();

					MapChangedListener[] listeners = new MapChangedListener[this.mapChangedEvent.size()];
					listeners = (MapChangedListener[]) this.mapChangedEvent.toArray(listeners);
					for (MapChangedListener listener : listeners) {
						try {
							listener.onZoomChanged(zoom);
							listener.onVisibleAreaChanged(va, viewUsed);
						} catch (java.lang.Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (java.lang.Exception e) {
				InnerLog.log(e);
			}
		}
	}

	public void zoomIn() {
		// Doubles the level: 2 becomes 4. Before a map is ready the level is 0 and zoom returns at
		// once.
		this.zoom(this.getZoomLevel() * 2, null, null);
	}

	public void zoomIn(Point ptCenter) {
		this.zoom(this.getZoomLevel() * 2, ptCenter, null);
	}	

	public void zoomOut() {
		// Halves the level, which zoom then keeps at no less than 1.
		this.zoom(this.getZoomLevel() / 2, null, null);
	}

	public void zoomOut(Point ptCenter) {
		this.zoom(this.getZoomLevel() / 2, ptCenter, null);
	}
	

	/**
	 * Per-area drawing callbacks handed to MapUtil.drawSVG on each frame; DefaultAreaDrawer is the
	 * stock one.
	 */
	public interface AreaDrawer
	{
	  void drawIcon(Canvas canvas, SVG.Area area);

	  void drawNameOrLogo(Canvas canvas, SVG.Area area, Rect rect);

	  void drawShape(Canvas canvas, SVG.Area area, float scale);
	}

	public static class DefaultAreaDrawer
	  implements AreaDrawer
	{
	  Paint outlinePaint;

	  public DefaultAreaDrawer()
	  {
	    this(Config.MapViewHighlightBorderColor, 1.0F);
	  }

	  public DefaultAreaDrawer(int color, float scale)
	  {
	    // The stroke width is 4 divided by scale, so it shrinks as scale grows: scale 2 gives 2.
	    // The shadow is offset and blurred by the same width.
	    float width = 4.0F / scale;
	    this.outlinePaint = new Paint();
	    this.outlinePaint.setColor(color);
	    this.outlinePaint.setStrokeWidth(width);
	    this.outlinePaint.setAlpha(255);
	    this.outlinePaint.setShadowLayer(width, width, width, -16777216);
	    this.outlinePaint.setStyle(Paint.Style.STROKE);
	  }

	  @Override
	  public void drawIcon(Canvas canvas, SVG.Area area)
	  {
	    // Areas whose type has no entry in AreaPictures get no icon.
	    String type = area.type;
	    if (MapView.AreaPictures.containsKey(type))
	    {
	      Picture picture = (Picture)MapView.AreaPictures.get(type);
	      if (area.highlight)
	      {
	        // A highlighted area uses the type plus "_h" picture when one exists, else the plain
	        // one.
	        String highlightType = type + "_h";
	        if (MapView.AreaPictures.containsKey(highlightType))
	          picture = (Picture)MapView.AreaPictures.get(highlightType);
	      }
	      RectF textBox = area.textBox();
	      // Scale is applied before the translation, so the offset is not scaled and the picture's
	      // origin lands on the text-box centre. save and restore keep the matrix from reaching
	      // later drawing.
	      Matrix matrix = new Matrix();
	      matrix.postScale(MapView.AreaIconScale, MapView.AreaIconScale);
	      matrix.postTranslate(textBox.centerX(), textBox.centerY());
	      canvas.save();
	      canvas.concat(matrix);
	      canvas.drawPicture(picture);
	      canvas.restore();
	    }
	  }

	  @Override
	  public void drawNameOrLogo(Canvas canvas, SVG.Area area, Rect rect)
	  {
	    // With logos on, the logo is tried first; the name is drawn when logos are off or
	    // drawPrimitiveLogo returns false, and nothing when the name is empty.
	    if ((!Config.MapViewShowLogo) || (!MapUtil.drawPrimitiveLogo(canvas, rect, area)))
	      if (!StringUtil.isEmpty(area.name))
	        MapUtil.drawText(canvas, area.name, rect);
	  }

	  @Override
	  public void drawShape(Canvas canvas, SVG.Area area, float scale)
	  {
	    // Only highlighted areas get an outline here.
	    if (area.highlight)
	      canvas.drawPath(area.path, this.outlinePaint);
	  }
	}

	/**
	 * notifyMapChanged calls onFloorChanged, onZoomChanged and onVisibleAreaChanged in that order;
	 * pans send only onVisibleAreaChanged, zooms the last two.
	 */
	public abstract interface MapChangedListener extends EventListener
	{
	  public abstract void onFloorChanged(String buildingId, String floorId);

	  public abstract void onVisibleAreaChanged(RectF visibleArea, Rect viewUsedArea);

	  public abstract void onZoomChanged(float zoom);
	}

	/**
	 * Clicked comes from a tap, LongClicked from a long press or from applyLocation setting the
	 * target POI.
	 */
	public enum PoiChangeMode
	{
		PoiChangeClicked,
		PoiChangeLongClicked;
	}

	public abstract interface PoiChangedListener extends EventListener
	{
	  public abstract void onPoiChanged(Poi poi, Point point, PoiChangeMode mode);
	}

	/**
	 * When set, it draws the target POI in place of the target bitmap; point is in view pixels.
	 */
	public abstract interface PoiDrawer
	{
	  public abstract void drawTargetPoi(Canvas canvas, Point point);
	}

	/**
	 * Geometry and content of the floor on show. visibleArea is the part of mapBounds (map units)
	 * drawn into viewUsedArea (pixels), at rate map units per pixel. flags: 0x1 a located point is
	 * shown, 0x10 the user is dragging.
	 */
	static class MapState {
		final MapView mapView;
		RectF visibleArea;
		RectF mapBounds;
		Rect viewUsedArea;
		float rate;
		SVG svg;
		Floor floor;
		NavRoute navRoute;
		int flags;
		/**
		 * Each is replaced through pick, which also moves the highlight to its area.
		 */
		Poi poi, targetPoi, clickedPoi;
		IndoorLocation referenceLocation;
		/**
		 * The steps of the last move; its last element is the located point.
		 */
		MapInfo.RoutePoint[] routePoints;

		MapState(MapView mapView) {
			this.mapView = mapView;
		}

		/**
		 * Shows svg as the floor of loc: joins the floor's primitives to the areas with the same id,
		 * shows the whole map, clears POIs and route, and places the located point if loc has one.
		 */
		synchronized void setup(SVG svg, IndoorLocation loc) {
			// A copy, so later changes to the caller's location do not move the reference floor.
			referenceLocation = loc == null ? null : new IndoorLocation(loc);
			floor = (loc == null || mapView.building == null) ? null : mapView.building.floors.get(loc.getFloorId());
			if (svg != null && floor != null) {
				// The join writes primitive names and business ids onto the areas, and area
				// geometry and type back onto the primitives, which belong to the building and so
				// carry them into later lookups.
				for (SVG.Area a : svg.getAreas()) {
					Primitive p = floor.primitivesByAreaId.get(a.ID);
					if (p != null) {
						a.bizId = p.bizId;
						a.name = p.name;
						p.floor = floor;
						p.bounds = a.bounds();
						p.path = a.path;
						p.type = a.type;
					}
				}
			}
			this.svg = svg;
			mapBounds = svg == null ? null : new RectF(svg.getBounds());
			visibleArea = svg == null ? null : new RectF(mapBounds);
			// Runs after visibleArea is reset so the rate and used area match the whole map.
			onSurfaceChanged();
			poi = targetPoi = clickedPoi = null;
			navRoute = null;
			routePoints = null;
			flags = 0;
			// updateLocation compares loc with the reference just copied from it, so it goes on to
			// place the point when loc has one.
			updateLocation(loc);
		}

		/**
		 * True when loc is on another floor or building, which needs a new map. Otherwise a point
		 * in loc moves the located point there, along the roads.
		 */
		synchronized boolean updateLocation(IndoorLocation loc) {
			// A null location changes nothing and needs no new map.
			if (loc == null)
				return false;
			if (!loc.isSameFloor(referenceLocation))
				return true;
			// A point at (0, 0) counts as no point: such a location on the same floor changes
			// nothing and returns false. The first position goes through calcProjectedPoint; later
			// ones become steps from the previous point to the new one.
			if (svg != null && (loc.getX() != 0 || loc.getY() != 0)) {
				PointF p = loc.getPoint();
				MapInfo.RoutePoint prev = getRoutePoint();
				if (prev == null) {
					MapInfo.RoutePoint rp = new MapInfo.RoutePoint();
					rp.point = svg.getMapInfo().calcProjectedPoint(p.x, p.y);
					routePoints = new MapInfo.RoutePoint[] {rp};
				} else {
					routePoints = svg.getMapInfo().calcRoutePointBySteps(prev.point.x, prev.point.y, p.x, p.y, 1);
				}
				flags |= 1;
			}
			return false;
		}

		/**
		 * The located point: the end of the last move.
		 */
		synchronized MapInfo.RoutePoint getRoutePoint() {
			// Null before any position.
			return routePoints == null || routePoints.length == 0 ? null : routePoints[routePoints.length - 1];
		}

		synchronized NavRoute planRoute(float x1, float y1, float x2, float y2, boolean keep) {
			// Needs svg set; null when no route is found.
			MapInfo.Route route = svg.getMapInfo().calcRoute(x1, y1, x2, y2);
			if (route == null)
				return null;
			MapInfo.OneWayRoad[] roads = route.getRoads();
			// n roads give n + 1 nodes: the start node, then each road's end. Each node copies the
			// reference location, so it carries this floor's building and floor, with the node's x
			// and y.
			NavNode[] nodes = new NavNode[roads.length + 1];
			nodes[0] = toNavNode(route.getStartNode());
			for (int i = 0; i < roads.length; i++)
				nodes[i + 1] = toNavNode(roads[i].getEndNode());
			NavRoute navRoute = new NavRoute(nodes);
			// Kept routes are drawn on the next frame.
			if (keep)
				this.navRoute = navRoute;
			return navRoute;
		}

		private NavNode toNavNode(MapInfo.Node n) {
			NavNode node = new NavNode();
			node.location = new IndoorLocation(referenceLocation);
			node.location.setX(n.x);
			node.location.setY(n.y);
			return node;
		}

		void clearRoute() {
			boolean cleared;
			// refresh comes after the lock is released: drawing takes the view's lock and then
			// this object's, so refreshing while holding this lock would take them in the reverse
			// order and could deadlock with a draw on another thread.
			synchronized (this) {
				cleared = navRoute != null;
				navRoute = null;
			}
			if (cleared)
				mapView.refresh();
		}

		/**
		 * A POI at ptMap, with the primitive of the topmost area containing it; an area without a
		 * primitive gets a temporary one from the area.
		 */
		synchronized Poi findPoi(PointF ptMap, Point ptScreen) {
			// A point in no area yields a POI with coordinates only.
			Poi poi = new Poi(referenceLocation);
			poi.setX(ptMap.x);
			poi.setY(ptMap.y);
			if (svg != null) {
				ArrayList<SVG.Area> areas = svg.getAreas();
				// Later areas are drawn over earlier ones, hence the search from the end.
				for (int i = areas.size() - 1; i >= 0; i--) {
					SVG.Area a = areas.get(i);
					if (a.ExactContains(ptMap)) {
						Primitive p = floor == null ? null : floor.primitivesByAreaId.get(a.ID);
						// The temporary primitive is not added to the floor, so a later lookup
						// builds a new one.
						if (p == null) {
							p = new Primitive();
							p.floor = floor;
							p.bounds = a.bounds();
							p.mapAreaId = a.ID;
							p.path = a.path;
							p.type = a.type;
							p.name = a.name;
						}
						poi.setPrimitive(p);
						break;
					}
				}
			}
			return poi;
		}

		/**
		 * The POI at a point inside the drawn map (else null); its area becomes the only highlight.
		 */
		private Poi pick(PointF ptMap, Point ptScreen) {
			Poi p = null;
			// viewUsedArea is set by onSurfaceChanged, which setup always calls. A point outside
			// it, or a null argument, gives null.
			if (ptMap != null && ptScreen != null && viewUsedArea.contains(ptScreen.x, ptScreen.y))
				p = findPoi(ptMap, ptScreen);
			// highlightAreaByID gets null when nothing was picked.
			if (svg != null)
				svg.highlightAreaByID(p == null ? null : p.getPrimitiveAreaID());
			return p;
		}

		synchronized void updatePoi(PointF ptMap, Point ptScreen) {
			poi = pick(ptMap, ptScreen);
		}

		synchronized void setClickedPoi(PointF ptMap, Point ptScreen) {
			clickedPoi = pick(ptMap, ptScreen);
		}

		synchronized void setTargetPoi(PointF ptMap, Point ptScreen) {
			targetPoi = pick(ptMap, ptScreen);
		}

		/**
		 * Zoom 1 shows the whole map.
		 */
		synchronized float getZoom() {
			// A map 2000 units wide with 500 visible gives 4.
			return svg == null ? 0 : mapBounds.width() / visibleArea.width();
		}

		/**
		 * Zooms keeping ptMap under ptScreen; defaults are the centre of the drawn map and the map
		 * point under it.
		 */
		synchronized boolean zoomAt(float zoom, Point ptScreen, PointF ptMap) {
			if (svg == null)
				return false;
			if (ptScreen == null)
				ptScreen = new Point(viewUsedArea.centerX(), viewUsedArea.centerY());
			if (ptMap == null)
				ptMap = MapUtil.screenPoint2Map(visibleArea, viewUsedArea, ptScreen);
			RectF va = MapUtil.calcVisibleArea(mapBounds, mapView.getViewBounds(), zoom, ptMap, ptScreen);
			// NaN sizes also fail this test, since every comparison with NaN is false; the area
			// then stays as it was and false is returned.
			if (va == null || !(va.width() > 0 && va.height() > 0))
				return false;
			visibleArea = va;
			// The used area and rate follow the new visible area.
			onSurfaceChanged();
			return true;
		}

		/**
		 * Fits the visible area into the view again; empty while the view has no size.
		 */
		synchronized void onSurfaceChanged() {
			int w = mapView.getWidth(), h = mapView.getHeight();
			// Zero rate and an empty used area while there is no SVG or no size; pick then finds
			// nothing, since an empty Rect contains no point.
			if (svg == null || w <= 0 || h <= 0) {
				viewUsedArea = new Rect();
				rate = 0;
				return;
			}
			rate = MapUtil.calcMapRate(visibleArea.width(), visibleArea.height(), w, h);
			viewUsedArea = MapUtil.calcUsedScreenArea(visibleArea, rate, w, h);
		}
	}

	/**
	 * Moves the map: fling animation on its own thread, and centring on a point.
	 */
	static class MapMover {
		/**
		 * The only move type; stop masks are matched against it.
		 */
		static final int DRAGGING = 1;
		final MapView mapView;
		/**
		 * volatile because the fling thread writes these and the main thread reads them.
		 */
		private volatile Thread thread;
		private volatile boolean stopped;
		private volatile int type;

		/**
		 * owner is the view the mover belongs to, which here is the map itself.
		 */
		MapMover(MapView owner, MapView mapView) {
			this.mapView = mapView;
		}

		/**
		 * Slows a fling of (vx, vy) pixels per second down over 3 s in 50 ms steps, until stopped
		 * or the map edge is reached.
		 */
		void startDragging(final float vx, final float vy) {
			// 0xFFFF matches every move type, so any running fling is told to stop.
			stop(0xFFFF);
			// join waits for the old fling to notice the flag, at most one 50 ms sleep and one
			// pan, so the old and new flings do not overlap.
			Thread th = thread;
			if (th != null)
				try {
					th.join();
				} catch (InterruptedException e) {
				}
			// The flags are reset only after the old thread ended, so it cannot read the new
			// fling's values.
			stopped = false;
			type = DRAGGING;
			thread = new Thread(new Runnable() {
				public void run() {
					DecelerateInterpolator di = new DecelerateInterpolator();
					try {
						// At most 59 steps: left runs 2950, 2900, … 50.
						for (float left = 3000 - 50; left > 0 && !stopped; left -= 50) {
							// DecelerateInterpolator with its default factor gives 1 − (1 − t)²; t
							// = left / 3000 falls from about 0.98 to 0.017, so the speed fraction
							// falls from about 1 to about 0.03. It is negated because moveToScreen
							// takes drag distances, which point against the fling velocity. At vx
							// = 1000 px/s the first step moves about 50 px.
							float rate = -di.getInterpolation(left / 3000);
							// A false result, when the pan hits the bounds or the map is not
							// ready, ends the fling early.
							if (!mapView.moveToScreen(rate * vx * 50 / 1000, rate * vy * 50 / 1000))
								break;
							Thread.sleep(50);
						}
					} catch (InterruptedException e) {
					} finally {
						// Cleared in finally so stop() no longer matches a finished fling.
						type = 0;
						thread = null;
					}
				}
			}, "MapMover");
			thread.start();
		}

		/**
		 * Stops a running move whose type is in mask.
		 */
		void stop(int mask) {
			// Example: stop(DRAGGING) during a fling sets the flag; with no fling running, type is
			// 0 and nothing changes.
			if ((type & mask) != 0)
				stopped = true;
		}

		/**
		 * Pans so that mapPt is in the middle of the view.
		 */
		void centerOn(PointF mapPt) {
			RectF va = mapView.getMapVisibleArea();
			// The pan is the difference between mapPt and the current centre; near an edge the
			// bounds step can leave mapPt off centre.
			mapView.panMap(mapPt.x - va.centerX(), mapPt.y - va.centerY(), true);
		}
	}

	/**
	 * Gestures on the map. The screen's gesture listener, when set, gets down, show-press,
	 * single-tap, long-press and double-tap; otherwise a tap picks the clicked POI, a long press
	 * the target POI and a double tap zooms in. Drags pan, flings glide and two fingers zoom.
	 */
	static class TouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, MultiTouchListener {
		final MapView mapView;
		final GestureDetector gestureDetector;
		final MultiTouchDetector multiTouchDetector;
		private Point pinnedScreen;
		private PointF pinnedMap;
		private float startZoom, startDistance;
		/**
		 * Clears the dragging flag 5 s after the last scroll, letting keepNavPointVisible pan
		 * again.
		 */
		final Runnable stopScroll = new Runnable() {
			public void run() {
				if (mapView.mapState != null)
					mapView.mapState.flags &= ~0x10;
			}
		};

		TouchListener(MapView mapView) {
			this.mapView = mapView;
			gestureDetector = new GestureDetector(mapView.getContext(), this);
			multiTouchDetector = new MultiTouchDetector(mapView.getContext(), this);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// false before a map is ready, so touches are left to the view's own handling.
			if (!mapView.isMapReady())
				return false;
			// Any touch stops a running fling.
			mapView.mover.stop(MapMover.DRAGGING);
			// The pinch detector sees events first; while it reports multi-touch mode, events are
			// taken without reaching the gesture detector, so a pinch does not also scroll or tap.
			return multiTouchDetector.onTouchEvent(event) || multiTouchDetector.isInMultiTouchMode() || gestureDetector.onTouchEvent(event);
		}

		private static Point point(MotionEvent e) {
			return new Point(Math.round(e.getX()), Math.round(e.getY()));
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return mapView.gestureListener != null ? mapView.gestureListener.onDown(e) : false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			if (mapView.gestureListener != null)
				mapView.gestureListener.onShowPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mapView.gestureListener != null)
				return mapView.gestureListener.onSingleTapUp(e);
			// Without a screen listener, a tap picks the clicked POI.
			mapView.setClickPOIonScreen(point(e));
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// A long press during a pinch is ignored.
			if (multiTouchDetector.isInMultiTouchMode())
				return;
			if (mapView.gestureListener != null)
				mapView.gestureListener.onLongPress(e);
			else
				mapView.setTargetPoiOnScerrn(point(e));
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// dragging lasts until 5 s after the last scroll
			mapView.removeCallbacks(stopScroll);
			mapView.postDelayed(stopScroll, 5000);
			// Needs mapState set; the flag holds off keepNavPointVisible while dragging.
			mapView.mapState.flags |= 0x10;
			// onScroll's distances are the old position minus the new one, so passing them as they
			// are moves the map with the finger.
			mapView.moveToScreen(distanceX, distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The fling runs on the mover's thread.
			mapView.mover.startDragging(velocityX, velocityY);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mapView.gestureListener != null)
				return mapView.gestureListener.onDoubleTap(e);
			mapView.zoomIn(point(e));
			return true;
		}

		public void onMultiTouchStart(float x1, float y1, float x2, float y2) {
			startDistance = (float) Math.hypot(x2 - x1, y2 - y1);
			// The midpoint of the fingers and the map point under it are pinned so the pinch zooms
			// about the fingers.
			pinnedScreen = new Point((int) ((x1 + x2) / 2), (int) ((y1 + y2) / 2));
			pinnedMap = mapView.screenPoint2Map(pinnedScreen);
			startZoom = mapView.getZoomLevel();
		}

		/**
		 * The zoom follows the finger spread: 200 px growing to 300 px at zoom 2 gives 3.
		 */
		public void onMultiTouchMove(float x1, float y1, float x2, float y2) {
			// Two fingers on the same pixel give a start distance of 0, which would divide by
			// zero, so they are skipped.
			if (startDistance > 0)
				mapView.zoom((float) Math.hypot(x2 - x1, y2 - y1) / startDistance * startZoom, pinnedScreen, pinnedMap);
		}

		public void onMultiTouchEnd(float x1, float y1, float x2, float y2) {
			// The final finger positions are applied as one last move.
			onMultiTouchMove(x1, y1, x2, y2);
		}
	}

	/**
	 * Loads the shared area icons, then redraws.
	 */
	static class PictureLoader implements Runnable {
		final MapView mapView;

		PictureLoader(MapView mapView) {
			this.mapView = mapView;
		}

		public void run() {
			// Redraws once loading returns, so icons show without waiting for another change.
			mapView.LoadPublicAreaIconsFromServer();
			mapView.refresh();
		}
	}

	/**
	 * Fetches a floor SVG that is not cached, then shows it on the main thread; state 10 if it
	 * cannot be had.
	 */
	static class SvgDownloader implements Runnable {
		final MapView mapView;
		final String url;

		SvgDownloader(MapView mapView, String url) {
			this.mapView = mapView;
			this.url = url;
		}

		public void run() {
			// Download and parsing run on this worker thread; only applying the map is posted to
			// the main thread.
			final SVG svg = load(mapView, url);
			mapView.mHandler.post(new Runnable() {
				public void run() {
					if (svg == null) {
						mapView.changeState(10);
						return;
					}
					mapView.applyMap(svg);
					mapView.notifyMapChanged(mapView.buildingId, mapView.floorId);
				}
			});
		}

		/**
		 * The SVG at url, from the cache or else downloaded (and then cached under url); null
		 * when it cannot be had or parsed.
		 */
		static SVG load(MapView mapView, String url) {
			try {
				String text = CacheUtil.loadSvgFromCache(mapView.getContext(), url);
				if (text != null)
					return mapView.LoadPublicAreaIconsFromServer(text);
				// The address comes from WebAPI.resolve(url), while the cache key stays url.
				HttpURLConnection conn = (HttpURLConnection) new URL(WebAPI.resolve(url)).openConnection();
				// 10 s to connect and 20 s between reads, so a stalled server ends in state 10
				// rather than waiting without end.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				try {
					// Any status but 200 is an error, logged and returned as null.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new java.io.IOException("HTTP " + conn.getResponseCode() + " " + url);
					text = readText(conn.getInputStream());
				} finally {
					conn.disconnect();
				}
				SVG svg = mapView.LoadPublicAreaIconsFromServer(text);
				// Text is cached only when it parsed, so a broken download is not kept.
				if (svg != null)
					CacheUtil.saveSvgCache(mapView.getContext(), url, text);
				return svg;
			} catch (Exception e) {
				LogUtil.writeLog("load svg " + url, e);
				return null;
			}
		}

		static String readText(InputStream in) throws java.io.IOException {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream and, with a non-empty buffer, at least one
			// byte otherwise, so the loop ends only at the end. Bytes are decoded as UTF-8 only
			// after all are read, so a character split across two reads stays whole.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		}
	}

	/**
	 * Brings the located point back into view after a new map is shown.
	 */
	static class Task implements Runnable {
		final MapView mapView;

		Task(MapView mapView) {
			this.mapView = mapView;
		}

		public void run() {
			mapView.keepNavPointVisible();
		}
	}

	/**
	 * Watchdog for a building request: if no building has arrived after TIMEOUT, loading failed.
	 */
	static class ReloadTask implements Runnable {
		static final long TIMEOUT = 30000;
		final MapView mapView;

		ReloadTask(MapView mapView) {
			this.mapView = mapView;
		}

		public void run() {
			// The building is captured before waiting; a reply stores a new Building, so a changed
			// reference shows that one arrived.
			final Building before = mapView.building;
			try {
				Thread.sleep(TIMEOUT);
			} catch (InterruptedException e) {
				return;
			}
			mapView.mHandler.post(new Runnable() {
				public void run() {
					// Runs on the main thread; state 1 means no later step started. Example:
					// request at 0 s, no reply by 30 s, state still 1, so state becomes 10.
					if (mapView.state == 1 && mapView.building == before)
						mapView.changeState(10);
				}
			});
		}
	}

	/**
	 * Takes the building JSON and shows its floor; state 10 on failure.
	 */
	static class BuildingCallback extends JsonHttpResponseHandler {
		final MapView mapView;

		BuildingCallback(MapView mapView) {
			this.mapView = mapView;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// The building is stored before loadSvg, which reads it to choose the floor.
			Building building = new Building();
			building.parseJson(response);
			mapView.building = building;
			// Listeners are notified here only on a cache hit; after a download, SvgDownloader
			// notifies them.
			if (mapView.loadSvg(null) != null)
				mapView.notifyMapChanged(mapView.buildingId, mapView.floorId);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			fail(throwable);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			fail(throwable);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			fail(throwable);
		}

		private void fail(Throwable throwable) {
			// Each failure form ends here, logged with the building id.
			LogUtil.writeLog("load building " + mapView.buildingId, throwable);
			mapView.changeState(10);
		}
	}

	/**
	 * Reads the area icon file: parsing records its icons in AreaPictures; the text is cached as
	 * "common.svg".
	 */
	static class FileReadCallback implements FileCache.InputStreamReader {
		final MapView mapView;

		FileReadCallback(MapView mapView) {
			this.mapView = mapView;
		}

		public Object read(InputStream inputStream) {
			try {
				String text = SvgDownloader.readText(inputStream);
				SVG svg = SVGParser.getSVGFromString(text);
				// Saved only after the text parsed, since a parse error jumps to the catch.
				CacheUtil.saveSvgCache(mapView.getContext(), "common.svg", text);
				return svg;
			} catch (Exception e) {
				LogUtil.writeLog("Failed to load area icons", e);
				return null;
			}
		}
	}

	/**
	 * Nearest first.
	 */
	static class DistanceComparator implements Comparator<DistanceToPrimitive> {
		DistanceComparator(MapView mapView) {
		}

		public int compare(DistanceToPrimitive a, DistanceToPrimitive b) {
			// Float.compare puts NaN after every number; Collections.sort is stable, so equal
			// distances keep area order.
			return Float.compare(a.getDistance(), b.getDistance());
		}
	}

	/**
	 * Shows each Wi-Fi fix in this map's building on the map, then hands every fix to the
	 * screen's listener.
	 */
	static class InnerLocationListener implements GarvoTroManager.WifiLocationListener {
		final MapView mapView;

		InnerLocationListener(MapView mapView) {
			this.mapView = mapView;
		}

		public void onLocationChangeListener(WPCoordinate coordinate) {
			// The position's building is compared as text with buildingId: building 12 matches
			// "12". Positions in other buildings are not shown but are still forwarded.
			if (coordinate != null && String.valueOf(coordinate.building).equals(mapView.buildingId))
				mapView.setLocation(coordinate);
			// A null coordinate is forwarded too.
			if (mapView.locationListener != null)
				mapView.locationListener.onLocationChangeListener(coordinate);
		}
	}

	/**
	 * Switches a shown map to another floor: gets its SVG (cache or download) off the main
	 * thread, then sets it up there.
	 */
	static class ViewMapWithCheckTask implements Runnable {
		final MapView mapView;
		final IndoorLocation location;
		final String bizId;

		ViewMapWithCheckTask(MapView mapView, IndoorLocation location, String bizId) {
			this.mapView = mapView;
			this.location = location;
			this.bizId = bizId;
		}

		public void run() {
			// The floor is looked up on the worker thread; an unknown floor gives a null SVG and
			// so state 10.
			Floor floor = mapView.building == null ? null : mapView.building.floors.get(location.getFloorId());
			final SVG svg = floor == null ? null : SvgDownloader.load(mapView, floor.svg);
			mapView.mHandler.post(new Runnable() {
				public void run() {
					// loading is cleared whether or not the SVG was had.
					mapView.loading = false;
					if (svg == null) {
						mapView.changeState(10);
						return;
					}
					// Unlike applyMap, this reuses the current MapState; setup still resets the
					// view to the whole map and clears POIs and route.
					mapView.mapState.setup(svg, location);
					mapView.highlightByBizId(bizId);
					mapView.notifyMapChanged(location.getBuildingId(), location.getFloorId());
					mapView.refresh();
				}
			});
		}
	}

	/**
	 * Retries after a failed load: the building if it never came, else the floor's SVG.
	 */
	static class ViewMapTask implements Runnable {
		final MapView mapView;
		final IndoorLocation location;
		final String bizId;

		ViewMapTask(MapView mapView, IndoorLocation location, String bizId) {
			this.mapView = mapView;
			this.location = location;
			this.bizId = bizId;
		}

		public void run() {
			// The whole retry is posted to the main thread at once, so this worker does nothing
			// else.
			mapView.mHandler.post(new Runnable() {
				public void run() {
					mapView.highlightBizId = bizId;
					// loadSvg returns non-null only on a cache hit; on a miss its own download
					// thread applies the map and notifies listeners.
					if (mapView.building == null)
						mapView.reloadBuilding();
					else if (mapView.loadSvg(location) != null)
						mapView.notifyMapChanged(location.getBuildingId(), location.getFloorId());
					mapView.loading = false;
				}
			});
		}
	}
}
