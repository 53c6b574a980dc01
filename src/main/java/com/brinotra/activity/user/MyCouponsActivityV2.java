/*
 * Shows the user's coupons in two tabs, current and old, each with its own list and page counter,
 * fetched ten at a time from one endpoint. getList posts the active tab's type and page with
 * request code GET_MYCOUPONS or GET_MYCOUPONS_OLD. getResult(Message) maps that code back to
 * resultType, and the string overload appends the page to the matching list. Scrolling to the
 * footer advances the active tab's page and loads again, tapping a tab swaps the adapter to that
 * tab's list, and onRestart clears both lists and pages so the screen reloads from page one.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponsActivityV2 extends HandlerActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {

	private View listviewFooter;
	private View loading;
	public LinearLayout back;// 返回键
	public TextView textNew;
	public TextView textOld;
	public TextView txtTitle;
	public ListView mListView;
	public MyCouponsAdapterV2 mAdapter;
	/**
	 * The reply's msg.what tells which tab's list a page belongs to, even if the user switched
	 * tabs while the request was pending.
	 */
	public final int GET_MYCOUPONS = 1;
	public final int GET_MYCOUPONS_OLD = 2;
	private LoadingView mLoadingView;
	/**
	 * type is the tab on screen, and resultType is the tab the reply being handled belongs to; "1"
	 * means current coupons and every other value means old ones.
	 */
	private String type = "1";
	private String resultType = "1";
	private List<JSONObject> newList;
	private List<JSONObject> oldList;
	/**
	 * Adapter position of the last visible row; onScroll updates it and onScrollStateChanged
	 * compares it with the footer's position.
	 */
	private int visibleLastIndex = 0;
	/**
	 * Page numbers start at 1 for each tab; ps is the page size sent to the server.
	 */
	private int newPi = 1;
	private int oldPi = 1;
	private int ps = 10;

	@Override
	public void getResult(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {

		case GET_MYCOUPONS:// 获得我的优惠券返回
			resultType = "1";
			getResult(data.getString("str"));
			break;

		case GET_MYCOUPONS_OLD:
			resultType = "2";
			getResult(data.getString("str"));
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_mycoupons_v2);
		getViews();// 初始化
		setOnClickListener();// 设置监听
		getList();
		newList = new ArrayList<JSONObject>();
		oldList = new ArrayList<JSONObject>();
	}

	/**
	 * 初始化视图
	 */
	@SuppressWarnings("deprecation")
	public void getViews() {
		listviewFooter = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);
		listviewFooter.findViewById(R.id.listview_footer_roundfooter)
				.setVisibility(View.GONE);
		loading = (LinearLayout) listviewFooter
				.findViewById(R.id.listview_footer_loadmoredata);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getList();
			}
		});
		mListView = (ListView) findViewById(R.id.mycoupons_list);
		// The footer is not selectable and sits right after the adapter's last item, at position
		// getCount(), which the paging check in onScrollStateChanged relies on.
		mListView.addFooterView(listviewFooter, null, false);
		back = (LinearLayout) findViewById(R.id.new_back);// 返回
		txtTitle = (TextView) findViewById(R.id.text);// 顶部标题
		textNew = (TextView) findViewById(R.id.text_new);
		textOld = (TextView) findViewById(R.id.text_old);
		txtTitle.setText("我的优惠券");

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen starts over from page 1 of the current tab, so the data is
		// fetched again.
		newList = new ArrayList<JSONObject>();
		oldList = new ArrayList<JSONObject>();
		type = "1";
		newPi = 1;
		oldPi = 1;
		setTextInfo(R.id.text_new);
		getList();
	}

	/**
	 * 设置监听
	 */
	private void setOnClickListener() {
		back.setOnClickListener(this);// 返回
		textNew.setOnClickListener(this);
		textOld.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
	}

	/**
	 * 设置适配器
	 */
	private void setAdapter() {
		if (type.equals("1")) {
			mAdapter = new MyCouponsAdapterV2(MyCouponsActivityV2.this, newList);
		} else {
			mAdapter = new MyCouponsAdapterV2(MyCouponsActivityV2.this, oldList);
		}
		mAdapter.setType(type);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 处理获得我的优惠券信息
	 * 
	 * @param str
	 */
	public void getResult(String str) {
		try {
			mLoadingView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			JSONObject j = new JSONObject(str);
			int result = CheckCallback.checkHttpResult(
					MyCouponsActivityV2.this, j);
			if (result == 1) {
				JSONArray array = j.getJSONArray("d");
				// This is measured before the new items are appended, so it is true only when this
				// reply carries the tab's first data.
				boolean first = (resultType.equals("1") ? newList : oldList).isEmpty();
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject model = array.optJSONObject(i);
						if(resultType.equals("1")){
							newList.add(model);
						}else{
							oldList.add(model);
						}
					}
					// A new adapter is built only for the first data of the tab on screen. Later
					// pages, or pages for the hidden tab, only refresh the current adapter, which
					// holds a reference to the list that grew.
					if (resultType.equals(type) && first) {
						setAdapter();
					} else if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				} else if (resultType.equals(type)) {
					if(type.equals("1")){
						if(newPi==1){
							mLoadingView.setNoData("暂无优惠券数据");
						}
					}else{
						if(oldPi==1){
							mLoadingView.setNoData("暂无优惠券数据");
						}
					}
				}
			} else if (result == -1) {
				// A result of -1 calls setShowLoading(false), the same as the JSON error path; any
				// other result besides 1 changes nothing more.
				mLoadingView.setShowLoading(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mLoadingView.setShowLoading(false);
		}

	}

	/**
	 * 点击事件处理
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {// 返回
			finish();
		} else if (v.getId() == R.id.text_new) {
			setTextInfo(R.id.text_new);
			// Only an empty list triggers a request; a list that already has items is shown again
			// without refetching.
			type = v.getTag().toString();
			if (newList != null && newList.size() == 0) {
				getList();
			} else {
				mLoadingView.setVisibility(View.GONE);
				mAdapter = new MyCouponsAdapterV2(MyCouponsActivityV2.this,
						newList);
				mAdapter.setType(type);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}
		} else if (v.getId() == R.id.text_old) {
			type = v.getTag().toString();
			setTextInfo(R.id.text_old);
			if (oldList != null && oldList.size() == 0) {
				getList();
			} else {
				mLoadingView.setVisibility(View.GONE);
				mAdapter = new MyCouponsAdapterV2(MyCouponsActivityV2.this,
						oldList);
				mAdapter.setType(type);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private void setTextInfo(int p) {
		if (p == R.id.text_new) {
			textNew.setTextColor(Color.parseColor("#ffffff"));
			textNew.setBackgroundResource(R.drawable.ic_red_left_radius);
			textOld.setTextColor(Color.parseColor("#DF380F"));
			textOld.setBackgroundResource(R.drawable.ic_app_bg_right_radius);
		}
		if (p == R.id.text_old) {
			textOld.setTextColor(Color.parseColor("#ffffff"));
			textOld.setBackgroundResource(R.drawable.ic_red_right_radius);
			textNew.setTextColor(Color.parseColor("#DF380F"));
			textNew.setBackgroundResource(R.drawable.ic_app_bg_left_radius);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		JSONObject model;
		// position indexes the active tab's list directly, and the footer is not clickable, so
		// position stays below that list's size.
		if(type.equals("1")){
			model=newList.get(position);
		}else{
			model = oldList.get(position);
		}
		Common.println("model:" + model);
		Intent intent = new Intent(MyCouponsActivityV2.this,
				MyCouponsDetailsActivityV2.class);
		intent.putExtra("tid", model.optInt("id"));
		startActivity(intent);

	}
	/**
	 * The full-screen loading state appears only for page 1; later pages use the footer spinner
	 * that onScrollStateChanged shows.
	 */
	public void getList(){
		if(type.equals("1")){
			if(newPi==1){
				mLoadingView.setShowLoading(true);
			}
		}else{
			if(oldPi==1){
				mLoadingView.setShowLoading(true);
			}
		}
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("t", type + ""));
		if (type.equals("1")) {
			list.add(new BasicNameValuePair("pi", newPi + ""));
		}else{
			list.add(new BasicNameValuePair("pi", oldPi + ""));
		}
		list.add(new BasicNameValuePair("ps", ps + ""));
		// The request code is chosen from type at this moment, so the reply is filed under this
		// tab even if type changes before it arrives.
		WebAPI.getInstance(MyCouponsActivityV2.this).postData(
				type.equals("1") ? GET_MYCOUPONS : GET_MYCOUPONS_OLD,
				handler,
				"http://api.retail-app.example/promotion/GetMyPromotions_V2", list);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with 10 items the footer is at position 10. When scrolling stops with rows 5 to
		// 10 visible, visibleLastIndex is 10, which equals lastIndex, so page 2 is requested.
		int itemsLastIndex = mAdapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			if(type.equals("1")){
				// The page counter is advanced before the request is sent.
				newPi++;
			}else{
				oldPi++;
			}
			getList();
			loading.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
}
