/*
 * Lets a signed-in user mark their parking spot on a mall's indoor map and post it as a park
 * record. onCreate takes the mall's map, id, name and address from the application, and the floor
 * id and parked flag from the intent, then wires the views and installs a floor fragment. The
 * fragment's default-floor callback builds the map and registers its listeners, and its floor-list
 * callback switches floors. A map tap selects a POI whose name and coordinates land in fields that
 * saveMyParkLoc sends. The handler's getResult hands the server reply to saveMyParkLogResult.
 */
package com.brinotra.activity.park;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerFragmentActivity;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.config.Config;
import com.brinotra.entity.MallInfo;
import com.brinotra.fragment.FloorFragment;
import com.brinotra.fragment.FloorFragment.IFloorListCallBackListener;
import com.brinotra.locate.Poi;
import com.brinotra.svg.SVG.Area;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.MapView;
import com.brinotra.widget.MapView.DefaultAreaDrawer;
import com.brinotra.widget.MapView.MapChangedListener;
import com.brinotra.widget.MapView.PoiChangeMode;
import com.brinotra.widget.MapView.PoiChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkSaveMyIndoorLocActivity extends HandlerFragmentActivity implements OnClickListener {
	private MapView mMapView;

	private LinearLayout btnBack;
	private Button btnSaveLoc;
	private TextView txtTitle, txtMyLoc;
	private View vMyLocTips, vMyLocCon;
	private LoadingDialog lDialog;
	private ImageButton btnLoc, btnZoomIn, btnZoomOut;
	private View vFloorCon;

	/**
	 * Building id passed to every MapView load; onCreate treats null, empty or negative as having
	 * no indoor map.
	 */
	private String mapBid;

	private String floorName;
	private String floorId;
	private int sid;
	private String parkName;
	private String mallName;
	private String mallAddress;
	/**
	 * Map coordinates of the last POI reported by the POI listener, sent as InnerLoc; they stay 0
	 * until a POI arrives.
	 */
	private double dIndoorX, dIndoorY;

	private String mallId;
	/**
	 * Read from the intent; when true, the save button asks for confirmation before overwriting
	 * the earlier record.
	 */
	private boolean isParked = false;
	/**
	 * Request code given to postData and matched again in getResult to route the reply.
	 */
	private final int PARK_ADD = 1;
	private FloorFragment mFloorFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_savemyindoorlocation);
		MallInfo mallInfo = BrinotraApplication.getInstance().mallInfo;
		this.mapBid = mallInfo.getMapId();
		this.mallId = mallInfo.getMid();
		this.mallName = mallInfo.getName();
		this.mallAddress = mallInfo.getAddress();

		Intent intent = getIntent();
		floorId = intent.getStringExtra("floorId");
		isParked = intent.getBooleanExtra("isParked", false);

		setupViews();
		initMallFloor();
		// The null and empty checks come first so valueOf only sees a non-empty string; for
		// example "-1" shows the no-map toast.
		if ((this.mapBid == null || "".equals(this.mapBid) || Integer
				.valueOf(this.mapBid) < 0)) {
			Toast.makeText(this, "抱歉，此商场暂无室内地图。", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 设置已加载进来的view
	 */
	private void setupViews() {
		vFloorCon = findViewById(R.id.floorcon);
		// The floor list stays hidden until the title is tapped.
		vFloorCon.setVisibility(View.GONE);

		txtMyLoc = (TextView) findViewById(R.id.txtmyindoorloc);
		btnBack = (LinearLayout) findViewById(R.id.new_back);
		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.ic_bottom_default, 0);
		txtTitle.setCompoundDrawablePadding(8);
		txtTitle.setText("停车场");

		vMyLocTips = findViewById(R.id.myloccontips);
		vMyLocCon = findViewById(R.id.myloccon);
		// The spot panel stays hidden until a POI with a name is picked.
		vMyLocCon.setVisibility(View.GONE);

		btnSaveLoc = (Button) findViewById(R.id.btnsaveloc);
		btnLoc = (ImageButton) findViewById(R.id.btn_loc);
		btnZoomIn = (ImageButton) findViewById(R.id.btn_zoomin);
		btnZoomOut = (ImageButton) findViewById(R.id.btn_zoomout);
		// Set before the floors arrive, as the buttons and the floor list use it from the start.
		mMapView = (MapView) findViewById(R.id.mapView);
		lDialog = new LoadingDialog(this);

		btnBack.setOnClickListener(this);
		btnSaveLoc.setOnClickListener(this);
		btnLoc.setOnClickListener(this);
		btnZoomIn.setOnClickListener(this);
		btnZoomOut.setOnClickListener(this);
		txtTitle.setOnClickListener(this);
	}

	/**
	 * Creates the floor fragment only once and places it in the floor container; the fragment
	 * drives the map through the two callbacks below.
	 */
	private void initMallFloor() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (mFloorFragment == null) {
			mFloorFragment = new FloorFragment(
					new IFloorListCallBackListener() {

						@Override
						public void floorListCallBack(JSONObject jsonObject) {
							// User picked a floor: hide the list and load that floor as "F" plus
							// its ID, so ID "2" loads "F2". The spot panel is hidden because the
							// chosen spot belonged to the old floor.
							vFloorCon.setVisibility(View.GONE);
							Common.println(jsonObject.toString());
							floorId = jsonObject.optString("ID");
							floorName = jsonObject.optString("Name");
							mMapView.viewMap(mapBid,
									String.format("F%s", floorId));
							txtTitle.setText(String.format("%s停车场", floorName));
							vMyLocCon.setVisibility(View.GONE);
						}

						@Override
						public void dataReadyAndGetDefaultParkFloor(
								JSONObject jsonObject) {
							// The map is built and its listeners registered only here, so no POI
							// events arrive before the default floor is known.
							if (jsonObject != null) {
								floorId = jsonObject.optString("ID");
								floorName = jsonObject.optString("Name");
								txtTitle.setText(String.format("%s停车场",
										floorName));
								setupMapView();
								if (floorId != null) {
									mMapView.requestLocation();
								}
							}
						}

					});
		}
		ft.replace(R.id.floorcon, mFloorFragment, "floor");
		ft.commit();
	}

	protected void saveMyParkLoc() {
		// When the user is not logged in, nothing is sent and no dialog appears.
		if (UserUtil.isLogin(this)) {
			lDialog.progressDialogShow();
			WebAPI api = WebAPI.getInstance(this);
			LocalData ld = new LocalData(this);
			JSONObject jobj = new JSONObject();
			JSONObject locItem;
			// Park time is the device's local time in year-month-day hour:minute:second form.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				locItem = new JSONObject();
				locItem.put("X", this.dIndoorX);
				locItem.put("Y", this.dIndoorY);

				jobj.put("InnerLoc", locItem);
				jobj.put("MallID", mallId);
				jobj.put("MallName", mallName);
				jobj.put("FloorID", floorId);
				jobj.put("ParkName", mallName);
				jobj.put("Address", mallAddress);
				jobj.put("UID", ld.getUserUID());
				jobj.put("Type", "1");

				// 备注信息
				jobj.put("Desc", this.floorName + "/" + this.parkName);
				jobj.put("Photo", "");

				jobj.put("ParkTime", df.format(new Date()));
				List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
				// The whole record travels as one form field "d" holding the JSON text.
				list.add(new BasicNameValuePair("d", jobj.toString()));
				// The reply comes back later through the handler and reaches getResult under
				// PARK_ADD.
				api.postData(PARK_ADD, handler, "http://api.parkmap.example/ParkLog/Add", list);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * 停车记录添加
	 */
	private void saveMyParkLogResult(String strResult) {
		// Closed before parsing, so the dialog goes away even when the reply is not valid JSON.
		lDialog.progressDialogClose();
		JSONObject jObj;
		try {
			jObj = new JSONObject(strResult);
			if (jObj != null) {
				// An "m" value of 1 means success; optInt yields 0 for a missing plid.
				if (jObj.optInt("m") == 1) {

					int plid = jObj.optInt("plid");
					Intent intent = new Intent();
					intent.setClass(this, ParkIndoorMapActivity.class);
					intent.putExtra("plid", plid);
					startActivity(intent);
					Toast.makeText(this, "车位保存成功!", Toast.LENGTH_SHORT).show();
					// Finishing keeps Back from returning to this screen once the spot is saved.
					finish();
				} else {
					Toast.makeText(this, "车位保存失败，请重试!", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void setupMapView() {

		mMapView = (MapView) findViewById(R.id.mapView);

		// With no floor id it loads floor "F0"; a positive sid adds the spot id as a third
		// argument.
		if ((floorId == null || "".equals(floorId))) {
			mMapView.loadBuilding(mapBid, "F0");
		} else {
			if (sid > 0) {
				mMapView.loadBuilding(mapBid, String.format("F%s", floorId),
						String.valueOf(sid));
			} else {
				mMapView.loadBuilding(mapBid, String.format("F%s", floorId));
			}
		}

		mMapView.setLocationManager(BrinotraApplication.getInstance().locManager);
		mMapView.setImageOfLoc(R.drawable.icon_loc_normal);
		mMapView.setImageOfPoi(R.drawable.icon_loc_poi);
		// These are written through the Config class itself, so they remain set for any later
		// reader of Config.
		Config.MapViewBackgroundColor = Color.WHITE;
		Config.MapViewHighlightBorderColor = Color.parseColor("#CD5C5C");
		Config.MapViewPrimitiveNameColor = Color.BLACK;
		mMapView.setAreaDrawer(new MyAreaDrawer());
		// The listeners are final fields of this activity, which keeps them reachable for as long
		// as the activity is while the map holds only weak references.
		mMapView.getPoiChangedEvent().addWeakRef(mMapViewPoiChangedListener);
		mMapView.getMapChangedEvent().addWeakRef(mMapViewMapChangedListener);
		mMapView.setOnGestureListener(new InnerGestureListener());

	}

	@Override
	public void getResult(Message msg) {
		Bundle bundle = msg.getData();

		switch (msg.what) {

		case PARK_ADD:

			// The response text is stored in the message bundle under "str".
			saveMyParkLogResult(bundle.getString("str"));

			break;
		default:
			break;

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.new_back:

			finish();

			break;
		case R.id.btnsaveloc:
			// Only callback type 1 saves; any other choice drops the request.
			if (isParked) {
				LoadingDialog.alertDialogCallback(this, "提示",
						"点击确定将覆盖之前的停车记录。", "确定", "取消",
						new LoadingDialog.CallbackListener() {

							@Override
							public void callback(int type) {

								if (type == 1) {
									saveMyParkLoc();
								}
							}
						});
			} else {
				saveMyParkLoc();
			}

			break;
		case R.id.btn_loc:
			// Location is requested only when the Wi-Fi check passes.
			if (Common.checkWifiisOpenShowAlert(this)) {
				mMapView.requestLocation();
			}
			break;
		case R.id.btn_zoomin:
			mMapView.zoomIn();
			break;
		case R.id.btn_zoomout:
			mMapView.zoomOut();
			break;
		case R.id.text:
			// Tapping the title toggles the floor list.
			if (vFloorCon.isShown()) {
				vFloorCon.setVisibility(View.GONE);
			} else {
				vFloorCon.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * 手势监听器
	 */
	class InnerGestureListener extends SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// 在点击位置选取地图上的POI
			int x = Math.round(e.getX());
			int y = Math.round(e.getY());
			// The map looks for a POI at this screen point and reports it through onPoiChanged.
			mMapView.setClickPOIonScreen(new Point(x, y));
			return true;
		}
	}

	private final MapChangedListener mMapViewMapChangedListener = new MapChangedListener() {

		@Override
		public void onFloorChanged(String buildingId, final String floorId) {
			// The title update is posted through the activity's handler instead of being made
			// directly in the callback.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Strips the "F" prefix so "F3" becomes 3, then looks up that floor's name in
					// the fragment.
					int iFloorId = Integer
							.parseInt(floorId.replace("F", ""));
					String floorName = ParkSaveMyIndoorLocActivity.this.mFloorFragment
							.getFloorNameByFloorId(iFloorId);
					txtTitle.setText(String.format("%s停车场", floorName));
				}
			});
		}

		@Override
		public void onZoomChanged(float level) {
			Log.v("MapSdkTest", "onZoomChanged: level=" + level);
		}

		@Override
		public void onVisibleAreaChanged(RectF mapVisibleArea,
				Rect screenUsedArea) {
			// Converts the fixed map point (10,10) to screen coordinates only to log them.
			PointF ptMap = new PointF();
			ptMap.x = 10.0f;
			ptMap.y = 10.0f;
			Point ptScreen = ParkSaveMyIndoorLocActivity.this.mMapView
					.mapPoint2Screen(ptMap);

			Log.v("MapSdkTest", "onVisibleAreaChanged: (" + ptScreen.x + ","
					+ ptScreen.y + ")");
		}
	};

	private final PoiChangedListener mMapViewPoiChangedListener = new PoiChangedListener() {

		@Override
		public void onPoiChanged(Poi poi, Point screenPoint,
				PoiChangeMode ChangeMode) {
			// Events that lack a POI or a screen point are ignored.
			if (poi != null && screenPoint != null) {
				poi.getPrimitiveType();
				String strName = poi.getPrimitiveName();
				// A named POI becomes the current spot and shows the spot panel; an unnamed one
				// brings back the tips.
				if (strName != null && !"".equals(strName)) {
					txtMyLoc.setText(String.format("当前车位 %s/%s", floorName,
							strName));
					poi.getFloorAlias();
					poi.getFloorId();
					parkName = strName;
					vMyLocTips.setVisibility(View.GONE);
					vMyLocCon.setVisibility(View.VISIBLE);
				} else {
					vMyLocTips.setVisibility(View.VISIBLE);
					vMyLocCon.setVisibility(View.GONE);
				}
				// Coordinates are stored whether or not the POI has a name, so a save uses the
				// last tapped point.
				dIndoorX = poi.getX();
				dIndoorY = poi.getY();
				Log.d("POI:X======",
						String.format("x:%f,y:%f", poi.getX(), poi.getY()));

			}
		}
	};

	/* 绘制地图外观的类 */
	static class MyAreaDrawer extends DefaultAreaDrawer {

		@Override
		public void drawShape(Canvas c, Area area, float zoomScale) {
			// Paints only highlighted merchant areas, using an opaque light-blue fill. Because the
			// default drawing is not called, this method gives other areas no fill.
			if (area.highlight && area.type.equals("merchant")) {
				Paint p = new Paint();
				int fillColor = Color.argb(255, 153, 210, 227);
				p.setColor(fillColor);
				p.setStyle(Style.FILL);
				c.drawPath(area.path, p);
			}
		}

	}

}
