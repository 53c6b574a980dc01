/*
 * Shows one groupon coupon chosen by the "cid" extra. onCreate binds the views and listeners, then
 * getData posts cid and shows the loading view. getResult handles the reply: it fills the title,
 * coupon code, QR image, terms and usage notes, stamps used or expired coupons, and passes the
 * shop array to setTicketInfo, which builds one clickable row per shop. Tapping the title opens
 * the groupon details for the gid saved from that reply, and tapping a shop row opens that shop's
 * details.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.groupon.DetailsActivity_v2;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;
import com.brinotra.util.QRCode;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的团购完成两维码页
 */
public class MyGrouponTicketsActivity extends HandlerActivity implements OnClickListener{

	private final int GET_GROUPON_MY_COUPON = 0;
	
	/** 返回 ,图片  ,商户详情   , 状态码  团购券名称, 团购二维码  , 权益文字说明 , 使用说明*/
	private LinearLayout back,shop;
	private TextView text, qr, name,  grouponInfo, instructions;
	private ImageView qrImg, status;
	private ImageLoader mImageLoader;

	private int cid;
	/**
	 * Groupon id taken from the reply; it stays 0 until a successful reply, so tapping the title
	 * earlier opens details with gid 0.
	 */
	private int gid;
	private LoadingView mLoadingView; // 提示栏
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_groupon_tickets);
		// The default is the field's own value, which is 0 here, so a missing extra requests
		// coupon 0.
		cid = getIntent().getIntExtra("cid", cid);
		getViews();
		setOnCallbackListener();
		getData();
		
		mImageLoader = new ImageLoader(MyGrouponTicketsActivity.this);
	}

	private void getViews() {
		back = (LinearLayout) findViewById(R.id.new_back);
		shop = (LinearLayout) findViewById(R.id.shop);
		
		
		qrImg = (ImageView) findViewById(R.id.qr_img);
		status = (ImageView) findViewById(R.id.status);
		
		name = (TextView) findViewById(R.id.name);
		qr = (TextView) findViewById(R.id.qr);
		text = (TextView) findViewById(R.id.text);
		grouponInfo = (TextView) findViewById(R.id.groupon_info);
		instructions = (TextView) findViewById(R.id.instructions);
		
		text.setText("团购券");
		
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		// The failed-load view retries by sending the same request again.
		mLoadingView.setOnLoadFailClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}
	/**监听*/
	private void setOnCallbackListener() {
		back.setOnClickListener(this);
		shop.setOnClickListener(this);
		name.setOnClickListener(this);
	}
	/**填充数据*/
	private void setTicketInfo(final JSONArray jsonArray){
		
		// Clears rows from an earlier reply so a retry does not add a second copy of every shop.
		shop.removeAllViews();
		
		for (int i = 0; i<jsonArray.length();i++) {
			View view = LayoutInflater.from(MyGrouponTicketsActivity.this).inflate(R.layout.my_groupon_tickets_item,null);
			TextView name=(TextView) view.findViewById(R.id.shop_name);
			TextView type=(TextView) view.findViewById(R.id.shop_type);
			TextView address=(TextView) view.findViewById(R.id.shop_floor);
			ImageView img=(ImageView) view.findViewById(R.id.shop_img);
		   
			// The row id is the array index; the row click reads it back with getId to look up the
			// same shop object.
			view.setId(i);
			view.setTag(i);
			
			JSONObject model = jsonArray.optJSONObject(i);
		    name.setText(model.optString("n"));
	   		type.setText(model.optString("sc"));
			address.setText(model.optString("f"));
		   
			String path = model.optString("p");
			// The path is kept as the view's tag so the tap handler can open the full photo
			// without capturing the loop variable.
			img.setTag(path);
			// Empty paths and the literal text "null" fall back to the default head image instead
			// of starting a download.
			if(path == null || "".equals(path) || "null".equals(path)){
				img.setImageResource(R.drawable.ic_brinotra_head);
			}else{
				ImageProcessing.getInstance(MyGrouponTicketsActivity.this).batchDownload(path, 40, 40, img, 
						mImageLoader);
			}
			
			img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ImageProcessing.getInstance(MyGrouponTicketsActivity.this).viewPhotos(v.getTag().toString());
				}
			});
			
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position comes from the id set above, e.g. the third row has id 2 and
					// reads "sid" from jsonArray element 2.
					int position = v.getId();
					JSONObject jsonObject = jsonArray.optJSONObject(position);
					Common.println(jsonObject+"");
					int sid = jsonObject.optInt("sid");
					
					Intent mIntent = new Intent(MyGrouponTicketsActivity.this, ShopDetailsActivity_v2.class);
					mIntent.putExtra("sid", sid);
					startActivity(mIntent);
				}
			});
			
			shop.addView(view);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			this.finish();
		}else if (v.getId() == R.id.name) {
			Intent mIntent = new Intent(MyGrouponTicketsActivity.this, DetailsActivity_v2.class);
			mIntent.putExtra("gid", gid);
			startActivity(mIntent);
		}
	}


	
	private void getData(){
		mLoadingView.setShowLoading(true);
		
		List<BasicNameValuePair> list =  new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("cid", cid+""));
		
		WebAPI.getInstance(this).postData(GET_GROUPON_MY_COUPON, handler, "http://api.shopcenter.example/groupon/GetMyCoupon", list);
	}
	
	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case GET_GROUPON_MY_COUPON:
			try {
				JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
				// 1 means success; -1 switches the loading view to its failed state, and -2 shows
				// the server's message from the reply.
				int m = CheckCallback.checkHttpResult(this, jsonObject);
				if (m == 1) {
					mLoadingView.setVisibility(View.GONE);
					// From here on jsonObject is the "d" payload, so the "d" read for the
					// instructions is the nested field, not this object.
					jsonObject = jsonObject.optJSONObject("d");
					
					gid = jsonObject.optInt("gid");

					name.setText(jsonObject.optString("t"));
					// The visible code is formatted by Common.resolveString with 4, while the QR
					// bitmap below encodes the raw "v" value at 210 by 210.
					qr.setText(Common.resolveString(4, jsonObject.getString("v")));
					grouponInfo.setText(jsonObject.optString("c"));
					instructions.setText(jsonObject.optString("d"));
					qrImg.setImageBitmap(new QRCode().create2DCode(jsonObject.optString("v"), 210, 210));

					// Status 2 shows the used stamp and 3 the expired stamp; any other value
					// leaves the status view as laid out.
					int s = jsonObject.optInt("s");

					if(s == 2){
						status.setVisibility(View.VISIBLE);
						status.setImageResource(R.drawable.ic_groupon_use);
					}else if(s == 3){
						status.setVisibility(View.VISIBLE);
						status.setImageResource(R.drawable.ic_groupon_exp);
					}
					
					JSONArray jsonArray = jsonObject.optJSONArray("l");
					// The shop block is made visible only when the reply lists at least one shop.
					if(jsonArray.length() > 0){
						shop.setVisibility(View.VISIBLE);
						setTicketInfo(jsonArray);
					}					
				}else if (m == -1) {
					mLoadingView.setShowLoading(false);
				}else if (m == -2) {
					mLoadingView.setMessage(CheckCallback.getMessage(this, jsonObject));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setShowLoading(false);
			}
			break;
		}
	}
}
