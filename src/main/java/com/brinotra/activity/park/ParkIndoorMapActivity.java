/*
 * Shows where the user's car is parked on an indoor map and lets them mark the car as collected.
 * On creation it posts the parking-log id to a details URL. The reply comes back through getResult
 * and fills in the floor, position and park time. It also starts a once-a-minute elapsed-time
 * refresh and only then builds the map view. The zoom, tracking and locate buttons act on that map
 * and do nothing while it is still null. The collect button posts the same id to a leave URL and,
 * on success, opens the parking list activity and closes this screen.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.activity.user.MyParkingListActivityV2;
import com.brinotra.config.AppContext;
import com.brinotra.config.Config;
import com.brinotra.entity.MallInfo;
import com.brinotra.locate.Poi;
import com.brinotra.svg.SVG.Area;
import com.brinotra.util.Common;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.MapView;
import com.brinotra.widget.MapView.DefaultAreaDrawer;
import com.brinotra.widget.MapView.MapChangedListener;
import com.brinotra.widget.MapView.PoiChangeMode;
import com.brinotra.widget.MapView.PoiChangedListener;
import com.garvotro.api.GarvoTroLocationOption;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkIndoorMapActivity extends HandlerActivity implements OnClickListener {
	
	/**
	 * These are the message what-codes passed to WebAPI.postData, so getResult can tell the leave
	 * reply (2) from the details reply (1).
	 */
	public final int LEAVE_PARK = 2;
	public final int MYPARK_LOG = 1;
	
	private MapView mMapView;
	private ImageButton btnLocal;
	private ToggleButton btnTrace;
	private ImageButton btnZoomIn;
	private ImageButton btnZoomOut;
	private LinearLayout btnBack;
	private TextView txtTitle;
	private View vParkInfoCon;
	
	/**
	 * These are filled from the details reply. setupMapView reads floorId, indoorX, indoorY and
	 * parkId, so it must run only after myParkLogResult has set them.
	 */
	private String floorName;
	private String floorId;
	private double indoorX;
	private double indoorY;
	private String parkId;
	private String mid;
	private String mapBid;
	
	private TextView txtMyLocal;
	private TextView txtParkTime;
	private TextView txtParkTimeTitle;
	private Button btnGetMyCar;
	/**
	 * Parking-log id taken from the launching intent; it is 0 when the extra is absent, and both
	 * requests send it as text.
	 */
	private int plid;
	LoadingDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppContext.init(getApplicationContext(), 10001, "YOUR_APP_KEY");
		setContentView(R.layout.park_indoormap);
		
		MallInfo mall = BrinotraApplication.getInstance().mallInfo;
		mapBid = mall.getMapId();
		mid = mall.getMid();
		plid = getIntent().getIntExtra("plid", 0);
		setupViews();
		// The map is not set up here, because it needs the floor and position that only the
		// details reply provides.
		getMyParkLogDetails();
	}
	
	private void setupViews() {
		vParkInfoCon = findViewById(R.id.myloccon);
		// Stays hidden until a successful details reply makes it visible.
		vParkInfoCon.setVisibility(View.GONE);
		txtMyLocal = (TextView) findViewById(R.id.txtmyindoorloc);
		txtParkTime = (TextView) findViewById(R.id.txtparktime);
		txtParkTimeTitle = (TextView) findViewById(R.id.txttimetitle);
		// The activity itself handles this click, and its onClick shows the timing notice.
		txtParkTimeTitle.setOnClickListener(this);
		dialog = new LoadingDialog(this);
		
		btnTrace = (ToggleButton) findViewById(R.id.btn_trace);
		btnZoomIn = (ImageButton) findViewById(R.id.btn_zoomin);
		btnZoomOut = (ImageButton) findViewById(R.id.btn_zoomout);
		
		btnBack = (LinearLayout) findViewById(R.id.new_back);
		
		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("停车场");
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnLocal = (ImageButton) findViewById(R.id.btn_loc);
		btnLocal.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				locationButtonClick();
			}
		});
		
		btnGetMyCar = (Button) findViewById(R.id.btn_getmycar);
		btnGetMyCar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				leavePark();
			}
		});
		
		btnZoomIn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				zoomin_click();
			}
		});
		btnZoomOut.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				zoomout_click();
			}
		});
		btnTrace.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				trace_click();
			}
		});
	}
	
	protected void setupMapView() {
		mMapView = (MapView) findViewById(R.id.mapView);
		// The floor id is prefixed with "F", so a floorId of "2" is passed as "F2"; the same
		// string is used for loadBuilding.
		mMapView.setLocationFloorNum(mapBid, String.format("F%s", floorId), indoorX,indoorY);

		// The building is loaded only when the details reply yielded a non-empty parkId.
		if (parkId !=null &&  !"".equals(parkId)) {
			mMapView.loadBuilding(mapBid, String.format("F%s", floorId), parkId);
		}

		// The options are built before setLocationOptions and paired with the location manager
		// held by the application instance.
		GarvoTroLocationOption option = new GarvoTroLocationOption.Builder()
				.scanInterval(200) //wifi扫描间隔
				.scanMaxCount(7)  //一次定位 wifi扫描次数
				.measureValue(6.0) 
				.notifyMillis(800)  //定位推送时间间隔  ms
				.setActiveMode(true)  //开启活动模式
				.filterMode(913)
				.baseUrl("http://203.0.113.10:88/")
				.build();

		mMapView.setLocationOptions(option);
		mMapView.setLocationManager(BrinotraApplication.getInstance().locManager);
		mMapView.setImageOfLoc(R.drawable.icon_loc_normal);
		mMapView.setImageOfPoi(R.drawable.icon_loc_poi);
		mMapView.setImageOfTarget(R.drawable.ico_poi_pressed);

		// These are static fields on Config, so the values stay set for any other screen that
		// reads them.
		Config.MapViewBackgroundColor = Color.WHITE; // 整个地图背景
		Config.MapViewHighlightBorderColor = Color.parseColor("#CD5C5C");
		Config.MapViewPrimitiveNameColor = Color.BLACK; // 店铺名称字体颜色

		mMapView.setAreaDrawer(new MyAreaDrawer()); // 用MyAreaDrawer代替默认的AreaDrawer

		// Both listeners are kept in final fields of this activity, which holds them for its own
		// lifetime whatever reference the event keeps.
		mMapView.getPoiChangedEvent().addWeakRef(this.mMapViewPoiChangedListener);
		mMapView.getMapChangedEvent().addWeakRef(this.mMapViewMapChangedListener);
		mMapView.setOnGestureListener(new InnerGestureListener());		
	}


	//放大
	public void zoomin_click() {
		// mMapView stays null until a successful details reply has run setupMapView.
		if (mMapView == null)
			return;
		mMapView.zoomIn();
	}
	
	//缩小
	public void zoomout_click() {
		if (mMapView == null)
			return;
		mMapView.zoomOut();
	}
	
	//跟踪
	public void trace_click() {
		// The toggle has already flipped by the time the click arrives, so it is reset to
		// unchecked when it was switched on with Wi-Fi off.
		if(btnTrace.isChecked() && !Common.checkWifiisOpenShowAlert(ParkIndoorMapActivity.this))
		{	btnTrace.setChecked(false);
			return;
		}
		// The toggle is reset so it does not show tracking as on while there is no map to track
		// on.
		if (mMapView == null) {
			btnTrace.setChecked(false);
			return;
		}
		if(btnTrace.isChecked())
			mMapView.requestNavigation(true);
		else
			mMapView.requestNavigation(false);
	}
	
	//定位
	public void locationButtonClick() {
		// When Wi-Fi is off, the check shows its alert and the method returns without requesting a
		// location.
		if(!Common.checkWifiisOpenShowAlert(ParkIndoorMapActivity.this))
			return;
		if (mMapView == null)
			return;
		mMapView.requestLocation();
	}
	
	//【取车】
	protected void leavePark(){
		// This dialog is closed in the LEAVE_PARK branch of getResult.
		dialog.progressDialogShow("数据提交中...");
		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("plid", plid + ""));
		WebAPI api = new WebAPI(ParkIndoorMapActivity.this);
		api.postData(LEAVE_PARK, handler, "https://api.mall.example/ParkLog/LeavePark", paramList);
	}
		
	//获取车辆泊车日志信息
	protected void getMyParkLogDetails(){
		dialog.progressDialogShow("加载数据中...");
		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("plid", plid + ""));
		WebAPI api = new WebAPI(ParkIndoorMapActivity.this);
		api.postData(MYPARK_LOG, handler, "https://api.mall.example/ParkLog/Details_V2", paramList);
	}
	
	//车辆泊车日志信息
	protected void myParkLogResult(String strResult) {
		// Closing the dialog first dismisses it on success, on failure and on a parse error alike.
		dialog.progressDialogClose();
		try {
			JSONObject jObj = new JSONObject(strResult);
			// optInt gives 0 when "m" is missing, so a missing flag is treated like a failure and
			// the screen and map stay unchanged.
			int success = jObj.optInt("m");
			if (success == 1) {
				JSONObject model = jObj.optJSONObject("d");
				floorId = model.optString("f");
				floorName = model.optString("d");
				// optDouble gives NaN when a coordinate is missing, and that NaN would be passed
				// on to the map as the location.
				indoorX = model.optDouble("x");// indoor
				indoorY = model.optDouble("y");
				// When non-empty, the floor name is also split on '/' and its second part becomes
				// parkId; for example "B1/P3" gives "P3".
				txtMyLocal.setText(floorName);
				// 取poi楼层编号用于定楼层停车场的范围
				if(floorName!=null && !"".equals(floorName))
					parkId = floorName.split("/")[1];
				vParkInfoCon.setVisibility(View.VISIBLE);
				final String parkTime = model.optString("pt");
				// The runnable re-posts itself with a 60000 ms delay, so the time since parking is
				// recomputed against the current time once a minute.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String leaveTime = sdf.format(new Date());
						txtParkTime.setText(Common.getTimeDifference(parkTime, leaveTime));
						handler.postDelayed(this, 1*60*1000);
					}
				});
				
				// Called last so the map sees the floor, position and parkId set above.
				setupMapView();
			}	
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "加载数据失败，请重试！", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();
		switch (msg.what) {

		case MYPARK_LOG:
			// The "str" entry of the message data holds the response body, for both request codes.
			myParkLogResult(bd.getString("str"));
			break;
			
		case LEAVE_PARK:
			dialog.progressDialogClose();
			try {
				JSONObject jObj = new JSONObject(bd.getString("str"));
				// Unlike optInt in the details path, getInt throws when "m" is missing; the catch
				// below only logs it, with no toast.
				int errCode = jObj.getInt("m");
				if(errCode == 1){
					//成功
					Intent intent = new Intent(this, MyParkingListActivityV2.class);
					//清除到指定activity为止
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// CLEAR_TOP removes any activities above an existing list activity in the
					// task, and finish closes this screen as well.
					startActivity(intent);
					finish();
				}else{
					Toast.makeText(this, "取车失败，请重试！", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		switch (viewId) {
		
		case R.id.txttimetitle:
			LoadingDialog.alertDialog(this, "提示", "由于停车场取卡时间与APP的计时时间有所不同，此数据仅供参考，实际时间以停车场公布的数据为准。", "我知道了");
			break;
		}
	}
	
    static class MyAreaDrawer extends DefaultAreaDrawer {
        /**
         * 自定义区域图例
         */
    	@Override
    	public void drawShape(Canvas c, Area area, float scale) {
    		// Only highlighted areas of type "merchant" are filled, with an opaque colour. Because
    		// super is not called, every other area gets no shape from this drawer.
    		if(area.highlight && area.type.equals("merchant")){
    			Paint p = new Paint();
    			int argb = Color.argb(0xFF, 0x99, 0xD2, 0xE3);
    			p.setColor(argb);
    			p.setStyle(Paint.Style.FILL);
    			c.drawPath(area.path, p);
    		}
    	}
    }
	
    
	class InnerGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Tap coordinates are rounded to the nearest pixel, so 10.6 becomes 11. Returning true
			// marks the tap as consumed.
			int x = Math.round(e.getX());
			int y = Math.round(e.getY());
			mMapView.setClickPOIonScreen(new Point(x, y));
			return true;
		}
	}
	
	/**
	 * The floor change is ignored; the zoom and visible-area callbacks only write log lines.
	 */
	final MapChangedListener mMapViewMapChangedListener = new MapChangedListener() {
		@Override
		public void onFloorChanged(String buildingID, String floorID) {

		}

		@Override
		public void onZoomChanged(float level) {
			Log.v("MapSdkTest", "onZoomChanged: level=" + level);
		}

		@Override
		public void onVisibleAreaChanged(RectF mapVisibleArea, Rect screenUsedArea) {
			PointF ptMap = new PointF();
			ptMap.x = 10;
			ptMap.y = 10;
			// Each visible-area change converts the fixed map point (10,10) to screen coordinates,
			// only to log it.
			Point ptScreen = mMapView.mapPoint2Screen(ptMap);
			Log.v("MapSdkTest", "onVisibleAreaChanged: (" + ptScreen.x + "," + ptScreen.y + ")");
		}
	};

	/**
	 * The listener is registered in setupMapView, but its callback does nothing.
	 */
	final PoiChangedListener mMapViewPoiChangedListener = new PoiChangedListener() {
		@Override
		public void onPoiChanged(Poi poi, Point screenPointOfPoi, PoiChangeMode ChangeMode) {

		}
	};
}
