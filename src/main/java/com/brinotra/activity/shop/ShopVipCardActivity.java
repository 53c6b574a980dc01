/*
 * Shows a shop's membership card and its discount offers for the shop id passed in the "sid"
 * extra. onCreate binds the views, then getShopCardInfo posts the id tagged with GET_SHOPCARDINFO
 * and mHandler. mHandler passes that message's response string to getResult, which parses the JSON
 * and fills the card, the apply button and the offer rows. The same load runs again when the
 * loading view's failure state is tapped and after a login result. The apply button opens card
 * registration for a logged-in user.
 */
package com.brinotra.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.user.LoginActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商铺会员卡
 */
public class ShopVipCardActivity extends BaseActivity implements View.OnClickListener{

	private RelativeLayout vipCardCon;
	private TextView txtCard_ShopName;
	private TextView txtCard_MallName;
	private TextView txtCard_UserName;
	private TextView txtCard_No;
	private TextView txtHaveNoCard;
	private LinearLayout discountlistCon;
	private String shopName;
	private Button btnApplyCard;
	private TextView txtVipCard_Title;
	private TextView txtVipCard_Des;
	
	private TextView txtTitle;
	private LinearLayout btngoBack;
	
	private LoadingView mLoadingView;
	
	/**
	 * Shop id sent with every request and passed on to registration; it stays 0 when the intent
	 * has no "sid" extra.
	 */
	private int sid = 0;

