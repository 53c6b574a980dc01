/*
 * Shows one group-buy order and its tickets, loaded by order id. onCreate reads the "oid" and
 * "gid" extras, binds the views and calls getData, which posts oid through WebAPI with this
 * activity's handler. The reply comes back to getResult under GET_GROUPON_MY_ORDER. There the
 * order fields are filled, the "sr", "tr" and "wr" strings are kept for the share button, and
 * setTicketInfo builds one row per ticket in lin. Tapping the title area opens the product page
 * for gid, and the loading view's retry runs getData again.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.activity.groupon.DetailsActivity_v2;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.sns.SNSFragmentActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGrouponDetailsActivity extends SNSFragmentActivity implements OnClickListener{
	private TextView text,number,title,quantity,price,time;
	private TextView grouponQuantity;
	private LinearLayout back,share;
    private ImageLoader mImageLoader;
    private RelativeLayout titleRel;
    /**
     * oid keys the order request; gid is only forwarded when the title area is tapped. Both are 0
     * when the extra is absent.
     */
    private int oid,gid;
    private LoadingView mLoadingView;
	/**
	 * Request code passed to postData and matched against msg.what in getResult.
	 */
	private final int GET_GROUPON_MY_ORDER = 1;
	private String sina,tencent,weixin;
	private LinearLayout lin;
	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case GET_GROUPON_MY_ORDER:
			try {
				JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
				int m = CheckCallback.checkHttpResult(this, jsonObject);
				if(m == 1) {
					// The share strings are read from the top-level object before jsonObject is
					// replaced by its "d" child, so this order must stay.
					sina = jsonObject.optString("sr");
					tencent = jsonObject.optString("tr");
					weixin = jsonObject.optString("wr");
					mLoadingView.setVisibility(View.GONE);
					jsonObject = jsonObject.optJSONObject("d");
					number.setText(jsonObject.optString("no"));
					quantity.setText(jsonObject.optString("c"));
					title.setText(jsonObject.optString("gn"));
					price.setText("￥"+jsonObject.optString("p"));
					time.setText(jsonObject.optString("pt"));
					JSONArray jsonArray = jsonObject.optJSONArray("cl");
					// lin and the ticket count label are made visible only when there is at least
					// one ticket; with 2 tickets the label reads "团购券(2张)".
					if(jsonArray.length()>0){
						lin.setVisibility(View.VISIBLE);
						grouponQuantity.setVisibility(View.VISIBLE);
						grouponQuantity.setText("团购券("+jsonArray.length()+"张)");
						setTicketInfo(jsonArray);
					}
				}else if(m == -1) {
					mLoadingView.setShowLoading(false);
				}else if(m == -2) {
					mLoadingView.setMessage(CheckCallback.getMessage(this, jsonObject));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setShowLoading(false);
			}
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_groupon_details);
		oid = getIntent().getIntExtra("oid", 0);
		gid = getIntent().getIntExtra("gid", 0);
		getViews();
		setOnClickListener();
		getData();
		// The loader is created after the request starts; it is first used in setTicketInfo, which
		// runs only from getResult.
		mImageLoader = new ImageLoader(this);
	}
	private void getViews() {
		lin = (LinearLayout)findViewById(R.id.lin);
		back = (LinearLayout)findViewById(R.id.new_back);
		share = (LinearLayout)findViewById(R.id.new_share);
		share.setVisibility(View.VISIBLE);
		text = (TextView)findViewById(R.id.text);
		text.setText("团购订单详情");
		number = (TextView)findViewById(R.id.number);
		title = (TextView)findViewById(R.id.title);
		quantity = (TextView)findViewById(R.id.quantity);
		price = (TextView)findViewById(R.id.price);
		time = (TextView)findViewById(R.id.time);
		grouponQuantity = (TextView)findViewById(R.id.groupon_quantity);
		titleRel = (RelativeLayout)findViewById(R.id.title_rel);
		mLoadingView = (LoadingView)findViewById(R.id.loadingpage);
		// Retry after a failed load sends the same oid request again.
		mLoadingView.setOnLoadFailClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}
	private void setOnClickListener() {
		titleRel.setOnClickListener(this);
		back.setOnClickListener(this);
		share.setOnClickListener(this);
	}

	/**
	 * Clears lin first, so a repeated load replaces the rows rather than duplicating them. Each
	 * row's id is set to its index, and its click handler reads that id back to find the ticket. A
	 * missing string key throws into the catch, which stops binding that row; the row still gets
	 * its click handler and is added.
	 */
	private void setTicketInfo(final JSONArray jsonArray) {
		lin.removeAllViews();
		View view = null;
		ImageView img;
		TextView name,status,time;
		for(int i = 0; i < jsonArray.length(); i ++){
			view = LayoutInflater.from(this).inflate(R.layout.my_groupon_details_item, null);
			img = (ImageView)view.findViewById(R.id.img);
			name = (TextView)view.findViewById(R.id.name);
			status = (TextView)view.findViewById(R.id.status);
			time = (TextView)view.findViewById(R.id.time);
			try {
				view.setId(i);
				view.setTag(i);
				JSONObject model = jsonArray.optJSONObject(i);
				
				name.setText(model.getString("n"));
				status.setText(model.getString("sn"));
				// Status 1 is green with the expiry "et"; 2 is red with the use date "ut"; 3 and 4
				// are red with the date hidden; -1 is gray with the expiry. Any other value keeps
				// the layout's colour and date.
				int s = model.optInt("s");
				if(s == 1){
					status.setTextColor(getResources().getColor(R.color.greencolor));
					time.setText("有效期至:"+model.getString("et"));
				}else if(s == 2){
					status.setTextColor(getResources().getColor(R.color.red));
					time.setText("使用日期:"+model.getString("ut"));
				}else if(s == 3){
					status.setTextColor(getResources().getColor(R.color.red));
					time.setVisibility(View.GONE);
				}else if(s == 4){
					status.setTextColor(getResources().getColor(R.color.red));
					time.setVisibility(View.GONE);
				}else if(s == -1){
					status.setTextColor(getResources().getColor(R.color.gray_bg));
					time.setText("有效期至:"+model.getString("et"));
				}

				String imgURL = model.getString("p");
				// The URL is kept in the tag so the click handler can open this image.
				img.setTag(imgURL);
				// An empty URL, or the literal text "null", shows the default head image instead
				// of downloading at 40×40.
				if(imgURL==null || "".equals(imgURL) || "null".equals(imgURL)){
					img.setImageResource(R.drawable.ic_brinotra_head);
				}else{
					ImageProcessing.getInstance(this).batchDownload(imgURL, 40, 40, img, mImageLoader);
				}
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageProcessing.getInstance(MyGrouponDetailsActivity.this).viewPhotos(v.getTag().toString());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The id set when the row was built equals its array index, so i selects this
					// row's ticket.
					int i = v.getId();
					Common.println(""+jsonArray.optJSONObject(i));
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					int s = jsonObject.optInt("s");
					// tickets with status 3 or 4 do not open the ticket page
					if(s==3||s==4){
						
					}else{
						// Any other status opens the ticket page; optInt yields 0 when "cid" is
						// absent.
						int cid = jsonObject.optInt("cid");
						Intent intent = new Intent(MyGrouponDetailsActivity.this, MyGrouponTicketsActivity.class);
						intent.putExtra("cid", cid);
						startActivity(intent);
					}
					
				}
			});
			lin.addView(view);
		}
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_rel) {
			Intent intent = new Intent(this, DetailsActivity_v2.class);
			intent.putExtra("gid", gid);
			startActivity(intent);
		} else if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.new_share) {
			// sina and weixin are null until a successful reply has been handled.
			share(sina,weixin);
		}
	}
	private void getData(){
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		// The server receives oid as text; a missing extra sends "0".
		list.add(new BasicNameValuePair("oid", oid+""));
		WebAPI.getInstance(this).postData(GET_GROUPON_MY_ORDER, handler, "http://api.shopmall.example/groupon/GetMyOrder", list);
	}
}
