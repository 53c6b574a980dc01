/*
 * Shows one prize's details, including a code image, for the prize id passed in the "aid" extra.
 * onCreate reads the id, getViews binds the views and the loading view's retry, and getData posts
 * the id to the award-details endpoint. mHandler parses the reply and, when "m" is 1, setView
 * fills the views from that same object. Otherwise the loading view is shown with its animation
 * stopped, and the server's message appears.
 */
package com.brinotra.activity.mall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.QRCode;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MallGamePrizeDetailsActivity extends BaseActivity implements OnClickListener{
	
	private LinearLayout back;
	
	private int aid;
	
	private TextView number;
	private TextView type;
	private TextView exchangeText;
	private ImageView qrCode;
	private ImageView exchange;
	private ImageView expired;
	
	private LoadingView mLoadingView;
	
	/**
	 * Request code passed to WebAPI.postData and matched against msg.what in mHandler.
	 */
	public final int PRIZE_DETAILS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_game_prize_details);
		// Defaults to 0 when the extra is absent; the prize list passes the tapped row's id parsed
		// as an int.
		aid = getIntent().getIntExtra("aid", 0);
		getViews();
		getData();
	}
	
	private void getViews(){
		number = (TextView) findViewById(R.id.prize_number);
		back = (LinearLayout) findViewById(R.id.new_back);
		type = (TextView) findViewById(R.id.prize_type);
		exchangeText = (TextView) findViewById(R.id.prize_exchange);
		qrCode = (ImageView) findViewById(R.id.prize_qr);
		exchange = (ImageView) findViewById(R.id.exchange);
		expired = (ImageView) findViewById(R.id.expired);
		
		TextView title = (TextView) findViewById(R.id.text);
		title.setText("奖品兑换");
		
		findViewById(R.id.new_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
        mLoadingView.setShowLoading(true);
        // A tap on the failed-load state posts the same request again with the current aid.
        mLoadingView.setOnLoadFailClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
        
		
	}
	
	private void setView(JSONObject jsonObject){
		try {
			// The "v" string is drawn into a 100 by 100 bitmap, and the same string, passed
			// through Common.resolveString with 4, becomes the number text.
			qrCode.setImageBitmap(new QRCode().create2DCode(jsonObject.getString("v"), 100, 100));
			number.setText(Common.resolveString(4, jsonObject.getString("v")));
			String t = jsonObject.getString("n");
			type.setText(t);
			exchangeText.setText(jsonObject.getString("d"));
			// Status -1 reveals the expired marker and 1 the exchange marker; any other value,
			// such as 0, leaves both as the layout set them.
			int statu =jsonObject.getInt("s");
			if (statu == -1) {
				expired.setVisibility(View.VISIBLE);
			}else if (statu == 1 ) {
				exchange.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			// A missing key stops filling at that point, so views set before it keep their new
			// values.
			e.printStackTrace();
		}
	}
	
	 Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean succeed = true;

				switch (msg.what) {
				case PRIZE_DETAILS:
					try {
						JSONObject jsonObj;
						jsonObj = new JSONObject(msg.getData().getString("str"));
						// On success the whole reply object, not a "d" field, goes to setView,
						// which reads "v", "n", "d" and "s" from it.
						succeed = jsonObj.getInt("m") == 1 ? true : false;
						mLoadingView.setVisibility(View.GONE);
						if (succeed) {
							setView(jsonObj);
						}else{
							CheckCallback.Toast(MallGamePrizeDetailsActivity.this, jsonObj);
							// On failure the loading view is shown again with its animation
							// stopped, and its fail-click listener re-runs getData.
							mLoadingView.setVisibility(View.VISIBLE);
							mLoadingView.setShowLoading(false);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that is not valid JSON or has no "m" also stops the loading
						// animation.
						mLoadingView.setShowLoading(false);
					}
					break;

				}
			}
		};
		
		  /**
	     * 获取奖品详情
	     */
	    private void getData() {
	    	
	    	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	    	
	    	// The id is sent as its decimal string, e.g. 42 becomes "42".
	    	BasicNameValuePair aidBNVP = new BasicNameValuePair("aid", String.valueOf(aid));
	    	
	    	params.add(aidBNVP);
			
	    	String url = "https://api.shop.example/mall/GameAwardsDetails";
			WebAPI gameList = new WebAPI(this);
			gameList.postData(PRIZE_DETAILS, mHandler, url, params);
		}

	@Override
	public void onClick(View v) {
		 if (v.getId() == R.id.new_back) {
			finish();
		}
	}

}
