/*
 * Shows a paged list of the user's point records from a start date up to today, with two tabs that
 * set the start date one or three months back. setAdapter discards the old rows and loads page 1.
 * The scroll listener asks for the next page when the footer is the last visible item and
 * scrolling stops. WebAPI posts the query and its reply reaches getResult through mHandler.
 * getResult appends rows to the array the adapter shares and updates the loading view, the footer
 * and the end-of-data flag. pi, bd, noMoreData and isLoading are the state shared across these
 * steps.
 */
package com.brinotra.activity.mall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人积分记录
 */
public class MallPointLogActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Page size sent as ps; a page with fewer rows than this is taken as the last one.
	 */
	private int ps = 10;
	/**
	 * Page number sent to the server, starting at 1.
	 */
	private int pi = 1;
	private Button button1, button2;

	private JSONArray mData;
	private MallPointLogAdapter mAdapter;
	private ListView mListView;

	private LinearLayout btnBack;
	private TextView txtTitle;

	public View listview_header;
	public View listview_footer;
	public View listview_footer_loading;
	public View listview_footer_nodata;
	private LoadingView mLoadingView;

	/**
	 * noMoreData stops further scroll-triggered loads; isLoading blocks a second request while one
	 * is in flight.
	 */
	private boolean noMoreData;
	private boolean isLoading;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mall_pointloglist);

		setupViews();
		this.setAdapter();
	}

	/**
	 * Builds a fresh array and adapter on every call, so switching tabs drops the rows already
	 * shown; callers reset pi to 1 first because getMallPointList reads it.
	 */
	private void setAdapter() {
		// 加载数据
		mData = new JSONArray();
		noMoreData = false;
		mAdapter = new MallPointLogAdapter(this, mData,
				R.layout.mall_pointloglist_item);
		mListView.setAdapter(mAdapter);
		getMallPointList(true);
	}

	protected void setupViews() {
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button1.setBackgroundResource(R.drawable.btn_tab_cur);
		button2.setBackgroundDrawable(null);
		btnBack = (LinearLayout) findViewById(R.id.new_back);
		txtTitle = (TextView) findViewById(R.id.text);
		btnBack.setOnClickListener(this);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		txtTitle.setText("积分记录");

		listview_header = LayoutInflater.from(this).inflate(
				R.layout.listview_header, null);
		listview_footer = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);

		listview_footer.findViewById(R.id.listview_img).setVisibility(
				View.GONE);
		listview_footer_loading = listview_footer
				.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer
				.findViewById(R.id.listview_footer_nomoredata);

		mListView = (ListView) findViewById(R.id.mallpointlog_list);
		// Passing false keeps the footer and header from being selectable.
		mListView.addFooterView(listview_footer, null, false);
		mListView.addHeaderView(listview_header, null, false);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int visibleLastIndex = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The header comes before the rows and the footer after them.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == mAdapter.getCount() + 1 && !noMoreData && !isLoading) {
					// With 10 rows the header is at position 0, the rows at 1 to 10 and the footer
					// at 11, which is getCount() + 1, so a page is requested only when the footer
					// is last visible.
					pi++;
					getMallPointList(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Position of the last visible item, counting the header and footer.
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
	}

	protected void getMallPointList(boolean refresh) {
		isLoading = true;
		// The first page uses the full-page loading view; later pages use the spinner in the
		// footer.
		if (pi == 1)
			mLoadingView.setShowLoading(true);
		else
			showFooterLoading(true);

		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("pi", pi + ""));
		list.add(new BasicNameValuePair("ps", ps + ""));
		// The range runs from bd to today, both in yyyy-MM-dd format.
		list.add(new BasicNameValuePair("bd", bd));
		list.add(new BasicNameValuePair("ed", new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date())));
		WebAPI api = new WebAPI(this);
		api.postData(GET_LIST, mHandler, "http://vip.api.vendor.example/QueryPoint",
				list);
	}

	protected void getResult(String result) {
		isLoading = false;
		try {
			JSONObject jObj = new JSONObject(result);
			int status = jObj.getInt("m");
			if (status == 1) {
				JSONArray arr = jObj.getJSONArray("d");
				if (arr != null && arr.length() > 0) {
					for (int i = 0; i < arr.length(); i++) {
						mData.put(arr.getJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
				}

				// An empty first page shows the no-data view; any other result hides the loading
				// view.
				if (pi == 1 && arr.length() == 0) {
					mLoadingView.setNoData();
				} else
					mLoadingView.setVisibility(View.GONE);

				// An empty later page marks the end and steps pi back to the last page that had
				// rows.
				if (pi > 1 && arr.length() == 0) {
					noMoreData = true;
					if (pi > 1)
						pi--;
				}

				// With ps 10, a page of 7 rows ends paging, while a full page of 10 leaves the
				// footer spinner showing for one more request.
				if (arr.length() < ps)
					noMoreData = true;

				showFooterLoading(!noMoreData);
			} else {
				// When m is not 1, the loading view stops and the rows already shown stay as they
				// are.
				mLoadingView.setShowLoading(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mLoadingView.setShowLoading(false);
			showFooterLoading(false);
		}
	}

	public void showFooterLoading(boolean show) {
		listview_footer.setVisibility(View.VISIBLE);
		if (show) {
			listview_footer_loading.setVisibility(View.VISIBLE);
			listview_footer_nodata.setVisibility(View.GONE);
		} else {
			listview_footer_loading.setVisibility(View.GONE);
			listview_footer_nodata.setVisibility(View.VISIBLE);
		}
	}

	private final int GET_LIST = 1;
	/**
	 * Set when the activity is constructed, so the first load uses one month back, matching
	 * button1's highlighted tab.
	 */
	String bd = getTime(1);

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle bd = msg.getData();
			switch (msg.what) {
			case GET_LIST:
				getResult(bd.getString("str"));
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.button1) {
			button1.setBackgroundResource(R.drawable.btn_tab_cur);
			button2.setBackgroundDrawable(null);
			// button1 queries one month back and button2 three months back, each starting again
			// from page 1.
			pi = 1;
			bd = getTime(1);
			setAdapter();
		} else if (v.getId() == R.id.button2) {
			pi = 1;
			bd = getTime(3);
			setAdapter();
			button1.setBackgroundDrawable(null);
			button2.setBackgroundResource(R.drawable.btn_tab_cur);
		}
	}

	/**
	 * Returns the date i months before today, yyyy-MM-dd; 31 March less one month is the last day
	 * of February.
	 */
	private String getTime(int i) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.MONTH, -i);
		return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
	}


}
