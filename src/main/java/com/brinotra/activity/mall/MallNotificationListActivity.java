/*
 * Shows a paged list of mall notices and opens the details screen for a tapped row.
 * getNotificationList posts a request for page pi of ps items, and mHandler passes the reply to
 * getResult. getResult appends the items to mData, the same array the adapter reads, and sets
 * noMoreData once a page comes back short or empty. The scroll listener asks for the next page
 * only when scrolling stops on the last row, no request is pending and more data may exist. Page 1
 * uses the full-screen loading view and later pages use the list footer; a failed later page steps
 * pi back so the same page is asked for again.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallNotificationListActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout btnBack;

	private LoadingView mLoadingView;

	private TextView txtTitle;

	/**
	 * Shared with the adapter by reference; getResult appends to it and then notifies the adapter.
	 */
	private JSONArray mData;

	private MallNotificationListAdapter mAdapter;

	private ListView mListView;

	public View listview_header;

	public View listview_footer;

	public View listview_footer_loading;

	public View listview_footer_nodata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_notificationlist);
		setupViews();
		getNotificationList(true);
	}

	private final int GET_NOTIFICATION = 1;

	/**
	 * Current page number, starting at 1; it is raised before a next-page request and lowered
	 * again when that page fails or comes back empty.
	 */
	private int pi = 1;

	/**
	 * Page size; a reply with fewer items than this marks the last page.
	 */
	private int ps = 10;

	/**
	 * Once set, this stays true and blocks every later next-page request.
	 */
	private boolean noMoreData;

	/**
	 * True while a list request is waiting for its reply.
	 */
	private boolean isLoading;

	protected void setupViews() {
		btnBack = (LinearLayout) findViewById(R.id.new_back);
		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("商场通知");
		listview_header = LayoutInflater.from(this).inflate(
				R.layout.listview_header, null);
		listview_footer = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);
		listview_footer_loading = listview_footer
				.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer
				.findViewById(R.id.listview_footer_nomoredata);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mListView = (ListView) findViewById(R.id.notification_list);
		mData = new JSONArray();
		mAdapter = new MallNotificationListAdapter(this, mData,
				R.layout.mall_notificationlist_item, mListView);
		// Both extra views are added as not selectable; the header takes list position 0, so data
		// rows are shifted by one.
		mListView.addFooterView(listview_footer, null, false);
		mListView.addHeaderView(listview_header, null, false);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// Position counts the header row, so position 1 maps to mData index 0.
					JSONObject model = mData.getJSONObject(position - 1);
					Intent intent = new Intent(MallNotificationListActivity.this,MallNotificationDetailsActivity.class);
					intent.putExtra("nid", model.getInt("id"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int visibleLastIndex = 0; // 最后的可视项索引

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// lastIndex is the footer's list position: with 10 items the data rows end at
				// index 9, and adding the header and footer gives 11.
				int itemsLastIndex = mAdapter.getCount() - 1; // 数据集最后一项的索引
				int lastIndex = itemsLastIndex + 2;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex) {
					// isLoading blocks a second request while one is pending, and noMoreData stops
					// requests past the last page.
					if (!noMoreData && !isLoading) {
						pi++;
						getNotificationList(false);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		btnBack.setOnClickListener(this);
	}

	protected void getNotificationList(boolean bool) {
		if (pi == 1) {
			// The first page has no rows yet, so the full-screen loading view is shown; later
			// pages show progress in the footer instead.
			mLoadingView.setShowLoading(true);
		} else {
			showFooterLoading(Boolean.valueOf(true));
		}
		// Cleared in getResult as soon as any reply arrives, whether it succeeds or fails.
		isLoading = true;
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("pi", "" + pi));
		list.add(new BasicNameValuePair("ps", "" + ps));
		WebAPI api = new WebAPI(this);
		api.postData(GET_NOTIFICATION, mHandler,
				"http://api.notice-service.example/Notification/GetList", list);
	}

	protected void getResult(String str) {
		isLoading = false;
		try {
			JSONObject jObj = new JSONObject(str);
			int status = jObj.getInt("m");
			if (status == 1) {
				JSONArray arr = jObj.getJSONArray("d");
				if (arr != null && arr.length() > 0) {
					for (int i = 0; i < arr.length(); i++) {
						mData.put(arr.getJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
					// With ps 10, a page of 7 items means the end was reached.
					if (arr.length() < ps) {
						noMoreData = true;
					}
				} else {
					noMoreData = true;
					// An empty page is not counted, so pi returns to the last page that had data.
					if (pi > 1) {
						pi--;
					}
				}
				// The footer shows its loading row while more data may come and its no-more-data
				// row otherwise.
				showFooterLoading(Boolean.valueOf(!noMoreData));
				// An empty result on page 1 shows the no-data state instead of an empty list.
				if (mData.length() == 0) {
					mLoadingView.setNoData();
				} else {
					mLoadingView.setVisibility(View.GONE);
				}
			} else {
				onLoadFailed();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onLoadFailed();
		}
	}

	/**
	 * Steps pi back after a later page fails, so the next scroll to the end asks for that page
	 * again, then takes the loading view out of its loading state.
	 */
	private void onLoadFailed() {
		if (pi > 1) {
			pi--;
			listview_footer_loading.setVisibility(View.GONE);
		}
		mLoadingView.setShowLoading(false);
	}

	public void showFooterLoading(boolean bool) {
		listview_footer.setVisibility(View.VISIBLE);
		if (bool) {
			listview_footer_loading.setVisibility(View.VISIBLE);
			listview_footer_nodata.setVisibility(View.GONE);
		} else {
			listview_footer_loading.setVisibility(View.GONE);
			listview_footer_nodata.setVisibility(View.VISIBLE);
		}
	}

	// 处理通知列表数据
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bd = msg.getData();
			switch (msg.what) {
			case GET_NOTIFICATION:
				getResult(bd.getString("str"));
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_back:
			finish();
			break;
		}
	}

}
