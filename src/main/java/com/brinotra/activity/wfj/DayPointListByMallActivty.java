/*
 * Shows detail rows for the "date" and "mc" values passed in the starting Intent. onCreate reads
 * the extras, setupViews builds the list with a header, a footer and a DayPointListAdapter over
 * mData, and then getPointDetailsList posts the request. The response comes back through mHandler,
 * which hands its string to getPointDetailsResult to fill mData. setupViews has to run before the
 * request so that the list, adapter and loading view exist when the result is handled.
 */
package com.brinotra.activity.wfj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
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

/**
 * 当日商场积分数据界面
 */
public class DayPointListByMallActivty extends Activity implements
		View.OnClickListener {

	private LinearLayout btnBack;
	private TextView txtTitle;
	private ImageButton btnHome;
	private ListView mListView;
	private LoadingView mLoadingView;
	private List<JSONObject> mData;
	private DayPointListAdapter mAdapter;
	public View listview_header;
	public View listview_footer;
	public View listview_footer_loading;
	public View listview_footer_nodata;
	/**
	 * onCreate overwrites both defaults: getIntExtra falls back to 0 when "mc" is absent, and
	 * getStringExtra returns null when "date" is absent.
	 */
	private int mc = 0;
	private String strDate = "";

	/**
	 * Request code passed to postData and matched against msg.what in mHandler.
	 */
	private final int GET_POINTDETAILSLIST = 1; // 获取积分数据列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfj_point_daydetailsofmall);

		Intent intent = getIntent();
		strDate = intent.getStringExtra("date");
		mc = intent.getIntExtra("mc", 0);

		setupViews();
		getPointDetailsList();
	}

	protected void setupViews() {
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		btnBack = (LinearLayout) findViewById(R.id.new_back);
		btnBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("积分查询");
		if (btnHome != null) {
			btnHome.setVisibility(View.INVISIBLE);
		}

		listview_header = LayoutInflater.from(this).inflate(
				R.layout.listview_header, null);
		listview_footer = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);
		listview_footer_loading = listview_footer
				.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer
				.findViewById(R.id.listview_footer_nomoredata);

		mListView = (ListView) findViewById(R.id.listview);
		mData = new ArrayList<JSONObject>(); // 积分数据
		mAdapter = new DayPointListAdapter(this, mData,
				R.layout.wfj_point_daydetailsofmall_item);

		// Header and footer are added as non-selectable, so they take no clicks; the adapter's
		// positions do not include them.
		mListView.addFooterView(listview_footer, null, false);
		mListView.addHeaderView(listview_header, null, false);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 获取数据列表
	 */
	protected void getPointDetailsList() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("date", strDate));
		// mc is sent as its decimal string, e.g. 12 becomes "12".
		params.add(new BasicNameValuePair("mc", mc + ""));
		WebAPI api = new WebAPI(this);
		api.postData(GET_POINTDETAILSLIST, mHandler,
				"http://points.api.example/QueryPointDetail", params);
	}

	/**
	 * 获取数据列表结果处理
	 * 
	 * @param result
	 */
	protected void getPointDetailsResult(String result) {
		// Rows are appended to mData without clearing it first; this activity requests the data
		// only once, from onCreate.
		try {
			JSONObject obj = new JSONObject(result);
			int status = obj.getInt("m");
			// 成功获取数据
			if (status == 1) {
				JSONArray arr = obj.getJSONArray("d");
				// An empty array switches the loading view to its no-data state instead of hiding
				// it.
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
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * getPointDetailsResult updates views on that thread. The response text is read from the
	 * bundle key "str".
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_POINTDETAILSLIST:
				getPointDetailsResult(bd.getString("str"));
				break;
			}
		}
	};
}
