/*
 * Shows a paged, pull-to-refresh list of restaurants that the user can narrow by cuisine, sort
 * order, extra filters and favourites, using an optional location fix. onCreate requests the
 * cuisine categories, then either takes a location fix or searches at once with the keywords
 * passed in the intent. Every reload goes through search(), which resets the popups and paging and
 * calls getSeatsData() to post the current choices. Both server replies come back on mHandler: the
 * restaurant reply fills or extends the shared list behind the adapter, and the category reply
 * replaces the array the cuisine popup shows. The chosen popup values live as tags on cuisinesTxt,
 * sequenceTxt and filter until the next request reads them.
 */
package com.brinotra.activity.dining;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.search.SearchActivity;
import com.brinotra.location.BrinotraLocationV2;
import com.brinotra.location.BrinotraLocationV2.BrinotraLocationV2Listener;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.pull.PullToRefreshBase.OnRefreshListener;
import com.brinotra.widget.pull.PullToRefreshListView;
import com.garvotro.api.entity.WPCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiningSeatsListActivity extends BaseActivity implements OnClickListener,OnScrollListener,OnRefreshListener,OnItemClickListener{
	private FrameLayout fra;
	private ListView popListView;
	private ImageButton filter;
	private ImageButton favorites;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private DiningSeatsListAdapter mAdapter;
	private ImageView triangle;
	private LinearLayout cuisines;
	private LinearLayout sequence;
	private LinearLayout back;
	private LinearLayout pop;
	private LinearLayout lin;
	public TextView searchTxt;
	public TextView cuisinesTxt;
	private TextView starAll;
	public TextView sequenceTxt;
	private View starNoData;
	private View listviewFooter;
	private View nodata;
	private View loading;
	private ImageView voice;
	/**
	 * Open/closed flags for the three dropdown popups. At most one is true after a click, and a
	 * second click on the same control closes it.
	 */
	private boolean isCuisiones = false;
	private boolean isSequence = false;
	private boolean isFilter = false;
	private LoadingView mLoadingView;
	public final int GET_RESTAURANT_LIST=1;
	public final int GET_DINNING_CATEGORY=2;
	/**
	 * 1 while the favourites star is on, 0 otherwise. It is sent as "f" and decides whether an
	 * empty first page shows the favourites overlay or the generic no-data view.
	 */
	private int isFavotitesSelect =0;
	/**
	 * Cleared when the user cancels the location dialog, so a fix that arrives later does not
	 * start a second search.
	 */
	private boolean isLocation =true;
	private LoadingDialog dialog;
	private List<JSONObject> list;
	private DiningSeatsListPOPAdapter popAdapter;
	private String keywords;
	/**
	 * 1-based page index sent as "pi". search() resets it to 1 and each scroll to the footer adds
	 * one.
	 */
	private int page =1;
	private int pageSize =10;
	/**
	 * Location values sent with every request. If no fix was taken they keep their field defaults:
	 * 0.0, 0 and null.
	 */
	private double x;
	private double y;
	private int im;
	private String cf;
	private JSONArray cuisinesJsonArray;
	Handler mHandler = new Handler(){
		// Both cases parse the JSON string the request put under "str" in the message bundle. A
		// reply with "m" equal to 1 counts as success.
		public void handleMessage(Message msg) {
			boolean is = false;
			Bundle b = msg.getData();
			String str = b.getString("str");
			switch (msg.what) {
			case GET_RESTAURANT_LIST:
				// Cleared before parsing, so a failed or malformed page still lets the next scroll
				// to the footer ask again.
				isLoadingPage = false;
				try {
					mLoadingView.setVisibility(View.GONE);
					loading.setVisibility(View.GONE);
					JSONObject json = new JSONObject(str);
					int m = json.getInt("m");
					if (m == 1) {
						is = true;
					}
					if (is) {
						if(page ==1 || isRefresh){
							// Empties the same list object the adapter holds, so page 1 or a
							// pull-to-refresh replaces the rows instead of appending to them.
							list.removeAll(list);
							isRefresh=false;
						}
						mPullToRefreshListView.onRefreshComplete();
						if(json.getJSONArray("d").length()>0){
						for (int i = 0; i < json.getJSONArray("d").length(); i++) {
							list.add(json.getJSONArray("d")
									.getJSONObject(i));
						}
						
						}else{
							// An empty "d" array ends paging for this query. On page 1 it shows
							// the favourites overlay when the star is on, and the no-data message
							// otherwise.
							hasMore = false;
							if(page ==1 && isFavotitesSelect !=1){
								mLoadingView.setNoData("美食暂无数据");
							}
							if(page ==1){
								if(isFavotitesSelect ==1){
									starNoData.setVisibility(View.VISIBLE);
								}else{
									starNoData.setVisibility(View.GONE);
									mLoadingView.setNoData("美食暂无数据");
								}
							}
						}
						mAdapter.notifyDataSetChanged();
					} else {
						mPullToRefreshListView.onRefreshComplete();
						mLoadingView.setShowLoading(false);
						CheckCallback.Toast(DiningSeatsListActivity.this, json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mPullToRefreshListView.onRefreshComplete();
					mLoadingView.setShowLoading(false);
				}
				break;
			case GET_DINNING_CATEGORY:
				try {
					JSONObject json = new JSONObject(str);
					int m = json.getInt("m");
					if (m == 1) {
						is = true;
					}
					if (is) {
						JSONArray result = json.optJSONArray("d");
						// Keeps the previous cuisine array when the reply has no "d" array or an
						// empty one.
						if(result != null && result.length()>0){
							cuisinesJsonArray =result;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			
		};
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dining_seats);
		// Views must exist before listeners are attached, and setSeatsAdapter must create mAdapter
		// before search() reaches getSeatsData, which uses it.
		getViews();
		setOnClickListener();
		getCuisinesInfo();
		setSeatsAdapter();
		keywords= getIntent().getStringExtra("keywords");
		Common.println("keywords::::::::::::::::"+keywords);
		if(TextUtils.isEmpty(keywords)){
			location();
		}else{
			search();
		}
		// Replaced later only by a non-empty category reply in mHandler. Until then the cuisine
		// popup shows this empty array.
		cuisinesJsonArray = new JSONArray();
	}
	
	private void getViews(){
		searchTxt = (TextView) findViewById(R.id.new_text);
		searchTxt.setHint("搜索商家或品牌名称...");
		findViewById(R.id.red_line).setVisibility(View.GONE);
		triangle = (ImageView) findViewById(R.id.triangle);
		pop = (LinearLayout) findViewById(R.id.pop);
		lin = (LinearLayout) findViewById(R.id.lin);
		fra = (FrameLayout)findViewById(R.id.fra);
		back = (LinearLayout) findViewById(R.id.new_back);
		voice = (ImageView) findViewById(R.id.new_voice);
		
		// The footer holds the "loading more" row that the scroll handler shows. It is added to
		// the list here, before setSeatsAdapter attaches the adapter, which older ListView
		// versions require.
		listviewFooter = LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
		nodata = listviewFooter
				.findViewById(R.id.listview_footer_nodata);
		View roundfooter = listviewFooter.findViewById(R.id.listview_footer_roundfooter);
		roundfooter.setVisibility(View.GONE);
		loading = (LinearLayout) listviewFooter
				.findViewById(R.id.listview_footer_loadmoredata);
		
		cuisines = (LinearLayout) findViewById(R.id.seats_cuisines);
		sequence = (LinearLayout) findViewById(R.id.seats_sequence);
		popListView = (ListView) findViewById(R.id.pop_list);
		
		sequenceTxt = (TextView) findViewById(R.id.seats_sequence_text);
		cuisinesTxt = (TextView) findViewById(R.id.seats_cuisines_text);
		filter = (ImageButton) findViewById(R.id.seats_filter);
		favorites = (ImageButton) findViewById(R.id.seats_favorites);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.seats_list);
		mPullToRefreshListView.setOnRefreshListener(this);
		
		mListView = mPullToRefreshListView.getRefreshableView();
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mListView.addFooterView(listviewFooter);
		mListView.setOnScrollListener(this);
		mLoadingView.setShowLoading(true);
		mLoadingView.setOnLoadFailClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search();
			}
		});
		
		starNoData = findViewById(R.id.star_no_data);
		starAll = (TextView) findViewById(R.id.star_all);
		starAll.setText("查看全部餐厅");
	}
	
	private void setOnClickListener(){
		cuisines.setOnClickListener(this);
		sequence.setOnClickListener(this);
		filter.setOnClickListener(this);
		favorites.setOnClickListener(this);
		back.setOnClickListener(this);
		voice.setOnClickListener(this);
		back.setOnClickListener(this);
		searchTxt.setOnClickListener(this);
		popListView.setOnItemClickListener(this);
		pop.setOnClickListener(this);
		starAll.setOnClickListener(this);
		// A null listener still makes the empty-favourites overlay clickable, so taps on it do not
		// reach the list beneath.
		starNoData.setOnClickListener(null);
	}
	
	
	/**
	 * Shows the dimmed popup and fills it from the source picked by tag: 1 is cuisines, 2 is sort
	 * order, 3 is filter. onItemClick reads a number from the clicked row's text tag and compares
	 * it with these same values.
	 */
	private void setPopAdapter(int tag){
		pop.getBackground().setAlpha(80);
		pop.setVisibility(View.VISIBLE);
		if(tag == 1){
			popAdapter = new DiningSeatsListPOPAdapter(this,cuisinesJsonArray,tag);
		}else if(tag == 2){
			popAdapter = new DiningSeatsListPOPAdapter(this,getSequenceData(),tag);
		}else if(tag == 3){
			popAdapter = new DiningSeatsListPOPAdapter(this,getFilterData(),tag);
		}
		popListView.setAdapter(popAdapter);
	}

	@Override
	public void onClick(View v) {
		// Each branch closes the other popups through setViewDrawableRight(-1), which also hides
		// pop. setPopAdapter is called after those closes so the popup being opened stays visible.
		SystemInfoUtil.closeBoard(this);
		if (v.getId() == R.id.seats_cuisines) {
			isSequence = false;
			isFilter = false;
			setViewDrawableRight(sequenceTxt, -1);
			if (!isCuisiones) {
				setPopAdapter(1);
				setViewDrawableRight(cuisinesTxt, 1);
				isCuisiones = true;
			} else {
				setViewDrawableRight(cuisinesTxt, -1);
				isCuisiones = false;
			}
		} else if (v.getId() == R.id.seats_sequence) {
			isCuisiones = false;
			isFilter = false;
			setViewDrawableRight(cuisinesTxt, -1);
			if (!isSequence) {
				setPopAdapter(2);
				setViewDrawableRight(sequenceTxt, 1);
				isSequence = true;
			} else {
				setViewDrawableRight(sequenceTxt, -1);
				isSequence = false;
			}
		}else if(v.getId() == R.id.seats_filter){
			isSequence = false;
			setViewDrawableRight(sequenceTxt, -1);
			isCuisiones = false;
			setViewDrawableRight(cuisinesTxt, -1);
			if(!isFilter){
				setPopAdapter(3);
				isFilter = true;
			}else{
				isFilter = false;
			}
		}else if(v.getId() == R.id.seats_favorites){
			// When the user is not logged in, nothing happens here.
			if(UserUtil.isLogin(this)){
				isSequence = false;
				setViewDrawableRight(sequenceTxt, -1);
				isCuisiones = false;
				setViewDrawableRight(cuisinesTxt, -1);
				isFavorites();
			}
		}else if(v.getId() == R.id.star_all){
			search();
		}else if (v.getId() == R.id.new_back) {
			finish();
		}else if (v.getId() == R.id.new_voice) {
			Intent intent1 = new Intent(this,SearchActivity.class);
			intent1.putExtra("keywords",searchTxt.getText().toString());
			intent1.putExtra("hint", "搜索餐厅名称或者菜系");
			intent1.putExtra("speak", "open");
			intent1.putExtra("type",1);
			startActivity(intent1);
		}else if (v.getId() == R.id.new_text) {
			Intent intent1 = new Intent(this,SearchActivity.class);
			intent1.putExtra("keywords",searchTxt.getText().toString());
			intent1.putExtra("hint", "搜索餐厅名称或者菜系");
			intent1.putExtra("type",1);
			startActivity(intent1);
		}else if(v.getId() == R.id.pop){
			isSequence = false;
			setViewDrawableRight(sequenceTxt, -1);
			isCuisiones = false;
			setViewDrawableRight(cuisinesTxt, -1);
			isFilter = false;
			pop.setVisibility(View.GONE);
		}
	}
	
	/**
	 * width is used as a flag: 1 means open and shows the up arrow plus the pointer triangle; any
	 * other value shows the down arrow and hides the whole popup.
	 */
	private void setViewDrawableRight(TextView m, int width) {
		if(width == 1){
			Drawable drawable = getResources().getDrawable(R.drawable.red_top_style);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),  
	                drawable.getIntrinsicHeight());  
	  
			m.setCompoundDrawables(null, null, drawable, null);
		}else{
			pop.setVisibility(View.GONE);
			Drawable drawable = getResources().getDrawable(R.drawable.red_bottom_style);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),  
					drawable.getIntrinsicHeight());  
			
			m.setCompoundDrawables(null, null, drawable, null);
		}
		setViewCoordinate(m,width);
	}
	
	private void setViewCoordinate(TextView m, int width){
		if(width == 1){
			triangle.setVisibility(View.VISIBLE);
			int[] location = new int[2];  
			m.getLocationInWindow(location);  
			
			int[] loc = new int[2];
			fra.getLocationInWindow(loc);
			// Centres the triangle under the tapped label. For a label at x 100 that is 200 wide,
			// with a 20-wide triangle: 100 + (100 - 10) = 190.
			int x =location[0]+(m.getWidth()/2-triangle.getWidth()/2); 
			int y =fra.getTop() - triangle.getHeight();
			int left=x;
			int top=y;
			// The right and bottom margins fill the rest of the screen. On a 1080-wide screen with
			// left 190, right is 890; bottom is the screen height minus the popup frame's window
			// top.
			int right =Common.getWidth(this)-left;
			int bottom =Common.getHeight(this)-loc[1];
			LayoutParams lp =(LayoutParams) triangle.getLayoutParams();
			lp.width =triangle.getWidth();
			lp.height = triangle.getHeight();
			lp.setMargins(left, top, right, bottom);
			triangle.setLayoutParams(lp);
			Common.println("left:"+left+":top:"+top+":right:"+right+":bottom:"+bottom+":x:"+x+":y:"+y+":width:"+Common.getWidth(this)+":height:"+Common.getHeight(this)+":::::::"+lp.width+"::"+triangle.getWidth());
		}else{
			triangle.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Every reload starts here. It closes all popups, returns to page 1 and re-enables paging
	 * before posting.
	 */
	private void search(){
		isSequence = false;
		setViewDrawableRight(sequenceTxt, -1);
		isCuisiones = false;
		setViewDrawableRight(cuisinesTxt, -1);
		isFilter = false;
		// The overlay shows only after an empty favourites page. Searching from that state,
		// including the "all restaurants" link, turns favourites off.
		if(starNoData.getVisibility() ==View.VISIBLE){
			starNoData.setVisibility(View.GONE);
			favorites.setImageResource(R.drawable.ic_red_star_default);
			isFavotitesSelect=0;
		}
		page = 1;
		hasMore = true;
		getSeatsData();
	}
	
	private void getCuisinesInfo(){
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		new WebAPI(this).postData(GET_DINNING_CATEGORY, mHandler, "http://api.example/mall/GetDinningCategory_V2", list );
	}
	
	private void isFavorites(){
		if(isFavotitesSelect ==0){
			favorites.setImageResource(R.drawable.ic_red_star_pressed);
			isFavotitesSelect =1;
		}else{
			favorites.setImageResource(R.drawable.ic_red_star_default);
			isFavotitesSelect =0;
		}
		search();
	}
	
	/**
	 * Eight fixed sort options whose scid equals their position (0 to 7). The chosen scid is
	 * stored on sequenceTxt and sent as "st".
	 */
	private JSONArray getSequenceData(){
		JSONArray array = new JSONArray();
		for(int i=0;i<8;i++){
			JSONObject json = new JSONObject();
			try {
				if(i ==0){
					json.put("scid", 0);
					json.put("val", "默认排序");
				}else if(i ==1){
					json.put("scid", 1);
					json.put("val", "距离较近的餐厅");
				}else if(i ==2){
					json.put("scid", 2);
					json.put("val", "评价较高的餐厅");
				}else if(i ==3){
					json.put("scid", 3);
					json.put("val", "价格便宜的餐厅");
				}else if(i ==4){
					json.put("scid", 4);
					json.put("val", "价格较贵的餐厅");
				}else if(i ==5){
					json.put("scid", 5);
					json.put("val", "有优惠/打折促销的餐厅");
				}else if(i ==6){
					json.put("scid", 6);
					json.put("val", "有团购活动的餐厅");
				}else if(i ==7){
					json.put("scid", 7);
					json.put("val", "有会员卡的餐厅");
				}
				array.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
		return array;
	}
	
	/**
	 * Seven fixed filter options, scid 0 to 6. 0 means show all and resets the filter icon in
	 * onItemClick. The chosen value is sent as "srt".
	 */
	private JSONArray getFilterData(){
		JSONArray array = new JSONArray();
		for(int i=0;i<7;i++){
			JSONObject json = new JSONObject();
			try {
				if(i ==0){
					json.put("scid", 0);
					json.put("val", "显示全部餐厅");
				}else if(i ==1){
					json.put("scid", 1);
					json.put("val", "有优惠/打折促销的餐厅");
				}else if(i ==2){
					json.put("scid", 2);
					json.put("val", "有团购活动的餐厅");
				}else if(i ==3){
					json.put("scid", 3);
					json.put("val", "有会员卡的餐厅");
				}else if(i ==4){
					json.put("scid", 4);
					json.put("val", "均价50元以内");
				}else if(i ==5){
					json.put("scid", 5);
					json.put("val", "均价50~100元");
				}else if(i ==6){
					json.put("scid", 6);
					json.put("val", "均价100元以上");
				}
				array.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
		return array;
	}
	
	private void setSeatsAdapter() {
		list = new ArrayList<JSONObject>();
		mAdapter = new DiningSeatsListAdapter(list,this);
		mListView.setAdapter(mAdapter);
	}
	
	private void getSeatsData(){
		// The full-page loading view appears only for a fresh first page. Pull-to-refresh and
		// later pages use their own indicators.
		if(page ==1 && !isRefresh)mLoadingView.setShowLoading(true);
		mAdapter.setIndoor(im==1);
		mAdapter.setCurFloor(cf);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("n",keywords));
		// Cuisine, sort and filter are sent only after the user has picked one, since the tags are
		// set only in onItemClick.
		if(cuisinesTxt.getTag() !=null)list.add(new BasicNameValuePair("t",cuisinesTxt.getTag().toString()));
		if(sequenceTxt.getTag() !=null)list.add(new BasicNameValuePair("st",sequenceTxt.getTag().toString()));
		if(filter.getTag() !=null)list.add(new BasicNameValuePair("srt",filter.getTag().toString()));
		list.add(new BasicNameValuePair("f",isFavotitesSelect +""));
		list.add(new BasicNameValuePair("pi",page+""));
		list.add(new BasicNameValuePair("ps",pageSize+""));
		list.add(new BasicNameValuePair("x",x+""));
		list.add(new BasicNameValuePair("y",y+""));
		list.add(new BasicNameValuePair("im",im+""));
		list.add(new BasicNameValuePair("cf",cf));
		new WebAPI(this).postData(GET_RESTAURANT_LIST, mHandler, "http://api.example/Book/GetRestaurantList", list );
	}
	
	/**
	 * If location is not enabled, it searches at once without coordinates. Otherwise it shows a
	 * cancelable dialog and waits for one fix.
	 */
	private void location(){
		boolean b = Common.isLocation(this);
		if(b){
			dialog = new LoadingDialog(this);
			dialog.progressDialogShowIsCancelable("定位中...", new OnClickListener() {
				@Override
				public void onClick(View v) {
					isLocation =false;
					BrinotraLocationV2.getInstance().stopLocation();
					search();
					dialog.progressDialogDismiss();
				}
			});
			BrinotraLocationV2.getInstance().requestLocation(new BrinotraLocationV2Listener() {
				@Override
				public void onReceiveLocation(final WPCoordinate loc) {
					// A single fix is enough, so updates stop at once. A null fix resets the
					// location values to 0 and empty so the request goes out without a position.
					BrinotraLocationV2.getInstance().stopLocation();
					dialog.progressDialogClose();
					if(isLocation){
						if (loc != null) {
							x = loc.x;
							y = loc.y;
							im = 1;
							cf =String.valueOf(loc.floor);
							System.out.println("x:"+x+":y:"+y+":cf:"+cf);
						}else{//获取不到坐标
							x = 0d;
							y = 0d;
							im = 0;
							cf = "";
						}
						search();
					}
				}
			});
		}else{
			search();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits one position after the last data row. With 10 rows, itemsLastIndex is 9
		// and lastIndex is 10.
		int itemsLastIndex = mAdapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !isLoadingPage && hasMore) {
			isLoadingPage = true;
			page += 1;
			loading.setVisibility(View.VISIBLE);
			getSeatsData();
		}
	}
	private int visibleLastIndex = 0;// 最后的可视项索引
	private boolean isLoadingPage = false;
	private boolean hasMore = true;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first visible 3 with 8 visible items gives 10, the footer position for a
		// 10-row list.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	private int dataSize;
	/**
	 * Set by pull-to-refresh so the reply clears the list and the full-page loader stays hidden.
	 * The handler clears it once the list is reset.
	 */
	private boolean isRefresh = false;

	@Override
	public void onRefresh() {
		isRefresh = true;
		search();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		TextView m = (TextView) v.findViewById(R.id.text);
		// This number tells which popup the row came from (1, 2 or 3). Its scid is stored as the
		// matching control's tag for getSeatsData.
		int tag = Integer.parseInt(m.getTag().toString());
		JSONObject json = (JSONObject) popAdapter.getItem(position);
		try {
			String cid = json.getString("scid");
			String val = json.getString("val");
			if(tag == 1){
				cuisinesTxt.setText(val);
				cuisinesTxt.setTag(cid);
			}else if(tag == 2){
				sequenceTxt.setText(val);
				sequenceTxt.setTag(cid);
			}else if(tag == 3){
				if(cid.equals("0")){
					filter.setImageResource(R.drawable.ic_filter);
				}else{
					filter.setImageResource(R.drawable.ic_filter_select);
				}
				filter.setTag(cid);
			}
			// Reloads from page 1 with the new choice and closes the popup through its reset
			// calls.
			search();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		// The dialog is still up only while a location request is pending, so updates are stopped
		// only in that case.
		if (dialog != null && dialog.isShow()) {
			BrinotraLocationV2.getInstance().stopLocation();
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a popup is open, Back closes it, since setViewDrawableRight(-1) hides pop, and the
		// event is consumed instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && pop.getVisibility() == View.VISIBLE) {
			isSequence = false;
			setViewDrawableRight(sequenceTxt, -1);
			isCuisiones = false;
			setViewDrawableRight(cuisinesTxt, -1);
			isFilter = false;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
