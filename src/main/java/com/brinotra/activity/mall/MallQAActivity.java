/*
 * Shows a paged list of mall feedback exchanges, with pull-to-load-more and a button that opens
 * the feedback form. getList posts the page number and page size to the comment-list endpoint
 * using the inherited handler. The reply comes back through getResult(Message) as a JSON string
 * under the "str" bundle key, and getResult(String) parses it and appends rows to the list it
 * shares with MallQAAdapter. The pull listener, getList and the parser share pageIndex and
 * noMoreData, so the page counter is rolled back whenever a page fails or comes back empty.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.SystemInfoUtil;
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

public class MallQAActivity extends HandlerActivity implements View.OnClickListener {

	public LinearLayout btnGoBack;
	private TextView btn_comment;
	public TextView txtTitle;

	/**
	 * The adapter is given this same list instance, so rows appended here appear after
	 * notifyDataSetChanged; replacing the list without building a new adapter would leave stale
	 * rows on screen.
	 */
	public List<JSONObject> mData;

	/**
	 * Set from the size of the last page received; while it is true, a pull only closes the
	 * refresh header and sends no request.
	 */
	private boolean noMoreData = false;

	private PullToRefreshListView mPullRefreshView;

	public ListView listView;
	public LoadingView mLoadingView;
	public MallQAAdapter mAdapter;
	
	public int count;
	public String mall_url;
	public String my_url;

	/**
	 * Number of rows asked for per request; a reply shorter than this ends paging.
	 */
	public int pageSize = 5;
	public int pageIndex = 1;

	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();
		getResult(bd.getString("str"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mall_qa);

		setupViews();

		getList();
	}

	public void setupViews() {
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getList();
			}
		});
		
		btn_comment = (TextView) findViewById(R.id.mall_qa_btncomment);
		btn_comment.setOnClickListener(this);

		btnGoBack = (LinearLayout) findViewById(R.id.new_back);
		btnGoBack.setOnClickListener(this);

		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("反馈互动");

		mPullRefreshView = (PullToRefreshListView) findViewById(R.id.qa_pulllistview);
		listView = mPullRefreshView.getRefreshableView();
		mPullRefreshView.setPullLabel("下拉加载更多");
		mPullRefreshView.setReleaseLabel("松开加载更多");
		// A pull advances pageIndex before requesting, so getResult has to undo the increment when
		// that page fails or is empty.
		mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!noMoreData) {
					pageIndex++;
					getList();
				} else {
					mPullRefreshView.onRefreshComplete();
				}
			}
		});
	}

	public void getList() {
		// Page 1 means a fresh load: the first open, a retry from the failure view, or a reload
		// after a posted comment. The list and adapter are rebuilt so old rows are dropped and the
		// full-page loading view shows.
		if (pageIndex == 1) {
			mData = new ArrayList<JSONObject>();
			mAdapter = new MallQAAdapter(MallQAActivity.this, R.layout.mall_qa_item, mData, listView);
			listView.setAdapter(mAdapter);
			mLoadingView.setShowLoading(true);
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pi", pageIndex + ""));
		params.add(new BasicNameValuePair("ps", pageSize + ""));
		WebAPI.getInstance(this).postData(1, handler, "http://api.retail-app.example/Mall/MallCommentList", params);
	}

	public void getResult(String str) {
		try {
			JSONObject jObj = new JSONObject(str);
			int code = CheckCallback.checkHttpResult(this, jObj);
			// The pull header is closed for every reply that parses, whether or not it succeeded.
			mPullRefreshView.onRefreshComplete();
			// When the check returns -2, the failed page number is given back so the next pull
			// asks for it again.
			if (code == -2 && pageIndex > 1)
				pageIndex--;
			if (code == 1) {
				mLoadingView.setVisibility(View.GONE);
				count = jObj.optInt("c");
				mall_url = jObj.optString("mp");
				my_url = jObj.optString("up");
				JSONArray listData = jObj.getJSONArray("d");
				if (listData.length() > 0) {
					for (int i = 0; i < listData.length(); i++) {
						mData.add(listData.getJSONObject(i));
					}
					mAdapter.setInfo(count, mall_url, my_url);
					mAdapter.notifyDataSetChanged();
				}
				// Example with pageSize 5: a reply of 5 rows keeps paging open, while 3 rows or 0
				// rows sets noMoreData.
				if (listData.length() < pageSize || listData.length() == 0) {
					noMoreData = true;
				} else {
					noMoreData = false;
				}
				// An empty later page is not kept: pageIndex 3 with no rows goes back to 2.
				if (pageIndex > 1 && listData.length() == 0)
					pageIndex--;
			} else if (code == -1) {
				// A -1 result only turns off loading, while -2 shows the message CheckCallback
				// takes from the reply.
				mLoadingView.setShowLoading(false);
			} else if (code == -2) {
				mLoadingView.setMessage(CheckCallback.getMessage(this, jObj));
			}
		} catch (JSONException e) {
			// A reply that is not JSON, or has no "d" array, also just turns off the loading
			// state.
			e.printStackTrace();
			mLoadingView.setShowLoading(false);
		}
	}
	
	@Override
	public void onClick(View view) {
		SystemInfoUtil.closeBoard(this);
		if (view.getId() == R.id.new_back) {
			finish();
		} else if (view.getId() == R.id.mall_qa_btncomment) {
			Intent intent = new Intent(this, MallQACommentActivity.class);
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The request code is ignored; only result code 1, set by MallQACommentActivity after a
		// successful post, reloads from page 1 so the new entry appears.
		switch (resultCode) {
		case 1:
			pageIndex = 1;
			getList();
			break;
		default:
			break;
		}
	}

}
