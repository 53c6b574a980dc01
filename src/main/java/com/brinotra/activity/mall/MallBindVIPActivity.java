/*
 * Checks the four card-binding fields in order and posts them as cn, n, t and c to one of two bind
 * endpoints, chosen by the current mall. WebAPI answers through mHandler with message BIND_VIPCARD
 * and the reply text under "str". getResult parses the reply: on m == 1 it finishes with result
 * code BIND_CARD, and otherwise it shows the server's message. The submit button is put into its
 * loading state before the request and taken out of it after the reply is handled.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Constant;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定实体会员卡: card number, name, phone and ID number are sent to the mall's card service. On
 * success the activity finishes with BIND_CARD and the "sr"/"wr" share texts of the reply.
 */
public class MallBindVIPActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * This result code is set only on success. Leaving through back calls finish without
	 * setResult, so the caller gets Android's default cancelled result.
	 */
	public static final int BIND_CARD = 600;
	private final int BIND_VIPCARD = 0x01;
	private EditText edCardNumber, edUserName, edPhone, edIDCard;
	private LoadButton btnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_bind_vip);
		edCardNumber = (EditText) findViewById(R.id.mall_bindvip_card_number);
		edUserName = (EditText) findViewById(R.id.mall_bindvip_username);
		edPhone = (EditText) findViewById(R.id.mall_bindvip_phone);
		edIDCard = (EditText) findViewById(R.id.mall_bindvip_idcard);
		btnSubmit = (LoadButton) findViewById(R.id.mall_bindvip_submit);
		((TextView) findViewById(R.id.text)).setText("绑定会员卡");
		findViewById(R.id.new_back).setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
	}

	protected void bindVipCard() {
		String strCardNumber = edCardNumber.getText().toString().trim();
		String strUserName = edUserName.getText().toString().trim();
		String strPhone = edPhone.getText().toString().trim();
		String strIDCard = edIDCard.getText().toString().trim();
		// Only the first empty field gets an error, and nothing is sent. For example, an empty
		// card number and an empty name flag just the card number. Values are trimmed, so a field
		// holding only spaces counts as empty.
		if ("".equals(strCardNumber)) {
			edCardNumber.setError("卡号不能为空!");
		} else if ("".equals(strUserName)) {
			edUserName.setError("姓名不能为空!");
		} else if ("".equals(strPhone)) {
			edPhone.setError("手机号不能为空!");
		} else if ("".equals(strIDCard)) {
			edIDCard.setError("证件号不能为空!");
		} else {
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("cn", strCardNumber));
			list.add(new BasicNameValuePair("n", strUserName));
			list.add(new BasicNameValuePair("t", strPhone));
			list.add(new BasicNameValuePair("c", strIDCard));
			btnSubmit.isLoad(true);
			// WFJ malls post to the "Bind" path under WFJRootURL and other malls to BIND_VIP_CARD.
			// The application's mallInfo must already be set when the user submits.
			String url = BrinotraApplication.getInstance().mallInfo.isWfj() ? Constant.WFJRootURL + "Bind" : Constant.BIND_VIP_CARD;
			// The reply is delivered to mHandler, which runs on the main thread where it was
			// created.
			new WebAPI(this).postData(BIND_VIPCARD, mHandler, url, list);
		}
	}

	protected void getResult(String json) {
		try {
			JSONObject jObj = new JSONObject(json);
			// getInt throws JSONException when "m" is missing or not a number; that is handled by
			// the failure toast below.
			if (jObj.getInt("m") == 1) {
				Toast.makeText(this, "恭喜您，绑定会员卡成功！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("sr", jObj.optString("sr"));
				intent.putExtra("wr", jObj.optString("wr"));
				setResult(BIND_CARD, intent);
				finish();
			} else {
				// Any m other than 1 leaves the screen open so the user can correct the fields and
				// submit again.
				CheckCallback.Toast(this, jObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "绑定会员卡失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		}
		// This runs after success, a server error and a parse failure alike, so the button leaves
		// its loading state in each of these cases.
		btnSubmit.isLoad(false);
	}

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == BIND_VIPCARD) {
				getResult(msg.getData().getString("str"));
			}
		};
	};

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before either button acts.
		SystemInfoUtil.closeBoard(this);
		if (v.getId() == R.id.mall_bindvip_submit) {
			bindVipCard();
		} else if (v.getId() == R.id.new_back) {
			finish();
		}
	}
}
