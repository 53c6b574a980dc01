/*
 * Second step of password reset: requests an SMS code for the phone number set by
 * FindPwdPhoneActivity, runs a 60-second resend countdown on a worker thread, and posts the
 * entered code for checking. Web replies and countdown ticks come back as handler messages, and
 * getResult switches on their what code, so all label and field updates happen there. A bound
 * SMSService can fill the code field on its own. An accepted code opens FindPwdActivity, and a
 * FIND_PWD result from it is passed back up and closes this screen.
 */
package com.brinotra.activity.user;

import android.content.ComponentName;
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
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * 忘记密码验证码
 *
 */
public class FindPwdKeyActivity extends HandlerActivity implements View.OnClickListener, TextView.OnEditorActionListener {
	
	/**
	 * Message.what tags: the first two mark web replies, the next two mark countdown ticks.
	 */
	private static final int	FINDPWD_KEY		= 1;		// 找回密码短信
	private static final int	CHECK_KEY		= 2;		// 验证短信
	private static final int	COUNTDOWN_START	= 3;
	private static final int	COUNTDOWN_STOP	= 4;
	public static final int 	MODIFY_PHONE = 13;

	private LinearLayout		back, save;
	private TextView			smsText, phoneText;	
	private MyEditText			keyText;
	
	private LoadingDialog		dialog;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_phone_modify);
		// The phone number is used in the prompt text and in every request, so it must be read
		// before getViews and getPhoneKey run.
		phone = getIntent().getStringExtra("phone");
		getViews();
		setOnClickLinstener();		
		// A code is requested as soon as the screen opens, which also starts the first countdown.
		getPhoneKey();
		
		Intent msgService = new Intent(this,SMSService.class);
		// Bound rather than started, with BIND_AUTO_CREATE, so the service lives with this
		// binding; onDestroy unbinds it.
		bindService(msgService, conn, BIND_AUTO_CREATE);
	}
	
	SMSService msgService;
	ServiceConnection conn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {	}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			msgService = ((SMSService.MsgBinder)service).getService();
			// The listener puts a received code into the field and moves the cursor to its end, so
			// the user can go straight to the next step.
			msgService.setOnServiceResultListener(new OnServiceResultListener() {
				
				@Override
				public void onResult(String s) {
					keyText.setText(s);
					keyText.setSelection(s.length());
				}
			});
		}
	};
	
	private void getViews() {		
		back = (LinearLayout) findViewById(R.id.new_back);
		save = (LinearLayout) findViewById(R.id.new_share);
		save.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.right_img)).setVisibility(View.GONE);
		TextView rightText = (TextView) findViewById(R.id.right_text);
		rightText.setText("下一步");
		rightText.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.text)).setText("重置密码");

		smsText = (TextView) findViewById(R.id.sms);
		smsText.setText(Html.fromHtml("没收到短信？<u>重新发送验证码</u>"));
		phoneText = (TextView) findViewById(R.id.phone);
		keyText = (MyEditText) findViewById(R.id.key);	
		phoneText.setText("短信验证码将在2分钟内发送到号码为"+phone+"的手机上");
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
		if (v.getId() == R.id.new_back)
			finish();
		else if (v.getId() == R.id.sms)
			getPhoneKey();
		else if(v.getId()==R.id.new_share)
			checkKey();
	}
	
	// 发送短信
	public void getPhoneKey() {
		// The resend link stays disabled until COUNTDOWN_STOP enables it again, so a second
		// countdown thread cannot be started from it while one runs.
		smsText.setEnabled(false);
		countdown();
		new WebAPI(this).getPhoneKey(FINDPWD_KEY, handler, "https://api.shop.example/user/FindPwd", phone);
	}
	
	// 验证验证码
	private void checkKey() {
		// Nothing is sent unless CheckParams accepts the typed code.
		if(new CheckParams(this).isPhoneKey(keyText.getText().toString(), keyText)){
			dialog = new LoadingDialog(this);
			// Cancelling the dialog abandons the check and closes this screen.
			dialog.progressDialogShowIsCancelable("处理中...", new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					dialog.progressDialogDismiss();	
					finish();
				}
			});	
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("b",phone));
			params.add(new BasicNameValuePair("ct","2"));
			params.add(new BasicNameValuePair("co",keyText.getText().toString()));
			WebAPI.getInstance(this).postData(CHECK_KEY, handler, "https://api.shop.example/V2/User/CheckCode", params);
		}
	}
	
	/**
	 * The worker thread never touches views; it only posts COUNTDOWN_START each second and one
	 * COUNTDOWN_STOP at the end.
	 */
	private void countdown() {		
		countdownThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean run = true;
				while (run) {
					Message msg = handler.obtainMessage();
					msg.what = COUNTDOWN_START;
					try {
						// Sleep first, then decrement: from i = 60 the first tick posts 59 after
						// one second, and the 60th tick reaches 0, resets i to 60 and posts
						// COUNTDOWN_STOP in place of the tick, ending the loop.
						Thread.sleep(1000);
						i--;
					} catch (InterruptedException e) {
						// Setting the interrupt flag again lets the check below end the thread
						// without posting, so the interrupt from onDestroy stops the updates.
						Thread.currentThread().interrupt();

						e.printStackTrace();
					}

					if (i == 0) {
						i = 60;
						msg = handler.obtainMessage();
						msg.what = COUNTDOWN_STOP;
						run = false;
					}

					if (Thread.currentThread().isInterrupted())
						return;
					handler.sendMessage(msg);
				}
			}
		});
		countdownThread.start();
	}
	
	/**
	 * Seconds left. The worker thread writes it and getResult reads it when a tick is handled, so
	 * the label shows the value at handling time.
	 */
	int i = 60;
	private Thread countdownThread;

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Always returns true, so the action is consumed; NEXT moves focus down through a key
		// event, DONE submits the code.
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			SystemInfoUtil.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case EditorInfo.IME_ACTION_DONE:
			SystemInfoUtil.closeBoard(this);
			checkKey();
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
		// FindPwdActivity reports a finished reset with FIND_PWD; passing it on lets each earlier
		// reset screen close in turn.
		if(resultCode==FindPwdActivity.FIND_PWD){
			this.setResult(FindPwdActivity.FIND_PWD);
			finish();
		}
	}

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {			
		case FINDPWD_KEY:
			try {
				// Reply to the SMS request: only an m other than 1 is shown, through
				// CheckCallback.Toast; success needs no change because the countdown is already
				// running.
				JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
				int m = jsonObject.getInt("m");
				boolean flag = (m == 1) ? true : false;
				if (!flag)
					CheckCallback.Toast(this, jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;	
			
		case CHECK_KEY:
			try {
				// Closed before parsing, so the dialog goes away even when the reply is not valid
				// JSON.
				dialog.progressDialogClose();
				JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
				int m = CheckCallback.checkHttpResult(FindPwdKeyActivity.this,jsonObject);
				if(m==1){
					// Even with m == 1, a non-empty err means the code was refused: it is shown on
					// the field and nothing opens. If err is absent, getString throws and the
					// catch only logs it.
					String err = jsonObject.getString("err");
					if(!TextUtils.isEmpty(err)){
						keyText.setError(err);
						return;
					}
					Intent intent = new Intent(FindPwdKeyActivity.this,FindPwdActivity.class);
					// The checked code and the phone go on to FindPwdActivity; request code
					// FIND_PWD links its result to onActivityResult above.
					intent.putExtra("key", keyText.getText().toString());
					intent.putExtra("phone", phone);
					startActivityForResult(intent, FindPwdActivity.FIND_PWD);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			break;
		case COUNTDOWN_START:
			// Grey, disabled link with the seconds left, for example 重新发送验证码(59) one second after
			// a send.
			smsText.setText(Html.fromHtml("没收到短信？<u>重新发送验证码("+i+")</u>"));
			smsText.setTextColor(Color.parseColor("#999999"));
			smsText.setEnabled(false);
			break;
		case COUNTDOWN_STOP:
			// Restores the plain link text, the darker colour and clickability, so another code
			// can be requested.
			smsText.setText(Html.fromHtml("没收到短信？<u>重新发送验证码</u>"));
			smsText.setTextColor(Color.parseColor("#666666"));
			smsText.setEnabled(true);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Interrupting stops the countdown before it posts to a destroyed screen; unbinding pairs
		// with the bindService call in onCreate.
		if (countdownThread != null)
			countdownThread.interrupt();
		unbindService(conn);
		super.onDestroy();
	}
}
