/*
 * Shows a floor map of the current mall's building and marks the parking space found by the plate
 * lookup. onCreate reads the map id and mall data from the application's MallInfo and the floor
 * and space from the intent extras. setupViews then builds the title and wires the buttons, and
 * setupMapView loads the floor, configures location, icons and colours, and registers listeners.
 * The buttons zoom, request one location fix, or switch continuous navigation on and off, and the
 * last two act only when the Wi-Fi check passes.
 */
package com.brinotra.activity.park;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.config.Config;
import com.brinotra.entity.MallInfo;
import com.brinotra.locate.Poi;
import com.brinotra.svg.SVG.Area;
import com.brinotra.util.Common;
import com.brinotra.widget.MapView;
import com.garvotro.api.GarvoTroLocationOption;

public class ParkPlateGetCarMapActivity extends HandlerActivity  implements View.OnClickListener {

	private String mapBid;// 地图编号
	private String mallId; // 商场编号
	private String mallName; // 商场名称
	private String mallAddress; // 商场地址
	
	/**
	 * Extras from the plate lookup; floorId becomes the floor key "F" + id, and parkId selects the
	 * space to mark.
	 */
	private String parkId,floorId,floorName;
	
	/** 返回按钮*/
	private LinearLayout btnBack;
	/** 标题文字*/
	private TextView txtTitle;
	/** 定位按钮*/
	private ImageButton btnLoc;
	/** 放大按钮*/
	private ImageButton btnZoomIn;
	/** 缩小按钮*/
	private ImageButton btnZoomOut;
	/** 追踪*/
	private ToggleButton btnTrace;
	
	/** 地图控件*/
	private MapView mMapView;

	/**
	 * Kept in a final field so the listener object lives as long as the activity, whatever kind of
	 * reference the map event keeps.
	 */
	final MapView.MapChangedListener mMapViewMapChangedListener = new MapView.MapChangedListener() {

		@Override
		public void onFloorChanged(String szBuildingId, String szPrimitiveId) {

		}

		@Override
		public void onZoomChanged(float scale) {
			Log.v("MapSdkTest", "onZoomChanged: level=" + scale);
		}

		@Override
		public void onVisibleAreaChanged(RectF mapVisibleArea,
				Rect screenUsedArea) {

			// Converts the fixed map point (10,10) to screen pixels after each view change and
			// logs where it now appears.
			PointF ptMap = new PointF();
			ptMap.x = 10;
			ptMap.y = 10;
			Point ptScreen = mMapView.mapPoint2Screen(ptMap);
			Log.v("MapSdkTest", "onVisibleAreaChanged: ("
					+ ptScreen.x + "," + ptScreen.y + ")");
		}
	};

	final MapView.PoiChangedListener mMapViewPoiChangedListener = new MapView.PoiChangedListener() {

		@Override
		public void onPoiChanged(Poi poi, Point screentLoc,
				MapView.PoiChangeMode changeMode) {

		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_plategetcarmap);
		
		MallInfo mi = BrinotraApplication.getInstance().mallInfo;
		mapBid = mi.getMapId();
		mallId = mi.getMid();
		mallName = mi.getName();
		mallAddress = mi.getAddress();
		
		Intent intent = getIntent();
		floorId = intent.getStringExtra("floorId");
		floorName = intent.getStringExtra("floorName");
		parkId = intent.getStringExtra("parkId");
		
		setupViews();
		setupMapView();
	}
	
	/** 初始化按钮*/
	private void setupViews()
	{
		/** 返回按钮*/
		btnBack = (LinearLayout)findViewById(R.id.new_back);
		txtTitle = (TextView)findViewById(R.id.text);
		// For floorName "B1" and parkId "A12" the title reads "停车场(B1/A12)"; a missing extra is
		// printed as "null".
		String strTitle = String.format("停车场(%s/%s)", floorName,parkId);
		txtTitle.setText(strTitle);
		
		btnLoc =(ImageButton) findViewById(R.id.btn_loc);
		btnZoomIn = (ImageButton) findViewById(R.id.btn_zoomin);
		btnZoomOut = (ImageButton) findViewById(R.id.btn_zoomout);
		btnTrace = (ToggleButton) findViewById(R.id.btn_trace);
		
		btnBack.setOnClickListener(this);
		btnLoc.setOnClickListener(this);
		btnZoomIn.setOnClickListener(this);
		btnZoomOut.setOnClickListener(this);
		btnTrace.setOnClickListener(this);
	}

