/*
 * Pages through the user's gift exchanges using pi (page index, starting at 1) and ps (page size
 * 10), and appends each page's "d" array to one JSONArray that the adapter reads directly. The
 * first page shows progress in the full-screen LoadingView; later pages show it in a list footer.
 * The isLoading and noMoreData flags stop the scroll listener from sending overlapping or useless
 * requests. Replies arrive on mHandler as GET_EXCHANGE_LIST with the text under "str", and
 * getResult either appends the rows, shows no-data, or steps pi back.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.Constant;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的兑换: paged list of the user's gift exchanges (name and time per row). Scrolling down to the
 * footer loads the next page; a row opens MallExchangeDetailsActivity with its id as "peid".
 */
public class MallMyGiftExchangeActivity extends BaseActivity implements View.OnClickListener {

	private final int GET_EXCHANGE_LIST = 1;
	private LoadingView mLoadingView;
	private ListView mListView;
	private JSONArray mData;
	private MallNotificationListAdapter mAdapter;
	/**
	 * The footer holds two children, a loading spinner and a no-more-data text; showFooterLoading
	 * shows one of them at a time.
	 */
	private View listview_footer, listview_footer_loading, listview_footer_nodata;
	private boolean noMoreData;
	private boolean isLoading;
	/**
	 * pi is the page index and starts at 1. It is raised before each later page's request and
	 * lowered again when that page fails.
	 */
	private int pi = 1;
	private int ps = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_my_gift_exchange);
		((TextView) findViewById(R.id.text)).setText("我的兑换");
		findViewById(R.id.new_back).setOnClickListener(this);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		listview_footer = LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
		listview_footer_loading = listview_footer.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer.findViewById(R.id.listview_footer_nomoredata);
		mListView = (ListView) findViewById(R.id.mygiftexchange_list);
		mData = new JSONArray();
		// Rows show "n" and "t", the same two fields as a notice row.
		mAdapter = new MallNotificationListAdapter(this, mData, R.layout.mall_notificationlist_item, mListView);
		// The footer is added before setAdapter and is not selectable, so clicks on it never reach
		// the row listener. The positions the listener receives therefore match mData indexes.
		mListView.addFooterView(listview_footer, null, false);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MallMyGiftExchangeActivity.this, MallExchangeDetailsActivity.class);
				// A row without "id" sends 0 as peid.
				intent.putExtra("peid", mData.optJSONObject(position).optInt("id"));
				startActivity(intent);
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// This holds the index of the last visible list item, counting the footer.
			int visibleLastIndex = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The footer sits right after the last data row.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == mAdapter.getCount() && !noMoreData && !isLoading) {
					// For example, with 10 rows getCount() is 10 and the footer's index is 10, so
					// it is in view when the two match. pi then goes from 1 to 2 before the
					// request.
					pi++;
					getExchangeList();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// For example, firstVisibleItem 5 with 6 visible items gives 10.
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A retry reuses pi unchanged, because a failed first page is never stepped back.
				getExchangeList();
			}
		});
		getExchangeList();
	}

	protected void getExchangeList() {
		// The flag is set before the request and cleared in mHandler, so a scroll stop while a
		// request is pending sends nothing.
		isLoading = true;
		if (pi == 1) {
			mLoadingView.setShowLoading(true);
		} else {
			showFooterLoading(true);
		}
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("pi", "" + pi));
		list.add(new BasicNameValuePair("ps", "" + ps));
		new WebAPI(this).postData(GET_EXCHANGE_LIST, mHandler, Constant.GET_MYGIFTEXCHANGELIST, list);
	}

	protected void getResult(String str) {
		try {
			JSONObject jObj = new JSONObject(str);
			if (jObj.getInt("m") == 1) {
				JSONArray arr = jObj.getJSONArray("d");
				for (int i = 0; i < arr.length(); i++) {
					mData.put(arr.getJSONObject(i));
				}
				mAdapter.notifyDataSetChanged();
				// A short page ends paging, for example 7 rows with ps 10. A full page of 10 keeps
				// paging on; if the next page comes back empty, that empty page ends it.
				if (arr.length() < ps) {
					noMoreData = true;
				}
				showFooterLoading(false);
				// showFooterLoading(false) shows the no-more text, and this line hides it again
				// while more pages may still follow.
				listview_footer_nodata.setVisibility(noMoreData ? View.VISIBLE : View.GONE);
				// If no rows have arrived at all, the whole screen shows no-data; otherwise the
				// LoadingView is hidden so the list shows.
				if (mData.length() == 0) {
					mLoadingView.setNoData();
				} else {
					mLoadingView.setVisibility(View.GONE);
				}
			} else if (pi > 1) {
				// A failed later page keeps the rows shown; the next scroll asks for it again.
				pi--;
				// The footer is left blank: this line hides the spinner, and
				// showFooterLoading(true) had already hidden the no-more text.
				listview_footer_loading.setVisibility(View.GONE);
			} else {
				// A failed first page turns the full-screen view's loading off; a tap on that view
				// retries.
				mLoadingView.setShowLoading(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mLoadingView.setShowLoading(false);
		}
	}

	/**
	 * Makes the footer visible and shows exactly one of its two children, the spinner or the
	 * no-more text.
	 */
	public void showFooterLoading(boolean isLoading) {
		listview_footer.setVisibility(View.VISIBLE);
		listview_footer_loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		listview_footer_nodata.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GET_EXCHANGE_LIST) {
				// The flag is cleared before parsing, so a reply that fails to parse still lets
				// the next scroll stop send a request.
				isLoading = false;
				getResult(msg.getData().getString("str"));
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		}
	}
}
