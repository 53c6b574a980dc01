/*
 * Shows a paged list of shops for the brand id passed in the "bid" extra. onCreate wires the views
 * and then asks for page 1. getFavoriteShopList posts the page number, page size, city and
 * optional location through WebAPI, and the reply comes back on mHandler. The handler passes the
 * body text to getResult, which appends rows to the list shared with ShopListAdapter and updates
 * the loading page and the footer. The scroll listener raises pi and asks for another page when
 * the list stops on its last row, until getResult sets noMoreData.
 */
package com.brinotra.activity.user;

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
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.activity.shop.ShopListAdapter;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoriteShopListActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView listview;
	private List<JSONObject> list;
	private ShopListAdapter adapter;
	private LinearLayout btnBack;
	private TextView txtTitle;
	/**
	 * Stays 0 when the intent has no "bid" extra, and is still sent as the "bid" parameter.
	 */
	private int bid = 0;
	private LoadingView loadingpage;
	public View listview_footer;
	public View listview_header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_myfavoriteshoplist);
		bid = getIntent().getIntExtra("bid", 0);
		setupViews();
		getFavoriteShopList();
	}

	public void setupViews() {
		btnBack = (LinearLayout) findViewById(R.id.new_back);
		btnBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("品牌商户");
		listview_header = LayoutInflater.from(this).inflate(
				R.layout.listview_header, null);
		listview_footer = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);
		// These two footer children must be found here, because getFavoriteShopList calls
		// showFooterLoading before any reply arrives.
		listview_footer_loading = listview_footer
				.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer
				.findViewById(R.id.listview_footer_nomoredata);
		loadingpage = (LoadingView) findViewById(R.id.loadingpage);
		loadingpage.setOnLoadFailClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFavoriteShopList();
			}
		});
		listview = (ListView) findViewById(R.id.myfavoriteshoplist_list);
		list = new ArrayList<JSONObject>();
		adapter = new ShopListAdapter(this, list);
		// Passing false for isSelectable keeps header and footer clicks from reaching the item
		// listener. On older Android versions, adding them after setAdapter throws, so they come
		// first.
		listview.addFooterView(listview_footer, null, false);
		listview.addHeaderView(listview_header, null, false);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// If the row or its "id" cannot be read, the exception is swallowed and the
				// details screen still opens with sid 0.
				int shopID = 0;
				try {
					// position is offset by one because of the header view
					shopID = list.get(position - 1).getInt("id");
				} catch (Exception e) {
				}
				Intent mIntent = new Intent(MyFavoriteShopListActivity.this,
						ShopDetailsActivity_v2.class);
				mIntent.putExtra("sid", shopID);
				startActivity(mIntent);
			}
		});
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			// onScroll writes this field on every scroll and onScrollStateChanged reads it, so it
			// holds the last visible position when scrolling stops.
			int visibleLastIndex = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int itemsLastIndex = adapter.getCount() - 1;
				// header and footer add two rows after the adapter items
				int lastIndex = itemsLastIndex + 2;
				// Example: 10 rows give itemsLastIndex 9 and lastIndex 11, so a stop fires only
				// when the footer's position is the last one visible.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex) {
					if (!noMoreData) {
						pi++;
						getFavoriteShopList();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});

	}

	/**
	 * pi is the 1-based page number and ps the page size. pi rises before each next-page request,
	 * and getResult lowers it again when that page comes back empty.
	 */
	private int pi = 1;
	private int ps = 10;
	public View listview_footer_loading;
	public View listview_footer_nodata;
	/**
	 * Only getResult sets this, and nothing in this class sets it back to false.
	 */
	private boolean noMoreData;

	public void getFavoriteShopList() {

		loadingpage.setShowLoading(true);
		showFooterLoading(true);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("bid", bid + ""));
		BrinotraApplication mca = BrinotraApplication
				.getInstance();
		params.add(new BasicNameValuePair("c", mca.localCity));
		// Coordinates are sent only when the latitude is above zero, so a latitude of zero or
		// below sends no location.
		if (mca.localLat > 0) {
			params.add(new BasicNameValuePair("lng", mca.localLng + ""));
			params.add(new BasicNameValuePair("lat", mca.localLat + ""));
		}
		params.add(new BasicNameValuePair("pi", pi + ""));
		params.add(new BasicNameValuePair("ps", ps + ""));
		WebAPI webapi = new WebAPI(this);
		// The call returns before the reply. The reply arrives later on mHandler with what equal
		// to GET_FAVSHOPLIST and the body under "str".
		webapi.postData(GET_FAVSHOPLIST, mHandler,
				"http://api.retailhub.example/Shop/GetFavBrandShopList", params);
	}

	/**
	 * This request code must match the case in mHandler, or replies are dropped by the default
	 * branch.
	 */
	private final int GET_FAVSHOPLIST = 1;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bd = msg.getData();
			switch (msg.what) {
			case GET_FAVSHOPLIST:
				getResult(bd.getString("str"));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Rows are only ever appended, so each page adds to what is shown. A non-1 "m" or bad JSON
	 * stops the spinners; the retry asks for the same page.
	 */
	public void getResult(String str) {
		try {

			JSONObject result = new JSONObject(str);
			int m = result.getInt("m");
			if (m == 1) {
				JSONArray da = result.getJSONArray("d");
				if (da != null && da.length() > 0) {
					for (int i = 0; i < da.length(); i++) {
						list.add(da.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				}

				// Example with ps 10: page 1 with 0 rows shows the no-data view; page 3 with 0
				// rows sets noMoreData and moves pi back to 2; page 2 with 4 rows also sets
				// noMoreData, because 4 is less than 10.
				if (pi == 1 && da.length() == 0) {
					loadingpage.setNoData();
				} else {
					loadingpage.setVisibility(View.GONE);
				}

				if (pi > 1 && da.length() == 0) {
					noMoreData = true;
					if (pi > 1)
						pi--;
				}
				if (da.length() < ps) {
					noMoreData = true;
				}

				// The footer shows its spinner while more pages may follow, and the no-more-data
				// line otherwise.
				showFooterLoading(!noMoreData);
			} else {
				onLoadFailed();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onLoadFailed();
		}

	}

	/**
	 * The list and pi are left as they are. Switching the loading page's spinner off lets its
	 * fail-click listener retry.
	 */
	private void onLoadFailed() {
		listview_footer_loading.setVisibility(View.GONE);
		loadingpage.setShowLoading(false);
	}

	public void showFooterLoading(boolean show) {
		// The footer is forced visible on every call, so exactly one of its two children shows.
		listview_footer.setVisibility(View.VISIBLE);
		if (show) {
			listview_footer_loading.setVisibility(View.VISIBLE);
			listview_footer_nodata.setVisibility(View.GONE);
		} else {
			listview_footer_loading.setVisibility(View.GONE);
			listview_footer_nodata.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		}
	}

}
