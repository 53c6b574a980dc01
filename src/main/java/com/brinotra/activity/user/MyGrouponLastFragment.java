/*
 * Paged list of group-buy orders of type 3, shown through MyGrouponAdapter. onActivityCreated
 * binds the views, creates the shared list and adapter, and requests page 1. getResult appends
 * each page's "d" array to that list and notifies the adapter. onScroll records the last visible
 * position, and onScrollStateChanged asks for the next page when scrolling stops there. isLoading,
 * hasMore and pi coordinate these steps, so at most one page request is in flight and paging ends
 * after an empty page.
 */
package com.brinotra.activity.user;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGrouponLastFragment extends HandlerFragment implements OnScrollListener {
	/**
	 * Request code for the order list, matched in getResult.
	 */
	private final int GET_CUSTOMERS_LIST = 0;
	private List<JSONObject> list;
	private MyGrouponAdapter mAdapter;
	private View view,listviewFooter,loading;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	/**
	 * Last visible list position, footer included, updated on every scroll.
	 */
	private int visibleLastIndex=0;	
	/**
	 * pi is the 1-based page number and ps the page size; both are sent with each request.
	 */
	private int pi = 1,ps=10;
	private boolean isLoading = false, hasMore = true;
    private LoadingView mLoadingView;
	private Activity mActivity;
	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case GET_CUSTOMERS_LIST:
			// Cleared on any reply, success or not, so that scrolling may start another request.
			isLoading = false;
			try {
				JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
				int m = CheckCallback.checkHttpResult(mActivity, jsonObject);
				if(m == 1) {
					mLoadingView.setVisibility(View.GONE);
					// Hides the footer spinner that onScrollStateChanged showed for a later page.
					loading.setVisibility(View.GONE);
					// A non-empty page is appended. An empty first page shows the no-data message.
					// An empty later page hides the footer spinner and ends paging.
					if(jsonObject.optJSONArray("d").length()>0){
						for(int i = 0;i < jsonObject.optJSONArray("d").length(); i ++){
							list.add(jsonObject.optJSONArray("d").getJSONObject(i));
						}
						mAdapter.notifyDataSetChanged();
					}else{
						hasMore = false;
						if(pi==1){
							mLoadingView.setNoData("没有此类订单");
						}
					}
				}else if(m == -1) {
					mLoadingView.setShowLoading(false);
				}else if(m == -2) {
					mLoadingView.setMessage(CheckCallback.getMessage(mActivity, jsonObject));
				}
			} catch (JSONException e) {
				// Malformed JSON hides the footer spinner and shows the failed state, whose retry
				// calls getList.
				e.printStackTrace();
				loading.setVisibility(View.GONE);
				mLoadingView.setShowLoading(false);
			}
			break;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so getViews can find the loading page and list inside it.
		view = inflater.inflate(R.layout.my_customers_list, container, false);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// All later helpers use mActivity, so it is set before they run.
		mActivity = getActivity();
		getViews();
		setAdapter();
		getList();
	}
	private void getViews(){
		// The footer's round part stays hidden; only its load-more part is toggled as the spinner.
		listviewFooter = LayoutInflater.from(mActivity).inflate(R.layout.listview_footer, null);
		listviewFooter.findViewById(R.id.listview_footer_roundfooter).setVisibility(View.GONE);
		loading = (LinearLayout)listviewFooter.findViewById(R.id.listview_footer_loadmoredata);
		mLoadingView = (LoadingView)view.findViewById(R.id.loadingpage);
		mLoadingView.setOnLoadFailClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getList();
			}
		});
		mPullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.list);
		mListView = mPullToRefreshListView.getRefreshableView();
		// The footer is added before setAdapter runs; older Android versions accept footers only
		// before the adapter is set.
		mListView.addFooterView(listviewFooter);
		mListView.setOnScrollListener(this);
	}
	private void setAdapter(){
		list = new ArrayList<JSONObject>();
		// The adapter holds this same list, so getResult appends to it and then calls
		// notifyDataSetChanged.
		mAdapter = new MyGrouponAdapter(mActivity,list,3,null);
		mListView.setAdapter(mAdapter);
	}
	private void getList(){
		isLoading = true;
		// Only the first page covers the screen with the loading view; later pages use the footer
		// spinner.
		if(pi == 1){
			mLoadingView.setShowLoading(true);
		}
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("pi", pi+""));
		list.add(new BasicNameValuePair("ps", ps+""));
		// Fixed order type sent with every page request.
		list.add(new BasicNameValuePair("t", "3"));
		WebAPI.getInstance(mActivity).postData(GET_CUSTOMERS_LIST, handler, "http://api.shopmall.example/Groupon/OrderList", list);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		 int itemsLastIndex = mAdapter.getCount() - 1;    //数据集最后一项的索引   
		 // lastIndex equals the row count. With 10 rows at positions 0–9 and no header, the footer
		 // sits at 10, so stopping with it visible raises pi to 2.
		 int lastIndex = itemsLastIndex + 1;
		 if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !isLoading && hasMore) {
			 pi++;
			 getList();
			 loading.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
}
