/*
 * Lets the user edit their nickname, send it to the server and hand the new value back to the
 * calling screen on success. onCreate sets up the title bar and the edit field. The Save button or
 * the keyboard's Done action runs save(), which validates the text, shows a cancelable progress
 * dialog and posts the nickname with request code NICK. The reply comes back through the handler
 * to getResult, which closes the dialog that save() created, so it only works after save() has
 * run.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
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
import com.brinotra.util.LocalData;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.MyEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyNickNameActivity extends HandlerActivity implements
		View.OnClickListener, TextView.OnEditorActionListener {

	/**
	 * Result code passed to setResult on success, so the caller can tell the nickname changed and
	 * read the "nick" extra.
	 */
	public static final int MODIFY_NICK = 11;
	private LinearLayout back, save;
	/**
	 * Request code passed to postData and echoed back as msg.what, which routes the reply in
	 * getResult.
	 */
	private static final int NICK = 1;
	private LoadingDialog dialog;
	private MyEditText nick;

	@Override
	public void getResult(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
		case NICK:// 请求更改昵称返回
			try {
				dialog.progressDialogClose();
				JSONObject j = new JSONObject(data.getString("str"));
				// Only a checkHttpResult of 1 counts as success, and any other value leaves the
				// screen open. The nickname is read again from the field here, so what gets stored
				// and returned is the field's text when the reply arrives.
				if (CheckCallback.checkHttpResult(this, j) == 1) {
					new LocalData(ModifyNickNameActivity.this)
							.setUserNick(nick.getText().toString().trim());
					Intent intent = new Intent();
					intent.putExtra("nick", nick.getText().toString().trim());
					setResult(MODIFY_NICK, intent);
					ModifyNickNameActivity.this.finish();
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
		setContentView(R.layout.user_nick_name_modify);
		getViews();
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
		title.setText("设置昵称");
		nick = (MyEditText) findViewById(R.id.nick);
		nick.setOnEditorActionListener(this);
		back.setOnClickListener(this);
		save.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		SystemInfoUtil.closeBoard(ModifyNickNameActivity.this);
		if (v.getId() == R.id.new_share) {
			save();
		} else if (v.getId() == R.id.new_back) {
			finish();
		}
	}

	private void save() {
		String nickName = nick.getText().toString().trim();
		// isName is given the field as well as the text, and nothing is sent when it returns
		// false.
		if (new CheckParams(ModifyNickNameActivity.this).isName(nickName, nick)) {
			dialog = new LoadingDialog(ModifyNickNameActivity.this);
			// Tapping the dialog's cancel control dismisses it and also closes the whole screen.
			dialog.progressDialogShowIsCancelable("处理中",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.progressDialogDismiss();
							ModifyNickNameActivity.this.finish();
						}
					});
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("n", nickName));
			WebAPI.getInstance(ModifyNickNameActivity.this).postData(NICK,
					handler, "http://api.retail-app.example/user/UpdateNickName",
					list);

		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			SystemInfoUtil.closeBoard(ModifyNickNameActivity.this);
			save();
			break;
		case EditorInfo.IME_ACTION_NEXT:
			// Next is turned into a down-arrow key press, which moves focus downward.
			SystemInfoUtil.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		}
		// Returning true for every action, whether handled or not, marks it consumed so the editor
		// does not apply its own default.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself, because no view consumed them, hide the
		// keyboard.
		SystemInfoUtil.closeBoard(ModifyNickNameActivity.this);
		return super.onTouchEvent(event);
	}
}
