/*
 * Changes the account password. The user enters the old and new passwords, both are checked
 * locally, passed through Common.md5shot and posted with request code PWD. The reply returns
 * through the handler to getResult, which closes the progress dialog made in save() and closes the
 * screen on success. A show-password toggle keeps its state in the toggle view's tag and switches
 * both fields between plain and masked text together. onCreate calls isShowPass("1"), so the
 * screen opens with both passwords visible.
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
import com.brinotra.util.CheckCallback;
import com.brinotra.util.CheckParams;
import com.brinotra.util.Common;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.MyEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPwdActivity extends HandlerActivity implements
		View.OnClickListener, TextView.OnEditorActionListener {
	private LinearLayout back, save;
	/**
	 * Request code sent with postData and returned as msg.what.
	 */
	private static final int PWD = 1;
	private LoadingDialog dialog;
	private MyEditText oldPwd, newPwd;
	private TextView showPass;

	@Override
	public void getResult(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
		case PWD:// 请求密码更改返回
			try {
				dialog.progressDialogClose();
				JSONObject j = new JSONObject(data.getString("str"));
				// Only a result of 1 closes the screen; for any other result the typed passwords
				// stay so the user can try again.
				if (CheckCallback.checkHttpResult(this, j) == 1) {
					finish();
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
		setContentView(R.layout.user_pass_modify);
		getViews();
		setOnClickListener();
		// Passing "1" selects the visible branch, so the fields start unmasked and the tag becomes
		// "-1", ready for the first tap to mask them.
		isShowPass("1");
	}

	@SuppressWarnings("deprecation")
	private void getViews() {
		back = (LinearLayout) findViewById(R.id.new_back);
		save = (LinearLayout) findViewById(R.id.new_share);
		save.setVisibility(View.VISIBLE);
		ImageView share = (ImageView) findViewById(R.id.right_img);
		share.setVisibility(View.GONE);
		TextView text = (TextView) findViewById(R.id.right_text);
		text.setText("保存");
		text.setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.text);
		title.setText("设置密码");
		oldPwd = (MyEditText) findViewById(R.id.old_pass);
		newPwd = (MyEditText) findViewById(R.id.new_pass);
		showPass = (TextView) findViewById(R.id.show_pass);
	}

	private void setOnClickListener() {
		save.setOnClickListener(this);
		back.setOnClickListener(this);
		oldPwd.setOnEditorActionListener(this);
		newPwd.setOnEditorActionListener(this);
		showPass.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SystemInfoUtil.closeBoard(ModifyPwdActivity.this);
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.new_share) {
			save();
		} else if (v.getId() == R.id.show_pass) {
			// After onCreate the tag is always "1" or "-1", because isShowPass sets it on every
			// call.
			isShowPass(v.getTag().toString());
		}
	}

	private void save() {
		String oldStr = oldPwd.getText().toString().trim();
		String newStr = newPwd.getText().toString().trim();
		// The old password is checked first, and the new one is checked only if the old one
		// passes, so at most one validation message appears per attempt.
		if (new CheckParams(ModifyPwdActivity.this).isPwd(oldStr, oldPwd)) {
			if (new CheckParams(ModifyPwdActivity.this).isPwd(newStr, newPwd)) {
				dialog = new LoadingDialog(ModifyPwdActivity.this);
				// Cancelling the progress dialog closes the screen as well.
				dialog.progressDialogShowIsCancelable("处理中...",
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.progressDialogDismiss();
								ModifyPwdActivity.this.finish();
							}
						});
				List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
				// Only the md5shot results are sent, under keys o and n; the trimmed raw text is
				// not put in the request.
				list.add(new BasicNameValuePair("o", Common.md5shot(oldStr)));
				list.add(new BasicNameValuePair("n", Common.md5shot(newStr)));
				WebAPI.getInstance(ModifyPwdActivity.this).postData(PWD,
						handler,
						"http://api.retail-app.example/user/UpdatePassword", list);
			}
		}
	}

	/**
	 * Any argument other than "1" masks both fields, so "-1" and every other value behave the
	 * same. Changing the transformation method resets the cursor, which is why the setSelection
	 * calls move it back to the end of each field's text.
	 */
	@SuppressWarnings("deprecation")
	public void isShowPass(String showPwd) {
		if (showPwd.equals("1")) {
			showPass.setTag("-1");
			oldPwd.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			newPwd.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			oldPwd.setSelection(oldPwd.getText().length());
			newPwd.setSelection(newPwd.getText().length());
			Drawable drawable = getResources().getDrawable(
					R.drawable.btn_selected);
			// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
			// to its intrinsic size first.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			showPass.setCompoundDrawables(drawable, null, null, null);
		} else {
			showPass.setTag("1");
			oldPwd.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			newPwd.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			oldPwd.setSelection(oldPwd.getText().length());
			newPwd.setSelection(newPwd.getText().length());
			Drawable drawable = getResources().getDrawable(
					R.drawable.btn_unselected);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			showPass.setCompoundDrawables(drawable, null, null, null);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			SystemInfoUtil.closeBoard(ModifyPwdActivity.this);
			save();
			break;
		case EditorInfo.IME_ACTION_NEXT:
			// Next becomes a down-arrow key press, which moves focus downward.
			SystemInfoUtil.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumed hide the keyboard.
		SystemInfoUtil.closeBoard(ModifyPwdActivity.this);
		return super.onTouchEvent(event);
	}

}
