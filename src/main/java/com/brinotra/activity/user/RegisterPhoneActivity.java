/*
 * First registration step, where the user enters a phone number. On creation it asks the server
 * for a config flag, ic, and keeps a loading view over the screen until that reply arrives. The
 * flag decides whether the flow includes a key step. The header's right button or the keyboard's
 * Done action validates the number locally, then asks the server whether the number is already
 * registered. When the reply has an empty err, next() opens RegisterKeyActivity or
 * RegisterActivity with the phone and ic. Both server replies return through getResult and are
 * told apart by message code. A LOGIN_OK result from the next screen closes this one too.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.CheckParams;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.webview.RegisterPactWebViewActivity;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.MyEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPhoneActivity extends HandlerActivity implements
		OnClickListener, OnEditorActionListener {
	/**
	 * Both codes are passed to WebAPI as the message what value and dispatched in getResult, so
	 * they must stay distinct.
	 */
	private final static int CHECK_MOBILE = 1;
	private final static int CHECK_PHONE = 2;
	private LinearLayout back, save, pact_lin;
	private MyEditText textPhone;
	private TextView pact, input_key, input_phone, input_pass;
	private LoadingDialog dialog;
	private LoadingView mLoadingView;
	/**
	 * These defaults match ic == 1, so if the config reply has not arrived or failed, next() still
	 * takes the RegisterKeyActivity path.
	 */
	private boolean isCheckPhone = true;
	private int ic = 1;

	@Override
	public void getResult(Message msg) {
		JSONObject jsonResult;
		switch (msg.what) {
		case CHECK_MOBILE:
			try {
				// WebAPI delivers the raw response body under the "str" key of the message bundle.
				jsonResult = new JSONObject(msg.getData().getString("str"));
				// The code treats 1 as success, -2 as an error whose server message is shown in
				// the loading view, and -1 as a failure that stops the spinner so the retry tap is
				// available.
				int hv = CheckCallback.checkHttpResult(
						RegisterPhoneActivity.this, jsonResult);
				if (hv == 1) {
					mLoadingView.setVisibility(View.GONE);
					ic = jsonResult.getInt("ic");
					// For example, ic 0 gives isCheckPhone false: the key step label is hidden and
					// the password step is relabelled as step 2.
					isCheckPhone = ic == 1 ? true : false;
					if (!isCheckPhone) {
						input_key.setVisibility(View.GONE);
						input_pass.setText("  >  2 设置密码");
					}
				} else if (hv == -2) {
					mLoadingView.setMessage(CheckCallback.getMessage(
							RegisterPhoneActivity.this, jsonResult));
				} else if (hv == -1) {
					mLoadingView.setShowLoading(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setShowLoading(false);
			}
			break;
		case CHECK_PHONE:
			try {
				// The progress dialog is closed before parsing so it does not stay on screen when
				// the JSON is malformed; dialog is non-null here because only checkPhone posts
				// CHECK_PHONE.
				dialog.progressDialogClose();
				jsonResult = new JSONObject(msg.getData().getString("str"));
				int hv = CheckCallback.checkHttpResult(
						RegisterPhoneActivity.this, jsonResult);
				if (hv == 1) {
					// A missing err key throws JSONException, which is only logged, so no
					// navigation happens in that case.
					String e = jsonResult.getString("err");
					if (!TextUtils.isEmpty(e)) {
						textPhone.setError(e);
						return;
					}
					// next() runs the local phone check again on the current field text before
					// leaving this screen.
					next();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register_phone);

		getViews();
		setOnClickLinstener();
		getIsCheckPhone();
	}

	private void getViews() {
		back = (LinearLayout) findViewById(R.id.new_back);
		save = (LinearLayout) findViewById(R.id.new_share);
		save.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.right_img)).setVisibility(View.GONE);

		TextView next = (TextView) findViewById(R.id.right_text);
		next.setText("下一步");
		next.setVisibility(View.VISIBLE);

		TextView text = (TextView) findViewById(R.id.text);
		text.setText("注册账户");

		textPhone = (MyEditText) findViewById(R.id.phone);
		pact = (TextView) findViewById(R.id.pact);
		pact.setText(Html.fromHtml("<u>用户服务协议</u>"));
		input_key = (TextView) findViewById(R.id.input_key);
		input_phone = (TextView) findViewById(R.id.input_phone);
		input_pass = (TextView) findViewById(R.id.input_pass);
		pact_lin = (LinearLayout) findViewById(R.id.pact_lin);

		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		// Tapping the failed loading view re-sends the config request.
		mLoadingView.setOnLoadFailClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getIsCheckPhone();
			}
		});
	}

	private void setOnClickLinstener() {
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		pact_lin.setOnClickListener(this);
		textPhone.setOnEditorActionListener(this);
	}

	private void next() {
		CheckParams params = new CheckParams(this);
		// Navigation happens only when isPhone accepts the current text; the field itself is
		// passed along with the text.
		if (params.isPhone(textPhone.getText().toString(), textPhone)) {
			if (isCheckPhone) {
				Intent intent = new Intent(this, RegisterKeyActivity.class);
				intent.putExtra("phone", textPhone.getText().toString());
				intent.putExtra("ic", ic);
				// Only resultCode is checked in onActivityResult, so this request code carries no
				// meaning of its own.
				startActivityForResult(intent, LoginActivity.LOGIN_OK);
			} else {
				Intent intent = new Intent(this, RegisterActivity.class);
				intent.putExtra("phone", textPhone.getText().toString());
				intent.putExtra("ic", ic);
				startActivityForResult(intent, LoginActivity.LOGIN_OK);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.new_share) {
			checkPhone();
		} else if (v.getId() == R.id.pact_lin) {
			Intent i = new Intent(this, RegisterPactWebViewActivity.class);
			startActivity(i);
		}
	}

	// 验证是否需要校验手机
	private void getIsCheckPhone() {
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		WebAPI.getInstance(this).postData(CHECK_MOBILE, handler,
				"http://api.shopapp.example/V2/User/GetConfig", params);
	}

	private void checkPhone() {
		CheckParams params = new CheckParams(this);
		if (params.isPhone(textPhone.getText().toString(), textPhone)) {

			// A new dialog is made for each check, and its cancel action closes this whole
			// activity rather than just the dialog.
			dialog = new LoadingDialog(this);
			dialog.progressDialogShowIsCancelable("处理中...",
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.progressDialogDismiss();
							finish();
						}
					});

			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("b", textPhone.getText().toString())); // 号码
			list.add(new BasicNameValuePair("t", "1"));
			WebAPI.getInstance(this).postData(CHECK_PHONE, handler,
					"http://api.shopapp.example/V2/User/CheckMobileExist", list);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			// Next is turned into a simulated d-pad down key to move focus.
			SystemInfoUtil.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case EditorInfo.IME_ACTION_DONE:
			SystemInfoUtil.closeBoard(this);
			checkPhone();
			break;

		default:
			break;
		}
		// Returning true consumes every editor action, so the keyboard's default handling never
		// runs.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch on the activity outside the views closes the soft keyboard.
		SystemInfoUtil.closeBoard(this);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing LOGIN_OK upward and finishing lets the whole registration chain close back to
		// whoever started it.
		if (resultCode == LoginActivity.LOGIN_OK) {
			setResult(LoginActivity.LOGIN_OK);
			finish();
		}
	}

}
