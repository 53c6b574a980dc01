/*
 * Builds a screen for sharing the app: it lays out share buttons, shows a QR code for the download
 * link and adds a title header. On creation it posts a request through WebAPI, tagged with
 * GET_SHAREAPPDOCS and the inherited handler. The reply comes back to getResult, which hands the
 * JSON string to setShareAppDocs. Only after a successful reply does that method store the share
 * texts and attach the click listeners. Until then the buttons do nothing, and each later click
 * calls shareSNS with the matching target.
 */
package com.brinotra.activity.more;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.fragment.HeaderFragment;
import com.brinotra.sns.SNSFragmentActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.QRCode;
import com.brinotra.util.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppAcitivity_v2 extends SNSFragmentActivity implements View.OnClickListener{
	HeaderFragment headerFragment;
	TextView shareapp_weixin_v2;
	TextView shareapp_weixinfriend_v2;
	TextView shareapp_sina_v2;
	TextView shareapp_tencent_v2;
	ImageView shareapp_code_v2;
	TextView shareapp_email_v2;
	TextView shareapp_sms_v2;
	/**
	 * These hold share texts read from the server reply and stay null until setShareAppDocs
	 * accepts a response.
	 */
	String sina;
	String tencent;
	String weixin;
	String weixinfriend;
	/**
	 * Request code sent with the POST and matched against msg.what in getResult.
	 */
	final int GET_SHAREAPPDOCS = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shareapp_v2);
		initView();
		getShareAppDocs();
	}
	
	private void initView(){
		shareapp_weixin_v2 = (TextView)findViewById(R.id.shareapp_weixin_v2);
		shareapp_weixinfriend_v2 = (TextView)findViewById(R.id.shareapp_weixinfriend_v2);
		shareapp_sina_v2 = (TextView)findViewById(R.id.shareapp_sina_v2);
		shareapp_tencent_v2 = (TextView)findViewById(R.id.shareapp_tencent_v2);
		shareapp_code_v2 = (ImageView)findViewById(R.id.shareapp_code_v2);
		shareapp_email_v2 = (TextView)findViewById(R.id.shareapp_email_v2);
		shareapp_sms_v2 = (TextView)findViewById(R.id.shareapp_sms_v2);
		getHeaderFragment();
		// QR code pointing to the app download URL
		QRCode qr = new QRCode();
		shareapp_code_v2.setImageBitmap(qr.create2DCode(Common.getDownUrl(3), 300, 300));
	}
	
	public void getHeaderFragment(){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Reuses an existing header instance, so repeated calls put the same fragment back into
		// the title container.
		if(headerFragment == null){
			headerFragment = HeaderFragment.newInstance("分享APP给好友"); 
		}
		ft.replace(R.id.shareapp_title_v2, headerFragment, "header");
		ft.commit();
	}
	
	public void initData(){
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int iWidth = metric.widthPixels;
		int iMarginWidth = Common.dip2px(12, this);
		// Four equal square items take five margin widths between and around them; for example, a
		// 1080px screen with a 36px margin gives (1080 - 180) / 4 = 225px per item.
		int iItemWidth = (iWidth-iMarginWidth*5)/4;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iItemWidth, iItemWidth);
		// Only a right margin is set, and this one params object is shared by all four views.
		lp.setMargins(0, 0, iMarginWidth, 0);
		shareapp_weixin_v2.setLayoutParams(lp);
		shareapp_weixinfriend_v2.setLayoutParams(lp);
		shareapp_sina_v2.setLayoutParams(lp);
		shareapp_tencent_v2.setLayoutParams(lp);
	}
	
	private void getShareAppDocs() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		// The parameter list is empty, so the POST carries no form fields.
		WebAPI.getInstance(this).postData(GET_SHAREAPPDOCS, handler,"http://api.mallservice.example/Mall/GetShareAppDocs", list);
	}

	@Override
	public void getResult(Message msg) {
		Bundle bd;
		bd = msg.getData();
		switch (msg.what) {
		case GET_SHAREAPPDOCS:
			// The response body is read from the bundle under the key "str".
			setShareAppDocs(bd.getString("str"));
			break;
		}
	}

	public void setShareAppDocs(String result) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			// Listeners are attached only when checkHttpResult returns 1, so a failed or malformed
			// reply leaves every share button inert.
			if (CheckCallback.checkHttpResult(this, jsonObj) == 1) {

				// optString yields an empty string for a missing key, so absent fields become ""
				// rather than null.
				sina = jsonObj.optString("sr");
				tencent = jsonObj.optString("tr");
				weixin = jsonObj.optString("wr");
				
				shareapp_weixin_v2.setOnClickListener(this);
				shareapp_weixinfriend_v2.setOnClickListener(this);
				shareapp_sina_v2.setOnClickListener(this);
				shareapp_tencent_v2.setOnClickListener(this);
				shareapp_email_v2.setOnClickListener(this);
				shareapp_sms_v2.setOnClickListener(this);
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Every branch passes the same sina and weixin texts and changes only the share target.
		if(v.getId() == R.id.shareapp_weixin_v2){  
			shareSNS(WEIXIN, sina ,weixin);
		}else if(v.getId() == R.id.shareapp_weixinfriend_v2){
			shareSNS(WEIXIN_CIRCLE, sina ,weixin);
		}else if(v.getId() == R.id.shareapp_sina_v2){
			shareSNS(SINA, sina ,weixin);
		}else if(v.getId() == R.id.shareapp_tencent_v2){
			shareSNS(TENCENT, sina ,weixin);
		}else if(v.getId() == R.id.shareapp_email_v2){
			shareSNS(EMAIL, sina ,weixin);
		}else if(v.getId() == R.id.shareapp_sms_v2){
			shareSNS(SMS, sina ,weixin);
		}
	}

	
}
