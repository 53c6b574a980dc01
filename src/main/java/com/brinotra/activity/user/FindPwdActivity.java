/*
 * Last step of a password reset: the new password is posted together with the phone and key passed
 * in by the launching screen. save validates the password, shows a cancelable progress dialog and
 * posts ResetPassword. On success, getResult stores the returned uid and token in LocalData, sets
 * FIND_PWD, requests user info, sends a broadcast and finishes. A show/hide toggle keeps its state
 * in the view tag, "1" or "-1".
 */
package com.brinotra.activity.user;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.receiver.Receiver;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.CheckParams;
import com.brinotra.util.LocalData;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.MyEditText;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends HandlerActivity implements View.OnClickListener,TextView.OnEditorActionListener{
	private static final int CHECK_MOBILE_CODE = 1;
	/**
	 * Result code returned after a successful reset.
	 */
	public static final int FIND_PWD = 1200;
	private LinearLayout back,save;
	private MyEditText passText;
	private LoadingDialog dialog;
	private String phone;
	private String key;
	private TextView showPass;
	@Override
	public void getResult(Message msg) {
		JSONObject jsonObject;
		int result = 0;
		LocalData local ;
		switch (msg.what) {
		case CHECK_MOBILE_CODE:
			try {
				// The dialog is closed before parsing, so it also closes when the JSON is
				// malformed. It is non-null here because only save() sends this request.
				dialog.progressDialogClose();
				jsonObject = new JSONObject(msg.getData().getString("str"));
				result = CheckCallback.checkHttpResult(this, jsonObject);
				if (result == 1) {
					local= new LocalData(this);
					// The uid and token from the reply are saved before the user-info fetch and
					// broadcast that follow.
					local.setUserUID(jsonObject.getString("u"));
					local.setUserToken(jsonObject.getString("t2"));
					setResult(FIND_PWD);
					WebAPI.getInstance(this).getUserInfo();
					new Receiver().sendBroadcastReceiver(this);
					finish();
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
		setContentView(R.layout.user_find_pwd);
		// The phone and key come from the launching screen and are sent unchanged as "b" and "co".
		phone = getIntent().getStringExtra("phone");
		key = getIntent().getStringExtra("key");
		getViews();
		setOnClickListener();
		// Starting with "1" makes the password visible at first and sets the tag to "-1".
		isShowPass("1");
	}
	
	private void getViews(){
		back = (LinearLayout) findViewById(R.id.new_back);
		save = (LinearLayout) findViewById(R.id.new_share);
		save.setVisibility(View.VISIBLE);
		ImageView rightImg = (ImageView) findViewById(R.id.right_img);
		rightImg.setVisibility(View.GONE);
		TextView rightText = (TextView) findViewById(R.id.right_text);
		rightText.setText("保存");
		rightText.setVisibility(View.VISIBLE);
		
		TextView text = (TextView) findViewById(R.id.text);
		text.setText("设置密码");
		passText = (MyEditText) findViewById(R.id.pass);
		showPass =(TextView) findViewById(R.id.show_pass);
	}
	
	private void setOnClickListener(){
		save.setOnClickListener(this);
		back.setOnClickListener(this);
		passText.setOnEditorActionListener(this);
		showPass.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The keyboard is closed before any button action.
		SystemInfoUtil.closeBoard(this);
		if (v.getId() == R.id.new_back) {
			finish();
		}else if (v.getId() == R.id.new_share) {
			save();
		}else if (v.getId() == R.id.show_pass) {
			// The tag holds the state to switch from, so each tap toggles.
			isShowPass(v.getTag().toString());
		}
	}

	private void save(){
		CheckParams params = new CheckParams(this);
		// CheckParams.isPwd gets the field so it can flag invalid input on it; on failure nothing
		// is sent.
		if (params.isPwd(passText.getText().toString(), passText)) {
			dialog = new LoadingDialog(this);
			// Cancelling dismisses the dialog and leaves the screen.
			dialog.progressDialogShowIsCancelable("处理中...", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.progressDialogDismiss();
					finish();
				}
			});
			ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("co", key));
			list.add(new BasicNameValuePair("b", phone));
			list.add(new BasicNameValuePair("p", passText.getText().toString()));
			WebAPI.getInstance(this).postData(CHECK_MOBILE_CODE, handler, "http://api.shopapp.example/v2/user/ResetPassword", list);
		}
		
	}
	/**
	 * Tag "1" shows plain text and sets the tag to "-1"; any other tag masks it and sets "1". The
	 * caret is moved back to the end, and setBounds is needed because setCompoundDrawables uses
	 * the drawable's bounds.
	 */
	public void isShowPass(String tag){
		if (tag.equals("1")) {
			showPass.setTag("-1");
			passText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			passText.setSelection(passText.getText().length());
			Drawable drawable = this.getResources().getDrawable(R.drawable.btn_selected);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			showPass.setCompoundDrawables(drawable, null, null, null);
		}else {
			showPass.setTag("1");
			passText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			passText.setSelection(passText.getText().length());
			Drawable drawable = this.getResources().getDrawable(R.drawable.btn_unselected);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			showPass.setCompoundDrawables(drawable, null, null, null);
		}
		
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			SystemInfoUtil.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case EditorInfo.IME_ACTION_DONE:
			SystemInfoUtil.closeBoard(this);
			save();
			break;
		default:
			break;
		}
		return true;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Tapping outside the fields hides the keyboard.
		SystemInfoUtil.closeBoard(this);
		return super.onTouchEvent(event);
	}
}
