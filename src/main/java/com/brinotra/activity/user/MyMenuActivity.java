/*
 * Pages the user's saved menu into a list ten at a time and reloads it from scratch when the
 * device is shaken. setData resets paging, swaps in a new empty JSONArray and adapter, then
 * getData posts the page. mHandler appends each reply's "ml" items to that array and records the
 * total count from "c". Scrolling the footer into view requests the next page. isData is cleared
 * while a request is in flight, which keeps shakes and scrolls from sending overlapping requests.
 */
package com.brinotra.activity.user;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.util.ShakeListener;
import com.brinotra.util.ShakeListener.OnShakeListener;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMenuActivity extends Activity implements OnScrollListener ,OnClickListener{
	
	private static final int GET_USER_MENU = 0;
	/** 返回 */
	private LinearLayout back;
	
	/** 列表 列表适配器 */
	private ListView mListView;
	private MyMenuAdapter mAdapter;
	/** 提示栏及其子控件 */
	private LoadingView mLoadingView;
	/** 列表脚部控件 */
	private View listviewFooter, loading, nodata;
	
	private JSONArray jsonArray;
	private boolean isData=true;
	/**
	 * Created on the main thread with the activity, so replies posted to it run there and may
	 * touch views.
	 */
	Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_USER_MENU:
				try {
					// Re-enables shake reloads and paging once any reply, good or bad, has been
					// handled.
					isData=true;
					JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
					boolean isSuess = jsonObject.getInt("m") == 1 ? true : false;
					if (isSuess) {
						mLoadingView.setVisibility(View.GONE);
						loading.setVisibility(View.GONE);
						// Total number of menu items on the server; onScroll compares it with the
						// list size to stop paging.
						dataSize = jsonObject.getInt("c");
						// Zero shows the "no data" footer; the loading view is already hidden.
						if(dataSize == 0){
							nodata.setVisibility(View.VISIBLE);
						}
						for(int i = 0;i<jsonObject.getJSONArray("ml").length();i++){
							// Appends to the array setData created last, which is the one the
							// current adapter displays.
							jsonArray.put(jsonObject.getJSONArray("ml").get(i));
						}
						mAdapter.notifyDataSetChanged();
					} else {
						mLoadingView.setVisibility(View.VISIBLE);
						mLoadingView.setShowLoading(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mLoadingView.setShowLoading(false);
				}
				break;
			}

		}
	};
	/**摇一摇监听*/
	private ShakeListener mShakeListener = null;
	private Vibrator mVibrator = null;
	/**当前页*/
	private int page = 1;
	/**每页请求个数*/
	private int pageSize = 10;
	/**最后加载的 position*/
	private int visibleLastIndex = 0;
	private int dataSize = 0;
	/**是否加载*/
	private boolean isLoad = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_my_menu);
		getViews();
		setOnClickListener();
		setData();
		startShake();
	}
	
	public void startShake(){
		//获取系统震动服务  
        mVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);                 
        // Created here but only started in onStart, which runs after onCreate.
        mShakeListener = new ShakeListener(this);                 
        mShakeListener.setOnShakeListener(new OnShakeListener() {             
			public void onShake() {
				  mVibrator.vibrate(300);
				  synchronized (this) {
					  // Shakes during an outstanding request are ignored, since getData clears
					  // isData until the reply is handled.
					  if(isData)
					  setData();
				}	
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		mShakeListener.stop();  
		super.onDestroy();
	}
	@Override
	protected void onStop() {
		mShakeListener.stop();
		super.onStop();
	}
	@Override
	protected void onStart() {
		// Listens for shakes only while the activity is visible; onStop stops it again.
		mShakeListener.start();
		super.onStart();
	}
	/**获取控件*/
	private void getViews(){
		back = (LinearLayout) findViewById(R.id.new_back);
		((TextView)findViewById(R.id.text)).setText("我的菜单");
		listviewFooter = LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
		nodata = listviewFooter.findViewById(R.id.listview_footer_nodata);
		listviewFooter.findViewById(R.id.listview_footer_roundfooter).setVisibility(View.GONE);
		loading = (LinearLayout) listviewFooter.findViewById(R.id.listview_footer_loadmoredata);
		mListView = (ListView) findViewById(R.id.user_menu_list);
		mListView.addFooterView(listviewFooter); // 设置列表底部视图
		mListView.setOnScrollListener(this);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mLoadingView.setShowLoading(true);
		mLoadingView.setOnLoadFailClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setData();
			}
		});
	}
	/**设置 点击事件*/
	private void setOnClickListener(){
		back.setOnClickListener(this);
	}
	private void setData(){
		page = 1;
		isLoad = true;
		// A new array and adapter discard every loaded row, so a shake restarts at page 1.
		jsonArray = new JSONArray();
		mAdapter = new MyMenuAdapter(MyMenuActivity.this, jsonArray);
		mListView.setAdapter(mAdapter);
		getData();
	}
	private void getData(){
		isData=false;
		List<BasicNameValuePair> list =  new ArrayList<BasicNameValuePair>();
        list.add(new BasicNameValuePair("pi", new StringBuilder(String.valueOf(page)).toString()));
        list.add(new BasicNameValuePair("ps", new StringBuilder(String.valueOf(pageSize)).toString()));

        new WebAPI(MyMenuActivity.this).postData(GET_USER_MENU, mHandler, "http://api.shopcenter.example/menu/GetMyMenu", list);
	}
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = mAdapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			 // The page follows from the rows held, using integer division: 20 rows give page
			 // 20/10 + 1 = 3.
			 page = mAdapter.getCount() / pageSize + 1;
			// isLoad false means all items are loaded; isData false means a request is still
			// pending.
			if (isLoad && isData) { // 有后续数据
				loading.setVisibility(View.VISIBLE);
				getData();
			}
		}

	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Last visible position, counting the footer; compared with the footer's index when
		// scrolling stops.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		if (dataSize != 0) {
			// Every item is loaded once the count, including the footer, equals dataSize + 1, e.g.
			// 25 items give 26; a dataSize of 0 skips this check.
			if (totalItemCount == dataSize + 1) {
				isLoad = false;
			} 
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.new_back){
			this.finish();
		}
	}

}
