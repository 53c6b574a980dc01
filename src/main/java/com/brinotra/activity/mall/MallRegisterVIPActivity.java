/*
 * Lets the user register a mall membership card. The form is prefilled from a cached user-info
 * request, checked on the device, then posted to one of two register endpoints. setupViews starts
 * the prefill request. That request and the register request both report back through mHandler,
 * which routes each by message code to getResult_user or getResult. Gender and card type travel as
 * integer tags on their TextViews and are read back on submit, while mYear, mMonth and mDay hold a
 * 1-based birthday shared by the prefill, the date picker and its listener.
 */
package com.brinotra.activity.mall;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.entity.Gender;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 会员卡注册 <br/>
 * <b>功能：</b><br/>
 * 卡类型 <br/>
 * 用户名 <br/>
 * 手机号 <br/>
 * 生日 <br/>
 * 身份证 <br/>
 * 卡号 <br/>
 * 性别 <br/>
 * 
 */
public class MallRegisterVIPActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Result code passed to setResult after a successful registration, so the caller can recognise
	 * that outcome and read the sr and wr extras.
	 */
	public static final int REGISTER_CARD = 500;
	/**
	 * Message codes for mHandler; REGISTER_VIPCARD has the same value as DATE_DIALOG_ID, but one
	 * is a message what and the other a dialog id, so they never meet.
	 */
	private final int REGISTER_VIPCARD = 0x01;
	private final int USER_INFO_ALL = 0x02;
	/**
	 * mHandler accepts this code but does nothing with it.
	 */
	private final int TEST = 0x04;
	private final int DATE_DIALOG_ID = 0x01;
	private LoadButton btnSumbit;
	private EditText edUserName;
	private EditText edBirthday;
	private EditText edPhone;
	private EditText edIDCard;
	private EditText edCardNumber;
	/**
	 * Birthday parts with a 1-based month; onCreateDialog converts the month to the picker's
	 * 0-based form.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private TextView btnUserGender;
	private TextView btnCardType;
	private LinearLayout btngoBack;
	private TextView edTitle;
	/**
	 * Picks the register endpoint; it is read again from mallInfo on every submit.
	 */
	boolean isWFJ = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_registervip);
		setupViews();
	}

	protected void setupViews() {
		edUserName = (EditText) findViewById(R.id.mall_registervipcard_username);
		edPhone = (EditText) findViewById(R.id.mall_registervipcard_phone);
		edBirthday = (EditText) findViewById(R.id.mall_registervipcard_birthday);
		edIDCard = (EditText) findViewById(R.id.mall_registervipcard_idcard);
		edCardNumber = (EditText) findViewById(R.id.mall_registervipcard_card_number);
		btnUserGender = (TextView) findViewById(R.id.mall_registervipcard_gender);
		btnSumbit = (LoadButton) findViewById(R.id.mall_registervipcard_submit);
		btnCardType = (TextView) findViewById(R.id.mall_registervipcard_card_type);
		btngoBack = (LinearLayout) findViewById(R.id.new_back);
		edTitle = (TextView) findViewById(R.id.text);

		btnUserGender.setText(R.string.shopvipcard_text_gender_women);
		// The tag holds the gender code sent as g; 2 goes with the women label, matching the
		// toggle in onClick.
		btnUserGender.setTag(2);
		btngoBack.setOnClickListener(this);
		btnSumbit.setOnClickListener(this);
		btnUserGender.setOnClickListener(this);
		btnCardType.setOnClickListener(this);
		edBirthday.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the birthday field opens the picker; returning false lets the EditText
				// still handle the touch as usual.
				showDialog(DATE_DIALOG_ID);
				return false;
			}
		});

		// Default picker start date, used until getResult_user or the picker replaces it.
		mYear = 1985;
		mMonth = 1;
		mDay = 01;
		edTitle.setText(BrinotraApplication.getInstance().mallInfo.getName());

		// The request carries no parameters; its answer arrives as USER_INFO_ALL and fills the
		// form.
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		WebAPI api = new WebAPI(this);
		api.postData(USER_INFO_ALL, mHandler,
				"https://api.shopcard.example/User/GetUserInfoFromCache", list);

	}

	protected void registerVipCard() {
		// Nothing happens unless UserUtil reports a logged-in user.
		if (UserUtil.isLogin(this)) {
			String strUserName = edUserName.getText().toString().trim();

			String strPhone = edPhone.getText().toString().trim();
			String strBirthday = edBirthday.getText().toString().trim();
			String strIDCard = edIDCard.getText().toString().trim();
			String strCardNumber = edCardNumber.getText().toString().trim();
			int iuserGender = Integer.valueOf(btnUserGender.getTag()
					.toString());

			// Checks run in this order and stop at the first failure, which marks only that field;
			// an empty name with a 10-digit phone shows just the name error.
			if ("".equals(strUserName)) {
				edUserName.setError("用户名不能为空!");
			} else if ("".equals(strPhone)) {
				edPhone.setError("手机号不能为空!");
			} else if (strPhone.length() != 11) {
				edPhone.setError("请填正确的手机号!");
			} else if ("".equals(strIDCard)) {
				edIDCard.setError("身份证不能为空!");
			} else if (strIDCard.length() > 50) {
				edIDCard.setError("请填正确的证件号码!");
			} else if ("".equals(strBirthday)) {
				edBirthday.requestFocus();
				edBirthday.setFocusable(true);
				edBirthday.setError("生日不能为空!");
			} else {
				// Reformats the entered date with the yyyy-MM-dd pattern; an empty result means
				// the date could not be read, and the submit stops there.
				strBirthday = Common.formatDate(strBirthday, "yyyy-MM-dd");
				if (TextUtils.isEmpty(strBirthday)) {
					edBirthday.setError("正确的日期格式 1900-01-01");
					return;
				} else {
					// Moving focus to the name field and clearing its error tidies the form before
					// sending.
					edUserName.requestFocus();
					edUserName.setFocusable(true);
					edUserName.setError(null, null);
				}
				List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
				list.add(new BasicNameValuePair("n", strUserName + ""));
				list.add(new BasicNameValuePair("c", strIDCard + ""));
				list.add(new BasicNameValuePair("g", iuserGender + ""));
				list.add(new BasicNameValuePair("t", strPhone + ""));
				list.add(new BasicNameValuePair("b", strBirthday + ""));
				// the server numbers card types from 1
				int ct = Integer.parseInt(btnCardType.getTag().toString());
				// Passport is index 1 in cardType, so it goes out as ct=2.
				ct = ct+1;
				list.add(new BasicNameValuePair("ct", ct + ""));

				WebAPI api = new WebAPI(this);
				// Puts the button into its loading state; getResult takes it out again on every
				// path.
				btnSumbit.isLoad(true);
				isWFJ = BrinotraApplication.getInstance().mallInfo.isWfj();
				Common.println("isWFJ:::::::"+isWFJ);
				if (isWFJ) {
					api.postData(REGISTER_VIPCARD, mHandler,
							"https://partner-vip.api.shopcard.example/Register", list);
				} else {
					api.postData(REGISTER_VIPCARD, mHandler,
							"https://vip.api.shopcard.example/Register", list);
				}
				
			}
		}
	}

	/**
	 * Handles the register response: m equal to 1 means success, which returns sr and wr to the
	 * caller under REGISTER_CARD and closes the screen; any other m is reported through
	 * CheckCallback, and unparseable JSON shows a generic failure toast.
	 */
	protected void getResult(String json) {
		try {
			JSONObject jObj = new JSONObject(json);
			if (jObj != null) {
				boolean success = false;
				int m = jObj.getInt("m");
				if (m == 1)
					success = true;
				if (success) {
					Toast.makeText(this, "恭喜您，注册会员卡成功！", 0).show();
					String sr = jObj.optString("sr");
					String wr = jObj.optString("wr");
					Intent intent = new Intent();
					intent.putExtra("sr", sr);
					intent.putExtra("wr", wr);
					this.setResult(REGISTER_CARD, intent);
					this.finish();
				} else {
					CheckCallback.Toast(this, jObj);
				}
				btnSumbit.isLoad(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			btnSumbit.isLoad(false);
			Toast.makeText(this, "注册会员卡失败，请稍后重试！", 0).show();
		}
	}

	/**
	 * Prefills the form from the cached user info when m is 1, taking name, mobile, birthday, ID
	 * number and gender from n, mb, b, id and g; parse errors are only logged, so the form stays
	 * as set up.
	 */
	protected void getResult_user(String json) {
		try {
			JSONObject jObj = new JSONObject(json);
			if (jObj != null) {
				boolean success = false;
				int m = jObj.getInt("m");
				if (m == 1) {
					success = true;
				}

				if (success) {
					String name = jObj.getString("n");
					// A JSON null read with getString comes back as the text null, so that text is
					// skipped instead of being shown.
					if (!"null".equals(name)) {
						edUserName.setText(name);
					}
					String mobile = jObj.getString("mb");
					if (!"null".equals(mobile)) {
						edPhone.setText(mobile);
					}
					String birthday = jObj.getString("b");
					if (!"null".equals(birthday) && !TextUtils.isEmpty(birthday)) {
						// Splits a value such as 1990-05-20 into 1990, 5 and 20, so the picker
						// opens on that date.
						String[] st = birthday.split("-");
						mYear = Integer.parseInt(st[0]);
						mMonth = Integer.parseInt(st[1]);
						mDay = Integer.parseInt(st[2]);
						edBirthday.setText(birthday);
					}
					String idCard = jObj.getString("id");
					if (!"null".equals(idCard)) {
						edIDCard.setText(idCard);
					}
					int gender = jObj.getInt("g");
					// A code of 0 or below falls back to women; a positive code that matches
					// neither constant leaves the label unchanged.
					if (gender > 0) {
						if (gender == Gender.Woman) {
							btnUserGender.setText(R.string.shopvipcard_text_gender_women);
							btnUserGender.setTag(Gender.Woman);
						} else if (gender == Gender.Man) {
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
	}

	@Override
	public void onClick(View v) {
		// Hides the soft keyboard before acting on any click.
		SystemInfoUtil.closeBoard(this);
		if (v.getId() == R.id.mall_registervipcard_submit) {
			registerVipCard();
		} else if (v.getId() == R.id.mall_registervipcard_gender) {
			// Flips the tag between 1 (man) and 2 (women) together with the label.
			if (Integer.valueOf(btnUserGender.getTag().toString()) == 1) {
				btnUserGender
						.setText(R.string.shopvipcard_text_gender_women);
				btnUserGender.setTag(2);
			} else {
				btnUserGender.setText(R.string.shopvipcard_text_gender_man);
				btnUserGender.setTag(1);
			}
		}else if(v.getId() == R.id.mall_registervipcard_birthday){
			showDialog(DATE_DIALOG_ID);
		}else if(v.getId() == R.id.new_back){
			this.finish();
		}else if(v.getId() == R.id.mall_registervipcard_card_type){
			cardType();
		}
	}
	/**
	 * Last chosen document type, kept so the dialog reopens with it checked; it is also stored as
	 * btnCardType's tag for the ct parameter.
	 */
	private int selectedCardTypeIndex = 0;
	private void cardType(){
		final String cardTypes[] = new String[] { "身份证", "护照", "军人证","其他证件"};
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setSingleChoiceItems(cardTypes, selectedCardTypeIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedCardTypeIndex = which;
								btnCardType.setTag(selectedCardTypeIndex);
								btnCardType.setText(cardTypes[selectedCardTypeIndex]);
								dialog.dismiss();
								// The ID field's hint follows the chosen document type.
								if(which == 0){
									edIDCard.setHint("身份证");
								}else if(which == 1){
									edIDCard.setHint("护照");
								}else if(which == 2){
									edIDCard.setHint("军人证");
								}else if(which==3){
									edIDCard.setHint("其他证件");
								}
							}
						}).create();
		alertDialog.show();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			try {
				// Converts the month back to 0-based for the picker, so an mMonth of 1 opens on
				// January.
				return new DatePickerDialog(this, mDateSetListener, mYear,
						mMonth - 1, mDay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An unknown id, or a picker that failed to build, yields no dialog.
		return null;
	}

	/**
	 * Both web requests report here, with the response body under the key str.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case REGISTER_VIPCARD:
				getResult(data.getString("str"));
				break;
			case USER_INFO_ALL:
				getResult_user(data.getString("str"));
				break;
			case TEST:
				break;
			}
		};
	};
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			// Picker months are 0-based, so a monthOfYear of 4 becomes mMonth 5 and text such as
			// 1990-5-20, without zero padding.
			mMonth = monthOfYear + 1;
			mDay = dayOfMonth;
			edBirthday.setText(new StringBuilder().append(mYear).append("-")
					.append(mMonth).append("-").append(mDay));
			edUserName.requestFocus();
			edUserName.setFocusable(true);
			edUserName.setError(null, null);
		}
	};
	
}
