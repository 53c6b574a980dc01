/*
 * Renders an indoor floor map parsed from SVG on a SurfaceView and handles input on it: panning,
 * flinging, pinch and double-tap zoom, long-press POI picking, and following a located position
 * along stepped route points. The map state sits in the inner MapData object: the SVG, the full
 * map bounds, the visible map rectangle, the screen rectangle it is drawn into, and the current
 * POI, route and route points. View methods change that state and then call refresh, which locks
 * the surface and runs innerDraw. Maps load through viewMap or setLocation into innerChangeMap and
 * MapData.changeMap, after which MapChangedListeners get the floor, zoom and visible area. Touches
 * reach InnerTouchListener, and flings and route stepping run on one AnimateThread.
 */
package com.brarebex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.brarebex.AppContext;
import com.brarebex.Config;
import com.brarebex.biz.DataService;
import com.brarebex.biz.Floor;
import com.brarebex.biz.Primitive;
import com.brarebex.locate.DistanceToPrimitive;
import com.brarebex.locate.IndoorLocation;
import com.brarebex.locate.LocateResult;
import com.brarebex.locate.LocationService;
import com.brarebex.locate.NavNode;
import com.brarebex.locate.NavRoad;
import com.brarebex.locate.NavRoute;
import com.brarebex.locate.Poi;
import com.brarebex.svg.SVG;
import com.brarebex.svg.SVGParser;
import com.brarebex.util.EventHandler;
import com.brarebex.util.FileCache;
import com.brarebex.util.InnerLog;
import com.brarebex.util.LogUtil;
import com.brarebex.util.MapInfo;
import com.brarebex.util.MapUtil;
import com.brarebex.util.StringUtil;
import com.brarebex.util.ThreadPool;
import com.brarebex.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;

/**
 * map viewing control and navigating operation
 */
public class MapView extends SurfaceView implements SurfaceHolder.Callback, LocationService.LocatedListener {
    /**
     * Tag used by Log.d in surfaceChanged and by Log.v in getPoi.
     */
    static final String LOG_TAG = "MapView";
    
    /**
     * Scale that DefaultAreaDrawer.drawIcon applies to every icon Picture before moving it to the
     * text box centre; at 0.05 an icon 200 units wide is drawn 10 units wide in map canvas units.
     */
    public static float AreaIconScale = 0.05f;
    /**
     * Shared by all MapView instances and keyed by area type; DefaultAreaDrawer looks up the type
     * plus "_h" for the highlighted variant. init and innerChangeMap request the server icons only
     * while this map is empty.
     */
    public static HashMap<String, Picture> AreaPictures = new HashMap<String, Picture>();
    /**
     * Parses the given raw SVG resource; any exception is logged and not passed on.
     */
    public static void LoadPublicAreaIconsFromResource(int svgResId) {
        try {
            SVGParser.getSVGFromResource(AppContext.getContext().getResources(), svgResId);
        }catch(Exception err) {
            LogUtil.writeLog("Failed to load area icons", err);
        }
    }
    
    /**
     * Reads the icon SVG from Config.MapUrl plus "/down/AreaIcons.svg" through FileCache, under a
     * local cache file name, and parses the stream with SVGParser; failures are logged and
     * swallowed.
     */
    public static void LoadPublicAreaIconsFromServer() {
        try {
            String url = Config.MapUrl + "/down/AreaIcons.svg";
            String filename = "Maps/AreaIcons.mi";
            FileCache.readFile(url, filename, new FileCache.InputStreamReader(){
                @Override
                public Object read(InputStream is) {
                    return SVGParser.getSVGFromInputStream(is);
                }
                
            }, true, true);
        }catch(Exception err) {
            LogUtil.writeLog("Failed to load area icons", err);
        }
    }
    
    /**
     * All three constructors end in init, so every way of creating the view gets the same
     * listeners, holder callback and MapData.
     */
    public MapView(Context context) {
        super(context);
        init();
    }
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Images drawn at the first and last node of the current route; when one is null, innerDraw
     * skips it.
     */
    Bitmap mStartLocPic;
    Bitmap mEndLocPic;
    /**
     * Surface holder used by doDraw to lock and post canvases.
     */
    SurfaceHolder mHolder;
    /**
     * Set and cleared by the SurfaceHolder callbacks; doDraw draws nothing while it is false.
     */
    boolean mSurfaceCreated = false;
    
    /**
     * All map state; MapData methods lock on this object, and so do the view's synchronized
     * (mData) blocks.
     */
    MapData mData;
    private AreaDrawer mAreaDrawer;
    /**
     * Single animation runner shared by fling scrolling and route stepping.
     */
    private AnimateThread animatedDraggingThread;
    /**
     * Each fire method copies the listeners into an array with toArray and loops over that array.
     */
    private EventHandler<MapChangedListener> mListenersMapChanged;
    private EventHandler<PoiChangedListener> mListenersPoiChanged;
        
    /**
     * Registers this view as its own holder callback, installs InnerTouchListener as the touch
     * handler, and creates MapData last. MapData's constructor calls reset(null), so isMapReady
     * stays false until a map is loaded.
     */
    void init() {
        mListenersMapChanged = new EventHandler<MapChangedListener>();
        mListenersPoiChanged = new EventHandler<PoiChangedListener>();
        mHolder = getHolder();
        mHolder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setLongClickable(true);

        // InnerTouchListener builds its GestureDetector and MultiTouchDetector from getContext,
        // which is available once the super constructor has run.
        super.setOnTouchListener(new InnerTouchListener());
        animatedDraggingThread = new AnimateThread(this);
        // Requests the icons only while the shared map is empty, so a second MapView does not ask
        // for them again once it has entries.
        if(AreaPictures.size() == 0)
            LoadPublicAreaIconsFromServer();
        
        mData = new MapData();
    }
    
