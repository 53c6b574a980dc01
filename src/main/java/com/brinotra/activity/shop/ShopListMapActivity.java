/*
 * Shows a mall's indoor map with a floor picker, a nearby-facility filter, search entry and zoom,
 * locate and follow controls. onCreate reads the sid, floor and floorname extras and builds the
 * views. If the mall has a map id, it loads the building and requests the floor list, whose reply
 * reaches mHandler and getMallFloorResult; that fills mfloorData, settles the starting floor and
 * sets the floor label. floorId and floorname are shared by the floor-list click, the map's
 * floor-changed callback and the server reply, and the list button hands them to ShopListActivity.
 * Both pop-up panels share one pointer triangle, and Back closes an open panel before leaving.
 */
package com.brinotra.activity.shop;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.activity.search.SearchActivity;
import com.brinotra.config.AppContext;
import com.brinotra.config.Config;
import com.brinotra.locate.Poi;
import com.brinotra.svg.SVG.Area;
import com.brinotra.util.Common;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.MapView;
import com.brinotra.widget.MapView.DefaultAreaDrawer;
import com.brinotra.widget.MapView.MapChangedListener;
import com.brinotra.widget.MapView.PoiChangeMode;
import com.brinotra.widget.MapView.PoiChangedListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopListMapActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageButton btnZoomIn, btnZoomOut, btnLocal;
	private ToggleButton btnTrace;
	
	private MapView mMapView;
	private String mapBid;
	 private LinearLayout btnBack,btnList;
	private View mSearchCon;
	
	public TextView  txt_floor,txt_public;
	private LinearLayout  public_item,floor_item;
	public LinearLayout  btnQueryfloor,btnQueryPublic;
	
	/**
	 * Shop id from the intent, 0 when absent; only values above 0 are passed as the third
	 * loadBuilding argument.
	 */
	private int sid = 0;
	private String floorname="";	
	/**
	 * Floor number without its "F" prefix; map floor ids are built as "F" + floorId, and it is
	 * null when the intent has no floor extra.
	 */
	private String floorId = "";
	
	public   ListView   mListViewFloor;   
	/**
	 * The same array instance the adapter was built on, so rows appended to it show after
	 * notifyDataSetChanged; replacing the reference would detach it from the list.
	 */
	public JSONArray mfloorData;
	public  ShopFloorAdapter floorAdapter;
	
	public RadioGroup shopPublicGroup;
	public View shopPublicCon,shopfloorCon;
	
	private ImageView triangle;
	private FrameLayout fra;

	
	private LoadingView mLoadingView;

	private ImageView voice;
	public TextView searchTxt;
	
	
	public final int MSG_Locate = 1;
	/**
	 * The what code WebAPI posts back to mHandler when the floor list arrives.
	 */
	public final int GET_MALLFLOORLIST = 2;
	
	private boolean mWaitingLocateResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppContext.init(this.getApplicationContext(), 10001, "your-app-key");
		
		setContentView(R.layout.shop_shoplistmap);

		Intent intent = getIntent();
		sid = intent.getIntExtra("sid", 0);
		
		// getStringExtra gives null for missing extras, which setupMapView and getMallFloorResult
		// treat like an empty floor id.
		floorId = intent.getStringExtra("floor");
		floorname = intent.getStringExtra("floorname");

		Common.println("sid:"+sid+":floor:"+floorname);
	
		
		// Runs before the map-id check, so the back, list and search controls work even on a mall
		// without a map.
		setupViews();
		
		mapBid = BrinotraApplication.getInstance().mallInfo.getMapId();
		
		// A missing, empty or negative map id means there is no indoor map. onCreate returns here,
		// so the map view never loads a building (its buttons do nothing) and the floor list is
		// never requested.
		if( mapBid==null || "".equals(mapBid) || Integer.valueOf(mapBid)<0 )
		{
		   Toast.makeText(ShopListMapActivity.this, "抱歉，此商场暂无室内地图。", Toast.LENGTH_SHORT).show();
		   return;
		}
		
	    // The map starts on the requested floor (or F0) before the floor names arrive;
	    // getMallFloorResult views or loads that floor again once the list is known.
	    setupMapView();
	    getMallFloorList();
	    
	}

  
	
	protected void setupViews() {
		mSearchCon = findViewById(R.id.shoplist_searchCon);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		btnBack=(LinearLayout)findViewById(R.id.new_back);
		btnList=(LinearLayout)findViewById(R.id.search_right);
		btnList.setVisibility(View.VISIBLE);
		TextView btnText =(TextView) findViewById(R.id.search_right_text);
		btnText.setText("列表");
		// 8 is the value of View.GONE.
		findViewById(R.id.red_line).setVisibility(8);
		
		btnTrace = (ToggleButton) findViewById(R.id.btn_trace);
		btnLocal = (ImageButton) findViewById(R.id.btn_loc);
		btnZoomIn = (ImageButton) findViewById(R.id.btn_zoomin);
		btnZoomOut = (ImageButton) findViewById(R.id.btn_zoomout);
		mMapView = (MapView) findViewById(R.id.mapView);
		voice = (ImageView) findViewById( R.id.new_voice);
		triangle = (ImageView)findViewById(R.id.triangle);
		fra = (FrameLayout)findViewById(R.id.fra);
		
		
	    txt_floor = (TextView)findViewById(R.id.txt_floor);
	    btnQueryfloor = (LinearLayout)findViewById(R.id.shoplist_searchfloorcon);
	    floor_item = (LinearLayout)findViewById(R.id.floor_items);
	    
	    shopfloorCon = findViewById(R.id.shoplist_shopfloorcon);
        mListViewFloor = (ListView) findViewById(R.id.shopfloor);
		mfloorData=new JSONArray();
		floorAdapter=new ShopFloorAdapter(this,mfloorData,R.layout.common_shopfloor_item);
		mListViewFloor.setAdapter(floorAdapter);
		// Picking a different floor stops follow mode, switches the map to "F" + ID and resets the
		// facility filter; picking the floor already shown only closes the panel.
		mListViewFloor.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				 try {
					 JSONObject floormodel = mfloorData.getJSONObject(position);
					 String floorName=floormodel.getString("Name");
					 // optString yields "" when ID is missing, which would give the floor id "F".
					 floorId = floormodel.optString("ID");
					
					 shopfloorCon.setVisibility(View.GONE);
					 if( !txt_floor.getText().toString().equals(floorName)  )
					 {
							if( btnTrace.isChecked())
							{
								btnTrace.setChecked(false);
								mMapView.requestNavigation(false);
								Toast.makeText(ShopListMapActivity.this, "切换楼层，系统将关闭跟随功能！", Toast.LENGTH_SHORT).show();
							}
							
							triangle.setVisibility(View.INVISIBLE);
							txt_floor.setText( floorName );  
							
							floorname = floorName;
							
					        mMapView.viewMap( mapBid, String.format("F%s", floorId ));
					        
					        txt_public.setText("附近的");
						    // clearCheck notifies the listener below with -1, which takes its last
						    // branch and removes any highlight.
						    shopPublicGroup.clearCheck();
							
					 }
					 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		
	    public_item = (LinearLayout)findViewById(R.id.public_item);
		btnQueryPublic = (LinearLayout)findViewById(R.id.shoplist_nearpubliccon);
		txt_public = (TextView)findViewById(R.id.txt_nearpublic);
		shopPublicCon = findViewById(R.id.shoplist_nearpublicalert);
		shopPublicGroup = (RadioGroup)findViewById(R.id.rd_public_group);
		// Maps each facility radio button to a primitive type and label; any other id, including
		// -1 from clearCheck, means no type.
		shopPublicGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
           {
                public void onCheckedChanged(RadioGroup group, int checkedId) 
                {
                	String type = null;  
                	String typeTxt = "附近的";
                	
                	triangle.setVisibility(View.INVISIBLE);
                	if (checkedId == R.id.rd_public_elevator) 
                	{
				 		type = "elevator";  
				 		typeTxt = "附近电梯";
                	}
                	else if (checkedId == R.id.rd_public_escalator) 
                	{  
				 		type = "escalator";
				 		typeTxt = "附近扶梯";
                	}
                	else if (checkedId == R.id.rd_public_stair) 
                	{
				 		type = "stair";
				 		typeTxt = "附近楼梯";
                	}
                	else if (checkedId == R.id.rd_public_toilet) 
                	{
				 		type = "toilet";
				 		typeTxt = "附近洗手间";
				    } 
				    else 
				    {  
				 		type = null; 
				 		typeTxt = "附近的";
                    } 
                    
				    // Called first with null and then with the chosen type; when no type is
				    // chosen, both calls pass null.
				    mMapView.highlightPirmitive(null);
                    mMapView.highlightPirmitive(type);
                    
                    txt_public.setText(typeTxt);
                    
                    hideAllAlertCon();
                } 
            });
	
		
		searchTxt=(TextView)findViewById(R.id.new_text);
		searchTxt.setHint("搜索商户名称或品牌...");

		
		btnList.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnTrace.setOnClickListener(this);
		btnLocal.setOnClickListener(this);
		btnZoomIn.setOnClickListener(this);
		btnZoomOut.setOnClickListener(this);
		voice.setOnClickListener(this);
		searchTxt.setOnClickListener(this);
		btnQueryPublic.setOnClickListener(this);
		btnQueryfloor.setOnClickListener(this);

		// setOnClickListener makes a view clickable even with a null listener, so taps on the open
		// panels are consumed instead of reaching the views behind them.
		shopPublicCon.setOnClickListener(null);
		shopfloorCon.setOnClickListener(null);
		
	}

	
	/**
	 * Loads "F0" when no floor was given, otherwise "F" + floorId, adding sid when it is above 0.
	 * Then sets the location source, markers, global colours, area drawer, listeners and tap
	 * handling.
	 */
	protected void setupMapView() {
		if( floorId==null || "".equals(floorId)  )
	    {
	 	    mMapView.loadBuilding( mapBid, "F0");
	    }
	    else
	    {
	    	if( sid > 0 )
	    	   mMapView.loadBuilding( mapBid, String.format("F%s", floorId ), String.valueOf( sid));
	    	else
	    		mMapView.loadBuilding( mapBid, String.format("F%s", floorId ) );
	    }
		
		mMapView.setLocationManager( BrinotraApplication.getInstance().locManager);
		mMapView.setImageOfLoc(R.drawable.icon_loc_normal);
		mMapView.setImageOfPoi(R.drawable.icon_loc_poi);
		// These Config fields are static, so the colours apply to every map view in the process.
		Config.MapViewBackgroundColor = 0xFFFFFFFF;
		Config.MapViewHighlightBorderColor = Color.parseColor("#CD5C5C");
		Config.MapViewPrimitiveNameColor = Color.BLACK;
		mMapView.setAreaDrawer( new MyAreaDrawer());
		
		// The listeners are final fields of the activity, so they stay reachable as long as the
		// activity does.
		mMapView.getPoiChangedEvent().addWeakRef(mMapViewPoiChangedListener);
		
		mMapView.getMapChangedEvent().addWeakRef(mMapViewMapChangedListener);
		
		mMapView.setOnGestureListener(new InnerGestureListener());
	}
	
	final MapChangedListener mMapViewMapChangedListener = new MapChangedListener() {

		@Override
		public void onFloorChanged(String buildingId, final String floorId) {
			// Posted to mHandler, which was created on the main thread with the activity, so the
			// label update runs there.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// For example, "F3" gives 3: floorId becomes "3" and the label takes the Name
					// of the row whose ID is 3, or "" if the list has not loaded or has no such
					// row.
					int iFloorId = Integer.parseInt(floorId.replace("F", ""));
					ShopListMapActivity.this.floorId = iFloorId+"";
					String strFloorName = "";
					for (int i=0; i<mfloorData.length(); ++i) {
						JSONObject obj = mfloorData.optJSONObject(i);
						if (obj != null && obj.optInt("ID") == iFloorId) {
							strFloorName = obj.optString("Name");
							break;
						}
					}
					floorname = strFloorName;
					txt_floor.setText(strFloorName);				
				}
			});
		}

		@Override
		public void onZoomChanged(float zoomLevel) {
			Log.v("BrarebexSdkTest", "onZoomChanged: level=" + zoomLevel);
		}

		@Override
		public void onVisibleAreaChanged(RectF mapVisibleArea, Rect screenUsedArea) {
			// 获取10，10这个地图坐标点对应的屏幕坐标点
			PointF ptMap = new PointF();
			ptMap.x = 10;
			ptMap.y = 10;
			Point ptScreen = mMapView.mapPoint2Screen(ptMap);
			Log.v("BrarebexSdkTest", "onVisibleAreaChanged: (" + ptScreen.x + "," + ptScreen.y + ")");
		}
		
	};
	
	final PoiChangedListener mMapViewPoiChangedListener = new PoiChangedListener(){
        /**
         * POI被选中或取消被选时触发
         */
		@Override
		public void onPoiChanged(Poi poi, Point screenPoint, PoiChangeMode ChangeMode) {
			// The event fires on selection and on deselection; only a non-null POI with a screen
			// point is acted on.
			if( poi != null && screenPoint != null ) {
				final String shopType = "merchant";
				// Only merchant POIs with a shop id open the detail screen (a parking space's id
				// is its name). The POI's business id is passed as the integer sid.
				if(poi.getPrimitiveType().equals(shopType) && poi.getPrimitiveBizID().matches("\\d+")){
					String sid = poi.getPrimitiveBizID();
					String BuildingId = poi.getBuildingId();
					String FloorId = poi.getFloorId();
					Intent intent = new Intent(ShopListMapActivity.this, ShopDetailsActivity_v2.class);
					intent.putExtra("sid", Integer.parseInt(sid));
					ShopListMapActivity.this.startActivity(intent);
				}
			}
		}		
	};
	
	

	/**
	 * Places the triangle centred under the given button and just above fra. For example, a button
	 * at x=200 and 100 wide with a 20-wide triangle gives left = 200 + 50 - 10 = 240. right and
	 * bottom are the distances from that point to the screen's right edge and from fra to the
	 * bottom.
	 */
	private void setViewCoordinate(View view) {
		triangle.setVisibility(View.VISIBLE);
		int[] viewLocation = new int[2];
		view.getLocationInWindow(viewLocation);
		int[] frameLocation = new int[2];
		fra.getLocationInWindow(frameLocation);
		
		
		int x = viewLocation[0];
		int y = fra.getTop()-triangle.getHeight();
		
		x = x+(view.getWidth()/2-triangle.getWidth()/2);
		
		int left = x;
    	int top = y;
    	int right = Common.getWidth(this) - left;
    	int bottom = Common.getHeight(this)-frameLocation[1];
    	
    	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)triangle.getLayoutParams();
		lp.width = triangle.getWidth();
		lp.height = triangle.getHeight();
		lp.setMargins(left, top, right, bottom);
		triangle.setLayoutParams(lp);
		
		Common.println("left:"+left+":top:"+top+":right:"+right+":bottom:"+bottom+":x:"+x+":y:"+y+":width:"+Common.getWidth(this)+":height:"+Common.getHeight(this) + ":::::::" + lp.width + "::" + triangle.getWidth());
	}
	
	@Override
	public void onClick(View v) {
		// Closes the soft keyboard before handling any click.
		SystemInfoUtil.closeBoard(this);
		if( v.getId() == R.id.new_back)
			finish();
		else if(v.getId()==R.id.search_right){
			Intent intent = new Intent(this, ShopListActivity.class);
			// With CLEAR_TOP, an existing ShopListActivity in the task is brought forward with the
			// activities above it finished, and it receives the current floor.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("floor", floorId);
			intent.putExtra("floorname", floorname);
			startActivity(intent);
		}
		else if( v.getId() == R.id.btn_trace )
		{
			trace_click();
		}
		else if( v.getId() == R.id.btn_zoomin )
		{
			zoomin_click();
		}
		else if( v.getId() == R.id.btn_zoomout )
		{
			zoomout_click();
		}
		else if( v.getId() == R.id.btn_loc )
		{
			locationButtonClick();
		}
		else if(v.getId() == R.id.shoplist_searchfloorcon)
		{
			// The triangle is positioned first, then the floor panel toggles; opening it closes
			// the other panel through hideAllAlertCon.
			setViewCoordinate(btnQueryfloor);
			if( shopfloorCon.isShown() )
			{
				triangle.setVisibility(View.GONE);
				shopfloorCon.setVisibility(View.GONE);
			}
			else
			{
				hideAllAlertCon();
				
				triangle.setVisibility(View.VISIBLE);
				shopfloorCon.setVisibility(View.VISIBLE);
			}
			
			// Drawable alpha runs from 0 to 255, so 80 makes the background mostly transparent.
			floor_item.getBackground().setAlpha(80);
		}
		else if(v.getId() == R.id.shoplist_nearpubliccon)
		{
			setViewCoordinate(btnQueryPublic);
			if( shopPublicCon.isShown() )
			{
				triangle.setVisibility(View.GONE);
				shopPublicCon.setVisibility(View.GONE);
			}
			else
			{
				hideAllAlertCon();
				
				triangle.setVisibility(View.VISIBLE);
				shopPublicCon.setVisibility(View.VISIBLE);
			}
			
			public_item.getBackground().setAlpha(80);
		}
		else if(v.getId()==R.id.new_voice){
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("str", searchTxt.getText().toString());
			intent.putExtra("hint", "搜索商户名称或品牌...");
			intent.putExtra("speak", "open");
			intent.putExtra("type", 3);
			// Same as the text search below, plus speak=open.
			startActivityForResult(intent, 1);
		}
		else if(v.getId()==R.id.new_text){
			hideAllAlertCon();
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("str", searchTxt.getText().toString());
			intent.putExtra("hint", "搜索商户名称或品牌...");
			intent.putExtra("type", 3);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Returns whether either panel was showing before both are hidden, so onKeyDown can consume
	 * Back only when it actually closed something.
	 */
	protected boolean hideAllAlertCon() {
		boolean ret = (shopfloorCon.isShown() || shopPublicCon.isShown());
		shopfloorCon.setVisibility(View.GONE);
		shopPublicCon.setVisibility(View.GONE);
		return ret;
	}
	
	/**
	 * 地图定位按钮点击事件
	 */
	public void locationButtonClick()
	{
		// 先开启WIFI
		if( Common.checkWifiisOpenShowAlert(this))
		{
			mMapView.requestLocation();	
		}
	}
	
	/**
	 * 地图跟随按钮点击事件
	 */
	public void trace_click()
	{
		// 先开启WIFI
		if( btnTrace.isChecked() && Common.checkWifiisOpenShowAlert(this)== false)
		{
			btnTrace.setChecked( false );
			return;
		}
		
		// 开启跟随
		if( btnTrace.isChecked())
		{
			mMapView.requestNavigation(true);
		}
		else
		{
			mMapView.requestNavigation(false);
		}
	}
	
	/**
	 * 地图放大按钮点击事件
	 */
	public void zoomin_click()
	{
		mMapView.zoomIn();
	}
	
	/**
	 * 地图缩小按钮点击事件
	 */
	public void zoomout_click()
	{
		mMapView.zoomOut();
	}
	
	
	/**
	 * Sends an empty parameter list; WebAPI posts the reply to mHandler with what
	 * GET_MALLFLOORLIST and the body under "str".
	 */
	public void getMallFloorList()
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		WebAPI api = new WebAPI(this);
		api.postData(GET_MALLFLOORLIST,mHandler,"http://api.floorplan.example/mall/Getfloorlist",list);
	}
	
	 /**
	  * Expects an object with "m" equal to 1, a row array "d" and a floor name "f". Rows are
	  * appended to mfloorData. Without a floor id, "f" becomes the label, floorId becomes "0" and
	  * F0 is viewed; otherwise the intent's floorname is kept and the building is loaded with the
	  * same arguments as setupMapView. If m is not 1 or d is empty, nothing changes.
	  */
	 public void getMallFloorResult( String strResult )
	 {
			boolean bRet = true;
			try
			{
				JSONObject jObj = new JSONObject(strResult);
				
				bRet = (jObj.getInt("m")==1) ? true:false; 
				
				if( bRet )
				{
					JSONArray listData = jObj.getJSONArray("d");
					if( listData.length() > 0 )
					{
						for (int i=0;i<listData.length();++i)
						{
							mfloorData.put( listData.get(i) );
						}
						
						floorAdapter.notifyDataSetChanged();
						
						// A missing "f" throws here after the rows are added, leaving the label
						// unchanged.
						String floorName = jObj.getString("f");
					    
				        if( floorId==null || "".equals(floorId)  )
					    {
				    	   floorname = floorName;
				    	   floorId = "0";
					 	   mMapView.viewMap( mapBid, "F0");
					    }
					    else
					    {
					    	floorName = floorname;
					    	
					    	if( sid > 0 )
					    		mMapView.loadBuilding( mapBid, String.format("F%s", floorId ), String.valueOf( sid));
					    	else
					    		mMapView.loadBuilding( mapBid, String.format("F%s", floorId ) );
					    }
				        
				        txt_floor.setText( floorName);  

					}
				}
				
			}
			catch (JSONException e) 
			{
				// JSON errors are printed and otherwise ignored.
				e.printStackTrace();
			}
	 }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open panel and its triangle; only with no panel open does it reach
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hideAllAlertCon()) {
				triangle.setVisibility(View.INVISIBLE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}



	/**
	 * Created when the activity is constructed, on the main thread, so messages and posted
	 * runnables run on the UI thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bd = msg.getData();
			switch (msg.what) {
			case GET_MALLFLOORLIST:
				getMallFloorResult(bd.getString("str"));
				break;
			default:
				break;
			}
		}
	};



	public String strSearchText = "";
     public boolean isFirstLoad = false;
	

	
		@Override
		protected void onPause() {
			super.onPause();
			if( btnTrace.isChecked())
			{
			   btnTrace.setChecked( false );
			   mMapView.requestNavigation(false);
			}
		}

	/**
	 * Delivered only when the manifest lets the activity handle orientation changes itself; the
	 * search bar is hidden in landscape and shown in portrait.
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if( getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			mSearchCon.setVisibility(View.GONE);
		}
		else if( getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			mSearchCon.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fills highlighted merchant areas in a light blue; this override draws nothing for any other
	 * area.
	 */
	static class MyAreaDrawer extends DefaultAreaDrawer {
		@Override
		public void drawShape(Canvas c, Area area, float scale) {
			if (area.highlight) {
				if (area.type.equals("merchant")) {
					Paint paint = new Paint();
					int color = Color.argb(255, 153, 210, 227);
					paint.setColor(color);
					paint.setStyle(Paint.Style.FILL);
					c.drawPath(area.path, paint);
				}
			}
		}
	}
	
	/**
	 * Passes each single tap to the map as a rounded screen point; returning true marks the tap as
	 * handled.
	 */
	class InnerGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// 将点击的屏幕坐标交给地图选取POI
			int x = Math.round(e.getX());
			int y = Math.round(e.getY());
			mMapView.setClickPOIonScreen(new Point(x, y));
			return true;
		}

	}
	
}