	/**
	 * Request code given to postData and matched in mHandler; a message with any other what is
	 * ignored.
	 */
	private final int GET_SHOPCARDINFO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_vipcard);
		sid = getIntent().getIntExtra("sid", 0);
		setupViews();
		getShopCardInfo();
	}

	protected void setupViews() {
		vipCardCon = (RelativeLayout) findViewById(R.id.vipcard_con);
		txtCard_ShopName = (TextView) findViewById(R.id.shop_vipcard_shopname);
		txtCard_MallName = (TextView) findViewById(R.id.shop_vipcard_mallname);
		txtCard_UserName = (TextView) findViewById(R.id.shop_vipcard_username);
		txtCard_No = (TextView) findViewById(R.id.shop_vipcard_id);
		txtHaveNoCard=(TextView)findViewById(R.id.shop_vipcard_nocard);
		discountlistCon=(LinearLayout)findViewById(R.id.shop_vipcard_discountlistcon);
		btnApplyCard=(Button)findViewById(R.id.shop_vipcard_btnapply);
		txtVipCard_Title=(TextView) findViewById(R.id.shop_vipcard_title);
		txtVipCard_Des=(TextView) findViewById(R.id.shop_vipcard_description);
		
		btngoBack = (LinearLayout)findViewById(R.id.new_back);
		txtTitle = (TextView)findViewById(R.id.text);
		txtTitle.setText("商户会员卡");
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		// Tapping the failure state retries the same request with the current sid.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getShopCardInfo();
			}
		});
		
		btnApplyCard.setOnClickListener(this);
		btngoBack.setOnClickListener(this);
	}

	protected void getShopCardInfo() {
		// The loading state is shown before every request, retries included; getResult hides the
		// view again when the reply arrives.
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("sid", sid + ""));
		WebAPI api = new WebAPI(this);
		api.postData(GET_SHOPCARDINFO, mHandler,
				"http://api.shopapp.example/UsersCard/ShopCardDetails_V2", list);
	}

	/**
	 * CheckCallback.checkHttpResult picks the branch. 1 renders the data, -1 switches the loading
	 * view out of its loading state, and -2 shows the server's message. Any other value changes
	 * nothing beyond hiding the loading view.
	 */
	protected void getResult(String str) {
		mLoadingView.setVisibility(View.GONE);
		
		try {
			JSONObject jObj = new JSONObject(str);
			
			int m = CheckCallback.checkHttpResult(this, jObj);
			
			if (m == 1) {
				// Card fields come from the nested object "d", which has its own "d" key holding
				// the description text; the offer list "p" is read from the top-level object
				// instead.
				JSONObject jVipCardModel = jObj.getJSONObject("d");
				txtCard_ShopName.setText(jVipCardModel.getString("sn"));
				txtCard_MallName.setText(jVipCardModel.getString("mn"));
				
				//判断卡号是否为空或不大于0，是则显示没有卡
				String iCardNo =jVipCardModel.getString("cn");
				System.out.println("iCardNo:"+iCardNo);
				// Empty and non-positive card numbers both count as no card. "0" shows the
				// NO.00000000 placeholder and the apply button, while "1234" shows "NO.1234" with
				// the holder's name and the background chosen from "bc".
				if (!TextUtils.isEmpty(iCardNo)) {
					if (Integer.valueOf(iCardNo)<=0) {
						txtCard_No.setText("NO.00000000");
						txtCard_UserName.setText("");
						txtHaveNoCard.setVisibility(View.VISIBLE);
						btnApplyCard.setVisibility(View.VISIBLE);
					}else {
						txtCard_No.setText("NO." +iCardNo);
						txtCard_UserName.setText("姓名：" +jVipCardModel.getString("n"));
						// Only card holders get a background change; in both no-card branches
						// vipCardCon keeps whatever background it already had.
						Common.setSelectedVipCardBg(jVipCardModel.getString("bc"), vipCardCon);
						txtHaveNoCard.setVisibility(View.GONE);
						btnApplyCard.setVisibility(View.GONE);
					}
				}else {
					txtCard_No.setText("NO.00000000");
					txtCard_UserName.setText("");
					txtHaveNoCard.setVisibility(View.VISIBLE);
					btnApplyCard.setVisibility(View.VISIBLE);
				}
				txtVipCard_Title.setText(jVipCardModel.getString("dc"));
				txtVipCard_Des.setText(jVipCardModel.getString("d"));
				
				// Each entry becomes a clickable row that opens the coupon detail page for its
				// "pid"; the rows of an earlier load are removed first.
				JSONArray jDiscountList = jObj.getJSONArray("p");
				discountlistCon.removeAllViews();
				if (jDiscountList!=null&&jDiscountList.length()>0) {
					for (int i = 0; i < jDiscountList.length(); i++) {
						JSONObject discountModel = jDiscountList.getJSONObject(i); 
						// Copied into a final local so each row's listener opens its own offer
						// rather than the loop's last one.
						final int pid = discountModel.getInt("pid");
						
						TextView txtView = new TextView(this);
						txtView.setText(discountModel.getString("pn"));
						txtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_todetails, 0);
						txtView.setCompoundDrawablePadding(5);
						txtView.setSingleLine(true);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 15, 0, 15);
						txtView.setLayoutParams(lp);
						txtView.setGravity(Gravity.CENTER_VERTICAL);
						txtView.setTextSize(15);
						txtView.setTextColor(0xff333333);
						txtView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ShopVipCardActivity.this, ShopCouponsDetailsActivityV2.class);
								intent.putExtra("pid", pid);
								startActivity(intent);
							}
						});
						discountlistCon.addView(txtView);
						// A one-pixel divider goes only between rows, so three offers give three
						// rows and two dividers.
						if ((i+1)<jDiscountList.length()) {
							ImageView splitline = new ImageView(this);
							splitline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
							splitline.setBackgroundColor(getResources().getColor(R.color.splitlinecolor));
							discountlistCon.addView(splitline);
						}
					}
					discountlistCon.setVisibility(View.VISIBLE);
				}else {
					discountlistCon.setVisibility(View.GONE);
				}
			}else if (m == -1) {
				mLoadingView.setShowLoading(false);
			}else if (m == -2) {
				mLoadingView.setMessage(CheckCallback.getMessage(this, jObj));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			mLoadingView.setShowLoading(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a login result the card is requested again with the same sid.
		if (resultCode==LoginActivity.LOGIN_OK) {
			getShopCardInfo();
		}
	}
	
	
	/**
	 * Created during activity construction, so it is bound to the main thread's looper and
	 * getResult can update views directly.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle bd = msg.getData();
			switch (msg.what) {
			case GET_SHOPCARDINFO:
				getResult(bd.getString("str"));
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.shop_vipcard_btnapply) {
			// When isLogin returns false nothing is started here. Registration receives the sid
			// and the shop name as it is currently displayed on the card.
			if (UserUtil.isLogin(this)) {
				Intent intent = new Intent(this, RegisterVipCardActivity.class);
				intent.putExtra("sid", sid);
				intent.putExtra("shopName", txtCard_ShopName.getText().toString());
				startActivity(intent);
			}
		}else if (v.getId()==R.id.new_back) {
			finish();
		}
		
	}
	
}