    /**
     * When set, down, long-press, show-press, single-tap and double-tap events are passed here in
     * place of the built-in POI and zoom actions.
     */
    private GestureDetector.SimpleOnGestureListener mListenerOnGesture;
    public void setOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        mListenerOnGesture = listener;
    }
    
    /**
     * Marker for the traced location; innerDraw draws it only while the Trace bit is set.
     */
    Bitmap mLocPic;
    public void setImageOfLoc(int resid) {
        mLocPic = BitmapFactory.decodeResource(this.getResources(), resid);
    }
    
    /**
     * Marker for the picked POI, drawn half its height above the point so its bottom edge sits on
     * the POI.
     */
    Bitmap mLocPoiPic;
    public void setImageOfPoi(int resid) {
        mLocPoiPic = BitmapFactory.decodeResource(this.getResources(), resid);
    }
    
    public void setImageOfStartLoc(int resid) {
        mStartLocPic = BitmapFactory.decodeResource(this.getResources(), resid);
    }
    
    public void setImageOfEndLoc(int resid) {
        mEndLocPic = BitmapFactory.decodeResource(this.getResources(), resid);
    }
    
    /**
     * Ready means an SVG is loaded; most public methods do nothing or return null or 0 while this
     * is false.
     */
    public boolean isMapReady() {
        return mData.mSvg != null;
    }
    
    public Floor getCurFloor() {
        return mData.mCurFloor; 
    }
    
    /**
     * Bit flags held in mData.mMode. View is 0, meaning no flags. Trace (1) means a located
     * position is followed. Dragging (16) is set while the user scrolls and stops
     * innerAdjustMapForRoutePoint from re-centring.
     */
    static class Mode {
        static final int View = 0;
        static final int Trace = 1;
        
        static final int Dragging = 16;
    }
    
    /**
     * Only in Trace mode with a loaded map; the point goes to AnimateThread.startRouting, which
     * updates the route points and pans the view.
     */
    void setMapPoint(PointF pt) {
        if (isMapReady() && (mData.mMode & Mode.Trace) != 0) {
            animatedDraggingThread.startRouting(pt);
        }
    }
    
    /**
     * With no floor id the building's default floor is used; no primitive is highlighted.
     */
    public void viewMap(String buildingId) {
        viewMap(buildingId, null, null);
    }
    public void viewMap(String buildingId, String floorId) {
        viewMap(buildingId, floorId, null);
    }
    /**
     * Runs on a ThreadPool thread: resolve the floor, reload the map only if it is on another
     * floor than the loaded one, then highlight the primitive and zoom to it.
     */
    public void viewMap(final String buildingId, final String floorId, final String primitiveId) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String theFloorId = floorId;
                    // A null floor id is replaced with DataService's default floor for the
                    // building.
                    if(floorId == null)
                        theFloorId = DataService.getInstance().getDefaultFloor(buildingId);
                    IndoorLocation loc = new IndoorLocation();
                    loc.setBuildingId(buildingId);
                    loc.setFloorId(theFloorId);
                    // needChangeMap compares against the floor of the loaded map, so repeated
                    // calls for the same floor keep the current map, zoom and POI.
                    if(mData.needChangeMap(loc))
                        innerChangeMap(loc, Mode.View);
                    if(!StringUtil.isEmpty(primitiveId)) {
                        Floor f = DataService.getInstance().getFloor(buildingId, theFloorId);
                        if(f.primitivesByBizId.containsKey(primitiveId)) {
                            Primitive p = f.primitivesByBizId.get(primitiveId);
                            // Highlighting happens before zoom, so the redraw that zoom triggers
                            // already shows it.
                            mData.mSvg.highlightAreaByID(p.mapAreaId);
                            if(p.bounds != null) {
                                RectF mapBounds = getMapBounds();
                                // The target width and height are twice the primitive's bounds,
                                // and the smaller ratio is taken, so the primitive fills about
                                // half the view along its tighter axis. Example: map 1000x800 and
                                // primitive 50x100 give w=100, h=200, r1=10, r2=4, so rate=4 and
                                // the visible width is 250 map units.
                                float w = p.bounds.width()*2;
                                float h = p.bounds.height()*2;
                                float r1 = mapBounds.width() / w;
                                float r2 = mapBounds.height() / h;
                                float rate = r1 > r2 ? r2 : r1;
                                // Pins the primitive's bounds centre to the centre of the view.
                                Point ptScreen = new Point(getViewBounds().centerX(), getViewBounds().centerY());
                                PointF ptMap = new PointF(p.bounds.centerX(), p.bounds.centerY());
                                zoom(rate, ptScreen, ptMap);
                            }
                        }
                    }
                }catch(Exception err) {
                    // Any failure is printed and logged here, so no exception leaves the pool
                    // task.
                    err.printStackTrace();
                    LogUtil.writeLog("viewMap", err);
                }
            }
        });
    }
    
    /**
     * Highlights the areas whose type is among the given types and redraws; exceptions are logged.
     */
    public void highlightPrimitivesByType(String... types) {
        if(isMapReady()) {
            try {
                mData.mSvg.highlightAreaByType(types);
                refresh();
            }catch(Exception err) {
                InnerLog.log(err);
            }
        }
    }
    /**
     * Same as the type variant but matches SVG area IDs.
     */
    public void highlightPrimitivesByAreaId(String... ids) {
        if(isMapReady()) {
            try {
                mData.mSvg.highlightAreaByID(ids);
                refresh();
            }catch(Exception err) {
                InnerLog.log(err);
            }
        }
    }

    /**
     * Computes a route on the map graph between two map points. With readjust the route becomes
     * mData.curRoute and is drawn; without it the route is only returned. Returns null when the
     * map is not ready, when either point is null, or when MapInfo finds no route.
     */
    public NavRoute calcRoute(PointF ptStart, PointF ptEnd, boolean readjust) {
        NavRoute ret = null;
        if(isMapReady())
            if(ptStart != null && ptEnd != null) {
                ret = mData.calcRoute(ptStart.x, ptStart.y, ptEnd.x, ptEnd.y, readjust);
                if(readjust)
                    refresh();
            }
        return ret;
    }
    
    /**
     * Starts at the currently displayed traced location; before any location is shown the start is
     * null, so the result is null.
     */
    public NavRoute calcRoute(PointF ptEnd, boolean readjust) {
        MapInfo.RoutePoint rp = mData.getDisplayPoint();
        PointF pt = rp == null ? null : rp.point;
        return calcRoute(pt, ptEnd, readjust);
    }

    /**
     * Uses only the map coordinates of the location; its building and floor are not checked
     * against the loaded map.
     */
    public NavRoute calcRoute(IndoorLocation locEnd, boolean readjust) {
        return calcRoute(locEnd.getPoint(), readjust);
    }

    public NavRoute calcRoute(IndoorLocation locStart, IndoorLocation locEnd, boolean readjust) {
        return calcRoute(locStart.getPoint(), locEnd.getPoint(), readjust);
    }
    
    /**
     * MapData.clearRoute redraws only when a route was actually removed.
     */
    public void clearRoute() {
        mData.clearRoute();
    }
    
    public void setLocation(final IndoorLocation loc) {
        setLocation(loc, true);
    }
    /**
     * When the location is on another floor, reloadMap true posts the load to a pool thread and
     * false loads on the caller's thread; onLocated passes false, so it loads on the location
     * callback's thread. On the same floor the Trace bit is set and the marker moves without a
     * reload.
     */
    public void setLocation(final IndoorLocation loc, boolean reloadMap) {
        try {
            if(mData.needChangeMap(loc)) {
                if(reloadMap) {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            innerChangeMap(loc, Mode.Trace);
                        }
                    });
                }else 
                    innerChangeMap(loc, Mode.Trace);
            }else {
                // OR keeps the Dragging bit, so a running user scroll is not cancelled.
                mData.mMode |= Mode.Trace;
                setMapPoint(loc.getPoint());
            }
        }catch(Exception err) {
            InnerLog.log(err);
        }
    }
    
    /**
     * Location callback. Unless the status code is 100, a result in the loaded building but on
     * another floor is moved onto the loaded floor, so only status 100 results switch floors.
     * Example: floor F2 is shown and a result says F3; with code 200 it is drawn on F2, with code
     * 100 the map reloads to F3.
     */
    @Override
    public void onLocated(LocateResult result) {
        try {
            if(result.isOK()) {
                IndoorLocation loc = result.getLocation();
                if(result.getStatusCode() != 100
                    && mData.mInitLoc != null
                        && StringUtil.equals(loc.getBuildingId(), mData.mInitLoc.getBuildingId())
                            && !StringUtil.equals(loc.getFloorId(), mData.mInitLoc.getFloorId()))
                    loc.setFloorId(mData.mInitLoc.getFloorId());
                setLocation(loc, false);
            }
        }catch(Exception err) {
            InnerLog.log(err);
        }
    }
    
    /**
     * Installs an already parsed SVG with no location, so mCurFloor is null, the mode is View (no
     * tracing) and getPoi returns POIs without primitives. Listeners get null building and floor
     * ids.
     */
    public void setMap(SVG map) {
        try {
            mData.changeMap(map, null, 0);
            refresh();
            innerFireMapChanged(null, null);
        }catch(Exception err) {
            InnerLog.log(err);
        }
    }
    
    /**
     * Loads the map for the location's floor; a null map keeps the current one. In Trace mode it
     * zooms so that about Config.InitViewRange map units span the view, centred on the location.
     * Example: map width 2000 and InitViewRange 500 give zoom 4. The map-changed listeners are
     * notified last.
     */
    private void innerChangeMap(IndoorLocation loc, int mode) {
        try {
            SVG map = LocationService.loadMap(loc);
            if (map != null) {
                if(AreaPictures.size() == 0)
                    LoadPublicAreaIconsFromServer();
                mData.changeMap(map, loc, mode);
                // changeMap has just replaced mMode with the given mode, so this bit is set only
                // when the caller passed Mode.Trace.
                if ((mData.mMode & Mode.Trace) != 0) {
                    Rect rtView = getViewBounds();
                    PointF ptMap = loc.getPoint();
                    Point ptScreen = new Point(rtView.centerX(), rtView.centerY());
                    float curZoom = map.getBounds().width() / Config.InitViewRange;
                    zoom(curZoom, ptScreen, ptMap);
                    // reset cleared the route points, so setPoint starts again from one projected
                    // point at the location.
                    setMapPoint(ptMap);
                }
                refresh();
                innerFireMapChanged(loc.getBuildingId(), loc.getFloorId());
            }
        }catch(Exception err) {
            LogUtil.writeLog("加载地图失败", err);
        }
    }
    
    /**
     * Returns each area, filtered to the given types when any are given, with its distance from
     * ptMap to the centre of its bounds, sorted ascending. The area holding the POI at ptMap gets
     * 0 and sorts first. Returns null when the map is not ready.
     */
    public DistanceToPrimitive[] calcDistance2Primitives(PointF ptMap, String...types) {
        if(isMapReady()) {
            ArrayList<SVG.Area> areas = mData.mSvg.getAreas();
            Poi poi = getPOI(ptMap);
            List<DistanceToPrimitive> dtps = new ArrayList<DistanceToPrimitive>(areas.size());
            for(SVG.Area a : areas) {
                // A null or empty types array means no filtering.
                if(types != null && types.length > 0 && Utils.indexOf(types, a.type) < 0)
                    continue;
                DistanceToPrimitive dtp = new DistanceToPrimitive(a);
                float d = -1;
                // getPOI hit-tests through a rendered bitmap, so the matched area can differ from
                // a plain bounds test.
                if(poi != null) {
                    String areaId = poi.getPrimitiveAreaID();
                    if(!StringUtil.isEmpty(areaId) && StringUtil.equals(areaId, a.ID))
                        d = 0;
                }
                // Centre distance, not edge distance: a point inside a large area but far from its
                // centre can rank after a nearby small area.
                if(d < 0) {
                    RectF rt = a.bounds();
                    float x = rt.centerX();
                    float y = rt.centerY();
                    d = MapUtil.calcDistance(ptMap.x, ptMap.y, x, y);
                }
                dtp.setDistance(d);
                dtps.add(dtp);
            }
            // Collections.sort is stable, so areas with equal distances keep their getAreas order.
            Collections.sort(dtps, new Comparator<DistanceToPrimitive>(){
                @Override
                public int compare(DistanceToPrimitive arg0,
                        DistanceToPrimitive arg1) {
                    return Double.compare(arg0.getDistance(), arg1.getDistance());
                }});
            DistanceToPrimitive[] ret = new DistanceToPrimitive[dtps.size()];
            return dtps.toArray(ret);
        }
        return null;
    }
    
    /**
     * 根据屏幕点位置设置POI点
     * @param ptScreen
     */
    public void setPOIonScreen(Point ptScreen) {
        // Converts the screen point into map coordinates using the visible map area and the used
        // screen area.
        if(isMapReady())
            innerSetPOI(MapUtil.screenPoint2Map(getMapVisibleArea(), 
                    getViewUsedArea(), ptScreen), ptScreen);
    }
    
    /**
     * 根据地图点设置POI点
     * @param ptMap
     */
    public void setPOI(PointF ptMap) {
        // Converts the map point into a screen point for the hit test in setPoiPoint.
        if(isMapReady())
            innerSetPOI(ptMap, MapUtil.mapPoint2Screen(getMapVisibleArea(), getViewUsedArea(), ptMap));
    }
    
    /**
     * Looks up the POI under a screen point without storing it or changing highlights.
     */
    public Poi getPOIonScreen(Point ptScreen) {
        return !isMapReady() ? null : mData.getPoi(MapUtil.screenPoint2Map(getMapVisibleArea(), 
                getViewUsedArea(), ptScreen), ptScreen);
    }
    
    public Poi getPOI(PointF ptMap) {
        return !isMapReady() ? null : mData.getPoi(ptMap, MapUtil.mapPoint2Screen(getMapVisibleArea(), getViewUsedArea(), ptMap));
    }
    
    /**
     * setPoiPoint stores the POI and its highlight, the view redraws, and each PoiChangedListener
     * then gets the new POI, which may be null.
     */
    void innerSetPOI(PointF ptMap, Point ptScreen) {
        try {
            mData.setPoiPoint(ptMap, ptScreen);
            refresh();
            for(PoiChangedListener listener : mListenersPoiChanged
                    .toArray(new PoiChangedListener[mListenersPoiChanged.size()]))
                listener.onPoiChanged(mData.poi, ptScreen);
        }catch(Exception err) {
            InnerLog.log(err);
        }
    }
    
    /**
     * Runs after each route step. Unless the user is dragging, when the displayed point leaves the
     * used area shrunk by 150 px on each side, the map pans so the point moves to the centre of
     * that inner rectangle. Example: used area 0,0,1080,1920 gives inner 150,150,930,1770 with
     * centre 540,960; a point at 1000,960 gives dx=460, which is converted to a map offset. It
     * always redraws at the end.
     */
    void innerAdjustMapForRoutePoint() {
        if (isMapReady()) {
            try {
                if((mData.mMode & Mode.Dragging) == 0) {
                    MapInfo.RoutePoint rp = mData.getDisplayPoint();
                    if(rp == null)
                        return;
                    PointF pMap = rp.point;
                    Rect screenArea = getViewUsedArea();
                    Point p = MapUtil.mapPoint2Screen(getMapVisibleArea(), screenArea, pMap);
                    Rect rtScreen = new Rect(screenArea);
                    // With a used area narrower or shorter than 300 px the inset rectangle is
                    // empty, contains is always false, and every step re-centres.
                    rtScreen.inset(150, 150);
                    if(!rtScreen.contains(p.x, p.y)) {
                        int x = rtScreen.centerX(), y = rtScreen.centerY();
                        int dx = p.x - x;
                        int dy = p.y - y;
                        PointF mapOffset = MapUtil.screenOffset2Map(getMapVisibleArea(), screenArea, new Point(dx, dy));
                        // Passes false for refresh because the redraw below runs in every case.
                        if(moveToMap(mapOffset.x, mapOffset.y, false))
                            MapUtil.mapPoint2Screen(getMapVisibleArea(), screenArea, pMap);
                    }
                }
                refresh();
            }catch(Exception err) {
                InnerLog.log(err);
            }
        }
    }
    
    /**
     * Pans by a screen distance in pixels: a positive dx shifts the visible area right, so the
     * content moves left. Returns true only when the visible area really moved; it returns false
     * when the map is not ready, when the area is clamped at an edge, or on an exception. A fling
     * stops on false.
     */
    public Boolean moveToScreen(float dx, float dy) {
        Boolean b = false;
        if(!isMapReady())
            return b;
        try {
            Rect screenArea = getViewUsedArea();
            // The int casts truncate toward zero, so a step under one pixel becomes a zero offset.
            PointF ptMap = MapUtil.screenOffset2Map(getMapVisibleArea(), screenArea, new Point((int)dx, (int)dy));
            return moveToMap(ptMap.x, ptMap.y, true);
        }catch(Exception err) {
            InnerLog.log(err);
        }
        return b;
    }

    /**
     * Offsets a copy of the visible area, clamps it inside the map bounds, and swaps it in.
     * Comparing old and new left and top detects moves lost to clamping; listeners are told, and
     * the view redraws, only on a real move.
     */
    Boolean moveToMap(float dx, float dy, Boolean refresh) {
        Boolean b = false;
        if(dx != 0 || dy != 0) {
            if(!isMapReady())
                return b;
            RectF rtArea, oldArea;
            // Holding mData keeps the read, offset and write atomic with respect to the
            // synchronized MapData methods such as zoom.
            synchronized (mData) {
                oldArea = mData.mMapVisibleArea;
                rtArea = new RectF(oldArea);
                rtArea.offset(dx, dy);
                MapUtil.makesureAreaInsideBounds(getMapBounds(), rtArea);
                mData.mMapVisibleArea = rtArea;
            }
            // Only left and top are compared because offset and clamping keep the size.
            if(!(oldArea.left == rtArea.left && oldArea.top == rtArea.top)) {
                innerFireMapVisibleAreaChanged();
                if(refresh)
                    refresh();
                b = true;
            }
        }
        return b;
    }
    
    /**
     * refresh the screen of map
     */
    public void refresh() {
        // Draws synchronously on the caller's thread, which can be a pool or animation thread.
        doDraw();
    }
    
    /**
     * Map bounds width divided by visible width: 1 shows the whole map width, 2 shows half of it,
     * and 0 means no map.
     */
    public float getZoomLevel() {
        return mData.getZoom();
    }
    
    /**
     * Map units per screen pixel of the used area; a larger value means zoomed further out.
     */
    public float getScale() {
        return !isMapReady() ? 0 : getMapVisibleArea().width() / getViewUsedArea().width();
    }
    
    /**
     * Listeners are added to this handler; innerFireMapChanged, innerFireZoomChanged and
     * innerFireMapVisibleAreaChanged notify them.
     */
    public EventHandler<MapChangedListener> getMapChangedEvent() {
        return mListenersMapChanged;
    }
    
    public EventHandler<PoiChangedListener> getPoiChangedEvent() {
        return mListenersPoiChanged;
    }
    
    /**
     * map ratio calculated by map area/ screen area
     * @return float   
     */
    public float getRate() {
        // mMapRate is recomputed only by MapData.calcScreenAreaAndRate.
        return mData.mMapRate;
    }
    
    /**
     * The whole view in pixels; the used area, where the map is drawn, can be smaller.
     */
    public Rect getViewBounds() {
        return new Rect(0, 0, getWidth(), getHeight());
    }
    /**
     * Returns a copy, so callers can change it without touching mData.
     */
    public Rect getViewUsedArea() {
        return new Rect(mData.mScreenUsedArea);
    }
    /**
     * Returns an empty rectangle when no map is loaded, and a copy otherwise.
     */
    public RectF getMapBounds() {
        return mData.mMapBounds == null ? new RectF(0, 0, 0, 0) : new RectF(mData.mMapBounds);
    }
    public RectF getMapVisibleArea() {
        return new RectF(mData.mMapVisibleArea);
    }
    
    /**
     * Unlike most converters here, this one reads the live mData fields without copying them.
     */
    public Point mapPoint2Screen(PointF ptMap) {
        return MapUtil.mapPoint2Screen(mData.mMapVisibleArea, mData.mScreenUsedArea, ptMap);
    }
    
    public PointF screenPoint2Map(Point ptScreen) {
        return MapUtil.screenPoint2Map(mData.mMapVisibleArea, mData.mScreenUsedArea, ptScreen);
    }
    
    /**
     * Drawable resource shown while no map is loaded; 0 means only the background is filled.
     */
    int mPicLoadingMap;
    /**
     * get the id of picture resource which shown before loading map
     * @return    the id of picture resource
     */
    public int getImageBeforeLoadMap() {
        return mPicLoadingMap;
    }
    /**
     * set the id of picture resource which shown before loading map
     * @param mPic   picture resource id
     */
    public void setImageBeforeLoadMap(int mPic) {
        this.mPicLoadingMap = mPic;
    }
    
    public AreaDrawer getAreaDrawer() {
        return mAreaDrawer;
    }
    
    public void setAreaDrawer(AreaDrawer drawer) {
        this.mAreaDrawer = drawer;
    }
    
    /**
     * Clamps the level to at least 1 (whole map) and returns early when unchanged. mData.zoom
     * recomputes the visible area so the map point stays under the screen point; null pins default
     * to the used-area centre and the map point under it. It redraws only when a valid area was
     * produced, but listeners get the requested level either way.
     */
    public void zoom(float zoomLevel, Point pinnedPointOfScreen, PointF pinnedPointOfMap) {
        if(isMapReady()) {
            if(zoomLevel < 1) zoomLevel = 1;
            try {
                if(zoomLevel == getZoomLevel())
                    return;
                boolean noException = mData.zoom(zoomLevel, pinnedPointOfScreen, pinnedPointOfMap);
                if(noException)
                    refresh();
                innerFireZoomChanged(zoomLevel);
            }catch(Exception e) {
                InnerLog.log(e);
            }
        }
    }
    
    /**
     * Gives each listener the floor, the zoom and the visible area, in that order; an exception
     * from one listener is printed and the next still runs.
     */
    private void innerFireMapChanged(String buildingId, String floorId) {
        float curZoom = getZoomLevel();
        RectF rtVisible = getMapVisibleArea();
        Rect rtView = getViewUsedArea();
        for(MapChangedListener listener : mListenersMapChanged
                .toArray(new MapChangedListener[mListenersMapChanged.size()])) {
            try {
                listener.onFloorChanged(buildingId, floorId);
                listener.onZoomChanged(curZoom);
                listener.onVisibleAreaChanged(rtVisible, rtView);
            }catch(Exception err) {
                err.printStackTrace();
            }
        }
    }
    /**
     * Like innerFireMapChanged but without the floor notice; used after zooms.
     */
    private void innerFireZoomChanged(float curZoom) {
        RectF rtVisible = getMapVisibleArea();
        Rect rtView = getViewUsedArea();
        for(MapChangedListener listener : mListenersMapChanged
                .toArray(new MapChangedListener[mListenersMapChanged.size()])) {
            try {
                listener.onZoomChanged(curZoom);
                listener.onVisibleAreaChanged(rtVisible, rtView);
            }catch(Exception err) {
                err.printStackTrace();
            }
        }
    }   
    /**
     * Used after pans, where only the visible area changes.
     */
    private void innerFireMapVisibleAreaChanged() {
        RectF rtVisible = getMapVisibleArea();
        Rect rtView = getViewUsedArea();
        for(MapChangedListener listener : mListenersMapChanged
                .toArray(new MapChangedListener[mListenersMapChanged.size()])) {
            try {
                listener.onVisibleAreaChanged(rtVisible, rtView);
            }catch(Exception err) {
                err.printStackTrace();
            }
        }
    }
    
    /**
     * Doubles the zoom about the given screen point; zoomOut halves it, and values below 1 are
     * raised to 1 by zoom.
     */
    public void zoomIn(Point pinnedPointOfScreen) {
        float curZoom = getZoomLevel();
        zoom(curZoom*2, pinnedPointOfScreen, null);
    }
    public void zoomOut(Point pinnedPointOfScreen) {
        float curZoom = getZoomLevel();
        zoom(curZoom / 2, pinnedPointOfScreen, null);
    }
    public void zoomIn() {
        float curZoom = getZoomLevel();
        zoom(curZoom*2, null, null);
    }
    public void zoomOut() {
        float curZoom = getZoomLevel();
        zoom(curZoom / 2, null, null);
    }
    
    /**
     * Sends the system draw pass through the same innerDraw that doDraw uses.
     */
    @Override
    public void draw(Canvas canvas) {
        innerDraw(canvas);
    }
    
    /**
     * Draws in layers: with no map, the background and the loading image; otherwise the SVG areas
     * cut to the visible area, the debug overlay, the route line with start and end images, the
     * location marker in Trace mode, and the POI marker. Synchronized on the view, so draw and
     * doDraw never run together; exceptions are logged.
     */
    synchronized void innerDraw(Canvas canvas) {
        try {
            final SVG svg = mData.mSvg;
            if (svg == null) {
                MapUtil.fillBG(canvas, getViewBounds(), Config.MapViewBackgroundColor);
                if(mPicLoadingMap != 0) {
                    // Decoded again on every frame drawn while no map is loaded.
                    Bitmap img = BitmapFactory.decodeResource(getResources(), mPicLoadingMap);
                    MapUtil.drawImageCenter(img, canvas, canvas.getWidth() / 2, canvas.getHeight()
                            / 2, 0);
                }
                return;
            } else {
                MapUtil.drawSVG(svg, canvas, getMapBounds(), getMapVisibleArea(), getViewBounds(),
                        getViewUsedArea(), mAreaDrawer);
                drawDebugInf(canvas);
                // draw nav line
                NavRoute route = mData.curRoute;
                if (route != null) {
                    Paint pLine = new Paint();
                    pLine.setColor(Config.MapViewNavLineColor);
                    pLine.setStyle(Paint.Style.STROKE);
                    pLine.setStrokeWidth(Config.MapViewNavLineWidth);
                    ArrayList<Point> points = new ArrayList<Point>();
                    NavNode nStart = route.getStartNode();
                    // Screen points are the start node followed by each road's end node; with no
                    // roads ptEnd stays null and the end image is skipped.
                    Point ptStart = mapPoint2Screen(nStart.location.getPoint()), ptEnd = null;
                    points.add(ptStart);
                    for (NavRoad r : route.getRoads()) {
                        ptEnd = mapPoint2Screen(r.getEndNode().location.getPoint());
                        points.add(ptEnd);
                    }
                    MapUtil.drawPolyLine(canvas, points, pLine);
                    if (mStartLocPic != null && ptStart != null)
                        MapUtil.drawImageCenterX(mStartLocPic, canvas, ptStart.x, ptStart.y);
                    if (mEndLocPic != null && ptEnd != null)
                        MapUtil.drawImageCenterX(mEndLocPic, canvas, ptEnd.x, ptEnd.y);
                }
                if ((mData.mMode & Mode.Trace) != 0 && mLocPic != null) {
                    MapInfo.RoutePoint rp;
                    // Locks mData so routePoints and step are read together while AnimateThread
                    // changes them.
                    synchronized (mData) {
                        rp = mData.getDisplayPoint();
                    }
                    if (rp != null) {
                        float angle = rp.direction;
                        Point ptLoc = mapPoint2Screen(rp.point);
                        // 5 map units converted to pixels: at a scale of 0.5 map units per pixel
                        // the circle radius is 10 px.
                        MapUtil.drawAccuracyCircle(canvas, ptLoc, 5/getScale());
                        // The marker is rotated by the route point's direction.
                        MapUtil.drawImageCenter(mLocPic, canvas, ptLoc.x, ptLoc.y, angle);
                    }
                }
                if (mData.poi != null) {
                    // Lifted by half the image height so the bottom edge of the marker sits on the
                    // POI.
                    Point ptPoi = MapUtil.mapPoint2Screen(getMapVisibleArea(), getViewUsedArea(),
                            mData.poi.getPoint());
                    if (ptPoi != null && mLocPoiPic != null)
                        MapUtil.drawImageCenter(mLocPoiPic, canvas, ptPoi.x, ptPoi.y
                                - mLocPoiPic.getHeight() / 2, 0);
                }
            }
        } catch(Exception err) {
            LogUtil.writeLog("MapView.innerDraw", err);
        }
    }
    
    /**
     * Draws only while the surface exists; lockCanvas(null) locks the whole surface, and finally
     * posts the canvas even if drawing throws.
     */
    protected synchronized void doDraw() {
        if (mSurfaceCreated) {
            Canvas canvas = mHolder.lockCanvas(null);
            try {
                innerDraw(canvas);
            }finally {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
    
    /**
     * Renders only the area picture, with no overlays, of the visible area into a width by height
     * bitmap; getPoi samples its pixels. The map bounds are mapped into bitmap space relative to
     * the visible area, so drawPicture scales and offsets the whole map and the clip keeps the
     * visible part.
     */
    Bitmap innerGetMapImage(int width, int height) {
        SVG svg = mData.mSvg;
        if (svg == null)
            return null;
        try {
            Rect rtUsedView = new Rect(0, 0, width, height);
            Bitmap bmp = Bitmap.createBitmap(rtUsedView.width(), rtUsedView.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Rect rtImg = MapUtil.mapRect2Screen(getMapVisibleArea(), rtUsedView, getMapBounds());
            c.clipRect(rtUsedView);
            c.drawPicture(svg.getAreaPicture(), rtImg);
            return bmp;
        }catch(Exception err) {
            LogUtil.writeLog("MapView.innerGetMapImage", err);
            return null;
        }
    }
    
    /**
     * Renders the whole map into a bitmap whose longer side is edgeSize, keeping the aspect ratio.
     * Example: map 2000x1000 and edge 120 give r1=0.06 and r2=0.12, so rate=0.06 and the bitmap is
     * 120x60.
     */
    Bitmap innerGetWholeMapImage(int edgeSize) {
        SVG svg = mData.mSvg;
        if (svg == null)
            return null;
        try {
            RectF rtMap = getMapBounds();
            float r1 = edgeSize / rtMap.width(), r2 = edgeSize / rtMap.height();
            float rate = r1 > r2 ? r2 : r1;
            Rect rtBmp = new Rect(0, 0, Math.round(rtMap.width()*rate), Math.round(rtMap.height()*rate) );
            Bitmap bmp = Bitmap.createBitmap(rtBmp.width(), rtBmp.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.drawPicture(svg.getAreaPicture(), rtBmp);
            return bmp;
        }catch(Exception err) {
            LogUtil.writeLog("MapView.innerGetMapImage", err);
            return null;
        }
    }
    
    /**
     * Only when Config.DebugMode is at least 100: a dashed coordinate grid, the route points as a
     * 10 px polyline, and a circle at originPoint, the raw location before projection.
     */
    private void drawDebugInf(Canvas canvas) {
        if(Config.DebugMode >= 100) {
            try {
                Paint paintLine = new Paint();
                paintLine.setColor(Color.BLUE);
                paintLine.setAlpha(255);
                paintLine.setStyle(Paint.Style.STROKE);
                final PathEffect effects = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
                paintLine.setPathEffect(effects);
                MapUtil.drawCoordinate(canvas, getMapVisibleArea(), getViewUsedArea(), paintLine);
                
                synchronized (mData) {
                    paintLine.setPathEffect(null);
                    // draw route points
                    if (mData.routePoints != null) {
                        paintLine.setStrokeWidth(10);
                        Rect screenArea = getViewUsedArea();
                        // Iterates over consecutive pairs, so a single route point draws no line.
                        for (int iStep = 0; iStep < mData.routePoints.length - 1; iStep++) {
                            PointF prevPoint = mData.routePoints[iStep].point;
                            PointF nextPoint = mData.routePoints[iStep + 1].point;
                            Point pt1 = MapUtil.mapPoint2Screen(getMapVisibleArea(), screenArea, prevPoint);
                            Point pt2 = MapUtil.mapPoint2Screen(getMapVisibleArea(), screenArea, nextPoint);
                            canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paintLine);
                        }
                    }
                    if (mData.originPoint != null) {
                        Point ptOrigin = mapPoint2Screen(mData.originPoint);
                        paintLine.setStrokeWidth(5);
                        canvas.drawCircle(ptOrigin.x, ptOrigin.y, 10, paintLine);
                    }
                }
            }catch(Exception err) {
            }
        }
    }
 
    // —————— implements of SurfaceHolder.Callback –————————
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The view size changed, so the used screen area and the rate are recomputed from getWidth
        // and getHeight before the redraw.
        Log.d(LOG_TAG, String.format("surfaceChanged: %d, %d", width, height));
        mData.calcScreenAreaAndRate();
        refresh();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // From here doDraw may lock the surface.
        mSurfaceCreated = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this, doDraw skips drawing, so background threads do not lock a destroyed surface.
        mSurfaceCreated = false;
    }
    
    /**
     * Per-area drawing hooks that drawSVG receives as mAreaDrawer.
     */
    public static interface AreaDrawer {
        void drawIcon(Canvas c, SVG.Area area);
        void drawShape(Canvas c, SVG.Area area, float scale);
        void drawNameOrLogo(Canvas c, SVG.Area area, Rect textBox);
    }
    
    /**
     * Draws the type icon from AreaPictures, outlines highlighted areas, and draws a logo or the
     * area name.
     */
    public static class DefaultAreaDrawer implements AreaDrawer {
        Paint paint;
        public DefaultAreaDrawer() {
            this(Config.MapViewHighlightBorderColor, 1);
        }
        /**
         * Stroke width and shadow offset are 4/scale: scale 1 gives 4 units, scale 2 gives 2.
         */
        public DefaultAreaDrawer(int highlightColor, float scale) {
            float extra = 4/scale;
            paint = new Paint();
            paint.setColor(highlightColor);
            paint.setStrokeWidth(extra);
            paint.setAlpha(255);
            paint.setShadowLayer(extra, extra, extra, Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
        }
        @Override
        public void drawIcon(Canvas c, SVG.Area area) {
            // Looks up the icon by area type; a highlighted area uses the "_h" variant when one
            // exists and falls back to the normal icon otherwise. A type with no icon draws
            // nothing.
            String piture_key = area.type;
            if(MapView.AreaPictures.containsKey(piture_key)) {
                Picture bmp = MapView.AreaPictures.get(piture_key);
                if(area.highlight) {
                    piture_key += "_h";
                    if(MapView.AreaPictures.containsKey(piture_key))
                        bmp = MapView.AreaPictures.get(piture_key);
                }
                RectF rtArea = area.textBox();
                // The scale is applied first and the translation after it, so the icon is scaled
                // about its own origin and that origin then lands on the text box centre.
                Matrix m = new Matrix();
                m.postScale(AreaIconScale, AreaIconScale);
                m.postTranslate(rtArea.centerX(), rtArea.centerY());
                // save and restore keep the matrix from carrying over to the next area.
                c.save();
                c.concat(m);
                c.drawPicture(bmp);
                c.restore();
            }
        }
        @Override
        public void drawShape(Canvas c, SVG.Area area, float scale) {
            // Only highlighted areas are outlined, using the preset paint.
            if(area.highlight)
                c.drawPath(area.path, paint);
        }
        @Override
        public void drawNameOrLogo(Canvas canvas, SVG.Area area, Rect textBox) {
            // Tries the logo first when logos are enabled; the name is drawn only when logos are
            // off or drawPrimitiveLogo returns false, and an empty name draws nothing.
            if (!Config.MapViewShowLogo || !MapUtil.drawPrimitiveLogo(canvas, textBox, area)) {
                if (!StringUtil.isEmpty(area.name))
                    MapUtil.drawText(canvas, area.name, textBox); 
            }
        }
    }
    
    /**
     * Runs at most one animation thread. Types are bit masks: Dragging (1) falls inside the UI
     * mask 0xFF, while Routing (256) falls outside it, so touches, which stop AT_AllUIOperations,
     * never cancel routing. AT_All covers both.
     */
    class AnimateThread {
        static final int AT_All = 0xFFFF;
        static final int AT_AllUIOperations = 0xFF;
        static final int AT_Dragging = 1;
        static final int AT_Routing = 256;
        
        /**
         * Volatile because the UI thread reads and writes these while the animation thread runs.
         */
        private volatile Thread currentThread = null;
        private volatile boolean stopped;
        /**
         * 0 while idle; the thread's finally block sets it back to 0.
         */
        private int currentAnimateType = 0;
        private MapView mapView;

        public AnimateThread(MapView mapView) {
            this.mapView = mapView;
        }

        /**
         * True while a thread exists and has not been told to stop.
         */
        public boolean isAnimating() {
            return currentThread != null && !stopped;
        }

        /**
         * Fling inertia: velocity in px/s becomes a per-50 ms step, scaled by
         * DecelerateInterpolator of the remaining time and negated because fling velocity is
         * opposite to scroll distance. It takes 59 steps over 3000 ms. Example: vx=2000 gives a
         * 100 px step; the factor falls from 0.9997 to about 0.033, so the moves shrink from about
         * 100 px to 3.3 px.
         */
        public void startDragging(float velocityX, float velocityY,
                float startX, float startY, float endX, float endY) {
            final float vx = velocityX, vy = velocityY;
            startThreadAnimating(AT_Dragging, new Runnable(){
                @Override
                public void run() {
                    float stepInterval = 50;
                    float moveTime = 3000;
                    float vstepX = vx * stepInterval / 1000;
                    float vstepY = vy * stepInterval / 1000;
                    DecelerateInterpolator di = new DecelerateInterpolator();
                    try {
                        while (!stopped) {
                            moveTime = moveTime - stepInterval;
                            if (moveTime <= 0)
                                break;
                            float rate = -1 * (di.getInterpolation(moveTime / 3000));
                            float dx = rate * vstepX;
                            float dy = rate * vstepY;
                            // Stops once the map can no longer move, for example at an edge.
                            if(!mapView.moveToScreen(dx, dy))
                                break;
                            Thread.sleep((long)stepInterval);
                        }
                    } catch (Exception e) {
                        // Any exception, including an interrupt during sleep, ends the fling.
                        stopped = true;
                    }
                }}
            );
        }
        
        /**
         * Stores the new location in MapData, which computes route points. When the low four bits
         * of Config.RoutingMode are 0, setPoint jumps to the last point and the view adjusts once
         * on the calling thread. Otherwise a thread steps through the points, sleeping
         * intervalPerStep times that factor. Example: RoutingMode 0x12 gives a factor of 2, so 250
         * ms per step becomes 500 ms.
         */
        public void startRouting(PointF pt) {
            mapView.mData.setPoint(pt);
            final int routingDelayTimes = Config.RoutingMode & 0x0F;
            if(routingDelayTimes > 0) {
                startThreadAnimating(AT_Routing, new Runnable(){
                    @Override
                    public void run() {
                        // do-while runs at least one step even at the last point; getDisplayPoint
                        // then clamps step back to the last index.
                        do {
                            try {
                                mapView.mData.stepRoutePoint();
                                mapView.innerAdjustMapForRoutePoint();
                                Thread.sleep(mapView.mData.intervalPerStep * routingDelayTimes);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }while(!stopped && !mapView.mData.isLastStep());
                    }
                });
            }else {
                mapView.innerAdjustMapForRoutePoint();
            }
        }

        /**
         * A new animation replaces the current one unless routing is running and the new one is
         * not, so a fling during routing is dropped. stopAnimatingSync joins the old thread on the
         * caller's thread, so the old finally, which resets these fields, finishes before they are
         * set for the new thread.
         */
        public void startThreadAnimating(int animateType, final Runnable paramRunnable) {
            if (currentAnimateType != AT_Routing || animateType == AT_Routing) {
                stopAnimatingSync(AT_All);
                stopped = false;
                currentAnimateType = animateType;
                currentThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            paramRunnable.run();
                        } finally {
                            currentThread = null;
                            currentAnimateType = 0;
                            stopped = true;
                        }
                    }
                }, "Animating Thread");
                currentThread.start();
            }
        }

        /**
         * Sets the stop flag only when the running type overlaps the mask and reports whether it
         * did; it does not wait for the thread.
         */
        public Boolean stopAnimating(int animateType) {
            Boolean ret = (currentAnimateType & animateType) != 0;
            if (ret)
                stopped = true;
            return ret;
        }

        /**
         * Same as stopAnimating but joins the thread, blocking the caller until it ends, which can
         * take up to one sleep interval.
         */
        public Boolean stopAnimatingSync(int animateType) {
            Boolean ret = stopAnimating(animateType);
            if (ret) {
                Thread th = currentThread;
                if (th != null)
                    try {
                        th.join();
                    } catch (InterruptedException e) {
                    }
            }
            return ret;
        }
    }
    
    /**
     * Map state shared by the drawing, touch, pool and animation threads; most methods are
     * synchronized on this object. mMapVisibleArea is the shown part of the map in map units,
     * mScreenUsedArea is the pixel rectangle it fills, and mMapRate links the two.
     */
    class MapData {
        /**
         * Location whose floor the loaded map shows; needChangeMap compares against it, and POIs
         * and route nodes copy it.
         */
        IndoorLocation mInitLoc;
        int mMode = 0;
        Floor mCurFloor;
        Rect mScreenUsedArea;
        RectF mMapBounds, mMapVisibleArea;
        float mMapRate;
        SVG mSvg;
        Poi poi;
        NavRoute curRoute;

        /**
         * The displayed point is routePoints[step]; originPoint is the raw location before
         * projection.
         */
        MapInfo.RoutePoint[] routePoints;
        PointF originPoint;
        /**
         * Milliseconds per route step; reset sets it to 1000.
         */
        private int intervalPerStep;
        private int step;

        public MapData() {
            reset(null);
        }

        /**
         * Shows the whole map, recomputes the screen area and rate, and clears the POI, route,
         * route points and step. mMode is not touched here; changeMap sets it.
         */
        private synchronized void reset(SVG svg) {
            mSvg = svg;
            if(svg != null) {
                RectF coordinate = mSvg.getBounds();
                mMapBounds = new RectF(coordinate);
                mMapVisibleArea = new RectF(coordinate);
                calcScreenAreaAndRate();
            }else {
                mMapBounds = null;
                mMapVisibleArea = null;
                mScreenUsedArea = null;
                mMapRate = 0;
            }
            poi = null;
            curRoute = null;
            routePoints = null;
            originPoint = null;
            step = 0;
            intervalPerStep = 1000;
        }
        
        /**
         * Only the swap is locked; the redraw runs outside the lock, and innerDraw also reads
         * mData.
         */
        void clearRoute() {
            boolean cleared;
            synchronized (this) {
                cleared = curRoute != null;
                curRoute = null;
            }
            if(cleared)
                refresh();
        }
        
        /**
         * True only for a non-null location on a different floor from the loaded map; a null
         * location never triggers a load.
         */
        synchronized boolean needChangeMap(IndoorLocation loc) {
            return loc != null && !loc.isSameFloor(mInitLoc);
        }
        /**
         * mMode is replaced outright, so a set Dragging or Trace bit is cleared unless the mode
         * includes it.
         */
        synchronized void changeMap(SVG svg, IndoorLocation loc, int mode) {
            mInitLoc = new IndoorLocation(loc);
            if(loc != null)
                mCurFloor = DataService.getInstance().getFloor(loc.getBuildingId(), loc.getFloorId());
            else 
                mCurFloor = null;
            reset(svg);
            mMode = mode;
        }
        
        /**
         * Computes the rate from the visible area and the view size; the used screen area is
         * recomputed only when the rate changes. Returns whether it changed, and false when no map
         * is loaded.
         */
        synchronized boolean calcScreenAreaAndRate() {
            boolean changed = false;
            if(mSvg != null) {
                int screenWidth = MapView.this.getWidth(), screenHeight = MapView.this.getHeight();
                float rate = MapUtil.calcMapRate(mMapVisibleArea.width(), mMapVisibleArea.height(),
                        screenWidth, screenHeight);
                if(mMapRate != rate) {
                    mMapRate = rate;
                    mScreenUsedArea = MapUtil.calcUsedScreenArea( MapView.this.getMapVisibleArea(),
                        mMapRate, screenWidth, screenHeight);
                    changed = true;
                }
            }
            return changed;
        }
        
        /**
         * Zoom is map width over visible width; 0 without a map.
         */
        synchronized float getZoom() {
            return mSvg == null ? 0 : mMapBounds.width() / mMapVisibleArea.width();
        }

        /**
         * Fills in null pins, asks MapUtil.calcVisibleArea for the area at that zoom, and accepts
         * it only when it is non-null with positive width and height. Otherwise the area stays
         * unchanged and false is returned, so MapView.zoom skips the redraw.
         */
        synchronized boolean zoom(float zoomLevel, Point pinnedPointOfScreen, PointF pinnedPointOfMap) {
            if(mSvg == null)
                return false;
            
            boolean noException = false;
            if (zoomLevel < 1)
                zoomLevel = 1;
            // A missing screen pin becomes the centre of the used area, and the map pin is the map
            // point under it.
            if (pinnedPointOfScreen == null)
                pinnedPointOfScreen = new Point(mScreenUsedArea.centerX(),
                        mScreenUsedArea.centerY());
            PointF ptPinnedPoint = pinnedPointOfMap == null ? MapUtil.screenPoint2Map(
                    mMapVisibleArea, mScreenUsedArea, pinnedPointOfScreen) : pinnedPointOfMap;

            RectF rtMapVisible = MapUtil.calcVisibleArea(mMapBounds, MapView.this.getViewBounds(),
                    zoomLevel, ptPinnedPoint, pinnedPointOfScreen);
            if (rtMapVisible != null && rtMapVisible.width() > 0
                    && rtMapVisible.height() > 0) {
                mMapVisibleArea = rtMapVisible;
                calcScreenAreaAndRate();
                noException = true;
            }
            return noException;
        }

        /**
         * Also true when there are no route points, so the routing loop ends after one pass.
         */
        synchronized boolean isLastStep() {
            return routePoints == null || step >= routePoints.length - 1;
        }
        /**
         * Clamps step to the last index, so extra stepRoutePoint calls keep showing the last
         * point. Example: with 4 points and step 6, step becomes 3.
         */
        synchronized MapInfo.RoutePoint getDisplayPoint() {
            if(routePoints != null && routePoints.length > 0) {
                if(step >= routePoints.length)
                    step = routePoints.length - 1;
                return routePoints[step];
            }
            return null;
        }
        synchronized void stepRoutePoint() {
            step++;
        }
        
        /**
         * get an instance of POI 
         * @param ptMap   the location on map
         * @param ptScreen   the location on screen
         * @return   Poi  
         */
        synchronized Poi getPoi(PointF ptMap, Point ptScreen) {
            // The POI starts with the map coordinates and mInitLoc and is tied to a primitive by a
            // colour hit test: a small map image is rendered and its pixel under the point is
            // read. Inside the used area the visible area is drawn at 10%, so used area 1080x1920
            // gives a 108x192 bitmap and a tap at offset 540,960 reads pixel 54,96. Outside, the
            // whole map is drawn with a 120 px edge.
            Poi lPoi = new Poi(mInitLoc);
            lPoi.setX(ptMap.x);
            lPoi.setY(ptMap.y);
            if(mCurFloor != null) {
                HashMap<String, Primitive> primitives = mCurFloor.primitivesByAreaId;
                int rx = 0, ry = 0;
                Bitmap bmp = null;
                if(mScreenUsedArea.contains(ptScreen.x, ptScreen.y)) {
                    float rate = 0.1f;
                    int iw = Math.round(mScreenUsedArea.width()*rate);
                    int ih = Math.round(mScreenUsedArea.height()*rate);
                    bmp = MapView.this.innerGetMapImage(iw, ih);
                    rx = Math.round((ptScreen.x - mScreenUsedArea.left) * rate);
                    ry = Math.round((ptScreen.y - mScreenUsedArea.top) * rate);
                }else {
                    bmp = MapView.this.innerGetWholeMapImage(120);
                    if(bmp != null) {
                        // Scales map coordinates by bitmap width over map width to index the
                        // whole-map bitmap.
                        float r = bmp.getWidth() / mMapBounds.width();
                        rx = Math.round(ptMap.x * r);
                        ry = Math.round(ptMap.y * r);
                    }
                }
                if(bmp != null) {
                    // Only the upper bounds are checked before getPixel.
                    if(rx < bmp.getWidth() && ry < bmp.getHeight()) {
                        int color = bmp.getPixel(rx, ry);
                        bmp.recycle();
                        // The first matching area in getAreas order wins. A primitive known to the
                        // floor data is used when there is one; otherwise a Primitive is built
                        // from the area, but only if its bounds contain the point.
                        for(SVG.Area area : mSvg.getAreas()) {
                            if(area.ExactContains(ptMap) || (area.MatchColor(color) && area.BoundsContains(ptMap))) {
                                SVG.Area a = area;
                                if (primitives.containsKey(a.ID)) {
                                    final Primitive p = primitives.get(a.ID);
                                    lPoi.setPrimitive(p);
                                    return lPoi;
                                } else {
                                    if (a.bounds().contains(ptMap.x, ptMap.y)) {
                                        Primitive p = new Primitive();
                                        p.floor = mCurFloor;
                                        p.bounds = a.bounds();
                                        p.mapAreaId = a.ID;
                                        p.path = a.path;
                                        p.type = a.type;
                                        p.name = a.name;
                                        if (Config.DebugMode >= 20)
                                            Log.v(LOG_TAG, "highlight - " + a.ID);
                                        lPoi.setPrimitive(p);
                                        return lPoi;
                                    }
                                }
                            }
                        }
                    }else {
                        // A sample position outside the bitmap yields a null POI.
                        bmp.recycle();
                        lPoi = null;
                    }
                }
            }
            // Without floor data (after setMap), or with no matching area, the POI carries only
            // coordinates and no primitive.
            return lPoi;
        }
        
        /**
         * set POI by point of map and point of screen
         * @param ptMap   the point of map
         * @param ptScreen    the point of screen
         */
        synchronized void setPoiPoint(PointF ptMap, Point ptScreen) {
            // Does nothing until changeMap has set mInitLoc. Null points or a screen point outside
            // the used area clear the POI; a null POI clears all highlights, and otherwise its
            // area is highlighted.
            if(mInitLoc != null) {
                if(ptMap == null || ptScreen == null || !mScreenUsedArea.contains(ptScreen.x, ptScreen.y)) {
                    poi = null;
                } else {
                    poi = getPoi(ptMap, ptScreen);
                }
                
                if (poi == null)
                    mSvg.clearHighlights();
                else
                    mSvg.highlightAreaByID(poi.getPrimitiveAreaID());
            }
        }
        
        /**
         * On the first fix the point is projected onto the map with calcProjectedPoint as a single
         * route point. Later fixes route from the displayed point to the new one: with routing
         * delay 0 one step is computed and the last point is shown at once; otherwise points are
         * spaced Config.RoutingDistancePerStep apart and timed. Example: LocIntervalPerRequest
         * 2000 and 5 points give 4 segments, so 500 ms per step, raised to RoutingMinInterval if
         * lower.
         */
        synchronized void setPoint(PointF p) {
            if(mSvg != null) {
                PointF start;
                originPoint = p;
                MapInfo.RoutePoint prevPoint = getDisplayPoint();
                if(prevPoint == null) {
                    MapInfo.RoutePoint[] ps;
                    MapInfo.RoutePoint rp = new MapInfo.RoutePoint();
                    rp.point = mSvg.getMapInfo().calcProjectedPoint(p.x, p.y);
                    rp.direction = 0;
                    ps = new MapInfo.RoutePoint[] { rp };
                    routePoints = ps;
                    step = 0;
                }else {
                    start = prevPoint.point;
                    if((Config.RoutingMode & 0x0F) == 0) {
                        MapInfo.RoutePoint[] ps;
                        ps = mSvg.getMapInfo().calcRoutePointBySteps(start.x, start.y, p.x, p.y, 1);
                        routePoints = ps;
                        step = ps.length - 1;
                    }else {
                        routePoints = mSvg.getMapInfo().calcRoutePointByLength(start.x, start.y, p.x, p.y, Config.RoutingDistancePerStep);
                        step = 0;
                        // A null route or a single point counts as one segment, which keeps the
                        // division well defined.
                        int steps = routePoints == null ? 1 : routePoints.length - 1;
                        if(steps < 1)
                            steps = 1;
                        intervalPerStep = (int)Math.ceil((double)Config.LocIntervalPerRequest / steps);
                        if(intervalPerStep < Config.RoutingMinInterval)
                            intervalPerStep = Config.RoutingMinInterval;
                    }
                }
            }
        }
        
        /**
         * Turns a MapInfo route into a NavRoute: the start node and then each road's end node, so
         * N roads give N+1 nodes. With readjust it becomes curRoute and is drawn. Callers check
         * isMapReady first because mSvg is used directly.
         */
        synchronized NavRoute calcRoute(float x1, float y1, float x2, float y2, boolean readjust) {
            MapInfo.Route route = mSvg.getMapInfo().calcRoute(x1, y1, x2, y2);
            if (route != null) {
                MapInfo.OneWayRoad[] roads = route.getRoads();
                NavNode[] nns = new NavNode[roads.length + 1];
                nns[0] = MapNode2NavNode(route.getStartNode());
                for (int n = 0; n < roads.length; n++) {
                    MapInfo.OneWayRoad r = roads[n];
                    nns[n + 1] = MapNode2NavNode(r.getEndNode());
                }
                NavRoute nr = new NavRoute(nns);
                if (readjust)
                    curRoute = nr;
                return nr;
            }
            return null;
        }

        /**
         * Copies mInitLoc and sets x and y, so every node carries the loaded building and floor.
         */
        NavNode MapNode2NavNode(MapInfo.Node n) {
            NavNode nn = new NavNode();
            nn.location = mInitLoc.clone();
            nn.location.setX(n.x);
            nn.location.setY(n.y);
            return nn;
        }
    }
    
    /**
     * Default gesture actions, each replaced by mListenerOnGesture when that is set; fling and
     * scroll are always handled here.
     */
    class InnerGestureListener extends GestureDetector.SimpleOnGestureListener {
        InnerTouchListener mTouchListener;
        public InnerGestureListener(InnerTouchListener touchListener) {
            mTouchListener = touchListener;
        }
        @Override
        public boolean onDown(MotionEvent e) {
            return mListenerOnGesture != null ? mListenerOnGesture.onDown(e) : false;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,  
                float velocityX, float velocityY) { 
            animatedDraggingThread.startDragging(velocityX, velocityY, e1.getX(), e1
                    .getY(), e2.getX(), e2.getY());
            return true;
        }
        
        @Override
        public void onLongPress(MotionEvent e) {
            // Ignores a long press while two fingers are down for a pinch.
            if(mTouchListener.ignoreGestureEvent())
                return;
            if(mListenerOnGesture != null)
                mListenerOnGesture.onLongPress(e);
            else {
                // Default long-press action: pick the POI at the pressed point.
                int x = Math.round(e.getX()), y = Math.round(e.getY());
                setPOIonScreen(new Point(x, y));
            }
        }
        
        /**
         * Clears the Dragging bit 5 s after the last scroll, so following the route can re-centre
         * the map again.
         */
        Runnable mStopScroll = new Runnable() {
            public void run() {
                mData.mMode &= ~Mode.Dragging;
            };
        };
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            // Removing before posting restarts the 5 s timer on every scroll event.
            MapView.this.removeCallbacks(mStopScroll);
            MapView.this.postDelayed(mStopScroll, 5000);
            mData.mMode |= Mode.Dragging;
            // distanceX is the previous minus the current position, so moving a finger left gives
            // a positive value and the content follows the finger.
            moveToScreen(distanceX, distanceY);
            return true;
        }
        @Override
        public void onShowPress(MotionEvent e) {
            if(mListenerOnGesture != null)
                mListenerOnGesture.onShowPress(e);
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if(mListenerOnGesture != null)
                return mListenerOnGesture.onSingleTapUp(e);
            setPOI(null);
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(mListenerOnGesture != null)
                return mListenerOnGesture.onDoubleTap(e);
            // Default double tap: double the zoom, pinned at the tapped point.
            zoomIn(new Point((int)e.getX(), (int)e.getY()));
            return true;
        }
    }
    
    /**
     * Pinch zoom: the midpoint of the two fingers and the map point under it are pinned at the
     * start, and the zoom is the start zoom times the ratio of finger distances. Example: fingers
     * start 200 px apart at zoom 2 and move to 300 px, giving zoom 3.
     */
    class InnerMultiTouchListener implements MultiTouchDetector.MultiTouchListener {
        private PointF pinnedPointOfMap;
        private Point pinnedPointOfScreen;
        private float startZoom = 1;
        private float startDistance = 0;
        @Override
        public void onZoomStarted(float x1, float y1, float x2, float y2) {
            float dx = x2 - x1;
            float dy = y2 - y1;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            startDistance = d;
            pinnedPointOfScreen = new Point((int)((x1+x2)/2), (int)((y1+y2)/2));
            pinnedPointOfMap = MapUtil.screenPoint2Map(getMapVisibleArea(), getViewUsedArea(), pinnedPointOfScreen);
            startZoom = getZoomLevel();
        }
        @Override
        public void onZooming(float x1, float y1, float x2, float y2) {
            float dx = x2 - x1;
            float dy = y2 - y1;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            float zoomLevel = (d / startDistance) * startZoom;
            zoom(zoomLevel, pinnedPointOfScreen, pinnedPointOfMap);
        }
        @Override
        public void onZoomEnded() {
        }
        @Override
        public void onZoomEnded(float x1, float y1, float x2, float y2) {
            // Applies the final finger positions as one last zoom step.
            onZooming(x1, y1, x2, y2);
        }
    }
    
    /**
     * Each touch first stops a fling; the UI mask leaves routing running. The multi-touch detector
     * sees events first, and the gesture detector gets them only outside multi-touch mode. With no
     * map loaded, touches are ignored and false is returned.
     */
    class InnerTouchListener implements View.OnTouchListener {
        private GestureDetector mGestureDetctor;
        private MultiTouchDetector mMultiTouchDetector;
        public InnerTouchListener() {
            mGestureDetctor = new GestureDetector(MapView.this.getContext(), new InnerGestureListener(this));
            mMultiTouchDetector = new MultiTouchDetector(MapView.this.getContext(), new InnerMultiTouchListener());
        }
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            if(isMapReady()) {
                animatedDraggingThread.stopAnimating(AnimateThread.AT_AllUIOperations);
                if(mMultiTouchDetector.onTouchEvent(event) || mMultiTouchDetector.isInMultiTouchMode())
                    ret = true;
                else if(mGestureDetctor.onTouchEvent(event))
                    ret = true;
            }
            return ret;
        }
        /**
         * InnerGestureListener uses this to drop long presses during a pinch.
         */
        public boolean ignoreGestureEvent() {
            return mMultiTouchDetector.isInMultiTouchMode();
        }
    }
    /**
     * Notified by the innerFire methods; onFloorChanged gets null ids after setMap.
     */
    public static interface MapChangedListener extends EventListener{
        void onFloorChanged(String buildingId, String floorId);
        void onZoomChanged(float zoomLevel);
        void onVisibleAreaChanged(RectF area, Rect usedArea);
    }
    /**
     * The POI is null when a pick cleared it.
     */
    public static interface PoiChangedListener extends EventListener{
        void onPoiChanged(Poi poi, Point ptScreen);
    }
}
