/*
 * Shows a paged list of comments for a target given by the "rid" and "t" intent extras, fetching
 * pages from a web API and appending them to a JSONArray that CommentListAdapter also reads.
 * getList sends a request for the current pageIndex. The reply comes back through
 * HandlerActivity's getResult and goes on to dealResult, which appends rows, updates the footer
 * and loading view, and sets noMoreData. The scroll listener asks for the next page when scrolling
 * stops on the footer row, and isLoading keeps it from starting a second request while one is
 * pending. Every reload sets pageIndex to 1, which replaces both the array and the adapter.
 */
package com.brinotra.activity.comment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListActivity extends HandlerActivity implements
		View.OnClickListener {
	public LinearLayout back, share;
	public ListView listView;
	public CommentListAdapter mAdapter;
	/**
	 * Set once a page returns fewer than pageSize rows; it stops the scroll listener from asking
	 * for more until a reload from page 1 clears it.
	 */
	public boolean noMoreData = false;
	public boolean isLoading = false;
	/**
	 * One-based page number, sent as "pi"; it is raised before a request and lowered again when
	 * the request fails or returns no rows, so a later scroll retries the same page.
	 */
	public int pageIndex = 1;
	public int pageSize = 10;
	public JSONArray mData;
	public View listview_footer, listview_footer_loading,
			listview_footer_roundfooter, listview_footer_nodata;
	public LoadingView mLoadingView;
	public int rid = 0;
	public int t = 1;
	public String shopName;
	/**
	 * Request code handed to WebAPI and matched in getResult; GET_MOVIE_COMMENT_LIST is handled
	 * there in exactly the same way.
	 */
	public final int GET_COMMENTLIST = 1;
	public final int GET_MOVIE_COMMENT_LIST = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_commentlist);

		Intent intent = getIntent();
		rid = intent.getIntExtra("rid", 0);
		t = intent.getIntExtra("t", 0);
		shopName = intent.getStringExtra("shopName");

		setupViews();
		getList();
	}

	/**
	 * true shows the spinner row of the footer and false swaps it for the no-more-data row; the
	 * footer itself has to be made visible separately.
	 */
	public void showFooterLoading(boolean showLoadig) {
		if (showLoadig) {
			listview_footer_loading.setVisibility(View.VISIBLE);
			listview_footer_nodata.setVisibility(View.GONE);
		} else {
			listview_footer_loading.setVisibility(View.GONE);
			listview_footer_nodata.setVisibility(View.VISIBLE);
		}
	}

	public void setupViews() {

		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		// A retry after a failed load starts again from page 1, which drops the rows already
		// shown.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageIndex = 1;
				getList();
			}
		});
		back = (LinearLayout) findViewById(R.id.new_back);
		share = (LinearLayout) findViewById(R.id.new_share);
		share.setVisibility(View.VISIBLE);
		ImageView rightImg = (ImageView) findViewById(R.id.right_img);
		rightImg.setVisibility(View.GONE);
		TextView rightText = (TextView) findViewById(R.id.right_text);
		rightText.setVisibility(View.VISIBLE);
		rightText.setText("评论");

		TextView text = (TextView) findViewById(R.id.text);
		text.setText(shopName);
		share.setOnClickListener(this);
		back.setOnClickListener(this);

		listview_footer = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);

		listview_footer_roundfooter = listview_footer
				.findViewById(R.id.listview_footer_roundfooter);
		listview_footer_roundfooter.setVisibility(View.GONE);

		listview_footer_loading = listview_footer
				.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer
				.findViewById(R.id.listview_footer_nomoredata);

		listView = (ListView) findViewById(R.id.commentlist_list);
		// The footer is added as not selectable and takes the list position just after the last
		// comment row.
		listView.addFooterView(listview_footer, null, false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			int visibleLastIndex = 0; // 最后的可视项索引

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// With 10 comments, itemsLastIndex is 9 and lastIndex is 10, the footer's
				// position, so a page is fetched only when scrolling settles with the footer as
				// the last visible row.
				int itemsLastIndex = mAdapter.getCount() - 1; // 数据集最后一项的索引
				int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex) {
					if (!noMoreData && !isLoading) {
						pageIndex++;
						getList();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, first visible row 5 with 6 rows visible gives 10.
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

			}
		});
	}

	public void getList() {
		// A first-page load builds a fresh JSONArray and adapter around the same object, so later
		// pages appended by dealResult reach the adapter directly.
		if (pageIndex == 1) {
			noMoreData = false;
			mData = new JSONArray();
			mAdapter = new CommentListAdapter(this,
					R.layout.common_commentlist_item, mData, listView);
			listView.setAdapter(mAdapter);
		}
		if (pageIndex == 1) {
			mLoadingView.setShowLoading(true);
		}
		// The footer shows the spinner for every request, and dealResult then hides it or switches
		// it to the no-more-data row.
		listview_footer.setVisibility(View.VISIBLE);
		showFooterLoading(true);
		isLoading = true;

		List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
		postData.add(new BasicNameValuePair("pi", pageIndex + ""));
		postData.add(new BasicNameValuePair("ps", pageSize + ""));
		postData.add(new BasicNameValuePair("rid", rid + ""));
		postData.add(new BasicNameValuePair("t", t + ""));
		// The call returns at once; the response arrives as a Message whose what is
		// GET_COMMENTLIST and whose body is under "str".
		WebAPI.getInstance(this).postData(GET_COMMENTLIST, handler,
				"http://api.shop.example/Comment/GetList_V2", postData);
	}

	/**
	 * Expects a JSON object whose "m" is 1 on success, with the rows in the array "d". With
	 * pageSize 10: a page of 10 rows keeps the footer hidden and more loading possible; 4 rows set
	 * noMoreData and show the no-more-data footer; 0 rows on page 1 put the loading view into its
	 * no-data state.
	 */
	public void dealResult(String str) {
		isLoading = false;
		try {
			JSONObject json = new JSONObject(str);
			// Any other value of "m" counts as failure, and a missing field throws JSONException,
			// which takes the catch branch.
			boolean m = json.getInt("m") == 1;
			listview_footer.setVisibility(View.GONE);
			if (m) {
				JSONArray listData = json.getJSONArray("d");
				if (listData.length() > 0) {
					for (int i = 0; i < listData.length(); i++)
						mData.put(listData.get(i));
					mAdapter.notifyDataSetChanged();
				}
				if (listData.length() < pageSize) {
					noMoreData = true;
					listview_footer.setVisibility(View.VISIBLE);
					showFooterLoading(false);
				}
				if (pageIndex == 1 && listData.length() == 0) {
					mLoadingView.setNoData();
				} else {
					mLoadingView.setVisibility(View.GONE);
				}

				// An empty later page rolls pageIndex back so that it matches the last page
				// actually shown.
				if (pageIndex > 1 && listData.length() == 0)
					pageIndex--;
			} else {
				mLoadingView.setShowLoading(false);
				if (pageIndex > 1)
					pageIndex--;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			listview_footer.setVisibility(View.GONE);
			mLoadingView.setShowLoading(false);
			if (pageIndex > 1)
				pageIndex--;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			this.finish();
		} else if (v.getId() == R.id.new_share) {
			Intent intent = new Intent(this, CommentActivity.class);
			// rid is passed as both "sid" and "fid", and t is passed as "tag".
			intent.putExtra("sid", rid);
			intent.putExtra("fid", rid);
			intent.putExtra("tag", t);
			intent.putExtra("shopName", shopName);
			this.startActivityForResult(intent, CommentActivity.COMMENT);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Switches on resultCode rather than requestCode: when CommentActivity returns COMMENT,
		// the list reloads from page 1 and the same code is passed back to this activity's caller.
		switch (resultCode) {
		case CommentActivity.COMMENT:
			pageIndex = 1;
			getList();
			CommentListActivity.this.setResult(CommentActivity.COMMENT);
			break;

		default:
			break;
		}
	}

	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();
		switch (msg.what) {
		case GET_COMMENTLIST:
		case GET_MOVIE_COMMENT_LIST:
			dealResult(bd.getString("str"));
			break;
		}
	}
}
