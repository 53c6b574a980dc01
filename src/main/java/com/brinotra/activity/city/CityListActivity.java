/*
 * Shows a three-column grid of cities fetched from the server and a line with the city found by
 * Baidu location, and saves whichever one the user taps before finishing. onCreate loads the
 * views, posts the list request, builds the adapter and starts locating. The server reply comes
 * back through getResult, which appends the cities to cityJsonArray, the same array the adapter
 * reads. Tapping a grid cell or the located city strips "市", stores the name through LocalData and
 * returns CITY_LIST.
 */
package com.brinotra.activity.city;

import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.location.BaiduLocationAPI;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityListActivity extends HandlerActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Message code for the city-list request; postData gets it and getResult matches it against
	 * msg.what.
	 */
	public final int GET_CITYLIST = 2;

	/**
	 * Result code this screen always sets before finishing on a selection, whether or not a city
	 * was saved.
	 */
	public static final int CITY_LIST = 1000;

	/**
	 * Holds the grid's data and is shared by reference with mAdapter, so it must only be appended
	 * to, never reassigned, after setAdapter.
	 */
	private JSONArray cityJsonArray;

	private GridView mGridView;
	private TextView refresh, cityText, text;
	private LinearLayout back;
	private CityListAdapter mAdapter;
	/**
	 * Starts as the "city" intent extra, which is also handed to the adapter, and is later
	 * replaced by the located city; reassigning it does not change the adapter's copy.
	 */
	private String city;
	private LoadingView mLoadingView;

	@Override
	public void getResult(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case GET_CITYLIST:
			try {
				JSONObject jsonObject = new JSONObject(bundle.getString("str"));
				// CheckCallback decides success: 1 fills the grid, -1 only stops the spinner, and
				// any other value leaves the loading view as it is.
				int status = CheckCallback.checkHttpResult(this, jsonObject);
				if (status == 1) {
					mLoadingView.setVisibility(View.GONE);
					JSONArray jsonArray = jsonObject.getJSONArray("d");
					if (jsonArray == null || jsonArray.length() <= 0 || jsonArray.equals("null")) {
						mLoadingView.setNoData();
					} else {
						// Each server entry is copied into the shared array instead of replacing
						// it, so the adapter sees the new rows after notifyDataSetChanged.
						for (int i = 0; i < jsonArray.length(); i++) {
							cityJsonArray.put(jsonArray.get(i));
						}
						mAdapter.notifyDataSetChanged();
					}
				} else if (status == -1) {
					mLoadingView.setShowLoading(false);
				}
			} catch (JSONException e) {
				// A reply that is not JSON or has no "d" array ends up here and stops the spinner.
				e.printStackTrace();
				mLoadingView.setShowLoading(false);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
		city = getIntent().getStringExtra("city");
		getViews();
		setOnClickListener();
		// getResult reads cityJsonArray and mAdapter, which setAdapter creates, so the reply must
		// not be handled before setAdapter has run.
		getCityList();
		setAdapter();
		mallLocation();
	}

	private void getViews() {
		mGridView = (GridView) findViewById(R.id.grid);
		mGridView.setNumColumns(3);
		text = (TextView) findViewById(R.id.text);
		cityText = (TextView) findViewById(R.id.city);
		refresh = (TextView) findViewById(R.id.refresh);
		text.setText("城市选择");
		back = (LinearLayout) findViewById(R.id.new_back);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getCityList();
			}
		});
	}

	private void setOnClickListener() {
		back.setOnClickListener(this);
		refresh.setOnClickListener(this);
		mGridView.setOnItemClickListener(this);
		cityText.setOnClickListener(this);
	}

	private void setAdapter() {
		cityJsonArray = new JSONArray();

		mAdapter = new CityListAdapter(CityListActivity.this, cityJsonArray, city);

		mGridView.setAdapter(mAdapter);
	}

	private void mallLocation() {
		cityText.setText(Html.fromHtml("GPS定位城市:<font color=\"#999999\">定位中...</font>"));
		// Hiding refresh while a request is pending keeps the user from starting a second one;
		// each callback branch shows it again.
		refresh.setVisibility(View.GONE);

		final BaiduLocationAPI bdLocation = BaiduLocationAPI.getInstance(this);
		// 获取城市名
		bdLocation.requestLocationInfo(new BaiduLocationAPI.SuccessLocationListenner() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				// Stops updates after the first callback, so each request yields one reading.
				bdLocation.stop();
				if (null != location && !TextUtils.isEmpty(location.getCity())) {
					Common.println("室外室内定位成功");
					// Overwrites the field, so a later tap on cityText saves the located city
					// rather than the intent extra.
					city = location.getCity();
					cityText.setText(Html.fromHtml("GPS定位城市:<font color=\"#DF380F\">" + city + "</font>"));
					refresh.setVisibility(View.VISIBLE);
				} else {
					cityText.setText(Html.fromHtml("GPS定位城市:<font color=\"#999999\">定位失败</font>"));
					Common.println("室外室内定位失败");
					refresh.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.refresh) {
			mallLocation();
		} else if (v.getId() == R.id.city) {
			if (!TextUtils.isEmpty(city)) {
				// replace removes every "市" character, not only a trailing one; for example "北京市"
				// becomes "北京".
				city = city.replace("市", "");
				new LocalData(CityListActivity.this).setCity(city);
			}
			setResult(CityListActivity.CITY_LIST);
			finish();
		}
	}

	/*
	 * 获得城市列表
	 */
	protected void getCityList() {
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		WebAPI.getInstance(this)
				.postData(GET_CITYLIST, this.handler, "http://api.shopapp.example/mall/GetCityList_V2", pairs);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The local city shadows the field, so picking from the grid leaves the located city
		// unchanged; optString gives "" for a position past the end, and then nothing is saved.
		if (cityJsonArray != null) {
			Common.println(cityJsonArray.optString(arg2));
			String city = cityJsonArray.optString(arg2);
			if (!TextUtils.isEmpty(city)) {
				city = city.replace("市", "");
				new LocalData(CityListActivity.this).setCity(city);
			}
			setResult(CityListActivity.CITY_LIST);
			finish();
		}
	}

}
