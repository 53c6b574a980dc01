/*
 * First step of password reset: checks the typed phone number locally, asks the server about it,
 * and on a clean reply opens FindPwdKeyActivity with that number. The reply comes back as a
 * handler message that getResult reads as JSON from the "str" data entry. A FIND_PWD result from
 * the next screen is handed back to the caller and closes this one.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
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

/**
 * Description:忘记密码，输入手机号
 * 
 */
public class FindPwdPhoneActivity extends HandlerActivity implements View.OnClickListener, TextView.OnEditorActionListener {
	private static final int	CHECK_PHONE	= 1;		

	private LinearLayout		back, save;	
	private MyEditText			phoneText;	
	private LoadingDialog		phoneDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_find_pwd_phone);
		getViews();
	}

	private void getViews() {
		back = (LinearLayout) findViewById(R.id.new_back);
		save = (LinearLayout) findViewById(R.id.new_share);
		save.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.right_img)).setVisibility(View.GONE);
		TextView rightText = (TextView) findViewById(R.id.right_text);
		rightText.setText("下一步");
		rightText.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.text)).setText("重置密码");

		phoneText = (MyEditText) findViewById(R.id.phone);
		phoneText.setOnEditorActionListener(this);
		back.setOnClickListener(this);
		save.setOnClickListener(this);
	}

	/**
	 * Shared entry point for the Next button and the keyboard DONE action.
	 */
	private void next() {
		checkPhone();
	}
	
	private void checkPhone() {
		// The number is checked locally first; the dialog is shown and the request posted only
		// when that check passes.
		if(new CheckParams(this).isPhone(phoneText.getText().toString(),phoneText)){
			phoneDialog = new LoadingDialog(this);
			// Cancelling abandons the check and closes this screen.
			phoneDialog.progressDialogShowIsCancelable("处理中...", new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					phoneDialog.progressDialogDismiss();	
					finish();
				}
			});	
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// The number is sent as typed, without trimming.
			params.add(new BasicNameValuePair("b",phoneText.getText().toString()));
			params.add(new BasicNameValuePair("t","2"));
			WebAPI.getInstance(this).postData(CHECK_PHONE, handler, "https://api.shop.example/V2/User/CheckMobileExist", params);
		}
	}
	
	@Override
	public void onClick(View v) {
		SystemInfoUtil.closeBoard(this);				
		if(v.getId()==R.id.new_share)
			next();
		else if (v.getId() == R.id.new_back)
			finish();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returns true in every case, so the action is consumed; DONE takes the same path as the
		// Next button.
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			SystemInfoUtil.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case EditorInfo.IME_ACTION_DONE:
			SystemInfoUtil.closeBoard(this);
			next();
			break;
		}

		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		SystemInfoUtil.closeBoard(this);
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reset finished further down the chain arrives here as FIND_PWD and is passed on to
		// LoginActivity, which turns it into LOGIN_OK.
		if(resultCode==FindPwdActivity.FIND_PWD){
			this.setResult(FindPwdActivity.FIND_PWD);
			finish();
		}
	}

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {					
		case CHECK_PHONE:
			try {
				// Closed before parsing, so the dialog goes away even when the reply is not valid
				// JSON.
				phoneDialog.progressDialogClose();
				JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
				int m = CheckCallback.checkHttpResult(FindPwdPhoneActivity.this,jsonObject);
				if(m==1){
					// A non-empty err, even with m == 1, is shown on the field and stops here; if
					// err is absent, getString throws and the catch only logs it.
					String err = jsonObject.getString("err");
					if(!TextUtils.isEmpty(err)){
						phoneText.setError(err);
						return;
					}
					// The field stays editable while the request runs, so it is checked again, and
					// its current text, not necessarily the text that was sent, becomes the phone
					// extra.
					if(new CheckParams(this).isPhone(phoneText.getText().toString(),phoneText)){
						Intent intent = new Intent(FindPwdPhoneActivity.this,FindPwdKeyActivity.class);
						intent.putExtra("phone", phoneText.getText().toString());					
						startActivityForResult(intent, FindPwdActivity.FIND_PWD);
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
