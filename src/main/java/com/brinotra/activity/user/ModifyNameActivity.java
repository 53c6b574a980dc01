/*
 * Shows a name field in the shared title-bar layout, where the right-hand button and the
 * keyboard's Done action both call save. save validates and posts the name behind a cancelable
 * wait dialog, and the reply returns through the inherited handler into getResult under NAME.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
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

/**
 * Screen for editing the name. The trimmed text is validated, posted as "n", and on success
 * returned under "name" with result code MODIFY_NAME.
 */
public class ModifyNameActivity extends HandlerActivity implements
		OnClickListener, OnEditorActionListener {
	public static final int MODIFY_NAME = 10;
	/**
	 * Message code that tags the update reply in getResult.
	 */
	private static final int NAME = 1;
	private LinearLayout back, save;
	private MyEditText name;
	private LoadingDialog dialog;

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case NAME:
			try {
				// The dialog is closed before parsing, so it goes away even when the reply is not
				// valid JSON.
				dialog.progressDialogClose();
				JSONObject jsonObject = new JSONObject(msg.getData().getString(
						"str"));
				// Only a checkHttpResult value of 1 saves and closes; any other value leaves the
				// screen open for another try.
				if (CheckCallback.checkHttpResult(this, jsonObject) == 1) {
					// Both the local copy and the returned extra re-read and trim the field at
					// reply time, so they hold the field's current text rather than the string
					// posted in save.
					new LocalData(this).setUserName(name.getText().toString().trim());
					Intent intent = new Intent();
					intent.putExtra("name", name.getText().toString().trim());
					setResult(MODIFY_NAME, intent);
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
		setContentView(R.layout.user_name_modify);
		getViews();
	}

	private void getViews() {
		((TextView) findViewById(R.id.text)).setText("设置姓名");
		back = (LinearLayout) findViewById(R.id.new_back);
		save = (LinearLayout) findViewById(R.id.new_share);
		save.setVisibility(View.VISIBLE);
		findViewById(R.id.right_img).setVisibility(View.GONE);
		// The shared title bar's right slot is reused as a text button: its image is hidden and
		// the label shown.
		TextView rightText = ((TextView) findViewById(R.id.right_text));
		rightText.setText("保存");
		rightText.setVisibility(View.VISIBLE);
		name = (MyEditText) findViewById(R.id.name);
		name.setOnEditorActionListener(this);
		back.setOnClickListener(this);
		save.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		SystemInfoUtil.closeBoard(this);
		if (v.getId() == R.id.new_share) {
			save();
		} else if (v.getId() == R.id.new_back) {
			finish();
		}
	}

	private void save() {
		// Trimming first means a name made only of spaces reaches isName as an empty string.
		String str = name.getText().toString().trim();
		if (new CheckParams(this).isName(str, name)) {
			dialog = new LoadingDialog(this);
			dialog.progressDialogShowIsCancelable("处理中",
					new OnClickListener() {
						public void onClick(View v) {
							// Cancelling the wait closes this whole screen, not just the dialog.
							dialog.progressDialogDismiss();
							finish();
						}
					});

			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			// "n" carries the trimmed name.
			nameValuePairs.add(new BasicNameValuePair("n", str));
			WebAPI.getInstance(this).postData(NAME, handler,
					"https://api.shop-platform.example/user/UpdateName", nameValuePairs);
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
			save();
			break;
		}
		// True is returned for every action, so the editor's default handling never runs.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity hide the keyboard, then are handled as usual.
		SystemInfoUtil.closeBoard(this);
		return super.onTouchEvent(event);
	}
}
