/*
 * Handles the first step of registration. It asks the server to send an SMS code to the phone
 * number from the intent, checks the code the user enters, and on success opens RegisterActivity
 * to set the password. Each send also starts a background thread that posts a countdown tick every
 * second to the inherited handler, and getResult uses those ticks to update and re-enable the
 * resend link. Server replies for sending (REGISTER_KEY) and checking (CHECK_KEY) arrive through
 * the same getResult switch. A bound SMSService fills in the code automatically; onDestroy unbinds
 * it and stops the countdown.
 */
package com.brinotra.activity.user;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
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
import com.brinotra.service.OnServiceResultListener;
import com.brinotra.service.SMSService;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.CheckParams;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.MyEditText;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterKeyActivity extends HandlerActivity implements
		OnClickListener, OnEditorActionListener {

	/**
	 * These codes share a single handler with the countdown ticks, so all four values must stay
	 * distinct.
	 */
	private final static int REGISTER_KEY = 1;
	private final static int COUNTDOWN_START = 3;
	private final static int COUNTDOWN_STOP = 4;
	public final static int CHECK_KEY = 5;
	/** 标题--返回按钮 */
	private LinearLayout back, save;

	private TextView phoneText;

	private MyEditText keyText;

	/** 发送验证短信 */
	private TextView smsText;

	private TextView input_phone, input_key, input_pass;

	private LoadingDialog dialog;

	private String phone;
	/**
	 * Passed on unchanged to RegisterActivity.
	 */
	private int ic = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register_key);

		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		ic = intent.getIntExtra("ic", 1);

		getViews();
		setOnClickLinstener();
		// The code is requested as soon as the screen opens, which also starts the first
		// countdown.
		getPhoneKey();

		Intent intent2 = new Intent(this, SMSService.class);
		bindService(intent2, conn, Context.BIND_AUTO_CREATE);
	}

	private void getViews() {
		back = (LinearLayout) findViewById(R.id.new_back);
		save = (LinearLayout) findViewById(R.id.new_share);
		save.setVisibility(View.VISIBLE);

		ImageView rightImg = (ImageView) findViewById(R.id.right_img);
		rightImg.setVisibility(View.GONE);
		TextView rightText = (TextView) findViewById(R.id.right_text);
		rightText.setText("下一步");
		rightText.setVisibility(View.VISIBLE);
		TextView text = (TextView) findViewById(R.id.text);
		text.setText("注册账户");

		input_phone = (TextView) findViewById(R.id.input_phone);
		input_phone.setTextColor(Color.parseColor("#666666"));
		input_key = (TextView) findViewById(R.id.input_key);
		input_key.setTextColor(Color.parseColor("#678C00"));
		input_pass = (TextView) findViewById(R.id.input_pass);

		smsText = (TextView) findViewById(R.id.sms);
		smsText.setText(Html.fromHtml("没收到短信？<u>重新发送验证码</u>"));
		phoneText = (TextView) findViewById(R.id.phone);
		keyText = (MyEditText) findViewById(R.id.key);

		phoneText.setText("短信验证码将在2分钟内发送到号码为" + phone + "的手机上");
	}

	private void setOnClickLinstener() {
		back.setOnClickListener(this);
		smsText.setOnClickListener(this);
		save.setOnClickListener(this);
		keyText.setOnEditorActionListener(this);
	}

	@Override
	public void onClick(View v) {
		SystemInfoUtil.closeBoard(RegisterKeyActivity.this);
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.sms) {
			getPhoneKey();
		} else if (v.getId() == R.id.new_share) {
			checkKey();
		}
	}

	/**
	 * Re-runs the code validation, then starts RegisterActivity with request code LOGIN_OK.
	 * onActivityResult reacts only to the result code, not the request code.
	 */
	private void next() {
		if (new CheckParams(RegisterKeyActivity.this).isPhoneKey(keyText
				.getText().toString(), keyText)) {
			Intent intent = new Intent(RegisterKeyActivity.this,
					RegisterActivity.class);
			intent.putExtra("phone", phone);
			intent.putExtra("ic", ic);
			intent.putExtra("key", keyText.getText().toString());
			startActivityForResult(intent, LoginActivity.LOGIN_OK);
		}
	}

	/**
	 * Disables the resend link right away so repeated taps cannot trigger another send. The
	 * countdown re-enables it when it reaches zero.
	 */
	public void getPhoneKey() {
		smsText.setEnabled(false);
		countdown();
		new WebAPI(RegisterKeyActivity.this).getPhoneKey(REGISTER_KEY, handler,
				"http://api.shopping.example/user/SendCheckCode", phone);
	}

	/**
	 * Sends the same b and co keys that RegisterActivity later posts with the password.
	 */
	private void checkKey() {

		if (new CheckParams(RegisterKeyActivity.this).isPhoneKey(keyText
				.getText().toString(), keyText)) {
			dialog = new LoadingDialog(RegisterKeyActivity.this);
			dialog.progressDialogShowIsCancelable("处理中...",
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.progressDialogDismiss();
							RegisterKeyActivity.this.finish();
						}
					});
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("b", phone));
			params.add(new BasicNameValuePair("ct", "1"));
			params.add(new BasicNameValuePair("co", keyText.getText().toString()));
			WebAPI.getInstance(RegisterKeyActivity.this).postData(CHECK_KEY,
					handler, "https://api.shopping.example/V2/User/CheckCode", params);
		}
	}

	/**
	 * Written by the countdown thread and read on the UI thread in getResult. It is reset to 60 at
	 * zero so the next resend starts a full countdown.
	 */
	volatile int countdownSeconds = 60;
	private volatile boolean countdownCancelled = false;

	private void countdown() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean b = true;
				// Each pass sleeps about one second, decrements the counter and posts
				// COUNTDOWN_START. Starting from 60, passes 1 to 59 show 59 down to 1; pass 60
				// reaches 0, resets the counter to 60, posts COUNTDOWN_STOP instead, and ends the
				// loop.
				while (b && !countdownCancelled) {
					Message msg = handler.obtainMessage();
					msg.what = COUNTDOWN_START;
					try {
						Thread.sleep(1000);
						countdownSeconds--;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Checked again after the sleep, so once onDestroy sets the flag the thread
					// exits without posting another tick.
					if (countdownCancelled) {
						break;
					}
					if (countdownSeconds == 0) {
						countdownSeconds = 60;
						msg = handler.obtainMessage();
						msg.what = COUNTDOWN_STOP;
						b = false;
					}
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			SystemInfoUtil.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case EditorInfo.IME_ACTION_DONE:
			SystemInfoUtil.closeBoard(RegisterKeyActivity.this);
			checkKey();
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		SystemInfoUtil.closeBoard(RegisterKeyActivity.this);
		return super.onTouchEvent(event);
	}

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case REGISTER_KEY:
			try {
				JSONObject json = new JSONObject(
						msg.getData().getString("str"));
				// A successful send shows nothing. Only a reply whose m is not 1 shows the
				// server's message as a toast.
				boolean b = json.getInt("m") == 1;
				if (!b) {
					CheckCallback.Toast(RegisterKeyActivity.this,
							json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case COUNTDOWN_START:
			// Shows the remaining seconds and greys out the link until COUNTDOWN_STOP restores it.
			smsText.setText(Html.fromHtml("没收到短信？<u>重新发送验证码("
					+ countdownSeconds + ")</u>"));
			smsText.setTextColor(Color.parseColor("#999999"));
			smsText.setEnabled(false);
			break;
		case COUNTDOWN_STOP:
			smsText.setText(Html.fromHtml("没收到短信？<u>重新发送验证码</u>"));
			smsText.setTextColor(Color.parseColor("#666666"));
			smsText.setEnabled(true);
			break;
		case CHECK_KEY:
			try {
				dialog.progressDialogClose();
				JSONObject json = new JSONObject(
						msg.getData().getString("str"));

				int m = CheckCallback.checkHttpResult(RegisterKeyActivity.this,
						json);
				if (m == 1) {
					// A non-empty err is shown on the code field and blocks moving on. Only an
					// empty err leads to next().
					String err = json.getString("err");
					if (!TextUtils.isEmpty(err)) {
						keyText.setError(err);
						return;
					}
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RegisterActivity sets LOGIN_OK after a successful registration. This passes the result
		// on and closes, so the login screen receives it too.
		if (resultCode == LoginActivity.LOGIN_OK) {
			setResult(LoginActivity.LOGIN_OK);
			finish();
		}
	}

	SMSService msgService;
	/** 绑定短信服务，收到验证码后自动填入 */
	ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			msgService = ((SMSService.MsgBinder) service).getService();
			msgService
					.setOnServiceResultListener(new OnServiceResultListener() {

						@Override
						public void onResult(String result) {
							keyText.setText(result);
							keyText.setSelection(result.length());
						}
					});
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/** Activity销毁 */
	@Override
	protected void onDestroy() {
		// The flag is raised before unbinding so the countdown thread stops posting to this
		// screen's handler.
		countdownCancelled = true;
		unbindService(conn);
		super.onDestroy();
	}

}
