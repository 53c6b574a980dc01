/*
 * Shows the details of one movie ticket order, identified by the "oid" intent extra, by posting
 * that id to the ticket-details endpoint through WebAPI and filling the text views from the JSON
 * reply that mHandler receives under what GET_TICKETDETAILS. While the reply's status "s" is 1,
 * the pollTicket runnable asks for the details again after a delay, and onDestroy cancels any poll
 * still pending. The back button and the back key both reopen the order list with CLEAR_TOP. The
 * QR button opens the scanner for a result, and a returned result code equal to MY_TICKETS
 * triggers a fresh request.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.qr.CaptureActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMovieTicketsActivity extends BaseActivity implements View.OnClickListener{

	/** Constant*/
	public static final int MY_TICKETS = 600;
	/**
	 * Message code given to postData; the handler's switch matches it to route the reply to
	 * getTicketInfoResult.
	 */
	public final int GET_TICKETDETAILS = 1;
	
	/** Views*/
	private TextView txtTitle,mt_movieName,mt_movieAddress,mt_moviePlayTime,mt_movieTickInfo,txtWhereMachine;
	private TextView mt_movieVCodeInfo;
	private ImageView ticket,expired;
	private Button mt_btnQRCode;
	private LinearLayout btnBack;
	
	/** Other*/
	private String oid;
	/**
	 * Filled from the reply's "u" field and opened by the where-machine text; it is null until the
	 * first successful reply.
	 */
	private String url;
	
	/** Handler*/
	protected Handler mHandler = new Handler (){ 
		public void handleMessage (Message msg) { 
			super.handleMessage(msg); 
			Bundle bd = msg.getData(); 
			switch (msg.what) {
				case GET_TICKETDETAILS:
					getTicketInfoResult(bd.getString("str"));
					break;
			}
		} 
	};
	
	/**
	 * A single instance is kept so that removeCallbacks can cancel exactly this pending poll.
	 */
	private final Runnable pollTicket = new Runnable() {
		@Override
		public void run() {
			getMyTicketInfo();
		}
	};
	
    /** Views*/
	private LoadingView mLoadingView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_myticketdetails);
		oid = getIntent().getStringExtra("oid");
		setupViews();
		// setupViews must run first, because the reply handler writes into the views it looks up.
		getMyTicketInfo();
		setOnClickListener();
	}
	
	protected void setupViews(){
		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("我的电影票");
		btnBack = (LinearLayout) findViewById(R.id.new_back);
		ImageView imgView=(ImageView)findViewById(R.id.left_img);
		imgView.setImageResource(R.drawable.ic_movie_title);
		
		mt_movieName = (TextView)findViewById(R.id.myticket_moviename);
        mt_movieAddress = (TextView)findViewById(R.id.myticket_movieaddress);
        mt_moviePlayTime = (TextView)findViewById(R.id.myticket_movietime);
        mt_movieTickInfo = (TextView)findViewById(R.id.myticket_movietickets);
        mt_movieVCodeInfo = (TextView)findViewById(R.id.myticket_vcodedesc);
        mt_btnQRCode = (Button)findViewById(R.id.myticket_btnqrcode);
        txtWhereMachine = (TextView) findViewById(R.id.myticket_wheremachine);
        ticket=(ImageView)findViewById(R.id.ticket);
        expired=(ImageView)findViewById(R.id.expired);
        
        mLoadingView = (LoadingView)findViewById(R.id.loadingpage);
        // The loading state shows until a reply arrives, and tapping the failure state sends the
        // request again.
        mLoadingView.setShowLoading(true);
        mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	getMyTicketInfo();
            }
        });
	}
	
	private void setOnClickListener() {
		btnBack.setOnClickListener(this);
		txtWhereMachine.setOnClickListener(this);
		mt_btnQRCode.setOnClickListener(this);
	}
	
	// 获取用户电影票数据
	protected void getMyTicketInfo() {
		// Each call builds a new parameter list and a new WebAPI, and the reply comes back through
		// mHandler.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("oid", oid));
		WebAPI webApi = new WebAPI(this);
		// 订单号(oid),电影票的详细信息，如电影名，电影院地址；
		webApi.postData(GET_TICKETDETAILS, mHandler,"http://api.shop-guide.example/movie/GetPayResult",params);
	}
	
	// 电影票数据返回
	protected void getTicketInfoResult(String result){
		JSONObject jObj;
		try {
			jObj = new JSONObject(result);
			// The field "m" equal to 1 means success, with the ticket in object "d"; any other
			// value is shown to the user through CheckCallback.Toast.
			int success = jObj.getInt("m");
			if (success == 1) {
				JSONObject ticketObj = jObj.getJSONObject("d");
				mt_movieName.setText(ticketObj.getString("n"));
				// The cinema line joins "mn", "sn" and "hn" with single spaces.
				mt_movieAddress.setText(ticketObj.getString("mn")+" "+ticketObj.getString("sn")+" "+ticketObj.getString("hn"));
				mt_moviePlayTime.setText(Common.formatDateTime(ticketObj.getString("st"),"yyyy年MM月dd日 HH:mm"));
				// Count then type in full-width brackets, for example c "2" and t "A" give
				// "2张（A）".
				mt_movieTickInfo.setText(ticketObj.getString("c")+"张（"+ticketObj.getString("t")+"）");
				mt_movieVCodeInfo.setText(Html.fromHtml("凭取票序列号<font color=\"#b95f42\">"+ticketObj.getString("tf")+"</font>验证码<font color=\"#b95f42\">"+ticketObj.getString("tfc")+"</font>"+"至影院售票处旁<font color=\"#b95f42\">示例取票机取票</font>，或扫描取票机上的二维码取票"));;
				// optString returns an empty string instead of throwing when "u" is absent.
				url=ticketObj.optString("u");
				
				// optInt yields 0 when "s" is missing, so neither the stamp nor the expired marker
				// shows.
				int ticketStatus=ticketObj.optInt("s");
				
				// Status 3 shows the ticket stamp and status -1 shows the expired marker; each
				// image is hidden again for every other status, because the same views are
				// refilled on each poll.
				if(ticketStatus==3){
					ticket.setVisibility(View.VISIBLE);
				}
				else{
					ticket.setVisibility(View.GONE);
				}
				
				if(ticketStatus==-1){
					expired.setVisibility(View.VISIBLE);
				}
				else{
					expired.setVisibility(View.GONE);
				}
				
				// Status 1 means the ticket is not issued yet. The details are requested again
				// every 3000 ms until another status comes back; one poll waits at a time, and
				// none once the screen is closing.
				if(ticketStatus==1){
					// This replaces the pick-up instructions set above while the ticket is
					// pending.
					mt_movieVCodeInfo.setText(Html.fromHtml("<font color=\"#b95f42\">待出票</font>，请您稍等..."));
					mHandler.removeCallbacks(pollTicket);
					if (!isFinishing())
						mHandler.postDelayed(pollTicket, 3000);
				}
				
				// The loading view is hidden only on a successful reply.
				mLoadingView.setVisibility(View.GONE);
				
			} else {
				// The loading view leaves its loading state here, and its retry click calls
				// getMyTicketInfo again.
				mLoadingView.setShowLoading(false);
				CheckCallback.Toast(this,jObj);
			}
		} catch (JSONException e) {
			// A reply that is not valid JSON, or lacks a required field, ends in the same failure
			// state.
			e.printStackTrace();
			mLoadingView.setShowLoading(false);
		}
	}
	
		
	@Override
	protected void onDestroy() {
		// Without this, a queued poll could still fire and send a request after the screen is
		// gone.
		mHandler.removeCallbacks(pollTicket);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			Intent intent =new Intent(this, MyMovieOrderListActivity.class);
			intent.putExtra("tag", -1);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
		} else if (v.getId() == R.id.myticket_wheremachine) {
		    // url is null before a successful reply and empty when the reply had no "u".
		    ImageProcessing.getInstance(this).viewPhotos(url);
		} else if (v.getId() == R.id.myticket_btnqrcode) {
		    Intent intent = new Intent(this, CaptureActivity.class);
	        intent.putExtra("type", "movie");
	        intent.putExtra("oid",oid);
	        // The scanner receives the type "movie" and the order id.
	        startActivityForResult(intent, MY_TICKETS);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回键，返回订单列表
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 // After the list is launched, control falls through to super, so the default back-key
			 // handling still runs.
			 Intent intent =new Intent(this, MyMovieOrderListActivity.class);
			 intent.putExtra("tag", -1);
			 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	 startActivity(intent);
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 回调执行内容
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch tests resultCode, so a fresh request happens only when the returned result
		// code equals MY_TICKETS.
		switch (resultCode) {
		case MyMovieTicketsActivity.MY_TICKETS: {
			getMyTicketInfo();
		}
			break;
		}
	}
}
