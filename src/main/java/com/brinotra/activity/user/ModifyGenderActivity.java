/*
 * Lets the user pick one of two gender options and save the choice to the server. The current
 * value arrives in the "sex" extra, each option row's view tag replaces it on tap, and setImg
 * redraws the two markers from it. The right-hand button posts the value, and on an accepted reply
 * getResult stores it locally and returns it under "sex" with result code MODIFY_SEX.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyGenderActivity extends HandlerActivity implements
		OnClickListener {
	public static final int MODIFY_SEX = 12;
	private static final int SEX = 1;
	private LinearLayout back, save;
	private RelativeLayout mrRel, msRel;
	private ImageView mr, ms;
	private LoadingDialog dialog;
	/**
	 * Selected value as a string; setImg treats "1" as the first option and any other value as the
	 * second. onCreate overwrites this default with the extra.
	 */
	private String sex = "1";

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case SEX:
			try {
				// The dialog is closed before parsing, so it goes away even when the reply is not
				// valid JSON.
				dialog.progressDialogClose();
				JSONObject jsonObject = new JSONObject(msg.getData().getString(
						"str"));
				if (CheckCallback.checkHttpResult(this, jsonObject) == 1) {
					// The value is saved locally only after the server accepts it.
					new LocalData(this).setUserSex(sex);
					Intent intent = new Intent();
					intent.putExtra("sex", sex);
					setResult(MODIFY_SEX, intent);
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
		setContentView(R.layout.user_sex_modify);
		// This logs the default "1", since it runs before the extra is read.
		Common.println("sex::::::::::::::::" + sex);
		sex = getIntent().getStringExtra("sex");
		getViews();
		setImg();
	}

	private void getViews() {
		((TextView) findViewById(R.id.text)).setText("设置性别");
		back = (LinearLayout) findViewById(R.id.new_back);
		save = (LinearLayout) findViewById(R.id.new_share);
		save.setVisibility(View.VISIBLE);
		findViewById(R.id.right_img).setVisibility(View.GONE);
		TextView rightText = ((TextView) findViewById(R.id.right_text));
		rightText.setText("保存");
		rightText.setVisibility(View.VISIBLE);
		mr = (ImageView) findViewById(R.id.mr);
		ms = (ImageView) findViewById(R.id.ms);
		mrRel = (RelativeLayout) findViewById(R.id.mr_rel);
		msRel = (RelativeLayout) findViewById(R.id.ms_rel);
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		mrRel.setOnClickListener(this);
		msRel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SystemInfoUtil.closeBoard(this);
		if (v.getId() == R.id.new_share) {
			save();
		} else if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.mr_rel) {
			// The new value comes from the tapped row's tag, so the values sent to the server are
			// set in the layout.
			sex = v.getTag().toString();
			setImg();
		} else if (v.getId() == R.id.ms_rel) {
			sex = v.getTag().toString();
			setImg();
		}
	}

	private void setImg() {
		// With sex "1" the first marker is selected; with "2" or any other value the second is.
		if (sex.equals("1")) {
			mr.setImageResource(R.drawable.btn_selected);
			ms.setImageResource(R.drawable.btn_unselected);
		} else {
			mr.setImageResource(R.drawable.btn_unselected);
			ms.setImageResource(R.drawable.btn_selected);
		}
	}

	/**
	 * No validation here: whatever value is selected is posted, even if unchanged.
	 */
	private void save() {
		dialog = new LoadingDialog(this);
		dialog.progressDialogShowIsCancelable("处理中",
				new OnClickListener() {
					public void onClick(View v) {
						dialog.progressDialogDismiss();
						finish();
					}
				});

		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		// "g" carries the selected value.
		nameValuePairs.add(new BasicNameValuePair("g", sex));
		WebAPI.getInstance(this).postData(SEX, handler,
				"https://api.shop-platform.example/user/UpdateGender", nameValuePairs);
	}
}
