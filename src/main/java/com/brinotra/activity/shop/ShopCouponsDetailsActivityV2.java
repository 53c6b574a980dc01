/*
 * Shows one coupon promotion, chosen by the "pid" extra, and lets the user claim it. onCreate
 * binds the views and posts a details request. The WebAPI replies come back through handler into
 * getResult, keyed by the same request codes. A details reply fills the screen via
 * setDiscountDetails, which sets joinStatus and tid and starts a background image download. Taps
 * on the join button then read joinStatus to either open the claimed coupon or post a join
 * request, whose reply updates the button again.
 */
package com.brinotra.activity.shop;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.R;
import com.brinotra.activity.user.MyCouponsDetailsActivityV2;
import com.brinotra.sns.SNSActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCouponsDetailsActivityV2 extends SNSActivity implements View.OnClickListener {
	public LoadingView mLoadingView;
	public TextView shopName;
	public TextView time;
	public TextView discountName;
	public TextView discountInfo;
	public TextView explanationInfo;
	public TextView explanationTitle;
	public TextView number;
	public TextView btnJoin;
	public ImageView img;
	String url;
	/**
	 * Written by the download thread in downLoadImg and read on the handler side when DOWN_IMG
	 * arrives.
	 */
	private Drawable drawable;

	/**
	 * These codes serve both as the WebAPI request id and as msg.what in getResult, so they must
	 * stay distinct.
	 */
	private final int DISCOUNT_DETAILS = 1;
	private final int DOWN_IMG = 2;
	private final int JOIN_DISCOUNT = 3;
	public int pid = 0;

	private LoadingDialog mDialog;
	private LinearLayout back;
	private LinearLayout share;
	public TextView text;

	/**
	 * Share links taken from "sr", "tr" and "wr" in the details reply; sina and weixin are passed
	 * to share().
	 */
	private String sina;
	private String tencent;
	private String weixin;

	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();
		switch (msg.what) {
		case JOIN_DISCOUNT:
			try {
				// mDialog is created only in joinPromotion, so a JOIN_DISCOUNT reply relies on
				// that call having run first.
				mDialog.progressDialogClose();
				JSONObject jsonObject = new JSONObject(bd.getString("str"));
				if (jsonObject.getInt("m") == 1) {
					// Re-enabled with joinStatus 1, so a later tap opens the claimed coupon
					// instead of joining again.
					btnJoin.setEnabled(true);
					tid = jsonObject.getInt("tid");
					btnJoin.setText("已领取");
					btnJoin.setBackgroundResource(com.brinotra.activity.R.drawable.gray_radius);
					joinStatus = 1;
					Intent intent = new Intent(this, MyCouponsDetailsActivityV2.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				} else {
					btnJoin.setBackgroundResource(com.brinotra.activity.R.drawable.red_radius);
					btnJoin.setText("立即领取");
					joinStatus = 0;
					btnJoin.setEnabled(true);
					Toast.makeText(this, "领取失败", 0).show();
				}
			} catch (JSONException e) {
				// Restores the red background and re-enables the button, but leaves the text and
				// joinStatus unchanged, so a retry is still possible when joinStatus is 0.
				e.printStackTrace();
				btnJoin.setBackgroundResource(com.brinotra.activity.R.drawable.red_radius);
				btnJoin.setEnabled(true);
			}
			break;
		case DISCOUNT_DETAILS:
			try {
				JSONObject jsonObject = new JSONObject(bd.getString("str"));
				int m = CheckCallback.checkHttpResult(this, jsonObject);
				// 1 hides the loading page and fills the views, -1 shows the load-failed state
				// whose click retries, and -2 shows the message taken from the reply.
				if (m == 1) {
					mLoadingView.setVisibility(View.GONE);
					setDiscountDetails(jsonObject);
				} else if (m == -1) {
					mLoadingView.setShowLoading(false);
				} else if (m == -2) {
					mLoadingView.setMessage(CheckCallback.getMessage(this, jsonObject));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setShowLoading(false);
			}
			break;
		case DOWN_IMG:
			img.setImageDrawable(drawable);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount_detailsv2);
		pid = getIntent().getIntExtra("pid", 0);
		getViews();
		setOnClickListener();
		getDiscountDetails();
	}

	@Override
	protected void onRestart() {
		// Fetches the details again each time the screen returns, so the claim state and counts
		// are rebuilt from the server.
		getDiscountDetails();
		super.onRestart();
	}

	protected void getViews() {
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		shopName = (TextView) findViewById(R.id.shop_name);
		time = (TextView) findViewById(R.id.time);
		discountName = (TextView) findViewById(R.id.discount_name);
		discountInfo = (TextView) findViewById(R.id.discount_info);
		number = (TextView) findViewById(R.id.number);
		btnJoin = (TextView) findViewById(R.id.join);
		explanationInfo = (TextView) findViewById(R.id.explanation_info);
		explanationTitle = (TextView) findViewById(R.id.explanation_title);
		img = (ImageView) findViewById(R.id.img);
		back = (LinearLayout) findViewById(R.id.new_back);
		share = (LinearLayout) findViewById(R.id.new_share);
		share.setVisibility(View.VISIBLE);
		text = (TextView) findViewById(R.id.text);
		// Tapping the failed-load view repeats the same details request.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDiscountDetails();
			}
		});
	}

	private void setOnClickListener() {
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		btnJoin.setOnClickListener(this);
		img.setOnClickListener(this);
	}

	/**
	 * -1 means not claimable (sold out, members only, expired, or details not loaded yet), 0 means
	 * claimable, and 1 means already claimed; onClick acts only on 0 and 1.
	 */
	public int joinStatus = -1;
	public int tid = 0;

	public void setDiscountDetails(JSONObject jsonObject) {
		// j, rj, v and tid are read from the top level, and all other fields from the nested "d"
		// object, which must be present.
		int j = jsonObject.optInt("j");
		int rj = jsonObject.optInt("rj");
		int v = jsonObject.optInt("v");
		tid = jsonObject.optInt("tid");
		JSONObject jo = jsonObject.optJSONObject("d");
		int ie = jo.optInt("ie");
		int at = jo.optInt("at");
		int ra = jo.optInt("ra");
		int cl = jo.optInt("cl");
		int jc = jo.optInt("jc");
		
		sina=jo.optString("sr");
		tencent=jo.optString("tr");
		weixin=jo.optString("wr");
		text.setText(jo.optString("sn"));
		shopName.setText(jo.optString("sn") + "(" + jo.optString("mn") + ")");
		discountName.setText(jo.optString("n"));
		String st = jo.optString("st");
		String et = jo.optString("et");
		time.setText("有效期:" + Common.formatDateTime(st, "yyyy/MM/dd") + "~" + Common.formatDateTime(et, "yyyy/MM/dd"));
		if (TextUtils.isEmpty(jo.optString("c"))) {
			discountInfo.setVisibility(View.GONE);
		} else {
			discountInfo.setText(jo.optString("c"));
		}
		// With zero claims the count line is hidden, even though its text is still set below.
		if (jc == 0) {
			number.setVisibility(View.GONE);
		}
		// A cl of -1 shows no limit; otherwise the remainder is cl - jc, floored at 0. For
		// example, cl=100 and jc=37 gives 63, and jc=105 gives 0.
		if (cl == -1) {
			number.setText("已有" + jc + "人领取");
		} else {
			int m = cl - jc;
			if (m < 0) {
				m = 0;
			}
			number.setText("已有" + jc + "人领取，还剩" + m + "张");
		}
		// The image path is kept in the tag so downLoadImg and the photo viewer can both read it.
		img.setTag(jo.optString("p"));

		if (TextUtils.isEmpty(jo.optString("d"))) {
			explanationTitle.setVisibility(View.GONE);
			explanationInfo.setVisibility(View.GONE);
		} else {
			explanationTitle.setVisibility(View.VISIBLE);
			explanationInfo.setVisibility(View.VISIBLE);
			explanationInfo.setText(jo.optString("d"));
		}
		// If j is 1, the coupon counts as claimed unless both ra and rj are 1. Otherwise it is
		// sold out when a limit exists and jc>=cl (e.g. cl=50, jc=50), is members-only when at is
		// 2 or 3 and v is 0, and is claimable in every other case.
		if (j == 1) {
			if (ra == 1) {
				if (rj == 1) {
					btnJoin.setText("立即领取");
					joinStatus = 0;
				} else {
					btnJoin.setText("已领取");
					btnJoin.setBackgroundResource(com.brinotra.activity.R.drawable.gray_radius);
					joinStatus = 1;
				}
			} else {
				btnJoin.setText("已领取");
				btnJoin.setBackgroundResource(com.brinotra.activity.R.drawable.gray_radius);
				joinStatus = 1;
			}
		} else {
			if (cl != -1 && jc >= cl) {
				btnJoin.setEnabled(false);
				btnJoin.setBackgroundResource(com.brinotra.activity.R.drawable.gray_radius);
				btnJoin.setText("领完了");
				joinStatus = -1;
			} else {
				if (at == 2 || at == 3) {
					if (v == 0) {
						btnJoin.setEnabled(false);
						btnJoin.setBackgroundResource(com.brinotra.activity.R.drawable.gray_radius);
						btnJoin.setText("只限会员领取");
						joinStatus = -1;
					} else {
						btnJoin.setText("立即领取");
						joinStatus = 0;
					}
				} else {
					btnJoin.setText("立即领取");
					joinStatus = 0;
				}
			}
		}
		// Runs after the branches above so that expiry overrides any state they set.
		if (ie == 1) {
			btnJoin.setEnabled(false);
			btnJoin.setBackgroundResource(com.brinotra.activity.R.drawable.gray_radius);
			btnJoin.setText("优惠已过期");
			joinStatus = -1;
		}
		// Requests a 60x60 dp image; downLoadImg converts that size to pixels.
		downLoadImg(img.getTag(), 60, 60);
	}

	/**
	 * Builds the full sized URL, fetches it off the UI thread and posts DOWN_IMG. Any failure is
	 * only printed, so the image view keeps its current content.
	 */
	protected void downLoadImg(Object imgURL, final int width, final int height) {
		if (imgURL != null) {
			url = imgURL.toString();
			url = Common.getFullImgURL(url, Common.dip2px(width, this), Common.dip2px(height, this), 1);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						drawable = ImageUtil.getDrawableFromUrl(url);
						Message msg = new Message();
						msg.what = DOWN_IMG;
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.new_share) {
			share(sina, weixin);
		} else if (v.getId() == R.id.join) {
			// joinStatus -1 makes the tap do nothing; 0 posts a join only when UserUtil.isLogin
			// returns true.
			if(joinStatus == 1) {
				Intent intent = new Intent(this, MyCouponsDetailsActivityV2.class);
				intent.putExtra("tid", tid);
				startActivity(intent);
			} else if(joinStatus == 0){
				if(UserUtil.isLogin(this)) {
					joinPromotion();
				}
			}
		} else if (v.getId() == R.id.img) {
			ImageProcessing.getInstance(this).viewPhotos(img.getTag().toString());
		}
	}

	/**
	 * 获取优惠详情
	 */
	private void getDiscountDetails() {
		// The reply arrives in getResult as DISCOUNT_DETAILS.
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("pid", String.valueOf(pid)));
		WebAPI.getInstance(this).postData(DISCOUNT_DETAILS, handler, "http://api.coupons.example/Promotion/Details_V2", list);
	}
	
	/**
	 * 点击事件领取优惠
	 */
	public void joinPromotion() {
		// Disabling the button blocks repeated taps, which would send duplicate join requests,
		// until the JOIN_DISCOUNT reply re-enables it.
		btnJoin.setBackgroundResource(R.drawable.btn_grey);
		btnJoin.setEnabled(false);
		mDialog = new LoadingDialog(this);
		mDialog.progressDialogShow("处理中...");
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("pid", pid + ""));
		list.add(new BasicNameValuePair("c", "1"));
		WebAPI.getInstance(this).postData(JOIN_DISCOUNT, handler, "http://api.coupons.example/Promotion/JoinPromotion_V2", list);
	}
}
