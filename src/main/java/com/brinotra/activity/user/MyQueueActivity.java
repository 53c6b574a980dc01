/*
 * Fetches the user's queue tickets from Constant.MY_QUEUE and lists them through
 * MyQueueListAdapter. The request is sent on create, on each restart, on a tap on the loading
 * view's failure area and when the adapter reports a ticket taken again. Every reply comes back
 * through getResult, which refills mList in place. mList is the same list object the adapter was
 * built on, so it must be cleared and refilled, never replaced.
 */
package com.brinotra.activity.user;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Constant;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的排队
 */
public class MyQueueActivity extends HandlerActivity implements
		View.OnClickListener
{
	private static final int	GET_MY_QUEUE	= 1;
	private LoadingView			mLoadingView;
	private List<JSONObject>	mList			= new ArrayList<JSONObject>();
	private MyQueueListAdapter	mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_my_queue);
		((TextView) findViewById(R.id.text)).setText("我的排队");
		findViewById(R.id.new_back).setOnClickListener(this);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mLoadingView.setOnLoadFailClickListener(this);
		mAdapter = new MyQueueListAdapter(this, mList,
				R.layout.user_my_queue_item);
		// A ticket taken again reloads the list; a refused one shows the reason.
		mAdapter.delegate = new MyQueueListAdapter.IAdapterDelegate()
		{
			@Override
			public void runDelegate()
			{
				getMyQueue();
			}
		};
		mAdapter.diloagDelegate = new MyQueueListAdapter.IDiloagDelegate()
		{
			@Override
			public void runDelegate(JSONObject jsonobj)
			{
				new AlertDialog.Builder(MyQueueActivity.this).setTitle("提示")
						.setMessage(CheckCallback.getMessage(
								MyQueueActivity.this, jsonobj))
						.setPositiveButton("确定", null).show();
			}
		};
		((ListView) findViewById(R.id.myqueue_list)).setAdapter(mAdapter);
		getMyQueue();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Reloads each time the screen comes back to the front after being stopped.
		getMyQueue();
	}

	private void getMyQueue()
	{
		mLoadingView.setShowLoading(true);
		// The request carries no parameters; GET_MY_QUEUE comes back as msg.what so getResult can
		// tell this reply apart.
		new WebAPI(this).postData(GET_MY_QUEUE, handler, Constant.MY_QUEUE,
				new ArrayList<BasicNameValuePair>());
	}

	@Override
	public void getResult(Message msg)
	{
		// Replies to other request codes are not this screen's and are ignored.
		if (msg.what != GET_MY_QUEUE)
		{
			return;
		}
		try
		{
			JSONObject jsonObject = new JSONObject(msg.getData().getString(
					"str"));
			// 1 replaces the list with the "d" array; -1 only stops the spinner; any other code
			// shows the server's message in the loading view.
			int m = CheckCallback.checkHttpResult(this, jsonObject);
			if (m == 1)
			{
				mLoadingView.setVisibility(View.GONE);
				JSONArray arr = jsonObject.getJSONArray("d");
				mList.clear();
				for (int i = 0; i < arr.length(); i++)
				{
					mList.add(arr.getJSONObject(i));
				}
				mAdapter.notifyDataSetChanged();
				// An empty "d" array leaves the list blank and shows the no-data text instead.
				if (mList.isEmpty())
				{
					mLoadingView.setNoData("暂无排队信息");
				}
			}
			else if (m == -1)
			{
				mLoadingView.setShowLoading(false);
			}
			else
			{
				mLoadingView.setMessage(CheckCallback.getMessage(this,
						jsonObject));
			}
		}
		catch (JSONException e)
		{
			// A body that is not JSON, or has no "d" array, throws before the list is cleared, so
			// the old list stays and only the spinner stops.
			e.printStackTrace();
			mLoadingView.setShowLoading(false);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.new_back)
		{
			finish();
		}
		else
		{
			// The only other listener set here is the loading view's failure area, so any other
			// click retries the request.
			getMyQueue();
		}
	}
}
