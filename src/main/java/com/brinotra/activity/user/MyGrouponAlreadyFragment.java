/*
 * Lists group-buy orders of type "t" 2, one page of ps rows at a time. onActivityCreated runs
 * getViews, setAdapter and getList in that order, because setAdapter needs mListView and getList
 * needs mLoadingView. Replies reach getResult through the handler inherited from HandlerFragment.
 * More pages load when scrolling stops on the footer, and a pull-to-refresh reloads page 1. The
 * isLoading, hasMore and refresh flags are shared between the scroll and refresh callbacks and the
 * reply handling.
 */
package com.brinotra.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.pull.PullToRefreshBase;
import com.brinotra.widget.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGrouponAlreadyFragment extends HandlerFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener {

	private final int GET_CUSTOMERS_LIST = 0;
	private View view;
	private View loading, listviewFooter;
	private LoadingView mLoadingView;
	private Activity mActivity;
	/**
	 * True from onRefresh until the next reply, so that reply ends the pull animation.
	 */
	private boolean refresh = false;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private int visibleLastIndex = 0;
	private int pi = 1, ps = 10;
	/**
	 * isLoading blocks a second scroll request while one is pending. hasMore turns false after an
	 * empty page and turns true again when page 1 is requested.
	 */
	private boolean isLoading = false, hasMore = true;
	private List<JSONObject> list;
	private MyGrouponAdapter mAdapter;

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case GET_CUSTOMERS_LIST:
			// Both flags are cleared for every reply with this code, failures included, so a later
			// scroll or pull can ask again.
			isLoading = false;
			if (refresh) {
				mPullToRefreshListView.onRefreshComplete();
				refresh = false;
			}
			try {
				JSONObject jsonObject = new JSONObject(msg.getData()
						.getString("str"));
				// checkHttpResult gives 1 for success, and -1 and -2 are the handled failures. Any
				// other value changes nothing on screen.
				int m = CheckCallback.checkHttpResult(mActivity, jsonObject);
				if (m == 1) {
					mLoadingView.setVisibility(View.GONE);
					loading.setVisibility(View.GONE);
					if (jsonObject.optJSONArray("d").length() > 0) {
						// Page 1 replaces the rows: after a refresh that returns 10 rows, only
						// those 10 remain. Later pages append.
						if (pi == 1) {
							list.removeAll(list);
						}
						for (int i = 0; i < jsonObject.optJSONArray("d")
								.length(); i++) {
							list.add(jsonObject.optJSONArray("d")
									.getJSONObject(i));
						}
						mAdapter.notifyDataSetChanged();
					} else {
						// An empty later page keeps the shown rows and stops further loads, and pi
						// stays at the empty page's number.
						hasMore = false;
						if (pi == 1) {
							list.clear();
							mAdapter.notifyDataSetChanged();
							mLoadingView.setNoData("没有此类订单");
						}
					}
				} else if (m == -1) {
					// -1 leaves the loading page in its fail state, where a click calls getList
					// with the current pi.
					mLoadingView.setShowLoading(false);
				} else if (m == -2) {
					mLoadingView.setMessage(CheckCallback.getMessage(
							mActivity, jsonObject));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Unparseable text gets the same fail state as -1, and the footer spinner is
				// hidden too.
				loading.setVisibility(View.GONE);
				mLoadingView.setShowLoading(false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.my_customers_list, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		getViews();
		setAdapter();
		getList();
	}

	private void getViews() {
		listviewFooter = LayoutInflater.from(mActivity).inflate(
				R.layout.listview_footer, null);
		// The round-footer part is hidden, so the footer shows only the load-more spinner that
		// getResult toggles.
		listviewFooter.findViewById(R.id.listview_footer_roundfooter)
				.setVisibility(View.GONE);
		loading = (LinearLayout) listviewFooter
				.findViewById(R.id.listview_footer_loadmoredata);
		mLoadingView = (LoadingView) view.findViewById(R.id.loadingpage);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getList();
			}
		});
		mPullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.list);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.addFooterView(listviewFooter, null, false);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mPullToRefreshListView.setOnRefreshListener(this);
	}

	private void setAdapter() {
		list = new ArrayList<JSONObject>();
		// Mode 2 hides the payment view, so no click listener is needed.
		mAdapter = new MyGrouponAdapter(mActivity, list, 2, null);
		mListView.setAdapter(mAdapter);
	}

	private void getList() {
		// The full-page spinner shows only on a first-page load that is not a pull, since a pull
		// shows its own animation.
		if (pi == 1 && !refresh) {
			mLoadingView.setShowLoading(true);
		}
		if (pi == 1) {
			hasMore = true;
		}
		isLoading = true;
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("pi",
				new StringBuilder(String.valueOf(pi)).toString()));
		list.add(new BasicNameValuePair("ps",
				new StringBuilder(String.valueOf(ps)).toString()));
		// The order type is fixed at 2 for this list.
		list.add(new BasicNameValuePair("t", "2"));
		WebAPI.getInstance(mActivity).postData(GET_CUSTOMERS_LIST, handler,
				"http://api.retailhub.example/Groupon/OrderList", list);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = mAdapter.getCount() - 1;
		// lastIndex is one past the last row, the position of the footer added in getViews.
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !isLoading && hasMore) {
			// An idle stop on the footer requests the next page unless one is loading or an empty
			// page has ended the data.
			pi++;
			getList();
			// The footer spinner is shown after the request is sent, and getResult hides it on
			// success or bad JSON.
			loading.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stores the position of the last visible row, which onScrollStateChanged compares with
		// the footer position.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		JSONObject jsonObject = list.get(position);
		int gid = jsonObject.optInt("gid");
		int oid = jsonObject.optInt("oid");
		// optInt gives 0 for a missing key, so rows without both positive ids do not open the
		// details screen.
		if (gid > 0 && oid > 0) {
			Intent intent = new Intent(mActivity, MyGrouponDetailsActivity.class);
			intent.putExtra("gid", gid);
			intent.putExtra("oid", oid);
			mActivity.startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {
		// The flag makes the next reply end the pull animation, and with pi at 1 a successful reply
		// replaces the rows.
		refresh = true;
		pi = 1;
		getList();
	}

}
