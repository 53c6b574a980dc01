/*
 * Loads one gift exchange by its "peid" and fills the voucher screen from the reply's "d" object.
 * The LoadingView covers the screen while the request runs. A successful reply hides the
 * LoadingView and fills the views. A failed or unparsable reply turns the loading off and leaves
 * the view in place, where a tap sends the same request again.
 */
package com.brinotra.activity.mall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.Constant;
import com.brinotra.util.QRCode;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One gift exchange voucher (extra "peid", the exchange id): a QR code and number built from its
 * code "c", the gift name, the points spent, the exchange time and its state.
 */
public class MallExchangeDetailsActivity extends BaseActivity implements OnClickListener {

	public final int EXCHANGE_DETAILS = 1;
	private int peid;
	private TextView name, code, score, time, state;
	private ImageView qrCode;
	private LoadingView mLoadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_exchange_details);
		// An absent extra gives 0, and 0 is still sent as peid.
		peid = getIntent().getIntExtra("peid", 0);
		((TextView) findViewById(R.id.text)).setText("兑换详情");
		name = (TextView) findViewById(R.id.exchange_name);
		code = (TextView) findViewById(R.id.exchange_code);
		score = (TextView) findViewById(R.id.exchange_score);
		time = (TextView) findViewById(R.id.exchange_time);
		state = (TextView) findViewById(R.id.exchange_state);
		qrCode = (ImageView) findViewById(R.id.exchange_qr);
		findViewById(R.id.new_back).setOnClickListener(this);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mLoadingView.setOnLoadFailClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
		getData();
	}

	private void setView(JSONObject d) throws JSONException {
		String c = d.getString("c");
		// The 100x100 pixel QR image and the code text below it both come from the same "c"
		// string.
		qrCode.setImageBitmap(new QRCode().create2DCode(c, 100, 100));
		code.setText(Common.resolveString(4, c));
		name.setText(d.getString("n"));
		score.setText("消耗积分：" + d.getString("pi"));
		// The raw "t" value is reformatted to minute precision before display.
		time.setText("兑换时间：" + Common.formatDateTime(d.getString("t"), "yyyy-MM-dd HH:mm"));
		// Same state codes as the prize list: 1 redeemed, 0 not yet, -1 expired.
		int s = d.getInt("s");
		// Any s other than 1 and -1, for example 2, falls to the not-yet-redeemed text.
		state.setText(s == 1 ? "已领取" : (s == -1 ? "已过期" : "未领取"));
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == EXCHANGE_DETAILS) {
				try {
					JSONObject jsonObj = new JSONObject(msg.getData().getString("str"));
					// Only success hides the loading view. A server error or a parse error turns
					// its loading off but keeps it shown, so the user can tap to retry.
					if (jsonObj.getInt("m") == 1) {
						mLoadingView.setVisibility(View.GONE);
						// A missing "d" or a missing field inside setView throws JSONException and
						// is handled like a failed reply. Views filled before the missing field
						// keep their new text.
						setView(jsonObj.getJSONObject("d"));
					} else {
						CheckCallback.Toast(MallExchangeDetailsActivity.this, jsonObj);
						mLoadingView.setShowLoading(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mLoadingView.setShowLoading(false);
				}
			}
		}
	};

	/**
	 * 获取兑换详情
	 */
	private void getData() {
		// The view is made visible and loading again before each request, including a retry from a
		// failed state.
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("peid", String.valueOf(peid)));
		// EXCHANGE_DETAILS tags the reply, so mHandler ignores messages with any other what.
		new WebAPI(this).postData(EXCHANGE_DETAILS, mHandler, Constant.GET_MYGIFTEXCHANGEDETAILS, params);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		}
	}
}
