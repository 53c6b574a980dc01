/*
 * Shows one coupon's details, fetched by the "tid" extra from the intent. onCreate binds the views
 * and click listeners, then posts the details request. getResult handles two message codes. For
 * GET_DETAILS it parses the JSON reply, fills the texts, QR image, expiry and status badge, and
 * stores the share data. If there is a picture URL it starts a background download, which stores
 * the drawable in a field and sends DOWN_IMG. For DOWN_IMG the stored drawable goes into the image
 * view.
 */
package com.brinotra.activity.user;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.sns.SNSActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.QRCode;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponsDetailsActivityV2 extends SNSActivity implements View.OnClickListener {


	private TextView shopName, couponsName;
	private TextView couponsInfo, time, explanationInfo, qrText, txtTitle;
	private LinearLayout back;
	private ImageView img;
	private ImageView qr;
	private LinearLayout share;
	private ImageView right;

	/**
	 * Share data from the reply keys "sr", "tr" and "wr"; each stays null until a successful
	 * GET_DETAILS reply.
	 */
	private String sina;
	private String tencent;
	private String weixin;

	/**
	 * GET_DETAILS is the request code passed to postData, and DOWN_IMG is sent by the download
	 * thread.
	 */
	private final int GET_DETAILS = 1, DOWN_IMG = 2;
	/**
	 * Coupon id from the "tid" extra, or 0 when the extra is absent; it is sent as the request's
	 * "tid" value.
	 */
	private int tid = 0;

	private LoadingView mLoadingView;

	/**
	 * Written by the download thread, then read on the UI side when DOWN_IMG arrives.
	 */
	private Drawable drawable_2;
	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
			case GET_DETAILS :
				try {
					mLoadingView.setVisibility(View.GONE);
					String jsonStr = msg.getData().getString("str");
					JSONObject jObj = new JSONObject(jsonStr);
					// 1 means success; -1 turns off the loading indicator; any other value changes
					// nothing more, as the loading view was already hidden above.
					int m = CheckCallback.checkHttpResult(MyCouponsDetailsActivityV2.this, jObj);

					if (m == 1) {
						//分享数据
						sina = jObj.optString("sr");
						tencent = jObj.optString("tr");
						weixin = jObj.optString("wr");

						jObj = jObj.optJSONObject("d");
						shopName.setText(jObj.optString("sn") + "("
								+ jObj.optString("mn") + ")");
						couponsName.setText(jObj.optString("n"));
						// An empty "c" hides the info text; nothing here makes it visible again.
						if(TextUtils.isEmpty(jObj.optString("c"))){
							couponsInfo.setVisibility(View.GONE);
						}
						couponsInfo.setText(jObj.optString("c"));
						explanationInfo.setText(jObj.optString("d"));
						// getString throws JSONException when "v" is missing, which lands in the
						// catch below; the label shows Common.resolveString of "v" while the QR
						// image encodes the raw "v".
						qrText.setText("验证码:" + Common.resolveString(4, jObj.getString("v")));
						qr.setImageBitmap(new QRCode().create2DCode(jObj.optString("v"), 200, 200));
						String et = jObj.getString("et");
						et = Common.formatDateTime(et, "yyyy/MM/dd HH:mm:ss");
						time.setText("有效期至:" + et);

						// -1为已使用，0为过期
						int ust = jObj.optInt("st");
						if (ust == -1) {
							right.setImageResource(R.drawable.ic_use);
							right.setVisibility(View.VISIBLE);
						} else if (ust == 0) {
							right.setImageResource(R.drawable.ic_exp);
							right.setVisibility(View.VISIBLE);
						}
						String url = jObj.optString("p");
						if (!TextUtils.isEmpty(url)) {
							// The raw URL in the tag is what a click on the image later passes to
							// viewPhotos, and the download requests a 60 by 60 dp version.
							img.setTag(url);
							downLoadImg(url,60,60);
						}
					} else if (m == -1) {
						mLoadingView.setShowLoading(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mLoadingView.setShowLoading(false);
				}
				break;
			case DOWN_IMG:
				// drawable_2 holds whatever the last download stored.
				img.setImageDrawable(drawable_2);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_mycouponsdetails_v2);
		tid = getIntent().getIntExtra("tid", 0);
		getViews();
		setOnClickListener();
		// Views must be bound before listeners and the request, since both use the fields getViews
		// fills.
		getMyCouponsInfo();
	}

	private void getViews() {
		back = (LinearLayout) findViewById(R.id.new_back);
		share = (LinearLayout) findViewById(R.id.new_share);
		share.setVisibility(View.VISIBLE);
		shopName = (TextView) findViewById(R.id.shop_name);
		couponsName = (TextView) findViewById(R.id.coupons_name);
		couponsInfo = (TextView) findViewById(R.id.info);
		time = (TextView) findViewById(R.id.time);
		explanationInfo = (TextView) findViewById(R.id.explanation_info);
		qrText = (TextView) findViewById(R.id.qr_text);
		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("优惠券详情");
		img = (ImageView) findViewById(R.id.img);
		right = (ImageView) findViewById(R.id.right);
		qr = (ImageView) findViewById(R.id.qr);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		// Tapping the failed-load view re-sends the same request.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMyCouponsInfo();
			}
		});
	}

	private void setOnClickListener() {
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		img.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.new_share) {
			share(sina, weixin);
		} else if (v.getId() == R.id.img) {
			ImageProcessing ip = ImageProcessing
					.getInstance(MyCouponsDetailsActivityV2.this);
			// The tag is set only when the reply had a non-empty "p", so otherwise null is passed.
			ip.viewPhotos(v.getTag());
		}
	}

	/**
	 * Shows the loading state and posts tid as a string; the reply comes back as a GET_DETAILS
	 * message.
	 */
	protected void getMyCouponsInfo() {
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("tid", tid + ""));
		WebAPI wb = WebAPI.getInstance(this);
		wb.postData(GET_DETAILS, handler, "http://api.shopapp.example/Promotion/TicketDetails_V2",
				nameValuePairs);
	}

	/**
	 * Field shared with the download thread; each call to downLoadImg overwrites it before the
	 * thread reads it.
	 */
	String url;

	protected void downLoadImg(Object imgURL, int w, int h) {
		if (imgURL != null) {
			url = imgURL.toString();
			// w and h are in dp and converted to pixels for the full image URL.
			url = Common.getFullImgURL(url, Common.dip2px(w, this),
					Common.dip2px(h, this), 1);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						drawable_2 = ImageUtil.getDrawableFromUrl(url);
						Message m = new Message();
						m.what = DOWN_IMG;
						handler.sendMessage(m);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

		}
	}
}
