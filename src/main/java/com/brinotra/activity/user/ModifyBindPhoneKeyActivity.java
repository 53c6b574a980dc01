/*
 * Sends an SMS code to the new number and, once the user enters it, posts the number and code to
 * change the bound phone. onCreate requests the first code at once and binds SMSService, whose
 * listener fills the code field when the service reports a message. Network replies and countdown
 * ticks share one handler and arrive in getResult under four private message codes. countdown runs
 * on a background thread that shares the seconds field and the destroyed flag with the UI thread,
 * and onDestroy sets the flag so the thread stops posting. On success the screen returns
 * MODIFY_PHONE with the number under "phone".
 */
package com.brinotra.activity.user;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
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

public class ModifyBindPhoneKeyActivity extends HandlerActivity implements
		OnClickListener, OnEditorActionListener {
	/**
	 * Used both as the request code by the number screen and as the success result code here; both
	 * screens compare against this value.
	 */
	public static final int MODIFY_PHONE = 13;
	private LinearLayout back, save;
	private TextView smsText, phoneText;
	private MyEditText keyText;
	private LoadingDialog dialog;
	/**
	 * The number to bind, from the "newPhone" extra; it is shown, sent for the code and posted
	 * with the code.
	 */
	private String phone;

	private final static int UPDATE_PHONE_KEY = 1;
	private final static int PHONE_MODIFY = 2;
	/**
	 * The countdown codes carry no data; the label reads the shared seconds field when the message
	 * is handled.
	 */
	private static final int COUNTDOWN_START = 3;
	private static final int COUNTDOWN_STOP = 4;

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case UPDATE_PHONE_KEY:
			try {
				JSONObject jsonObject = new JSONObject(msg.getData().getString(
						"str"));
				// Only m == 1 counts as sent; any other value is shown as a toast. A missing "m"
				// throws and is only logged, and the countdown keeps running either way.
				int m = jsonObject.getInt("m");
				boolean result = false;
				if (m == 1) {
					result = true;
				} else {
					result = false;
				}
				if (!result) {
					CheckCallback.Toast(this, jsonObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case PHONE_MODIFY:
			try {
				dialog.progressDialogClose();
				JSONObject jsonObject = new JSONObject(msg.getData().getString(
						"str"));
				// On acceptance the new number goes back in an intent, which the number screen
				// stores locally and forwards.
				int m = CheckCallback.checkHttpResult(this, jsonObject);
				if (m == 1) {
					Intent intent = new Intent();
					intent.putExtra("phone", phone);
					setResult(MODIFY_PHONE, intent);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case COUNTDOWN_START:
			// seconds is read here on the UI thread while the countdown thread decrements it, so
			// the label shows whatever it holds when this message is handled.
			smsText.setText("没收到短信？重新发送验证码(" + seconds + ")");
			smsText.setTextColor(Color.parseColor("#999999"));
			smsText.setEnabled(false);
			break;
		case COUNTDOWN_STOP:
			smsText.setText("没收到短信？重新发送验证码");
			smsText.setTextColor(Color.parseColor("#666666"));
			// Re-enabling the link is what allows another code request by tap.
			smsText.setEnabled(true);
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_phone_modify);
		phone = getIntent().getStringExtra("newPhone");
		getViews();
		setOnClickLinstener();
		// The first code is requested as soon as the screen opens, before the SMS service is
		// bound.
		getPhoneKey();
		Intent intent = new Intent(this, SMSService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
		// onDestroy.
		bindService(intent, conn, BIND_AUTO_CREATE);
	}

	private void getViews() {
		back = (LinearLayout) findViewById(R.id.new_back);
		save = (LinearLayout) findViewById(R.id.new_share);
		save.setVisibility(View.VISIBLE);
		findViewById(R.id.right_img).setVisibility(View.GONE);
		TextView rightText = ((TextView) findViewById(R.id.right_text));
		rightText.setText("完成");
		rightText.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.text)).setText("绑定手机号");
		smsText = (TextView) findViewById(R.id.sms);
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
		SystemInfoUtil.closeBoard(this);
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.sms) {
			getPhoneKey();
		} else if (v.getId() == R.id.new_share) {
			save();
		}
	}

	public void getPhoneKey() {
		// The countdown starts before the request is made and runs whether or not the send
		// succeeds. The resend link is disabled from now, so a second tap cannot start a second
		// countdown before the first tick.
		smsText.setEnabled(false);
		countdown();
		new WebAPI(this).getPhoneKey(UPDATE_PHONE_KEY, handler,
				"https://api.shop-platform.example/user/SendCodeForUpdate", phone);
	}

	private void save() {
		// The code is trimmed before it is validated and posted.
		String key = keyText.getText().toString().trim();
		if (new CheckParams(this).isPhoneKey(key, keyText)) {
			dialog = new LoadingDialog(this);
			dialog.progressDialogShowIsCancelable("处理中...",
					new OnClickListener() {
						public void onClick(View v) {
							// Cancelling the wait closes this whole screen, not just the dialog.
							dialog.progressDialogDismiss();
							finish();
						}
					});
			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			// Posted fields: "b" is the new number and "co" the entered code.
			nameValuePairs.add(new BasicNameValuePair(
					"b", phone));
			nameValuePairs.add(new BasicNameValuePair("co", key));
			WebAPI.getInstance(this).postData(PHONE_MODIFY, handler,
					"https://api.shop-platform.example/V2/User/UpdateMobile", nameValuePairs);
		}
	}

	/**
	 * Seconds left before resend; starts at 60 and is set back to 60 when a countdown reaches
	 * zero.
	 */
	int seconds = 60;
	/**
	 * Set in onDestroy and read by the countdown thread; volatile so the thread sees the change.
	 */
	private volatile boolean destroyed;

	// Ticks once per second; when it reaches zero the resend link is enabled again
	private void countdown() {
		new Thread(new Runnable() {
			public void run() {
				boolean isAgain = true;
				while (isAgain) {
					// Until the screen is destroyed, exactly one message is sent per tick. For
					// counts 59 down to 1 it is COUNTDOWN_START; at 0 it is replaced by
					// COUNTDOWN_STOP and the loop ends.
					Message msg = handler.obtainMessage();
					msg.what = COUNTDOWN_START;
					try {
						// Each tick waits first, so the first message comes one second after the
						// start. If the sleep is interrupted, seconds is not decremented and the
						// same count is sent again.
						Thread.sleep(1000);
						seconds--;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (destroyed)
						return;
					if (seconds == 0) {
						isAgain = false;
						// Reset happens before COUNTDOWN_STOP is sent, so the next countdown
						// starts from 60: 60 ticks take it from 60 to 0.
						seconds = 60;
						msg = handler.obtainMessage();
						msg.what = COUNTDOWN_STOP;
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
			SystemInfoUtil.closeBoard(this);
			save();
			break;
		}
		return true;
	}

	SMSService msgService;
	ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to SMSService.MsgBinder to reach the service instance.
			msgService = ((SMSService.MsgBinder) service).getService();
			msgService.setOnServiceResultListener(new OnServiceResultListener() {
				public void onResult(String msg) {
					// Received text fills the code field with the cursor at its end; the user
					// still confirms with Done or the right-hand button.
					keyText.setText(msg);
					keyText.setSelection(msg.length());
				}
			});
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		SystemInfoUtil.closeBoard(this);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Set before unbinding so that a countdown tick waking after this posts nothing.
		destroyed = true;
		unbindService(conn);
		super.onDestroy();
	}

}
