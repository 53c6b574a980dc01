/*
 * Account login screen: checks name and password locally, posts them with the password passed
 * through Common.md5shot, and on success stores the returned user id and token before closing with
 * LOGIN_OK. It also starts registration and password reset for a result, and a successful end to
 * either one closes this screen with LOGIN_OK too, so the caller sees one success code for all
 * three routes. The server reply reaches getResult as a handler message holding JSON under "str".
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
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

public class LoginActivity extends HandlerActivity implements View.OnClickListener, TextView.OnEditorActionListener {
	
	/**
	 * LOGIN tags the reply message; LOGIN_OK is the result code returned to the caller and also
	 * the one expected back from registration.
	 */
	private static final int 	LOGIN = 1;
	public static final int 	LOGIN_OK = 1000;
	
	private LoadingDialog		dialog;
	private LinearLayout		back, save;	
	private MyEditText			textName, textPass;
	private TextView			register, find;	
	private LinearLayout		register_lin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);
		getViews();
		setOnClickLinstener();
		setOnKeyLinstener();
	}
	
	private void getViews() {
		back =  (LinearLayout) findViewById(R.id.new_back);
		save =  (LinearLayout) findViewById(R.id.new_share);
		save.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.right_img)).setVisibility(View.GONE);
		TextView rightText = (TextView) findViewById(R.id.right_text); 
		rightText.setText("登录");
		rightText.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.text)).setText("账户");
		
		textName = (MyEditText) findViewById(R.id.name);
		textPass = (MyEditText) findViewById(R.id.pass);
		register = (TextView) findViewById(R.id.register);
		find = (TextView) findViewById(R.id.find);
		register.setText(Html.fromHtml("<u>免费注册</u>"));
		register_lin = (LinearLayout) findViewById(R.id.register_lin); 
	}
	
	private void setOnClickLinstener() {	
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		find.setOnClickListener(this);
		register_lin.setOnClickListener(this);
	}
	
	private void setOnKeyLinstener() {
		textName.setOnEditorActionListener(this);
		textPass.setOnEditorActionListener(this);
	}
	
	@Override
	public void onClick(View v) {
		SystemInfoUtil.closeBoard(this);
		if (v.getId() == R.id.new_back) 
			finish();
		else if (v.getId() == R.id.new_share) 
			save();
		else if(v.getId()==R.id.register_lin){
			// LOGIN_OK is used as the request code here, but onActivityResult looks only at the
			// result code.
			Intent intent = new Intent(this,RegisterPhoneActivity.class);
			startActivityForResult(intent, LOGIN_OK);
		} else if(v.getId()==R.id.find){
			Intent intent = new Intent(this,FindPwdPhoneActivity.class);
			startActivityForResult(intent, FindPwdActivity.FIND_PWD);
		}
	}
	
	/**
	 * Always consumes the action; DONE submits the form the same way as the login button.
	 */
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

	private void save() {
		// Both values are trimmed, so spaces at either end of a password are dropped before the
		// check and the hash.
		String name = textName.getText().toString().trim();
		String pwd = textPass.getText().toString().trim();
		// The && short-circuits, so a rejected name stops here before the password is checked.
		if (new CheckParams(this).isName(name, textName) && new CheckParams(this).isPwd(pwd, textPass)) {
			dialog = new LoadingDialog(this);
			// Cancelling the dialog leaves the login and closes the screen without setting a
			// result.
			dialog.progressDialogShowIsCancelable("登录中...", new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					dialog.progressDialogDismiss();	
					finish();
				}
			});
			
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("a", name));
			// Only the Common.md5shot form of the password is sent, never the typed text.
			params.add(new BasicNameValuePair("p", Common.md5shot(pwd)));
			new WebAPI(this).postData(LOGIN, handler, "https://api.shop.example/user/Login",params);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		SystemInfoUtil.closeBoard(this);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Registration ending with LOGIN_OK and a reset ending with FIND_PWD both mean the user
		// can go on, so both report LOGIN_OK.
		if(resultCode==LOGIN_OK){
			this.setResult(LOGIN_OK);
			finish();
		}else if(resultCode==FindPwdActivity.FIND_PWD){
			this.setResult(LOGIN_OK);
			finish();
		}
	}

	@Override
	public void getResult(Message msg) {
		JSONObject jsonObject;	
		switch (msg.what) {			
		case LOGIN:
			try {
				// Closed before parsing, so the dialog goes away even on a malformed reply.
				dialog.progressDialogClose();
				jsonObject = new JSONObject(msg.getData().getString("str"));					
				int m = CheckCallback.checkHttpResult(LoginActivity.this,jsonObject);
				if(m==1){
					LocalData local = new LocalData(this);
					// u and t2 are stored as the user id and token. If either is missing,
					// getString throws and setResult and finish are skipped, so the screen stays
					// open, although a user id already stored stays stored.
					local.setUserUID(jsonObject.getString("u"));
					local.setUserToken(jsonObject.getString("t2"));							
					// The result is set before finish, so the caller sees LOGIN_OK; user info is
					// then requested and a broadcast is sent.
					this.setResult(LOGIN_OK);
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
}
