/*
 * Shows a paged, pull-to-refresh list of group-buy deals and opens DetailsActivity_v2 with the
 * tapped deal's id. Pages of five are requested through WebAPI. getResult passes each DETAILSLIST
 * reply to setDetailsList, which appends to mData, or replaces it for page 1 or a refresh. isData
 * blocks a second request while one is pending, noMoreData stops paging after a short page, and
 * isRefresh keeps a pull-to-refresh from showing the full-screen spinner. Scrolling to the footer,
 * pulling down and tapping the failure view each set iPageIndex before calling getDetailsList.
 */
package com.brinotra.activity.groupon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.brinotra.activity.R;
import com.brinotra.fragment.HeaderFragment;
import com.brinotra.sns.SNSFragmentActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.pull.PullToRefreshBase.OnRefreshListener;
import com.brinotra.widget.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsListActivity_v2 extends SNSFragmentActivity implements
		OnClickListener {

	private PullToRefreshListView groupon_detailslist_v2;
	private LoadingView loadingpage;
	private HeaderFragment headerFragment;
	private JSONObject jsonObj;
	private JSONArray arr;
	public ListView mList;
	private List<JSONObject> mData;
	private DetailsListAdapter_v2 mAdapter;
	/**
	 * True while a request is pending. getDetailsList sets it, and setDetailsList clears it first
	 * thing whatever the result.
	 */
	private boolean isData = false;
	private int iPageIndex, iPageSize;
	private View listview_footer_roundfooter;
	public View listview_footer_loading, listview_footer_nodata,
			listview_header, listview_footer;
	private boolean noMoreData = false;
	private boolean isRefresh = false;

	private final int DETAILSLIST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupon_detailslist_v2);
		initView();
		initDate();
		getHeaderFragment();
	}

	@Override
	public void onClick(View v) {
	}

	private void initView() {
		groupon_detailslist_v2 = (PullToRefreshListView) findViewById(R.id.groupon_detailslist_v2);
		loadingpage = (LoadingView) findViewById(R.id.loadingpage);
		loadingpage.setOnLoadFailClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isData = false;
				iPageIndex = 1;
				getDetailsList();
			}
		});
		listview_footer = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);
		listview_footer_loading = listview_footer
				.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer
				.findViewById(R.id.listview_footer_nomoredata);
		listview_footer_roundfooter = listview_footer
				.findViewById(R.id.listview_footer_roundfooter);
		listview_footer_roundfooter.setVisibility(View.GONE);

		mList = groupon_detailslist_v2.getRefreshableView();
		mData = new ArrayList<JSONObject>();
		mAdapter = new DetailsListAdapter_v2(this,
				R.layout.groupon_detailslist_item_v2, mData);

		// Added before setAdapter and marked not selectable. It sits at position
		// mAdapter.getCount(), which the scroll listener uses as the load-more target.
		mList.addFooterView(listview_footer, null, false);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// If the item has no readable "id", the detail screen still opens, with gid 0.
				int groupID = 0;
				try {
					groupID = mData.get(position).getInt("id");
				} catch (Exception e) {
				}
				Intent intent = new Intent(DetailsListActivity_v2.this,
						DetailsActivity_v2.class);
				intent.putExtra("gid", groupID);
				DetailsListActivity_v2.this.startActivity(intent);
			}
		});

		mList.setOnScrollListener(new OnScrollListener() {
			int visibleLastIndex = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load more only when the list comes to rest with the footer as the last visible
				// row. With 5 items the footer is position 5; firstVisibleItem 2 and
				// visibleItemCount 4 give visibleLastIndex 5, which requests page 2.
				int itemsLastIndex = mAdapter.getCount() - 1;
				int lastIndex = itemsLastIndex + 1;
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex) {
					if (noMoreData == false && isData == false) {
						isData = false;
						isRefresh = false;
						iPageIndex = iPageIndex + 1;
						getDetailsList();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});

		groupon_detailslist_v2
				.setOnRefreshListener(new OnRefreshListener() {
					@Override
					public void onRefresh() {
						isData = false;
						// A refresh restarts at page 1 but keeps the full-screen spinner and the
						// footer loader hidden.
						isRefresh = true;
						iPageIndex = 1;
						getDetailsList();
					}
				});
	}

	public void getHeaderFragment() {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (headerFragment == null) {
			headerFragment = HeaderFragment.newInstance("团购");
		}

		ft.replace(R.id.groupon_detailslist_title_v2, headerFragment, "header");
		ft.commit();

	}

	public void initDate() {
		iPageIndex = 1;
		iPageSize = 5;
		getDetailsList();
	}

	public void getDetailsList() {
		// Calls made while a request is pending are dropped, so repeated scroll events cannot
		// request the same page twice.
		if (isData == false) {
			isData = true;

			// Page 1 clears noMoreData, so a list that had reached its end can page again after a
			// reload.
			if (iPageIndex == 1) {
				if (!isRefresh) {
					loadingpage.setShowLoading(true);
				}
				noMoreData = false;
			}
			showFooterLoading(true);
			if (!isRefresh) {
				listview_footer_loading.setVisibility(View.VISIBLE);
			}
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("pi", iPageIndex + ""));
			list.add(new BasicNameValuePair("ps", iPageSize + ""));
			WebAPI.getInstance(this).postData(DETAILSLIST, handler,
					"http://api.shop.example/groupon/List", list);
		}
	}

	@Override
	public void getResult(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case DETAILSLIST:
			setDetailsList(bundle.getString("str"));
			break;

		default:
			break;
		}
	}

	public void setDetailsList(String jsonStr) {
		isData = false;
		try {
			jsonObj = new JSONObject(jsonStr);
			int result = CheckCallback.checkHttpResult(this, jsonObj);
			// Called before the result is checked, so the pull indicator stops on every reply.
			groupon_detailslist_v2.onRefreshComplete();
			if (result == 1) {
				arr = jsonObj.getJSONArray("d");

				// isRefresh is consumed here, so the next page load counts as a normal one.
				if (isRefresh || iPageIndex == 1) {
					isRefresh = false;
					mData.removeAll(mData);
					// toggling stack-from-bottom resets the list to the top
					if (!mList.isStackFromBottom()) {
						mList.setStackFromBottom(true);
					}
					mList.setStackFromBottom(false);
				}

				if (arr != null && arr.length() > 0) {
					for (int i = 0; i < arr.length(); i++) {
						mData.add(arr.getJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
				}

				// An empty first page shows the no-data message; otherwise the loading view is
				// removed.
				if (iPageIndex == 1 && arr.length() == 0) {
					loadingpage.setNoData("暂无团购数据");
				} else {
					loadingpage.setVisibility(View.GONE);
				}

				// A page shorter than iPageSize is the last one: for example, 3 deals with
				// iPageSize 5 stops further loads.
				if (arr.length() < iPageSize) {
					noMoreData = true;
				}
				// An empty later page steps iPageIndex back, so the index names the last page that
				// held data.
				if (iPageIndex > 1 && arr.length() == 0) {
					iPageIndex--;
				}
				if (noMoreData) {
					showFooterLoading(false);
				} else {
					listview_footer_loading.setVisibility(View.GONE);
				}
			} else if (result == -1) {
				loadingpage.setShowLoading(false);
			} else {
				loadingpage.setMessage(CheckCallback.getMessage(this, jsonObj));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse failure the pull indicator, spinner and footer loader are all stopped.
			// isData was already cleared above, so the next scroll or pull can retry.
			groupon_detailslist_v2.onRefreshComplete();
			loadingpage.setShowLoading(false);
			listview_footer_loading.setVisibility(View.GONE);
		}
	}

	/**
	 * Always shows the footer, then shows either its loading row or its no-more-data row, never
	 * both.
	 */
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

}
