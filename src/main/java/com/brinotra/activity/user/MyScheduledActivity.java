/*
 * Shows the user's bookings as a paged list and loads them from the server. setData resets paging,
 * swaps in a new shared JSONArray and a new adapter, and then requests page 1. The GET_MY_ORDER
 * reply appends to that array and refreshes the list. Further pages load when the footer is
 * scrolled into view, until the count equals the server total. A shake, or a tap on the failed
 * loading view, reloads from the start. The adapter is given mHandler, and a GET_DATA message
 * carrying an order id posts a cancel request. A successful cancel reloads everything, and isData
 * blocks a new request while one is pending.
 */
package com.brinotra.activity.user;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.ShakeListener;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的预订
 */
public class MyScheduledActivity extends Activity implements
		View.OnClickListener, AbsListView.OnScrollListener
{
	/**
	 * Rebuilt by every setData call around the new jsonArray.
	 */
	private MyScheduledAdapter adapter;
	private LinearLayout back;
	private static final int GET_MY_ORDER = 1;
	private static final int CENCEL_ORDER = 3;
	public static final int GET_DATA = 2;
	private ShakeListener mShakeListener = null;
	private ListView mListView;
	/**
	 * Shared with the adapter; responses append to it, so the adapter shows new pages without
	 * being replaced.
	 */
	private JSONArray jsonArray;
	private LoadingView mLoadingView;
	private View listviewFooter;
	private View loading, nodata;
	/**
	 * False while a page request is pending; both shake and scroll loading check it to avoid
	 * overlapping requests.
	 */
	private boolean isData = true;

	/**
	 * The response body comes in the bundle's "str" entry; for GET_DATA, that entry holds an order
	 * id instead.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			JSONObject jsonObject;
			Bundle bundle = msg.getData();
			switch (msg.what)
			{
			case GET_MY_ORDER:
				try
				{
					// Cleared before parsing, so even an error reply frees further loads.
					isData = true;
					jsonObject = new JSONObject(bundle.getString("str"));
					boolean bSuccess = 1 == jsonObject.getInt("m");
					if (bSuccess)
					{
						loading.setVisibility(View.GONE);
						mLoadingView.setVisibility(View.GONE);

						// "c" is the server's total number of bookings, which onScroll uses to
						// stop paging; 0 shows the no-data footer.
						datasize = jsonObject.getInt("c");
						if (datasize == 0)
						{
							nodata.setVisibility(View.VISIBLE);
						}
						else
						{
							nodata.setVisibility(View.GONE);
						}

						for (int i = 0; i < jsonObject.getJSONArray("ol")
								.length(); i++)
						{
							jsonArray.put(jsonObject.getJSONArray("ol").get(i));
						}
						adapter.notifyDataSetChanged();
					}
					else
					{
						// A failed reply shows the loading view in its failed state; tapping it
						// calls setData again.
						mLoadingView.setVisibility(View.VISIBLE);
						mLoadingView.setShowLoading(false);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
					loading.setVisibility(View.GONE);
					mLoadingView.setVisibility(View.VISIBLE);
					mLoadingView.setShowLoading(false);
				}
				break;

			// Sent by the adapter with an order id; turns that id into a cancel request whose
			// reply arrives as CENCEL_ORDER.
			case GET_DATA:
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("oid", bundle.getString(
						"str").toString()));
				WebAPI mWebAPI = new WebAPI(MyScheduledActivity.this);
				mWebAPI.postData(CENCEL_ORDER, mHandler,
						"http://api.queue-app.example/book/CencelOrder", params);
				break;
			case CENCEL_ORDER:
				try
				{
					jsonObject = new JSONObject(bundle.getString("str"));
					boolean bSuccess = 1 == jsonObject.getInt("m");
					if (bSuccess)
					{
						loading.setVisibility(View.GONE);
						// After a successful cancel the whole list reloads from page 1, with no
						// single-row update.
						setData();

					}
					else
					{
						CheckCallback.Toast(MyScheduledActivity.this,
								jsonObject);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
					setData();
				}
				break;
			}
		}
	};

	private Vibrator mVibrator = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_my_scheduled);
		getViews();
		setOnCliceLinstener();
		setData();
		startShake();
	}

	@Override
	protected void onDestroy()
	{
		mShakeListener.stop();
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		mShakeListener.stop();
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		mShakeListener.start();
		super.onStart();
	}

	/**
	 * Must run in onCreate, because onStart calls start on the listener this creates.
	 */
	public void startShake()
	{
		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener()
		{
			public void onShake()
			{
				mVibrator.vibrate(300);

				synchronized (this)
				{

					// A shake while a page is still loading is ignored.
					if (isData)
					{
						setData();
					}
				}
			}
		});
	}

	private void getViews()
	{
		listviewFooter = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);
		listviewFooter.findViewById(R.id.listview_footer_roundfooter)
				.setVisibility(View.GONE);
		loading = (LinearLayout) listviewFooter
				.findViewById(R.id.listview_footer_loadmoredata);
		nodata = (LinearLayout) listviewFooter
				.findViewById(R.id.listview_footer_nodata);
		mListView = (ListView) findViewById(R.id.scheduled_list);
		// The footer adds one item after the adapter's rows, so ListView positions and counts run
		// one higher than the adapter's count.
		mListView.addFooterView(listviewFooter);
		mListView.setOnScrollListener(this);

		mLoadingView = (LoadingView) findViewById(R.id.scheduled_loading);
		mLoadingView.setShowLoading(true);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setData();
			}
		});

		back = (LinearLayout) findViewById(R.id.new_back);
		TextView title = (TextView) findViewById(R.id.text);
		title.setText("我的预订");
	}

	private void setOnCliceLinstener()
	{
		back.setOnClickListener(this);
	}

	private void setData()
	{
		pageIndex = 1;
		isLoad = true;
		// Pending replies for an older array append to the new one, since the handler reads the
		// current field.
		jsonArray = new JSONArray();
		adapter = new MyScheduledAdapter(mHandler, mListView, this, jsonArray);
		mListView.setAdapter(adapter);
		getData();
	}

	private void getData()
	{
		// Marks a request as pending until GET_MY_ORDER is handled.
		isData = false;
		loading.setVisibility(View.VISIBLE);
		WebAPI mWebAPI = new WebAPI(this);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pi", new StringBuilder(String
				.valueOf(pageIndex)).toString()));
		params.add(new BasicNameValuePair("ps", new StringBuilder(String
				.valueOf(listSize)).toString()));
		mWebAPI.postData(GET_MY_ORDER, mHandler,
				"http://api.queue-app.example/book/GetMyOrder", params);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.new_back:
			finish();
			break;
		}
	}

	/**
	 * visibleLastIndex is the ListView position of the last visible item, footer included.
	 */
	private int pageIndex = 1, listSize = 10, visibleLastIndex = 0; // 用户的最后下标
	/**
	 * Cleared by onScroll once every booking the server reported has been loaded.
	 */
	private boolean isLoad = true;
	private int datasize = 0;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// 计算最后可见条目的索引
		int itemsLastIndex = adapter.getCount() - 1;
		// Equals the footer's position, so the check below fires only when the footer is the last
		// visible item.
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex)
		{
			// For example, 10 loaded rows give (10 + 1) / 10 + 1 = 2, and 20 rows give 3.
			pageIndex = (adapter.getCount() + 1) / listSize + 1;
			if (isLoad && isData)
			{
				getData();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

		if (datasize != 0)
		{
			// With the footer included, a total of datasize + 1 means every booking is loaded; for
			// example, "c" = 12 stops paging at 13 items.
			if (totalItemCount == datasize + 1)
			{
				isLoad = false;
			}
		}
	}
}
