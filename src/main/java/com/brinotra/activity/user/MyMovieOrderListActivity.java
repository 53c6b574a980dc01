/*
 * Shows the user's movie orders as a paged list, fetched in pages of pageSize from a web API.
 * onCreate builds the views and requests page 1. WebAPI posts back through the handler, getResult
 * sends the response to getMyOrderResult, and that method appends rows to mData, the list shared
 * with the adapter. Scrolling the footer into view while idle requests the next page, until a
 * short page sets noMoreData. A seat unlock reported back from the order details screen marks that
 * order cancelled in place. Back behaviour depends on the "tag" extra.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.movie.OrderDetailsActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMovieOrderListActivity extends HandlerActivity implements View.OnClickListener,AdapterView.OnItemClickListener
{
	/**
	 * Message code passed to WebAPI; getResult uses it to pick the response handler.
	 */
	private final int GET_MYORDER=1;
	
	private View listview_footer;
	public View listview_footer_loading,listview_footer_nodata;
	
	
	private LoadingView mLoadingView;
	private ListView mListView;
	
	/**
	 * The same list instance the adapter reads, so every change must be followed by
	 * notifyDataSetChanged.
	 */
	private List<JSONObject> mData;
	
	/**
	 * Page numbers start at 1; failure paths step this back down.
	 */
	private int pageIndex=1;
	private int pageSize=10;
	
	private MyMovieOrderListAdapter mAdapter;
	
	/**
	 * 1, the default when the extra is absent, means back just finishes. Any other value means
	 * back opens MainActivityV2 with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private int tag;					//入口判断
	
	@Override
	public void getResult(Message msg)
	{
		// The "str" bundle entry carries the response body.
		Bundle bd=msg.getData();
		switch (msg.what)
		{
		case GET_MYORDER:
			getMyOrderResult(bd.getString("str"));
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_myorderlist);
		
		tag = getIntent().getIntExtra("tag", 1);
		
		// Must run before getMyOrderList, which uses the loading view and the footer created here.
		setupViews();
		
		getMyOrderList();
		setOnClickListener();
		
	}
	private LinearLayout back;
	private TextView text;
	protected void setupViews()
	{
		
		back = (LinearLayout)findViewById(R.id.new_back);
		text = (TextView)findViewById(R.id.text);
		
		text.setText("电影订单");
		
		
		mLoadingView=(LoadingView)findViewById(R.id.loadingpage);
		mListView=(ListView)findViewById(R.id.list);
		
		//footerView
		listview_footer=LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
		listview_footer_loading=listview_footer.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata=listview_footer.findViewById(R.id.listview_footer_nomoredata);
		
		
		mData=new ArrayList<JSONObject>();
		mAdapter=new MyMovieOrderListAdapter(this, mData, R.layout.movie_myorderlist_item);
		// The footer is added before setAdapter, which older Android versions require. Passing
		// false keeps it unselectable, so item positions match mData indexes.
		mListView.addFooterView(listview_footer, null, false);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			// Updated by onScroll with the adapter position of the last visible row.
			int visibleLastIndex = 0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				int itemsLastIndex = mAdapter.getCount()-1; //数据集最后一项的索引
				// lastIndex equals the item count, which is the footer's position. With 10 orders,
				// rows 0–9 are items and the footer is row 10. The next page loads once row 10 is
				// visible and scrolling has stopped.
				int lastIndex = itemsLastIndex + 1;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex&&!noMoreData)
				{
					// The page number is advanced before the request. getMyOrderResult steps it
					// back if the page turns out short or fails to parse.
					pageIndex++;
					getMyOrderList();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
	}
	
	//设置监听
	private void setOnClickListener()
	{
		mListView.setOnItemClickListener(this);
		back.setOnClickListener(this);
	}
	
	//获取我的订单列表
	public void getMyOrderList()
	{
		// The full-page loading view appears only for the first page; later pages use the footer
		// spinner.
		if (pageIndex==1)
		   mLoadingView.setShowLoading(true);
	
			showFooterLoading(true);

		
		List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
		
		// Keeps the page number at 1 or more, since earlier failures may have decremented it.
		if(pageIndex<=1)
			pageIndex=1;
		
		params.add(new BasicNameValuePair("pi",""+pageIndex));
		params.add(new BasicNameValuePair("ps",""+pageSize));
		
		WebAPI.getInstance(this).postData(GET_MYORDER, handler, "http://api.shopping-center.example/movie/GetMyOrder", params);
	}
	
	
	/**
	 * checkHttpResult returns a status code. 1 is success, -1 hides the loader and -2 shows the
	 * server's message. Other codes change nothing here.
	 */
	public void getMyOrderResult(String result)
	{
		
			showFooterLoading(false);

		
		try
		{
			JSONObject jObj=new JSONObject(result);
			int m=CheckCallback.checkHttpResult(this, jObj);
			
			if(m==1)
			{
				
				// optJSONArray gives null when "d" is missing or not an array.
				JSONArray arr=jObj.optJSONArray("d");
				
				if(arr!=null&&arr.length()>0)
				{
					for(int i=0; i<arr.length(); i++)
					{
						mData.add(arr.getJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
				}
				
				// A page shorter than pageSize is taken as the last. With pageSize 10, page 2
				// returning 4 rows sets noMoreData and steps pageIndex back to 1. The footer is
				// refreshed again so its "no more data" view appears now that the flag is set.
				if(arr==null||pageSize>arr.length())
				{
					noMoreData=true;
					pageIndex--;
					showFooterLoading(false);
				}
					

				
				// This checks only the array in this response.
				if(arr==null||arr.length()==0)
					mLoadingView.setNoData("没有电影订单");
				else
					mLoadingView.setVisibility(View.GONE);
			}
			else if(m==-1)
				mLoadingView.setShowLoading(false);
			else if(m==-2)
				mLoadingView.setMessage(CheckCallback.getMessage(this, jObj));
				
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// After a parse failure the first-page loader is hidden and the page number is stepped
			// back, so the next scroll requests the same page again.
			if(pageIndex==1)
				mLoadingView.setShowLoading(false);
			pageIndex--;
		}
	}
	
	/**
	 * Set once a short page arrives; nothing in this class clears it.
	 */
	private boolean noMoreData;
	
	
	public void showFooterLoading(boolean show)
	{
		// The footer itself always stays visible. Only its two child views switch.
		listview_footer.setVisibility(View.VISIBLE);
		if(show)
		{
			listview_footer_loading.setVisibility(View.VISIBLE);
			listview_footer_nodata.setVisibility(View.GONE);
		}
		else
		{
			listview_footer_loading.setVisibility(View.GONE);
			listview_footer_nodata.setVisibility(noMoreData?View.VISIBLE:View.GONE);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// UNLOCK_SEAT is also the request code used in onItemClick. Only the first order whose
		// "oid" matches is set to status -1, which the adapter shows as cancelled and onItemClick
		// treats as cancelled.
		if(resultCode==OrderDetailsActivity.UNLOCK_SEAT&&data!=null)
		{
			String oid=data.getStringExtra("oid");
			for(int i=0;i<mData.size();i++)
			{
				JSONObject jsonObject=mData.get(i);				
				if(oid.equals(jsonObject.optString("oid")))
				{
					try
					{
						jsonObject.put("s", -1);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					mAdapter.notifyDataSetChanged();
					return;
				}
				
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes mData directly; the footer cannot be clicked because it was added as
		// unselectable.
		JSONObject model=mData.get(position);
		Common.println("model:"+model);

		String oid=model.optString("oid");
		int status=model.optInt("s");
		int t=model.optInt("t");
		Intent intent;
		// A missing "s" reads as 0, which matches no case, so the click does nothing.
		switch (status)
		{
		case -2:
			Toast.makeText(this, "您的订单已经超时！", Toast.LENGTH_SHORT).show();
			break;
		case -1:
			Toast.makeText(this, "您的订单已经取消！", Toast.LENGTH_SHORT).show();
			break;
		case 1:
			intent = new Intent();
			intent.setClass(this, OrderDetailsActivity.class);
			intent.putExtra("oid", oid);
			intent.putExtra("type", 2);
			intent.putExtra("sid", model.optInt("sid"));
			intent.putExtra("time", model.optString("st"));
			startActivityForResult(intent, OrderDetailsActivity.UNLOCK_SEAT);
			break;
		case 2:
			// For paid or ticketed orders, ticket status -2 opens nothing; the adapter also hides
			// the arrow for this case.
			if(t!=-2)
			{
				intent = new Intent();
				intent.setClass(this, MyMovieTicketsActivity.class);
				intent.putExtra("oid", oid);
				intent.putExtra("my", 1);
				startActivity(intent);
			}
			break;
		case 3:
			if(t!=-2)
			{
				intent = new Intent();
				intent.setClass(this, MyMovieTicketsActivity.class);
				intent.putExtra("my", 1);
				intent.putExtra("oid", oid);
				startActivity(intent);
			}
			break;
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.new_back)
		{
			Intent intent;
			// Same branching as onKeyDown, keyed on the entry tag read in onCreate.
			if (tag == 1)
			{
				finish();
			}
			else
			{
				intent=new Intent(this,MainActivityV2.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent;
			if (tag == 1)
			{
				finish();
			}
			else
			{
				intent=new Intent(this,MainActivityV2.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		
		// The key event is still passed to the superclass after the branch above.
		return super.onKeyDown(keyCode, event);
	}

	
}
