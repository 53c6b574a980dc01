/*
 * Collects a new phone number, asks the server whether it may be bound, and on an accepted reply
 * opens ModifyBindPhoneKeyActivity for code entry. The right-hand button and the keyboard's Done
 * action both lead to checkPhone, which validates locally and posts the number. The reply comes
 * back through the inherited handler into getResult under CHECK_PHONE. The loading dialog field is
 * created in checkPhone and closed in getResult, so a reply is expected only after a request was
 * started. When the next screen returns MODIFY_PHONE, the new number is stored locally and the
 * result is passed on to this screen's caller.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.CheckParams;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.MyEditText;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyBindPhoneActivity extends HandlerActivity implements
		OnClickListener, OnEditorActionListener {

	/**
	 * Message code that tags the phone check reply so getResult can tell it apart.
	 */
	private final static int CHECK_PHONE = 1;

	private LinearLayout back, save;
	private MyEditText newPhoneText;
	private TextView rightText, oldPhoneText;
	/**
	 * Number currently bound, taken from the launching intent's "oldPhone" extra and shown masked
	 * by Common.phoneToStar.
	 */
	String oldPhone;
	/**
	 * Created anew for each check request and closed when its reply arrives.
	 */
	private LoadingDialog phoneDialog;

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case CHECK_PHONE:
			try {
				// The dialog is closed before parsing, so it goes away even when the reply is not
				// valid JSON.
				phoneDialog.progressDialogClose();
				JSONObject jsonObject = new JSONObject(msg.getData().getString(
						"str"));
				// Only a checkHttpResult value of 1 lets the flow go on. If the reply has no "err"
				// key, getString throws and the catch below ends handling without moving on.
				if (CheckCallback.checkHttpResult(this, jsonObject) == 1) {
					String err = jsonObject.getString("err");
					if (!TextUtils.isEmpty(err)) {
						newPhoneText.setError(err);
					} else {
						// The field is read again when the reply arrives. The number that is
						// validated and passed on is whatever the field holds now, not
						// necessarily the number that was sent.
						if (new CheckParams(this).isPhone(newPhoneText.getText()
								.toString(), newPhoneText)) {
							Intent intent = new Intent(this,
									ModifyBindPhoneKeyActivity.class);
							intent.putExtra("newPhone", newPhoneText.getText()
									.toString());
							// The request code MODIFY_PHONE is also the result code the next
							// screen sends on success, which onActivityResult tests.
							startActivityForResult(intent,
									ModifyBindPhoneKeyActivity.MODIFY_PHONE);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_phone_bind);
		// Read before getViews, which displays it.
		oldPhone = getIntent().getStringExtra("oldPhone");
		getViews();
	}

	private void getViews() {
		((TextView) findViewById(R.id.text)).setText("绑定手机号");
		back = (LinearLayout) findViewById(R.id.new_back);
		save = (LinearLayout) findViewById(R.id.new_share);
		// The shared title bar's right slot is reused as a text button: its image is hidden and
		// the label shown.
		save.setVisibility(View.VISIBLE);
		findViewById(R.id.right_img).setVisibility(View.GONE);
		rightText = ((TextView) findViewById(R.id.right_text));
		rightText.setText("下一步");
		rightText.setVisibility(View.VISIBLE);
		newPhoneText = (MyEditText) findViewById(R.id.new_phone);
		oldPhoneText = (TextView) findViewById(R.id.old_phone);
		oldPhoneText.setText("您当前绑定的手机号:" + Common.phoneToStar(oldPhone));

		// Both the keyboard's Done action and the right-hand button end in next().
		newPhoneText.setOnEditorActionListener(this);
		back.setOnClickListener(this);
		save.setOnClickListener(this);

	}

	private void next() {
		checkPhone();
	}

	private void checkPhone() {
		if (new CheckParams(this).isPhone(newPhoneText.getText()
				.toString(), newPhoneText)) {
			phoneDialog = new LoadingDialog(ModifyBindPhoneActivity.this);
			// Cancelling the wait closes this whole screen, not just the dialog.
			phoneDialog.progressDialogShowIsCancelable("处理中...", new OnClickListener() {
				public void onClick(View v) {
					phoneDialog.progressDialogDismiss();
					finish();
				}
			});

			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			// Posted fields: "b" carries the field text untrimmed, and "t" carries a fixed value
			// of "3".
			nameValuePairs.add(new BasicNameValuePair(
					"b", newPhoneText.getText()
							.toString()));
			nameValuePairs.add(new BasicNameValuePair("t", "3"));

			WebAPI.getInstance(this).postData(CHECK_PHONE, handler,
					"https://api.shop-platform.example/V2/User/CheckMobileExist", nameValuePairs);
		}
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click is handled.
		SystemInfoUtil.closeBoard(this);
		if (v.getId() == R.id.new_share) {
			next();
		} else if (v.getId() == R.id.new_back) {
			finish();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			// Next moves focus down by sending a simulated D-pad down key.
			SystemInfoUtil.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case EditorInfo.IME_ACTION_DONE:
			SystemInfoUtil.closeBoard(this);
			next();
			break;
		}
		// True is returned for every action, so the editor's default handling never runs,
		// including for actions other than Next and Done.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity hide the keyboard, then are handled as usual.
		SystemInfoUtil.closeBoard(this);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is compared, not requestCode. A MODIFY_PHONE result (the code was
		// verified) stores and forwards the intent carrying "phone" and closes this screen. Any
		// other result, such as going back, keeps this screen open.
		if (resultCode == ModifyBindPhoneKeyActivity.MODIFY_PHONE) {
			// The key screen returns MODIFY_PHONE only together with an intent holding "phone", so
			// data is present on this path.
			new LocalData(this).setUserPhone(data.getStringExtra("phone"));
			setResult(ModifyBindPhoneKeyActivity.MODIFY_PHONE, data);
			finish();
		}
	}

}
