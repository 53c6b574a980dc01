/*
 * Lists rows up to the "et" date it receives and opens DayPointListByMallActivty for a tapped row.
 * onCreate reads the extra, setupViews builds the list and its click handler, and getDayPointList
 * posts the request. mHandler routes the response to getDayPointResult, which rebuilds mData and
 * refreshes MonthPointAdapter. The click handler reads that same mData, so a row's click position
 * must match its index there once the header is accounted for.
 */
package com.brinotra.activity.wfj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.R;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthPointListActivity extends Activity implements View.OnClickListener {

	private LinearLayout btnBack;
	private TextView txtTitle;
	private ListView mListView;
	private LoadingView mLoadingView;
	private List<JSONObject> mData;
	private MonthPointAdapter mAdapter;
	/**
	 * getStringExtra replaces this default (with null if "et" is absent), and the value is sent as
	 * "endDate".
	 */
	private String endDate = "";

	public View listview_footer;
	public View listview_header;
	public View listview_footer_loading;
	public View listview_footer_nodata;

	/**
	 * Request code given to postData and matched against msg.what in mHandler.
	 */
	private final int GET_DAYPOINTLIST = 1; // 获取月度积分列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfj_point_monthlist);

		Intent intent = getIntent();
		endDate = intent.getStringExtra("et");
		setupViews();

		getDayPointList();
	}

	protected void setupViews() {
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		btnBack = (LinearLayout) findViewById(R.id.new_back);
		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("积分查询");
		mListView = (ListView) findViewById(R.id.listview);

		btnBack.setOnClickListener(this);

		listview_header = LayoutInflater.from(this).inflate(
				R.layout.listview_header, null);
		listview_footer = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);
		listview_footer_loading = listview_footer
				.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer
				.findViewById(R.id.listview_footer_nomoredata);

		mData = new ArrayList<JSONObject>(); // 积分数据
		mAdapter = new MonthPointAdapter(this, mData, R.layout.wfj_point_monthlist_item);

		// Both are non-selectable, so taps on them never reach the item click listener below.
		mListView.addFooterView(listview_footer, null, false); // 添加尾页面
		mListView.addHeaderView(listview_header, null, false); // 添加头页面
		mListView.setAdapter(mAdapter); // 设置适配器

		// 绑定商场项目事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {

					// The header occupies list position 0, so data row i arrives as position i +
					// 1; subtracting one maps it back, e.g. position 3 reads mData index 2.
					JSONObject model = mData.get(position - 1);
					Intent intent = new Intent(MonthPointListActivity.this,
							DayPointListByMallActivty.class);
					// The row's "c" integer and "d" string become the "mc" and "date" extras that
					// the next screen sends with its own request. A missing key or an out-of-range
					// index is caught and only logged, so the tap then does nothing.
					intent.putExtra("mc", model.getInt("c"));
					intent.putExtra("date", model.getString("d"));
					startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获取数据列表
	 */
	protected void getDayPointList() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("endDate", endDate));
		WebAPI api = new WebAPI(this);
		api.postData(GET_DAYPOINTLIST, mHandler,
				"http://points.api.example/QueryDayPoint", params);
	}

	/**
	 * 获取数据列表结果处理
	 * 
	 * @param result
	 */
	protected void getDayPointResult(String result) {
		// Clearing before parsing means a failed parse leaves an empty list rather than old rows;
		// the notify call in the catch branch pushes that empty state to the ListView.
		mData.clear();
		try {
			JSONObject obj = new JSONObject(result);
			int status = obj.getInt("m");
			// 成功获取数据
			if (status == 1) {
				JSONArray arr = obj.getJSONArray("d");
				// An empty array puts the loading view into its no-data state.
				if (null != arr && arr.length() > 0) {
					for (int i = 0; i < arr.length(); i++) {
						mData.add(arr.getJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
					mLoadingView.setVisibility(View.GONE);
				} else {
					mLoadingView.setNoData();
				}
			} else {

				Toast.makeText(this, "获取积分数据失败，请重试!", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mAdapter.notifyDataSetChanged();
			Toast.makeText(this, "获取积分数据失败，请重试!", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_back:
			finish();
			break;
		}
	}

	/**
	 * Bound to the looper of the creating thread, so getDayPointResult updates views there. The
	 * response text is read from the bundle key "str".
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_DAYPOINTLIST:
				getDayPointResult(bd.getString("str"));
				break;
			}
		}
	};
}
