/*
 * Shows a paged list of gifts that can be bought with points and lets the user exchange one.
 * onCreate reads the user's score, builds the list and requests page 1; scrolling to the footer
 * requests the next page. Both network calls post their result to mHandler, which routes by
 * message code to getResult (appends to mData, which the adapter reads directly) or
 * exchangeGiftResult (subtracts the cost remembered in selectGiftScore). isLoading and noMoreData
 * block a new page request while one is pending or after the last page has arrived.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallGiftExchangeActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout btnBack;
	private LinearLayout btnHome;
	private TextView headTitle;
	
	/**
	 * Message codes passed to WebAPI and matched in mHandler to tell a list response from an
	 * exchange response.
	 */
	private final int GET_GIFTLIST = 1;
	private final int EXCHANGEGIFT = 2;

	public LoadingView mLoadingView;
	private ListView mListView;
	private MallGiftExchangeAdapter mAdapter;
    public View listview_header;
    public View listview_footer;
    public View listview_footer_loading;
    public View listview_footer_nodata;
    private boolean noMoreData;
    private boolean isLoading;
    /**
     * 1-based page number sent as "pi"; moved forward before each next-page request and moved back
     * when that page fails or comes back empty, so the next scroll retries the same page.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Cost of the gift being exchanged, saved before the request so a successful result can
     * subtract it from userScore.
     */
    private int selectGiftScore=0;
    private Double userScore;
	private JSONArray mData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_giftexchange);
		// The "score" extra must be a numeric string; parseDouble throws on a missing or malformed
		// value and the activity fails to start.
		userScore=Double.parseDouble(getIntent().getStringExtra("score"));
		setupViews();
		getGiftList(true);
	}
	
	protected void setupViews()
	{
		//返回按钮
		btnBack = (LinearLayout) this.findViewById(R.id.new_back);
		//我的奖品按钮
		btnHome = (LinearLayout) this.findViewById(R.id.new_share);
		ImageView img = (ImageView) this.findViewById(R.id.right_img);
		img.setImageResource(R.drawable.ic_prize);
		
		headTitle = (TextView) this.findViewById(R.id.text);
		headTitle.setText("积分兑换");
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		listview_header = LayoutInflater.from(this).inflate(R.layout.listview_header, null);
        listview_footer = LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
        listview_footer_loading = listview_footer.findViewById(R.id.listview_footer_loadmoredata);
        listview_footer_nodata = listview_footer.findViewById(R.id.listview_footer_nomoredata);
		mListView = (ListView) findViewById(R.id.giftexchange_list);
		mData = new JSONArray();
		mAdapter = new MallGiftExchangeAdapter(this, mData, R.layout.mall_giftexchange_item, mListView);
		mAdapter.setOnGiftExchangeListener(new MallGiftExchangeAdapter.OnGiftExchangeListener() {
			
			@Override
			public void exchange(int index) {
				try {
					JSONObject obj = mData.getJSONObject(index);
					// Only a local check against the gift's "pi" cost; exchangeGiftResult also
					// handles code 15103 for insufficient points.
					if( userScore<obj.getInt("pi")){
						Toast.makeText(MallGiftExchangeActivity.this, "抱歉，您的积分不足！", Toast.LENGTH_SHORT).show();
					}else{
						selectGiftScore=obj.getInt("pi");
						exchangeGift(obj.getInt("id"));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		mListView.addFooterView(listview_footer, null, false);
        mListView.addHeaderView(listview_header, null, false);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            //得到当前页面最后一个元素的索引  
            int visibleLastIndex = 0;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				  //最后一个元素的索引  
                int itemsLastIndex = mAdapter.getCount() - 1;  
                // The header and footer each take a list position, so the footer sits at adapter
                // count + 1: with 10 gifts the items occupy 1..10 and the footer 11, and 9 + 2 =
                // 11.
                int lastIndex = itemsLastIndex + 2; 
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE  
                        && visibleLastIndex == lastIndex) {  
                	// Skipped when the last page is known or a request is still out, so a fast
                	// scroll cannot request the same page twice.
                	if(!noMoreData && !isLoading){
                		// 列表滑动到底部并且还有数据时触发加载请求      
                		pageIndex++;
                		getGiftList(false);
                	}
                }  
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Position of the last visible row, counting header and footer, kept for
				// onScrollStateChanged.
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1; 
			}
		});
		btnBack.setOnClickListener(this);
		btnHome.setOnClickListener(this);
	}
	
	protected void exchangeGift(int gid){
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("gid", gid+""));
		WebAPI t = new WebAPI(this);
		t.postData(EXCHANGEGIFT, mHandler, "https://api.shop.example/Gift/ExchangeGift", params);
	}
	
	protected void exchangeGiftResult(String json){
		JSONObject jObj;
		try {
			jObj = new JSONObject(json);
			int m = jObj.getInt("m");
			String strMsg="";
			switch (m) {
			case 1:
				strMsg="恭喜你，兑换成功！";
				// Example: a score of 120 and a gift costing 50 leave 70; the clamp keeps
				// userScore from going below zero.
				userScore=userScore- selectGiftScore;
				if(userScore<0)userScore=0.0;
				
				// "r" is passed on as "peid" to the details screen.
				int id = jObj.getInt("r");
				Intent intent=new Intent(MallGiftExchangeActivity.this, MallExchangeDetailsActivity.class);
				intent.putExtra("peid", id);
				startActivity(intent);
				break;
			case 1115:
				strMsg="抱歉，您的帐号被禁用";
				break;

			case 14104:
				strMsg="抱歉，您的商场会员卡被冻结";
				break;

			case 15102:
				strMsg="抱歉，您要兑换的礼品目前缺货！";
				break;
				
			case 15103:
				strMsg="抱歉，您的积分不足！";
				break;
				
			// Any code not listed above gets the generic retry message.
			default:
				strMsg="兑换失败，请重试";
				break;
			}//switch
			
			if(!"".equals(strMsg)){
				Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected void getGiftList(boolean showDialog){
		// Set before the request and cleared first thing in getResult, even when parsing then
		// fails.
		isLoading=true;
		// The first page uses the full-page loading view; later pages show the spinner in the list
		// footer.
		if(pageIndex==1)
			mLoadingView.setShowLoading(true);
		else
			showFooterLoading(true);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pi", pageIndex+""));
		params.add(new BasicNameValuePair("ps", pageSize+""));
		
		WebAPI t= new WebAPI(this);
		t.postData(GET_GIFTLIST,mHandler,"http://api.shop.example/Gift/GetList",params);
	}
	
	protected void getResult(String json){
		isLoading=false;
		JSONObject jObj;
		try {
			jObj = new JSONObject(json);
			int m = jObj.getInt("m");
			if(m==1){
				JSONArray arr = jObj.getJSONArray("d");
				if(arr!=null && arr.length()>0){
					for(int i=0;i<arr.length();i++){
						mData.put(arr.getJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
					// A page shorter than pageSize is taken as the last one: 7 items with pageSize
					// 10 sets noMoreData and swaps the footer spinner for the no-more-data text.
					if(arr.length()<pageSize){
						noMoreData=true;
						showFooterLoading(false);
					}
				}else{
					// An empty page also ends paging and undoes the increment made by the scroll
					// listener; page 1 is never decremented.
					noMoreData=true;
					showFooterLoading(false);
					if(pageIndex>1)
						pageIndex--;
				}
				// Shows the empty state only when nothing has been loaded at all; otherwise hides
				// the loading view to reveal the list.
				if(mData.length()==0)
					mLoadingView.setNoData();
				else
					mLoadingView.setVisibility(View.GONE);
			}else{
				// Non-success code: rolling back pageIndex lets the next scroll retry the failed
				// page, and noMoreData stays false.
				mLoadingView.setShowLoading(false);
				if(pageIndex>1){
					pageIndex--;
					listview_footer_loading.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Makes the footer visible and shows either the loading row or the no-more-data row, never
	 * both.
	 */
	public void showFooterLoading(boolean isLoading){
		listview_footer.setVisibility(View.VISIBLE);
		if(isLoading){
			listview_footer_loading.setVisibility(View.VISIBLE);
			listview_footer_nodata.setVisibility(View.GONE);
		}else{
			listview_footer_loading.setVisibility(View.GONE);
			listview_footer_nodata.setVisibility(View.VISIBLE);
		}
	}

	 /**
	  * Reads the response body from the "str" bundle key and dispatches by the code given to
	  * postData; the handlers run on the thread this Handler was created on, the main thread here,
	  * so they can touch views.
	  */
	 public Handler mHandler = new Handler(){ 
	    	public void handleMessage(Message msg) { 	    		
	    		super.handleMessage(msg);
	    		Bundle bd = msg.getData();
	    		switch (msg.what) {
				case GET_GIFTLIST:
					getResult(bd.getString("str"));
					break;
					
				case EXCHANGEGIFT:
					exchangeGiftResult(bd.getString("str"));
					break;
				}
	    	}
	};
	@Override
	public void onClick(View v) {
		// The back button closes the screen; the right header button with the prize icon opens
		// MallMyGiftExchangeActivity.
		if (v.getId() == R.id.new_back) {
			finish();
		}else if(v.getId()==R.id.new_share){
			Intent intent=new Intent(MallGiftExchangeActivity.this, MallMyGiftExchangeActivity.class);
			startActivity(intent);
		}
	}
}
