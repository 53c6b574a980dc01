/*
 * Lets a logged-in user register a membership card for one shop, identified by the "sid" intent
 * extra. On create it lays out the form and posts a request for the cached user profile. The reply
 * prefills name, phone, birthday and gender. Submitting checks the fields in order and posts them
 * with the same Handler, which routes each reply by its request code. On success it opens
 * ShopVipCardActivity for the same shop and closes itself; on failure it shows a toast and
 * re-enables the submit button.
 */
package com.brinotra.activity.shop;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.entity.Gender;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadButton;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterVipCardActivity extends BaseActivity implements View.OnClickListener {

	private LoadButton btnSumbit;
	private Button btnUserGender;
	private EditText edUserName, edUserNumber, edPhone, edBirthday;

	private LoadingView mLoadingView;
	private LinearLayout btngoBack;

	/**
	 * Request codes passed to WebAPI.postData and echoed back as Message.what, so mHandler can
	 * tell the profile reply from the registration reply.
	 */
	private static final int GET_USERINFO = 2;
	private static final int REGISTER_VIPCARD = 1;

	/**
	 * Shop id sent as the "sid" form field and forwarded to ShopVipCardActivity; it stays 0 when
	 * the intent has no "sid" extra.
	 */
	private int sid = 0;

	/**
	 * Dialog id for showDialog/onCreateDialog; it shares the value 1 with REGISTER_VIPCARD, but
	 * the two are used in separate places and never compared.
	 */
	static final private int DATE_DIALOG_ID = 1;
	/**
	 * mMonth is kept 1-based (1 = January), unlike DatePicker's 0-based month, so it matches the
	 * "yyyy-M-d" text in edBirthday.
	 */
	private int mYear, mMonth, mDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_registervipcard);

		sid = getIntent().getIntExtra("sid", 0);

		setupViews();

		// Runs after setupViews because it shows mLoadingView, and its reply writes into the views
		// found there.
		getUserInfo();
	}

	/**
	 * Both replies arrive here on the thread that created the Handler, with the response body in
	 * the "str" bundle entry; codes other than the two request codes are ignored.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			switch (msg.what) {
			case GET_USERINFO:
				String res_user = bd.getString("str");
				getResult_user(res_user);
				break;
			case REGISTER_VIPCARD:
				String res = bd.getString("str");
				getResult(res);
				break;

			}
		};
	};

	protected void setupViews() {
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);

		edUserName = (EditText) findViewById(R.id.registervipcard_username);
		
		TextView shopname = (TextView)findViewById(R.id.text);
		shopname.setText(getIntent().getStringExtra("shopName"));
		
		
		edUserNumber = (EditText) findViewById(R.id.registervipcard_number);

		edPhone = (EditText) findViewById(R.id.registervipcard_phone);
		edBirthday = (EditText) findViewById(R.id.registervipcard_birthday);
		btnUserGender = (Button) findViewById(R.id.registervipcard_gender);

		btnSumbit = (LoadButton) findViewById(R.id.registervipcard_submit);

		btngoBack = (LinearLayout) findViewById(R.id.new_back);
		btngoBack.setOnClickListener(this);
		btnSumbit.setOnClickListener(this);
		btnUserGender.setOnClickListener(this);

		// default birthday shown in the picker
		mYear = 1985;
		// With mYear 1985 and mDay 1, the picker opens on January 1, 1985 unless the profile
		// supplies a birthday.
		mMonth = 1;
		mDay = 1;

		edBirthday.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				showDialog(DATE_DIALOG_ID);
				// Returning false leaves the touch unconsumed, so the EditText still handles it as
				// usual after the picker is requested.
				return false;
			}
		});

	}

	// updates the date we display in the TextView
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			// DatePicker months run 0–11; adding 1 stores the calendar month, e.g. picking March
			// gives monthOfYear 2 and mMonth 3.
			mMonth = monthOfYear + 1;
			mDay = dayOfMonth;

			// Numbers are not zero-padded: March 7, 1990 is shown as "1990-3-7".
			edBirthday.setText(new StringBuilder().append(mYear).append("-").append(mMonth).append("-").append(mDay));

		}
	};

	protected void getUserInfo() {
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

		WebAPI api = new WebAPI(this);
		// Sends no form fields; the endpoint answers for the logged-in user.
		api.postData(GET_USERINFO, mHandler, "https://api.shopmall.example/User/GetUserInfoFromCache", list);

		return;
	}

	protected void getResult_user(String result) {

		try {
			JSONObject jObj = new JSONObject(result);
			if (jObj != null) {
				// A reply counts as a success only when "m" is 1; getInt throws when "m" is
				// missing, and the catch then skips all prefilling.
				boolean isSuccess = jObj.getInt("m") == 1;

				if (isSuccess) {
					String n = jObj.getString("n");
					// JSONObject.getString returns the text "null" for a JSON null, so that text
					// is treated as "no value" and the field is left as it is.
					if (!"null".equals(n)) {
						edUserName.setText(n);
					}
					String mb = jObj.getString("mb");
					if (!"null".equals(mb)) {
						edPhone.setText(mb);
					}

					String date = jObj.getString("b");
					if (!"null".equals(date) && !TextUtils.isEmpty(date)) {
						// Expects "year-month-day", e.g. "1990-05-07" gives 1990, 5 and 7, since
						// parseInt accepts the leading zero. The result also seeds the date
						// picker.
						String[] split = date.split("-");
						mYear = Integer.parseInt(split[0]);
						mMonth = Integer.parseInt(split[1]);
						mDay = Integer.parseInt(split[2]);
						edBirthday.setText(date);
					}

					int g = jObj.getInt("g");
					// A positive "g" is applied only when it equals Gender.Woman or Gender.Man; 0
					// or a negative value falls back to the women label and Woman tag.
					if (g > 0) {
						if (g == Gender.Woman) {
							btnUserGender.setText(R.string.shopvipcard_text_gender_women);
							btnUserGender.setTag(Gender.Woman);
						} else if (g == Gender.Man) {
							btnUserGender.setText(R.string.shopvipcard_text_gender_man);
							btnUserGender.setTag(Gender.Man);
						}
					} else {
						btnUserGender.setText(R.string.shopvipcard_text_gender_women);
						btnUserGender.setTag(Gender.Woman);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the try/catch, so the loading page is hidden whether or not the reply parsed.
		mLoadingView.setVisibility(View.GONE);
	}

	protected void registerVipCard() {
		// Returns without any message when no user is logged in.
		if (!UserUtil.isLogin(this)) {
			return;
		}

		String strUserName = edUserName.getText().toString().trim();
		String strPhone = edPhone.getText().toString().trim();
		String strBirthday = edBirthday.getText().toString().trim();
		String strNumer = edUserNumber.getText().toString().trim();

		// The gender sent is the button's tag, set either from the profile reply or by the gender
		// toggle in onClick.
		int iuserGender = Integer.valueOf(btnUserGender.getTag().toString());

		// Only the first empty field, in the order name, phone, birthday, number, gets an error;
		// nothing is sent until all four are filled.
		if ("".equals(strUserName)) {
			edUserName.setError("用户名不能为空!");
		} else if ("".equals(strPhone)) {
			edPhone.setError("电话不能为空!");
		} else if ("".equals(strBirthday)) {
			edBirthday.setError("生日不能为空!");
		} else if ("".equals(strNumer)) {
			edUserNumber.setError("身份证号码不能为空!");
		} else {
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("sid", sid + ""));
			list.add(new BasicNameValuePair("n", strUserName + ""));
			list.add(new BasicNameValuePair("g", iuserGender + ""));
			list.add(new BasicNameValuePair("t", strPhone + ""));
			list.add(new BasicNameValuePair("b", strBirthday + ""));
			list.add(new BasicNameValuePair("c", strNumer));

			WebAPI api = new WebAPI(this);
			// Puts the submit button into its loading state until getResult resets it.
			btnSumbit.isLoad(true);
			api.postData(REGISTER_VIPCARD, mHandler, "https://api.shopmall.example/UsersCard/GetShopCard_V2", list);
		}

	}

	protected void getResult(String result) {
		try {
			JSONObject jObj = new JSONObject(result);
			if (jObj != null) {
				boolean isSuccess = jObj.getInt("m") == 1;

				if (isSuccess) {
					Intent intent = new Intent(this,ShopVipCardActivity.class);
					intent.putExtra("sid", sid);
					// If ShopVipCardActivity is already in the task, the activities above it are
					// cleared and that instance receives the intent.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();

				} else {
					Toast.makeText(this, "抱歉，注册失败，请重试！", Toast.LENGTH_SHORT).show();
				}

				// Reached on both success and failure, so the button leaves its loading state
				// either way.
				btnSumbit.isLoad(false);
			}
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "抱歉，注册失败，请重试！", Toast.LENGTH_SHORT).show();
			btnSumbit.isLoad(false);
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.registervipcard_submit) {
			registerVipCard();

		} else if (v.getId() == R.id.registervipcard_gender) {
			int igender = Integer.valueOf(btnUserGender.getTag().toString());
			// Tag 1 switches to the women label with tag 2. Any other tag switches to the man
			// label with tag 1.
			if (igender == 1) {
				btnUserGender.setText(R.string.shopvipcard_text_gender_women);
				btnUserGender.setTag(Gender.Woman);
			} else {
				btnUserGender.setText(R.string.shopvipcard_text_gender_man);
				btnUserGender.setTag(1);
			}
		} else if (v.getId() == R.id.registervipcard_birthday) {

			showDialog(DATE_DIALOG_ID);

		} else if (v.getId() == R.id.new_back) {
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// mMonth - 1 converts back to DatePicker's 0-based month. The Activity builds this
			// dialog once per id and then reuses it, so its starting date comes from the fields as
			// they are when it is first shown.
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth - 1, mDay);
			break;
		}
		return dialog;
	}
}
