/*
 * Pays a movie order with a member card, using the order id, price, cinema and session passed in
 * the starting intent. On create it asks the server for card details, which the handler stores in
 * LocalData and shows as balance, price and balance after payment; if the balance is below the
 * price it opens the insufficient-balance screen. Submitting first checks the stored expiry and
 * either posts the payment or opens the authorisation web view. A recharge result makes the screen
 * poll card details until the balance covers the price. All server replies reach mHandler, which
 * branches on the request code.
 */
package com.brinotra.activity.movie;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.user.MyMovieTicketsActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.WebAPI;
import com.brinotra.webview.VipPaymentWebViewActivity;
import com.brinotra.widget.LoadButton;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VipPaymentActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Order data from the starting intent. price must parse as a float for the balance checks, and
	 * mb is only forwarded with the payment request.
	 */
	private int cinema_id;
	private String oid;
	private String price;
	private String mb;
	
	private LinearLayout back;
	private TextView balance;
	private TextView payment;
	private TextView payment_balance;
	private LoadButton submit;
	private TextView text;
	private LoadButton test;
	
	private LoadingView mLoadingView;
	
	private final int CARD_INFO = 0;
	private final int CARD_INFO_REFRESH = 2;
	private final int VIP_CARD_CILEMA = 1;
	private LoadingDialog dialog;
	
	private String recharge_oid;
	
	/**
	 * Session id from the intent, -1 when absent, sent as a string with every card-detail request
	 * and passed on to the screens started from here.
	 */
	private int sid = -1; 
	/**
	 * Receives each WebAPI reply, with the JSON text under "str" and the request code in msg.what,
	 * and branches on that code.
	 */
	Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	boolean isState = true;
        	switch (msg.what) 
        	{
        		case CARD_INFO:
	            {
        			try 
		        	{	
		        		JSONObject dataJson = new JSONObject(msg.getData().getString("str"));
	        			
	        			// checkHttpResult returns 1 on success, -1 to stop the loading view and -2
	        			// to show the server's message in it. Any other value changes nothing.
	        			int m = CheckCallback.checkHttpResult(VipPaymentActivity.this, dataJson);
	        			if(m == 1)
	        			{
	        				mLoadingView.setVisibility(View.GONE);
	        				new LocalData(VipPaymentActivity.this).setMovieCardBalance(dataJson.optString("b"));
	        				new LocalData(VipPaymentActivity.this).setMovieCardName(dataJson.optString("c"));
	        				new LocalData(VipPaymentActivity.this).setMovieCardEvent(dataJson.optString("p"));
	        				// checkBalance reads back the balance just stored, so the three
	        				// LocalData writes must come first.
	        				checkBalance();
	        			}
	        			else if(m == -1)
	        				mLoadingView.setShowLoading(false);
	        			else if(m == -2)
	        				mLoadingView.setMessage(CheckCallback.getMessage(VipPaymentActivity.this, dataJson));
		        	}
		        	catch(JSONException e)
		        	{
		        		e.printStackTrace();
		        		mLoadingView.setShowLoading(false);
		        	}
	        		break;
	            }
        		case VIP_CARD_CILEMA:
	            {
        			try 
		        	{
		        		JSONObject dataJson = new JSONObject(msg.getData().getString("str"));
	        			
	        			if(!(dataJson.getInt("m") == 1))
	        				isState = false;
	        			
	        			// The button's loading state is cleared before branching, so it is off on
	        			// success, on server error and on a JSON error alike.
	        			submit.isLoad(false);
        			
	    				if(isState)
	    				{
	    					Intent intent = new Intent(VipPaymentActivity.this, MyMovieTicketsActivity.class);
	    					intent.putExtra("oid", oid);
	    					startActivity(intent);
	    				}
	    				else
	    				{
	    					CheckCallback.Toast(VipPaymentActivity.this, dataJson);
	    				}
	    				
		        	}
		        	catch(JSONException e)
		        	{
		        		e.printStackTrace();
		        		submit.isLoad(false);
		        	}
	        		break;
	            }
        		case CARD_INFO_REFRESH:
	            {
        			try 
		        	{
        				// The dialog is closed before parsing, so it also closes when the reply is
        				// not valid JSON.
        				dialog.progressDialogClose();
		        		JSONObject dataJson = new JSONObject(msg.getData().getString("str"));
	        			
	        			if(!(dataJson.getInt("m") == 1))
	        				isState = false;
	        			
	        			
	    				if(isState)
	    				{
	    					String b = dataJson.optString("b");
	    					if(!TextUtils.isEmpty(b))
	    					{
	    						// While the new balance is still below the price, the request is
	    						// sent again with a fresh dialog. For example, b "20" and price
	    						// "35" repeats the request, while b "40" stores the details and
	    						// redraws. An empty b ends the polling with no redraw.
	    						if(Float.parseFloat(b) < Float.parseFloat(price))
	    						{
	    							refreshCardInfo();
	    						}
	    						else
	    						{
				        			new LocalData(VipPaymentActivity.this).setMovieCardBalance(dataJson.optString("b"));
				    				new LocalData(VipPaymentActivity.this).setMovieCardName(dataJson.optString("c"));
				    				new LocalData(VipPaymentActivity.this).setMovieCardEvent(dataJson.optString("p"));
				    				checkBalance();
	    						}
	    					}
	    				}
	    				else
	    				{
	    					// Code 10110 sends the user to the authorisation web view. This reply
	    					// only follows a refresh, which always runs after isRefreshToken has
	    					// been set, so a granted authorisation (request 100) calls
	    					// refreshCardInfo again rather than submit.
	    					if(dataJson.getInt("m") == 10110)
	    					{
	    						Intent intent = new Intent(VipPaymentActivity.this, VipPaymentWebViewActivity.class);
		    					intent.putExtra("cinema_id", cinema_id);
			        			intent.putExtra("sid", sid);
			        			startActivityForResult(intent, 100);
	    					}
	    					else
	    					{
	    						mLoadingView.setShowLoading(false);
	    					}
	    					
	    				}
	    				
		        	}
		        	catch(JSONException e)
		        	{
		        		e.printStackTrace();
		        	}
	        		break;
	            }
        	}
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_vip_payment);
		
		cinema_id = getIntent().getIntExtra("cinema_id", -1);
		oid = getIntent().getStringExtra("oid");
		sid = getIntent().getIntExtra("sid", -1);
		price = getIntent().getStringExtra("price");
		mb = getIntent().getStringExtra("mb");
		
		getViews();
		setOnClickListener();
		
		getCardInfo();
	}
	
	/**
	 * Draws balance, price and remaining balance from the stored card balance. For b "50" and
	 * price "35" the screen shows "￥50.0", "￥35" and a remainder of 15.0. For b "20" the remainder
	 * is -15.0, and the insufficient-balance screen is opened with request code RECHARGE. An empty
	 * balance leaves the balance and remainder texts unset.
	 */
	private void checkBalance()
	{
		String b = new LocalData(VipPaymentActivity.this).getMovieCardBalance();
		if(!TextUtils.isEmpty(b))
			balance.setText("￥"+Float.parseFloat(b));
		payment.setText("￥"+price);
		if(!TextUtils.isEmpty(b))
			payment_balance.setText("(支付后余额:"+(Float.parseFloat(b) - Float.parseFloat(price))+")");
		
		if(!TextUtils.isEmpty(b) && Float.parseFloat(b) < Float.parseFloat(price))
		{
			Intent intent = new Intent(VipPaymentActivity.this, VipPaymentInadequateActivity.class);
			intent.putExtra("balance", b);
			intent.putExtra("sid", sid);
			intent.putExtra("payment", price+"");
			startActivityForResult(intent, VipPaymentRechargeActivity.RECHARGE);
		}
	}
	
	
	/**
	 * 获取组件
	 * @return void
	 */
	
	private void getViews()
	{
		back = (LinearLayout) findViewById(R.id.new_back);
		TextView leftText = (TextView) findViewById(R.id.left_text);
		leftText.setText("取消");
		leftText.setVisibility(View.VISIBLE);
		ImageView leftImg = (ImageView) findViewById(R.id.left_img);
		leftImg.setVisibility(View.GONE);
		balance = (TextView) findViewById(R.id.balance);
		payment = (TextView) findViewById(R.id.payment);
		payment_balance = (TextView) findViewById(R.id.payment_balance);
		submit = (LoadButton) findViewById(R.id.submit);
		text = (TextView) findViewById(R.id.text);
		// The test button is hidden here but still keeps the click handler that opens the
		// insufficient-balance screen.
		test = (LoadButton) findViewById(R.id.test);
		
		text.setText("会员卡支付");
		
		test.setVisibility(View.GONE);
		
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mLoadingView.setShowLoading(true);
		
		// After a failed load, tapping the loading view repeats the card-detail request.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				getCardInfo();
			}
		});
	}
	
	/**
	 * 设置点击监听
	 * @return void
	 */
	
	private void setOnClickListener()
	{
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		test.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.new_back)
			finish();
		else if(v.getId() == R.id.submit)
			submit();
		else if(v.getId() == R.id.test)
		{
			Intent intent = new Intent(VipPaymentActivity.this, VipPaymentInadequateActivity.class);
			intent.putExtra("balance", new LocalData(VipPaymentActivity.this).getMovieCardBalance());
			intent.putExtra("sid", sid);
			intent.putExtra("payment", price+"");
			startActivityForResult(intent, VipPaymentRechargeActivity.RECHARGE);
		}
	}
	
	private void submit()
	{
		// false sends the user to the web view (request code 100). A granted authorisation calls
		// submit() again unless a recharge is pending; backing out of it does nothing.
		if(checkMovieExpires())
		{
			vipCardCilema();
		}
		else
		{
			Intent intent = new Intent(VipPaymentActivity.this, VipPaymentWebViewActivity.class);
			intent.putExtra("cinema_id", cinema_id);
			intent.putExtra("sid", sid);
			startActivityForResult(intent, 100);
		}
	}
	
	/**
	 * Returns true only when a stored expiry exists and Common.checkTime returns a negative value.
	 * A missing expiry, zero or a positive result all give false.
	 */
	private boolean checkMovieExpires()
	{
		boolean flag = false;
		
		if(!TextUtils.isEmpty(new LocalData(VipPaymentActivity.this).getMovieExpires()))
		{
			int i = Common.checkTime(new LocalData(VipPaymentActivity.this).getMovieExpires());
			if(!(i == 0))
			{
				if(i <= 0)
					flag = true;
			}
		}
		
		return flag;
	}
	
	private void vipCardCilema()
	{
		List<BasicNameValuePair> inparams=new ArrayList<BasicNameValuePair>();
		inparams.add(new BasicNameValuePair("oid",oid));
		inparams.add(new BasicNameValuePair("p",price));
		inparams.add(new BasicNameValuePair("mb",mb));
		// The loading state set here is cleared in the VIP_CARD_CILEMA branch of the handler.
		submit.isLoad(true);
		inparams.add(new BasicNameValuePair("t",new LocalData(VipPaymentActivity.this).getMovieToken()));
		new WebAPI(this).postData(VIP_CARD_CILEMA, mHandler, "https://api.ticketing.example/movie/CinemaCardPayOrder", inparams);
	}
	
	private void getCardInfo()
	{
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> inparams=new ArrayList<BasicNameValuePair>();
		inparams.add(new BasicNameValuePair("sid",sid+""));
		inparams.add(new BasicNameValuePair("t",new LocalData(VipPaymentActivity.this).getMovieToken()));
		new WebAPI(VipPaymentActivity.this).postData(CARD_INFO, mHandler, "https://api.ticketing.example/Movie/GetCardDetail", inparams);			
	}
	
	/**
	 * A new LoadingDialog is created on each call and replaces the field, and the handler closes
	 * that newest one. recharge_oid comes from the recharge result.
	 */
	private void refreshCardInfo()
	{
		dialog = new LoadingDialog(this);
		dialog.progressDialogShow("充值中...");
		List<BasicNameValuePair> inparams=new ArrayList<BasicNameValuePair>();
		inparams.add(new BasicNameValuePair("sid",sid+""));
		inparams.add(new BasicNameValuePair("t",new LocalData(VipPaymentActivity.this).getMovieToken()));
		inparams.add(new BasicNameValuePair("oid",recharge_oid));
		new WebAPI(VipPaymentActivity.this).postData(CARD_INFO_REFRESH, mHandler, "https://api.ticketing.example/Movie/GetCardDetail", inparams);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return super.onKeyDown(keyCode, event);
	}
	
	private boolean isRefreshToken = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Common.println("data:"+data);
		// Matched on the result code alone, whatever the request code. The insufficient-balance
		// screen forwards the recharge screen's result unchanged, and a null data intent is
		// ignored.
		if(resultCode == VipPaymentRechargeActivity.RECHARGE)
		{
			if(data != null)
			{
				recharge_oid = data.getStringExtra("recharge_oid");
				Common.println("recharge_oid:"+recharge_oid);
				// Once set, the flag stays true for the life of this screen, so every later
				// authorisation result leads to a refresh instead of a new payment attempt.
				isRefreshToken = true;
				refreshCardInfo();
				
			}
		}
		else if(requestCode == 100 && resultCode == VipPaymentWebViewActivity.PAYMENT)
		{
			if(!isRefreshToken)
			{
				submit();
			}
			else
			{
				refreshCardInfo();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
