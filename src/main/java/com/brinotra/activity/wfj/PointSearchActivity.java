/*
 * Hosts the point search screen with two tabs: one with a pull-to-refresh list of point totals,
 * and one with a date field and a search button. onCreate builds the views and immediately calls
 * getTotalPoint; pulling the list calls it again. Each response comes back through mHandler to
 * getTotalPointResult, which empties and refills mData for TotalPointAdapter. Picking a date in
 * the dialog writes it into the field as year-month-day text, and the search button forwards that
 * text as "et" to MonthPointListActivity. setupViews must run before any request, because the
 * result method uses the list, adapter and loading view it creates.
 */
package com.brinotra.activity.wfj;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.R;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.pull.PullToRefreshBase;
import com.brinotra.widget.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分查询主界面
 * 
 * @Title: PointSearchActivity.java
 */
public class PointSearchActivity extends Activity implements View.OnClickListener {

	private LinearLayout btnBack;
	private TextView txtTitle;
	private TabHost mTabHost;
	private EditText edQueryDate;
	private Button btnQuery;
	private PullToRefreshListView mPullRefreshListView;
	
	private List<JSONObject> mData;
	private TotalPointAdapter mTotalPointAdapter;
	private ListView mListView;

	private LoadingView mLoadingView;
	public View listview_header;
	public View listview_footer;
	public View listview_footer_loading;
	public View listview_footer_nodata;

	private DatePickerDialog dateDialog;
	/**
	 * Hold the last chosen date; mMonth is zero-based, as Calendar and DatePicker use it.
	 */
	private int mYear, mMonth, mDay;

	private final int GET_POINTLIST = 1; // 获取积分数据列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfj_point_search);

		setupViews();
		getTotalPoint();

	}

	protected void setupViews() {

		// Seeds the dialog with today's date so it first opens there; the dialog is built once
		// here and reused on every touch of the date field.
		Calendar cd = Calendar.getInstance();
		Date now = new Date();
		cd.setTime(now);
		this.mYear = cd.get(Calendar.YEAR);
		this.mMonth = cd.get(Calendar.MONTH);
		this.mDay = cd.get(Calendar.DAY_OF_MONTH);
		this.dateDialog = new DatePickerDialog(this, mDateSetListener,
				this.mYear, this.mMonth, this.mDay);

		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		btnBack = (LinearLayout) findViewById(R.id.new_back);
		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("积分查询");

		edQueryDate = (EditText) findViewById(R.id.edquerydate);
		// Fires on every touch event of the field, not only on a tap, and returns false so the
		// EditText still handles the event itself.
		edQueryDate.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dateDialog.show();
				return false;
			}
		});

		btnQuery = (Button) findViewById(R.id.btnsearch);
		btnQuery.setOnClickListener(this);

		btnBack.setOnClickListener(this);

		listview_header = LayoutInflater.from(this).inflate(
				R.layout.listview_header, null);
		listview_footer = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);
		listview_footer_loading = listview_footer
				.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer
				.findViewById(R.id.listview_footer_nomoredata);

		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();

		// Each tab shows an existing child of the layout by id, with a custom indicator view from
		// createTabIndicator.
		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setIndicator(createTabIndicator("总积分查询"))
				.setContent(R.id.totalpointsearch));

		mTabHost.addTab(mTabHost.newTabSpec("tab2")
				.setIndicator(createTabIndicator("积分明细查询"))
				.setContent(R.id.monthpointsearch));

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			}
		});

		mData = new ArrayList<JSONObject>(); // 商场信息
		mTotalPointAdapter = new TotalPointAdapter(this, mData, R.layout.wfj_point_totalpointlist_item);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pointsearch_list);
		// Header and footer go on the inner ListView returned by getRefreshableView, not on the
		// pull-to-refresh wrapper.
		mListView = mPullRefreshListView.getRefreshableView();

		mListView.addFooterView(listview_footer, null, false); // 添加尾页面
		mListView.addHeaderView(listview_header, null, false); // 添加头页面
		mListView.setAdapter(mTotalPointAdapter); // 设置适配器

		// A pull posts the same request again; the wrapper's refreshing state ends only when
		// getTotalPointResult calls onRefreshComplete.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getTotalPoint();
			}
		});

	}

	/**
	 * 创建查询标签
	 */
	protected View createTabIndicator(String tabTitle) {
		// Inflates a new indicator view for each call, so each tab gets its own title view.
		View view = LayoutInflater.from(this).inflate(
				R.layout.common_tab_indicator, null);
		TextView tv = (TextView) view.findViewById(R.id.tab_title);
		tv.setText(tabTitle);
		return view;
	}

	/**
	 * 日期选择弹框
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			StringBuilder sb = new StringBuilder();
			sb.append(mYear).append("-");

			// monthOfYear is zero-based, so 2 is written as "03"; a day of 7 becomes "07", while
			// values of 10 and above are appended without padding.
			if ((mMonth + 1) < 10) {
				sb.append("0");
			}
			sb.append((mMonth + 1)).append("-");

			if (mDay < 10) {
				sb.append("0");
			}
			sb.append(mDay);
			edQueryDate.setText(sb.toString());
		}
	};

	/**
	 * 获取总积分
	 */
	protected void getTotalPoint() {
		// The request carries no parameters; the same call serves the first load and every pull
		// refresh.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		WebAPI api = new WebAPI(this);
		api.postData(GET_POINTLIST, mHandler, "http://points.api.example/QueryYearPoint",
				params);
	}

	/**
	 * 获取总积分结果处理
	 * 
	 * @param result
	 */
	protected void getTotalPointResult(String result) {
		// Stops the pull indicator before parsing so that it ends on success and on failure;
		// clearing and notifying first removes the old totals even when the new response fails to
		// parse.
		mPullRefreshListView.onRefreshComplete();
		mData.clear();
		mTotalPointAdapter.notifyDataSetChanged();
		try {
			JSONObject obj = new JSONObject(result);
			int status = obj.getInt("m");
			// The value of "c" is passed before status is checked, so a response lacking "c" goes
			// straight to the catch and its toast, even when status is 1.
			mTotalPointAdapter.setCurrentMall(obj.getInt("c"));
			// 成功获取数据
			if (status == 1) {
				JSONArray arr = obj.getJSONArray("d");
				// An empty array puts the loading view into its no-data state.
				if (null != arr && arr.length() > 0) {
					for (int i = 0; i < arr.length(); i++) {
						mData.add(arr.getJSONObject(i));
					}
					mTotalPointAdapter.notifyDataSetChanged();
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
		case R.id.btnsearch:
			
			// Text that is empty after trimming only triggers a toast; any other text is forwarded
			// as is, without being parsed as a date.
			String et = edQueryDate.getText().toString().trim();
			if("".equals(et)){
				Toast.makeText(this, "请输入查询日期", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(this, MonthPointListActivity.class);
				intent.putExtra("et", et);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Bound to the looper of the creating thread, so getTotalPointResult updates views there. The
	 * response text is read from the bundle key "str".
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_POINTLIST:
				getTotalPointResult(bd.getString("str"));
				break;
			}
		}
	};
}
