/*
 * Shows a paged, pull-to-refresh list of mall promotions and opens the details screen for a tapped
 * row. getActivitiesList posts a request for page pageIndex. getResult receives the reply and
 * passes it to setActivitiesList, which appends rows to the list shared with
 * MallActivitiesAdapter. Reaching the footer while the list is idle loads the next page.
 * Pull-to-refresh resets pageIndex to 1 and sets downRefresh, so the next non-empty reply replaces
 * the rows instead of adding to them.
 */
package com.brinotra.activity.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallActivitiesFragment extends HandlerFragment implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener {

	public MallActivitiesAdapter mAdapter;
	private PullToRefreshListView mPullToRefreshListView;
	public ListView mlistView;
	private LoadingView mLoadingView;
	private Activity mActivity;
	private View view;
	private LinearLayout back;
	private TextView title;
	private View listviewFooter;
	private View loading;
	public List<JSONObject> list;
	public final int GET_MALLPROMOTIONLIST = 1;
	public int pageIndex = 1;
	public int pageSize = 10;
	/**
	 * downRefresh is true from a pull until its reply is handled. isLoadingMore blocks a second
	 * page request until a reply arrives.
	 */
	private boolean downRefresh = false;
	private boolean isLoadingMore = false;
	private int visibleLastIndex = 0;
	private int datasize = 0;

	/**
	 * Must be set through setCallback before the back button is tapped, because onClick calls it
	 * without a check.
	 */
	public Callback callback;

	public interface Callback {
		public void startFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		view = inflater.inflate(R.layout.mall_mallactivities, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The views are set up first because setAdapter needs mlistView, and the first request
		// needs the loading view and the adapter in place.
		setupViews();
		setAdapter();
		getActivitiesList();
		super.onActivityCreated(savedInstanceState);
	}

	public void setupViews() {
		// The footer's round part is hidden. Only its "load more" part is shown, and only while a
		// page request is running.
		listviewFooter = LayoutInflater.from(mActivity).inflate(
				R.layout.listview_footer, null);
		listviewFooter.findViewById(R.id.listview_footer_roundfooter)
				.setVisibility(View.GONE);
		loading = (LinearLayout) listviewFooter
				.findViewById(R.id.listview_footer_loadmoredata);
		mLoadingView = (LoadingView) view.findViewById(R.id.loadingpage);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivitiesList();
			}
		});
		mPullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.list);
		mlistView = mPullToRefreshListView.getRefreshableView();
		back = (LinearLayout) view.findViewById(R.id.new_back);
		ImageView leftImg = (ImageView) view.findViewById(R.id.left_img);
		leftImg.setImageResource(R.drawable.ic_home);
		title = (TextView) view.findViewById(R.id.text);
		title.setText("商场活动");

		// The footer is added before setAdapter, which older ListView versions require for header
		// and footer views.
		mlistView.addFooterView(listviewFooter);

		back.setOnClickListener(this);
		mlistView.setOnItemClickListener(this);
		mlistView.setOnScrollListener(this);
		mPullToRefreshListView.setOnRefreshListener(this);
	}

	private void setAdapter() {
		list = new ArrayList<JSONObject>();
		mAdapter = new MallActivitiesAdapter(mActivity, R.layout.mall_mallactivities_item, list);
		mlistView.setAdapter(mAdapter);
	}

	
	@Override
	public void getResult(Message msg) {
		JSONObject jsonObject;
		switch (msg.what) {
		case GET_MALLPROMOTIONLIST:
			// The flag is cleared before parsing, so a reply that fails to parse still lets the
			// next page load.
			isLoadingMore = false;
			try {
				jsonObject = new JSONObject(msg.getData().getString("str"));
				setActivitiesList(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
				loading.setVisibility(View.GONE);
				mPullToRefreshListView.onRefreshComplete();
				mLoadingView.setShowLoading(false);
				downRefresh = false;
			}
			break;
		}
	}

	/**
	 * get mall activities list data
	 * 
	 */
	public void getActivitiesList() {
		// The full-screen loading view is shown only for a first-page load that is not a
		// pull-refresh.
		if (pageIndex == 1 && !downRefresh) {
			mLoadingView.setShowLoading(true);
		}
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("pi", pageIndex + ""));
		list.add(new BasicNameValuePair("ps", pageSize + ""));
		WebAPI.getInstance(mActivity).postData(GET_MALLPROMOTIONLIST, handler,
				"http://api.shopping-portal.example/Promotion/GetActivityList", list);
	}

	/**
	 * 设置获取商场活动条目信息数据
	 * 
	 */
	public void setActivitiesList(JSONObject jObj) {
		try {
			// The footer, the loading view and the refresh indicator are reset on every parsed
			// reply, whatever its result code.
			loading.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.GONE);
			mPullToRefreshListView.onRefreshComplete();
			int m = CheckCallback.checkHttpResult(mActivity, jObj);
			if (m == 1) {
				JSONArray listData = jObj.getJSONArray("d");
				if (listData.length() > 0) {
					// Rows are cleared only when a refresh returns data, so an empty refresh reply
					// keeps the old rows.
					if (downRefresh) {
						list.removeAll(list);
					}

					for (int i = 0; i < listData.length(); i++) {
						list.add(listData.optJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
				} else if (pageIndex == 1) {
					mLoadingView.setNoData();
				}
			} else if (m == -1) {
				mLoadingView.setShowLoading(false);
			}
			downRefresh = false;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 点击事件
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			callback.startFragment();
		}
	}

	/**
	 * 回调接口
	 * 
	 * @param callback
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * 条目点击监听方法
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The "load more" footer sits after the rows and has no activity.
		if (position >= list.size()) {
			return;
		}
		// A row without an "id" value sends pid 0.
		int pid = list.get(position).optInt("id");
		Intent intent = new Intent(mActivity, MallActivitiesDetailsActivity.class);
		intent.putExtra("pid", pid);
		startActivity(intent);
	}

	/**
	 * 滚动监听
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = mAdapter.getCount() - 1; // 数据集最后一项的索引
		// Example: with 10 rows, the footer sits at position 10, so the next page loads when
		// visibleLastIndex reaches 10 and scrolling has stopped.
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !isLoadingMore) {
			isLoadingMore = true;
			pageIndex++;
			getActivitiesList();
			loading.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible position 5 with 6 rows visible gives a last visible position of
		// 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * 下拉刷新监听
	 */
	@Override
	public void onRefresh() {
		downRefresh = true;
		// The request goes out for page 1, and the downRefresh flag makes setActivitiesList
		// replace the rows when the reply has data.
		pageIndex = 1;
		getActivitiesList();
	}
}
