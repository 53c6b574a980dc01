/*
 * Shows the member's mall card as a QR code. onCreate wires the views and calls getData, which
 * shows the loading view and posts a request. Its answer comes back through the inherited handler
 * to getResult. There the status from CheckCallback decides between drawing the r value as a 250
 * by 250 QR bitmap, stopping the loader, or showing the server message. Tapping the load-failure
 * view calls getData again.
 */
package com.brinotra.activity.mall;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.QRCode;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员二维码<br/>
 */
public class MallVipCardQRActivity extends HandlerActivity implements View.OnClickListener{
	private LinearLayout back;
	private ImageView qr;
	private LoadingView mLoadingView;
	/**
	 * Message code linking the request in getData to its branch in getResult.
	 */
	private final int VIP_CARD_QR = 0x00;
	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case VIP_CARD_QR:
			try {
				JSONObject jsonObject = new JSONObject(msg.getData().getString(
						"str"));
				// 1 means success, -1 stops the loader and -2 shows the server's message; any
				// other value changes nothing.
				int m = CheckCallback.checkHttpResult(this, jsonObject);
				if (m == 1) {
					mLoadingView.setVisibility(View.GONE);
					QRCode co = new QRCode();
					String code = jsonObject.optString("r");
					qr.setImageBitmap(co.create2DCode(code, 250, 250));
				} else if (m == -1) {
					mLoadingView.setShowLoading(false);
				} else if (m == -2) {
					mLoadingView.setMessage(CheckCallback.getMessage(this,jsonObject));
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
		setContentView(R.layout.mall_vip_card_qr);
		back = (LinearLayout) findViewById(R.id.new_back);
		TextView text = (TextView) findViewById(R.id.text);
		text.setText("会员卡");
		qr = (ImageView) findViewById(R.id.qr);
		
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		// Retry from the failure view repeats the whole request.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getData();
			}
		});
		
		back.setOnClickListener(this);
		
		getData();
	}
	
	private void getData(){
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		WebAPI.getInstance(this).postData(VIP_CARD_QR, handler,
				"https://api.shopcard.example/MallCard/GetMallCardQrCode", list);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.new_back){
			this.finish();
		}
	}

}
