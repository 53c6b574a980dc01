/*
 * Shows the user's membership cards as a paged, scroll-to-load list in one of two modes, chosen by
 * the "type" argument (1 for shop cards, 2 for mall cards). onCreateView inflates the layout and
 * wires the views, then onActivityCreated runs initData, which reads the mode, builds the footer
 * and adapter, attaches the scroll listener and requests page 1. Each request posts the page index
 * and size with a request code, and the response reaches getResult keyed by msg.what.
 * setShopVipCard parses every response, appends the items to the shared mData array and updates
 * the paging flags. initViews must run before initData, because initData uses the list view.
 */
package com.brinotra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.R;
import com.brinotra.activity.mall.MallVipcardActivity;
import com.brinotra.activity.shop.ShopVipCardActivity;
import com.brinotra.activity.user.MyVipCardsAdapter_v2;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVipCardFragment extends HandlerFragment{
	
	private View v;
	private RelativeLayout my_vipcards_selectedvipcard_v2;
	private Button my_vipcards_showvipcard_v2;
	private ListView my_vipcards_list_v2;
	private LoadingView loadingpage;
	private Activity mActivity;
	private MyVipCardsAdapter_v2 mAdapter;
	private JSONArray mData;
	private JSONObject jsonObj;
	/**
	 * Starts at 1; it is incremented before a next-page request and stepped back when a later page
	 * comes back empty.
	 */
	private int iPageIndex = 1;
	private int iPageSize = 10;
	/**
	 * 1 selects shop cards and 2 selects mall cards; initData overwrites it from the arguments,
	 * defaulting to 1.
	 */
	private int iType = 1;
	/**
	 * Set once a page returns fewer than iPageSize items and never cleared here, so
	 * scroll-triggered loading stops for good.
	 */
	private boolean noMoreData = false;
	/**
	 * True while a request is in flight, so scrolling cannot fire a second request for the same
	 * page.
	 */
	private boolean isLoading = false;
	private View listview_footer; // 底部布局
	private View listview_footer_loading;
	private View listview_footer_roundfooter;
	private View listview_footer_nodata;

	/**
	 * Request codes passed to postData and matched against msg.what in getResult.
	 */
	private final int GET_MYSHOPCARDS = 1;
	private final int GET_MYMALLCARDS = 2;

	public MyVipCardFragment() {

	}
	
	/**
	 * Builds the fragment in shop mode by storing type 1 in the arguments.
	 */
	public static MyVipCardFragment newInstanceForShop() {
		MyVipCardFragment fragment = new MyVipCardFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", 1);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Builds the fragment in mall mode by storing type 2 in the arguments.
	 */
	public static MyVipCardFragment newInstanceForMall() {
		MyVipCardFragment fragment = new MyVipCardFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", 2);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData needs the views from onCreateView and a non-null activity, so it runs here and
		// not in onCreate.
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.my_vipcard_fragment_v2, container, false);
		initViews();
		return v;
	}

	private void initViews() {

		loadingpage = (LoadingView)v.findViewById(R.id.loadingpage);
		// The retry click reruns the fetch for the current mode at the current page index.
		loadingpage.setOnLoadFailClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (iType == 1) {
					getShopVipCard();
				} else if (iType == 2) {
					getMallVipCard();
				}
			}
		});
		
		my_vipcards_selectedvipcard_v2 = (RelativeLayout) v.findViewById(R.id.my_vipcards_selectedvipcard_v2);

		my_vipcards_showvipcard_v2 = (Button) v.findViewById(R.id.my_vipcards_showvipcard_v2);
		// Hides the selected-card panel and reveals the list with a 500 ms animation that grows
		// its height from 0 to full while sliding it from 80% of the parent's height down to its
		// place.
		my_vipcards_showvipcard_v2.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
						
				my_vipcards_selectedvipcard_v2.setVisibility(View.GONE);
						
				AnimationSet animationSet = new AnimationSet(false);
				ScaleAnimation mScaleAnimation = new ScaleAnimation(1, 1, 0,1);
				mScaleAnimation.setDuration(500);
				TranslateAnimation mTranslateA = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.8f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				mTranslateA.setDuration(500);

				animationSet.addAnimation(mScaleAnimation);
				animationSet.addAnimation(mTranslateA);
						
				my_vipcards_list_v2.startAnimation(animationSet);
				my_vipcards_list_v2.setVisibility(View.VISIBLE);
			}
		});

		my_vipcards_list_v2 = (ListView) v.findViewById(R.id.my_vipcards_list_v2);
		// The position indexes mData directly. The footer was added as not selectable, so it
		// cannot reach this listener. JSON errors are only printed.
		my_vipcards_list_v2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if(iType ==1){
						JSONObject vipcardModel = mData.getJSONObject(position);
						Intent intent = new Intent(mActivity,ShopVipCardActivity.class);
						intent.putExtra("sid",vipcardModel.getInt("sid"));
						startActivity(intent);
					} else if (iType ==2) {
						JSONObject vipcardModel = mData.getJSONObject(position);
						Intent intent = new Intent(mActivity,MallVipcardActivity.class);
						intent.putExtra("mid",vipcardModel.getInt("mid"));
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void initData() {
		// Arguments are null when the public constructor is used directly, and iType then stays 1.
		if(getArguments()!=null){
			iType = getArguments().getInt("type", 1);
		}
		mActivity = getActivity();

		// The footer is inflated without a parent, and its rounded part is hidden;
		// showFooterLoading later toggles its loading and no-more-data children.
		listview_footer = LayoutInflater.from(mActivity).inflate(R.layout.listview_footer, null);
		listview_footer_roundfooter = listview_footer.findViewById(R.id.listview_footer_roundfooter);
		listview_footer_roundfooter.setVisibility(View.GONE);
		listview_footer_loading = listview_footer.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer.findViewById(R.id.listview_footer_nomoredata);

		mData = new JSONArray();
		mAdapter = new MyVipCardsAdapter_v2(mActivity,mData,R.layout.user_myvipcards_shop_item);
		
		// The footer is added before setAdapter, which older Android releases require for ListView
		// footers.
		my_vipcards_list_v2.addFooterView(listview_footer, null, false);
		my_vipcards_list_v2.setAdapter(mAdapter);
		
		my_vipcards_list_v2.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Updated by onScroll and read once scrolling stops.
			int visibleLastIndex = 0;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int itemsLastIndex = mAdapter.getCount() - 1;
				// lastIndex is the footer's position. With 10 cards, the items sit at 0–9 and the
				// footer at 10. Once the footer is the last visible row and scrolling is idle, the
				// next page loads.
				int lastIndex = itemsLastIndex + 1;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex) {
					
					if(!noMoreData && !isLoading){
						// The page is advanced before the request; setShopVipCard steps it back if
						// the page turns out empty.
						iPageIndex++;
						if (iType == 1) {
							getShopVipCard();
						} else if (iType == 2) {
							getMallVipCard();
						}
					}
					
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}
			
		});
		
		if(iType ==1){
			getShopVipCard();
		} else if (iType ==2) {
			getMallVipCard();
		}
		
	}
	
	public void getMallVipCard(){
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		
		// The first page uses the full-screen loading view, while later pages show only the footer
		// spinner.
		if(iPageIndex==1){
			loadingpage.setShowLoading(true);
		}else{
			showFooterLoading(true);
		}
		
		listview_footer.setVisibility(View.VISIBLE);
		isLoading = true;
		
		list.add(new BasicNameValuePair("t", "2"));
		list.add(new BasicNameValuePair("pi", iPageIndex+""));
		list.add(new BasicNameValuePair("ps", iPageSize+""));
		// Sends t=2 with the page index and size; the reply comes back under GET_MYMALLCARDS.
		WebAPI.getInstance(mActivity).postData(GET_MYMALLCARDS, handler, "https://api.shopping-service.example/UsersCard/MyCards_V2", list);
	}
	
	public void getShopVipCard(){
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		
		if(iPageIndex==1){
			loadingpage.setShowLoading(true);
		}else{
			showFooterLoading(true);
		}
		
		listview_footer.setVisibility(View.VISIBLE);
		isLoading = true;
		
		list.add(new BasicNameValuePair("t", "1"));
		list.add(new BasicNameValuePair("pi", iPageIndex+""));
		list.add(new BasicNameValuePair("ps", iPageSize+""));
		// The same endpoint as the mall request, but with t=1; the reply comes back under
		// GET_MYSHOPCARDS.
		WebAPI.getInstance(mActivity).postData(GET_MYSHOPCARDS, handler, "https://api.shopping-service.example/UsersCard/MyCards_V2", list);
		
	}

	@Override
	public void getResult(Message msg) {
		// The loading flag is cleared before parsing, so even a failed or unparsable reply lets a
		// later scroll request again.
		listview_footer.setVisibility(View.INVISIBLE);
		isLoading = false;
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case GET_MYMALLCARDS:
			setShopVipCard(bundle.getString("str"));
			break;
		case GET_MYSHOPCARDS:
			setShopVipCard(bundle.getString("str"));
			break;
		}
	}

	public void setMallVipCard(String str){
	}
	
	public void setShopVipCard(String str){
		try {
			jsonObj = new JSONObject(str);

			// Only result 1 is handled as success; any other code puts the loading view into its
			// failed state.
			int code = CheckCallback.checkHttpResult(mActivity, jsonObj);
			if (code == 1) {
				JSONArray listData = jsonObj.getJSONArray("d");
				if (listData.length() > 0) {
					for (int i = 0; i < listData.length(); i++) {
						// Items are appended rather than replaced, so pages accumulate in mData,
						// the array the adapter was built with.
						mData.put(listData.get(i));
					}
					mAdapter.notifyDataSetChanged();
					
				} else if (iPageIndex > 1) {
					// When a later page comes back empty, the index steps back so it again names
					// the last page that held data.
					iPageIndex--; //返回上一页
				}

				
				// With ps 10, a reply of 7 items marks the end and switches the footer to its
				// no-more-data row; a full reply of 10 keeps paging open.
				if (listData.length() < iPageSize) {
					noMoreData = true;
					listview_footer.setVisibility(View.VISIBLE);
					showFooterLoading(false);
				}							
					
				// The empty message appears only when page 1 produced nothing; in every other case
				// the loading view is hidden.
				if(iPageIndex==1&&mData.length()==0){
					loadingpage.setNoData("暂无会员卡数据");
				}else{
					loadingpage.setVisibility(View.GONE);
				}
			}else{
				loadingpage.setShowLoading(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			loadingpage.setShowLoading(false);
		}
	}
	
	/**
	 * true shows the loading row and hides the no-more-data row; false does the reverse.
	 */
	public void showFooterLoading(boolean show) {
		
		if (show) {
			listview_footer_loading.setVisibility(View.VISIBLE);
			listview_footer_nodata.setVisibility(View.GONE);
		} else {
			listview_footer_loading.setVisibility(View.GONE);
			listview_footer_nodata.setVisibility(View.VISIBLE);
		}
		
	}
}
