/*
 * Shows the user's mall membership cards as a list loaded ten per page. initViews runs from
 * onCreateView, and initData runs later from onActivityCreated, so the list and loading view
 * already exist when initData builds the footer and adapter and requests page 1. Each request
 * posts t, pi and ps under GET_MYMALLCARDS. getResult hands the reply's "str" body to
 * setMallVipCard, which appends the "d" array to mData, the array the adapter was built with. The
 * isLoading and noMoreData flags, shared with the scroll listener, decide when the next page may
 * be asked for.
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
import com.brinotra.activity.user.MyVipCardsMallAdapter_v2;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMallVipCardFragment extends HandlerFragment {
	private View v;

	private RelativeLayout my_vipcards_selectedvipcard_v2;
	private Button my_vipcards_showvipcard_v2;
	private ListView my_vipcards_list_v2;

	private JSONArray mData;
	private MyVipCardsMallAdapter_v2 mAdapter;
	private JSONObject jsonObj;
	private View listview_footer,listview_footer_roundfooter,listview_footer_loading,listview_footer_nodata;
	private Activity mActivity;
	/**
	 * 1-based page sent as pi; the scroll listener raises it before each further request, and
	 * setMallVipCard lowers it when a later page comes back empty or unparsable.
	 */
	private int iPageIndex = 1;
	private int iPageSize = 10;
	private boolean noMoreData = false;
	/**
	 * True from getMallVipCard until getResult, so a scroll that stops at the footer in the
	 * meantime does not start a second request.
	 */
	private boolean isLoading = false;
	private LoadingView loadingpage;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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
		loadingpage = (LoadingView) v.findViewById(R.id.loadingpage);
		// Retry asks again for the current iPageIndex, so a failed first load re-requests page 1.
		loadingpage.setOnLoadFailClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMallVipCard();
			}
		});
		my_vipcards_selectedvipcard_v2 = (RelativeLayout) v.findViewById(R.id.my_vipcards_selectedvipcard_v2);
		my_vipcards_showvipcard_v2 = (Button) v.findViewById(R.id.my_vipcards_showvipcard_v2);
		// Hides the selected-card panel and reveals the list with a 500 ms set that grows the
		// list's height from 0 while sliding it up from 80% of the parent's height; the list field
		// is assigned below, before any click can happen.
		my_vipcards_showvipcard_v2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				my_vipcards_selectedvipcard_v2.setVisibility(View.GONE);
				AnimationSet as = new AnimationSet(false);
		    	ScaleAnimation mScaleAnimation = new ScaleAnimation(1, 1, 0, 1);
		    	mScaleAnimation.setDuration(500);
		    	TranslateAnimation mTranslateA = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
		    			0, Animation.RELATIVE_TO_PARENT, 0.8f, Animation.RELATIVE_TO_SELF, 0);
		    	mTranslateA.setDuration(500);
		    	as.addAnimation(mScaleAnimation);
		    	as.addAnimation(mTranslateA);
		    	my_vipcards_list_v2.startAnimation(as);
				
				my_vipcards_list_v2.setVisibility(View.VISIBLE);
			}
		});
		my_vipcards_list_v2 = (ListView) v.findViewById(R.id.my_vipcards_list_v2);
		my_vipcards_list_v2
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// 点击某项
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Intent intent = new Intent(mActivity,
							MallVipcardActivity.class);
					// position indexes mData directly because the footer, the only extra row,
					// comes after the data and is not selectable; a card lacking an int "mid" is
					// printed and nothing opens.
					intent.putExtra("mid", mData.getJSONObject(position).getInt("mid"));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	public void initData() {
		mActivity = getActivity();
		listview_footer = LayoutInflater.from(mActivity).inflate(R.layout.listview_footer, null);
		listview_footer_roundfooter = listview_footer.findViewById(R.id.listview_footer_roundfooter);
		listview_footer_roundfooter.setVisibility(View.GONE);
		listview_footer_loading = listview_footer.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer.findViewById(R.id.listview_footer_nomoredata);
		mData = new JSONArray();
		mAdapter = new MyVipCardsMallAdapter_v2(mActivity, mData,
				R.layout.user_myvipcards_mall_item);
		// false keeps the footer out of item clicks.
		my_vipcards_list_v2.addFooterView(listview_footer, null, false);
		my_vipcards_list_v2.setAdapter(mAdapter);
		my_vipcards_list_v2.setOnScrollListener(new AbsListView.OnScrollListener() {
			int visibleLastIndex = 0;   //最后的可视项索引
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				int itemsLastIndex = mAdapter.getCount()-1;    //数据集最后一项的索引
				// lastIndex is the footer's row: if the adapter reports 10 cards, itemsLastIndex
				// is 9 and lastIndex is 10.
				int lastIndex = itemsLastIndex + 1;
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !noMoreData && !isLoading){
					iPageIndex++;
					getMallVipCard();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// First visible row 4 with 7 rows shown gives 4 + 7 - 1 = 10, matching lastIndex
				// for 10 cards.
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
				
			}
		});
		getMallVipCard();
	}

	private final int GET_MYMALLCARDS = 1;
	public void getMallVipCard() { 
		List<BasicNameValuePair> list;
		list = new ArrayList<BasicNameValuePair>();
		// Page 1 uses the full-screen loading view; later pages use the footer's loading row.
		if(iPageIndex==1){
			loadingpage.setShowLoading(true);
		}else{
			showFooterLoading(true);
		}

		listview_footer.setVisibility(View.VISIBLE);
		isLoading = true;
		list.add(new BasicNameValuePair("t", "2"));//t=1商家,2商场
		list.add(new BasicNameValuePair("pi", iPageIndex+""));
		list.add(new BasicNameValuePair("ps", iPageSize+""));
		WebAPI.getInstance(mActivity).postData(GET_MYMALLCARDS, handler, "http://api.vipcards.example/UsersCard/MyCards_V2",
				list); 
	}

	@Override
	public void getResult(Message msg) {
		// 请求结束,移除等待
		listview_footer.setVisibility(View.INVISIBLE);
		// Cleared for any message and before parsing, so a failed reply still lets scrolling
		// request again.
		isLoading = false;
		Bundle bd = msg.getData();
		switch (msg.what) {
		case GET_MYMALLCARDS:
			setMallVipCard(bd.getString("str"));
			break;
		}
	}

	public void setMallVipCard(String str) {
		try {
			jsonObj = new JSONObject(str);
			// Only a result of 1 reads the list; anything else just stops the loading view's
			// loading state.
			int m = CheckCallback.checkHttpResult(mActivity,jsonObj);
			if(m==1){
				JSONArray listData = jsonObj.getJSONArray("d");
				if(listData.length()>0){
					for (int i = 0; i < listData.length(); i++) {
						mData.put(listData.get(i));
					}
					mAdapter.notifyDataSetChanged();
				}else{
					// An empty later page undoes the scroll listener's increment, leaving
					// iPageIndex on the last page that held cards.
					if(iPageIndex>1){
						iPageIndex--;
					}
				}
				//分页处理
				if(listData.length()<iPageSize){
					// Page 2 with 3 cards gives 3 < 10, so paging ends and the footer, which
					// getResult hid, shows again with its no-more-data row; an empty page ends
					// paging too.
					noMoreData = true;
					listview_footer.setVisibility(View.VISIBLE);
					showFooterLoading(false);
				}
				// mData holds every page, so the no-data text appears only when page 1 itself was
				// empty.
				if(mData.length()==0){
					loadingpage.setNoData("暂无会员卡数据");
				}else{
					loadingpage.setVisibility(View.GONE);
				}
			}else{
				//错误提示
				loadingpage.setShowLoading(false);
			}
		} catch (JSONException e) {
			// Malformed JSON or a missing "d" array steps the page index back, or ends the
			// first-page loading view.
			e.printStackTrace();
			if(iPageIndex>1){
				iPageIndex--;
			}else{
				loadingpage.setShowLoading(false);
			}
		}
	}
	
	public void showFooterLoading(boolean loading){
		if(loading){
			listview_footer_loading.setVisibility(View.VISIBLE);
			listview_footer_nodata.setVisibility(View.GONE);
		}else{
			listview_footer_loading.setVisibility(View.GONE);
			listview_footer_nodata.setVisibility(View.VISIBLE);
		}
		
	}
	
	
}