	@Override
	public void getResult(Message msg) {
		
	}
	
	protected void setupMapView() {
		// 取得MapView控件引用
		mMapView = (MapView) findViewById(R.id.mapView);
	
		/**加载地图以及停车场*/
		if(parkId == null || "".equals(parkId))
		{
			// With no space id only the floor is loaded; for floorId "2" the floor key is "F2".
			mMapView.loadBuilding(mapBid, String.format("F%s",floorId));
		}
		else
		{
			mMapView.loadBuilding(mapBid, String.format("F%s",floorId),parkId);
		}

		// wifiPix接口配置
		GarvoTroLocationOption servopt = new GarvoTroLocationOption.Builder()
				.scanInterval(200).scanMaxCount(7).measureValue(6.0)
				.notifyMillis(800).setActiveMode(true).filterMode(913)
				.baseUrl("http://203.0.113.10:88/").build();
		// Location options are built once and given to the map before the shared location manager
		// is attached.
		mMapView.setLocationOptions(servopt);

		mMapView.setLocationManager(BrinotraApplication.getInstance().locManager);

		// 定位图标
		mMapView.setImageOfLoc(R.drawable.icon_loc_normal);
		// POI图标
		mMapView.setImageOfPoi(R.drawable.icon_loc_poi);

		// 地图相关配色设置
		Config.MapViewBackgroundColor = Color.WHITE;
		// These are static Config fields, so the colours apply to every map drawing that reads
		// them, not only this screen.
		Config.MapViewHighlightBorderColor = Color.parseColor("#CD5C5C");
		Config.MapViewPrimitiveNameColor = Color.BLACK;
	
		// 自定义绘制地图区域形状
		mMapView.setAreaDrawer(new MyAreaDrawer());
		// 注册POI与地图变化事件
		mMapView.getPoiChangedEvent().addWeakRef(mMapViewPoiChangedListener);
		mMapView.getMapChangedEvent().addWeakRef(mMapViewMapChangedListener);
		// Gestures on the map go to InnerGestureListener, whose single-tap handler returns true to
		// mark the tap as consumed.
		mMapView.setOnGestureListener(new InnerGestureListener());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_loc:
			// 请求下一次定位结果
			if (Common.checkWifiisOpenShowAlert(this)) {
				// A location fix is requested only when the Wi-Fi check passes.
				mMapView.requestLocation();
			}
			break;
		case R.id.btn_zoomin:
			mMapView.zoomIn();
			break;
		case R.id.btn_zoomout:
			mMapView.zoomOut();
			break;
		case R.id.new_back:
			finish();
			break;
		case R.id.btn_trace:
			// If the toggle is switched on with Wi-Fi off it is reset, so it never shows tracking
			// as on without a navigation request.
			if (btnTrace.isChecked() && !Common.checkWifiisOpenShowAlert(this)) {
				btnTrace.setChecked(false);
			}
			else
			{
				// The toggle's checked state is passed directly: on starts navigation and off
				// stops it.
				if (btnTrace.isChecked()) {
					mMapView.requestNavigation(true);
				} else {
					mMapView.requestNavigation(false);
				}
			}
			break;
		default:
			break;
		}
	}

	class InnerGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int x = Math.round(e.getX());
			int y = Math.round(e.getY());
			return true;
		}
	}

	/**
	 * Fills highlighted areas of type "merchant" with an opaque light blue; it draws nothing for
	 * any other area.
	 */
	static class MyAreaDrawer extends MapView.DefaultAreaDrawer {
		@Override
		public void drawShape(Canvas c, Area area, float scale) {
			if (area.highlight && area.type.equals("merchant")) {
				Paint paint = new Paint();
				int caeEntrance = Color.argb(255, 153, 210, 227);
				paint.setColor(caeEntrance);
				paint.setStyle(Paint.Style.FILL);
				c.drawPath(area.path, paint);

			}

		}
	}
}
