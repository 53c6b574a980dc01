/*
 * Handles the last step of phone registration. It takes the phone number, verification code and ic
 * value passed in by the previous screen, lets the user type a password with a show/hide toggle,
 * and posts all four values to the register endpoint. The reply comes back through getResult,
 * tagged REGISTER. On success it stores the returned uid and token, sets LoginActivity.LOGIN_OK as
 * the result for the caller, and closes, either at once or after a follow-up dialog.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.brinotra.activity.R;
import com.brinotra.receiver.Receiver;
import com.brinotra.sns.SNSActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.CheckParams;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingDialog.CallbackListener;
import com.brinotra.widget.MyEditText;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends SNSActivity implements OnClickListener,
		OnEditorActionListener {

	/**
	 * Request tag handed to postData and matched in getResult, so the registration reply can be
	 * told apart from other handler messages.
	 */
	private final static int REGISTER = 1;
	/** 标题--返回按钮 */
	private LinearLayout back, save;

	/** 密码 */
	private MyEditText passText;

	private TextView input_phone, input_key, input_pass, show_pass;

	private LoadingDialog dialog;

	private String phone, key;
	/**
	 * Defaults to 1 when the extra is absent. A value of 1 keeps the three-step header; any other
	 * value hides the code step and relabels the password step as step 2. The value is also sent
	 * to the server unchanged.
	 */
	private int ic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);

		phone = getIntent().getStringExtra("phone");
		key = getIntent().getStringExtra("key");
		ic = getIntent().getIntExtra("ic", 1);
		Common.println("ic:" + ic);

		getViews();
		setOnClickLinstener();
		// Passing "1" makes the password start out visible and sets the toggle's tag to "-1", so
		// the first tap masks it.
		isShowPass("1");
	}

	private void getViews() {
		back = (LinearLayout) findViewById(R.id.new_back);
		save = (LinearLayout) findViewById(R.id.new_share);
		save.setVisibility(View.VISIBLE);

		ImageView rightImg = (ImageView) findViewById(R.id.right_img);
		rightImg.setVisibility(View.GONE);
		TextView rightText = (TextView) findViewById(R.id.right_text);
		rightText.setText("完成");
		rightText.setVisibility(View.VISIBLE);
		TextView text = (TextView) findViewById(R.id.text);
		text.setText("注册账户");

		input_phone = (TextView) findViewById(R.id.input_phone);
		input_key = (TextView) findViewById(R.id.input_key);
		input_pass = (TextView) findViewById(R.id.input_pass);

		if (ic == 1) {
			input_phone.setTextColor(Color.parseColor("#666666"));
			input_key.setTextColor(Color.parseColor("#666666"));
			input_pass.setTextColor(Color.parseColor("#678C00"));
		} else {
			input_key.setVisibility(View.GONE);
			input_phone.setTextColor(Color.parseColor("#666666"));
			input_pass.setTextColor(Color.parseColor("#678C00"));
			input_pass.setText("  >  2 设置密码");
		}

		passText = (MyEditText) findViewById(R.id.pass);
		show_pass = (TextView) findViewById(R.id.show_pass);
	}

	private void setOnClickLinstener() {
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		show_pass.setOnClickListener(this);
		passText.setOnEditorActionListener(RegisterActivity.this);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is closed before any click is dispatched, including clicks the branches
		// below ignore.
		SystemInfoUtil.closeBoard(RegisterActivity.this);
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.new_share) {
			save();
		} else if (v.getId() == R.id.show_pass) {
			// The tag is rewritten by isShowPass on every call, so each tap flips between "1" and
			// "-1" and the two branches alternate.
			isShowPass(v.getTag().toString());
		}
	}

	/**
	 * Tag "1" switches to plain text and stores "-1"; any other tag switches to masked dots and
	 * stores "1". The cursor is put back at the end of the text after each switch. setBounds is
	 * required because setCompoundDrawables draws the icon using the drawable's own bounds and
	 * ignores its intrinsic size.
	 */
	public void isShowPass(String tag) {
		if (tag.equals("1")) {
			show_pass.setTag("-1");
			passText.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			passText.setSelection(passText.getText().length());
			Drawable drawable = getResources().getDrawable(
					R.drawable.btn_selected);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			show_pass.setCompoundDrawables(drawable, null, null, null);
		} else {
			show_pass.setTag("1");
			passText.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			passText.setSelection(passText.getText().length());
			Drawable drawable = getResources().getDrawable(
					R.drawable.btn_unselected);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			show_pass.setCompoundDrawables(drawable, null, null, null);
		}
	}

	/**
	 * The request is sent only when CheckParams.isPwd accepts the text. Cancelling the progress
	 * dialog dismisses it and finishes this screen.
	 */
	private void save() {
		if (new CheckParams(RegisterActivity.this).isPwd(passText.getText()
				.toString(), passText)) {
			// Kept in a field because getResult closes this same dialog when the reply arrives.
			dialog = new LoadingDialog(RegisterActivity.this);
			dialog.progressDialogShowIsCancelable("处理中...",
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.progressDialogDismiss();
							RegisterActivity.this.finish();
						}
					});
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("b", phone));
			params.add(new BasicNameValuePair("co", key));
			// Only the md5shot form of the password is posted, never the raw text.
			params.add(new BasicNameValuePair("p", Common.md5shot(passText.getText()
					.toString())));
			params.add(new BasicNameValuePair("ic", ic + ""));
			WebAPI.getInstance(RegisterActivity.this).postData(REGISTER, handler,
					"http://api.shopping.example/V2/User/Register", params);
		}
	}

	/**
	 * The Next action sends a D-pad-down key to move focus to the next field. The Done action
	 * submits exactly like the header button. Returning true consumes every action, including ones
	 * that fall to default.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			SystemInfoUtil.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case EditorInfo.IME_ACTION_DONE:
			SystemInfoUtil.closeBoard(RegisterActivity.this);
			save();
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		SystemInfoUtil.closeBoard(RegisterActivity.this);
		return super.onTouchEvent(event);
	}

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case REGISTER:
			try {
				// The dialog is closed before the JSON is parsed, so it disappears even when the
				// reply fails to parse.
				dialog.progressDialogClose();
				JSONObject json = new JSONObject(
						msg.getData().getString("str"));

				int m = CheckCallback.checkHttpResult(RegisterActivity.this,
						json);
				// Any result other than 1 leaves this screen open and does nothing more here.
				if (m == 1) {
					LocalData local = new LocalData(RegisterActivity.this);
					local.setUserUID(json.getString("u"));
					local.setUserToken(json.getString("t2"));
					String sr = json.optString("sr");
					String wr = json.optString("wr");
					// The result is set before any finish() so that RegisterKeyActivity's
					// onActivityResult sees LOGIN_OK and closes as well.
					this.setResult(LoginActivity.LOGIN_OK);
					WebAPI.getInstance(RegisterActivity.this).getUserInfo();
					new Receiver().sendBroadcastReceiver(this);
					// When checkMall returns 1 the screen closes immediately and the gwfjt flag
					// below is never read.
					if (Common.checkMall(this) == 1) {
						finish();
					} else if (!json.isNull("gwfjt")) {
						// A gwfjt value of 1 shows an alert using the wfjn text. Any other value,
						// or a missing key (checked above), falls back to the isBindVIPCard
						// dialog.
						boolean isAwarded = (json.optInt("gwfjt") == 1);
						if (isAwarded) {
							String alertText = json.optString("wfjn");
							final int tid = json.optInt("tid");
							LoadingDialog.alertDialogCallback(RegisterActivity.this, "恭喜您!", alertText, "立即查看", new CallbackListener() {

								@Override
								public void callback(int tb) {
									// Only callback value 1 opens the coupon detail screen with
									// the returned tid and then finishes. Any other value leaves
									// this screen open.
									if (tb == 1) {//点击查看我的优惠券
										Intent intent = new Intent(RegisterActivity.this, MyCouponsDetailsActivityV2.class);
										intent.putExtra("tid", tid);
										startActivity(intent);
										finish();
									}
								}
							});
						} else {
							LoadingDialog.isBindVIPCard(RegisterActivity.this, new CallbackListener() {

								@Override
								public void callback(int tb) {
									finish();
								}
							});
						}
					} else {
						LoadingDialog.isBindVIPCard(RegisterActivity.this, new CallbackListener() {

							@Override
							public void callback(int tb) {
								finish();
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
}
