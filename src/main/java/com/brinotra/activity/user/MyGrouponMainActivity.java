/*
 * Hosts the three order tabs "wait", "already" and "last", each in its own FrameLayout.
 * setFragment adds a tab's fragment the first time the tab is chosen. setViewVisibility then hides
 * all three frames, shows the chosen one and restyles the tab labels through setTextInfo. The
 * screen opens on "already" when the "status" extra is true, otherwise on "wait". The wait
 * fragment's callback and payment results returned to onActivityResult can move the user to
 * "already" or update the wait list.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.activity.groupon.PayActivity_v2;
import com.brinotra.activity.user.MyGrouponWaitFragment.refreshStatusCallBackListener;
import com.brinotra.unionpay.MCUnionpay;
import com.brinotra.util.Common;

import java.io.UnsupportedEncodingException;

public class MyGrouponMainActivity extends FragmentActivity implements OnClickListener{
	private MyGrouponWaitFragment waitFragment;
	public TextView txtTitle,textWait,textAlready,textLast;
	public LinearLayout back;
	/**
	 * These strings are both the tab ids and the fragment tags used in the transactions.
	 */
	private String wait = "wait";
	private String already = "already";
	private String last = "last";
	private FrameLayout waitFra,alreadyFra,lastFra;
	private MyGrouponAlreadyFragment alreadyFragment;
	private MyGrouponLastFragment lastFragment;
	/**
	 * Reassigned with a new transaction on every setFragment call.
	 */
	private FragmentTransaction ft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_customers_main);
		getViews();
		setOnClickListener();
		boolean status = getIntent().getBooleanExtra("status", false);
		if(status){
			setFragment(already);
		}else{
			setFragment(wait);
		}
	}
	public void getViews() {
		back = (LinearLayout) findViewById(R.id.new_back);
		txtTitle = (TextView) findViewById(R.id.text);
		textWait = (TextView) findViewById(R.id.text_wait);
		textAlready = (TextView) findViewById(R.id.text_already);
		textLast = (TextView) findViewById(R.id.text_last);
		txtTitle.setText("团购订单");
		waitFra = (FrameLayout)findViewById(R.id.fra_wait);
		alreadyFra = (FrameLayout)findViewById(R.id.fra_already);
		lastFra = (FrameLayout)findViewById(R.id.fra_last);
	}

	private void setOnClickListener() {
		back.setOnClickListener(this);
		textWait.setOnClickListener(this);
		textAlready.setOnClickListener(this);
		textLast.setOnClickListener(this);
	}

	public void setFragment(final String tabId) {
		FragmentManager fm = getSupportFragmentManager();
		// A transaction is begun and committed even when nothing is added. Fragments already
		// created stay in their hidden frames, so returning to a tab keeps its loaded list and
		// page.
		ft = fm.beginTransaction();
		if (tabId.equalsIgnoreCase(wait)) {
			if (waitFragment == null) {
				waitFragment = new MyGrouponWaitFragment();
				// When the wait fragment reports true, the user is switched to the "already" tab.
				waitFragment.setRefeschStatus(new refreshStatusCallBackListener() {
					@Override
					public void refreshStatusCallBack(boolean status) {
						Common.println("refreshStatusCallBack:"+status);
						if(status){
							setFragment(already);
						}
					}
				});
				ft.replace(R.id.fra_wait, waitFragment, wait);
			}
		} else if (tabId.equalsIgnoreCase(already)) {
			if (alreadyFragment == null) {
				alreadyFragment = new MyGrouponAlreadyFragment();
				ft.replace(R.id.fra_already, alreadyFragment, already);
			}
		} else if (tabId.equalsIgnoreCase(last)) {
			if (lastFragment == null) {
				lastFragment = new MyGrouponLastFragment();
				ft.replace(R.id.fra_last, lastFragment, last);
			}
		}
		// commitAllowingStateLoss commits even after the activity state has been saved, without
		// throwing; that commit may be lost if the activity is recreated.
		ft.commitAllowingStateLoss();
		setViewVisibility(tabId);
	}

	private void setViewVisibility(final String tabId) {
		Common.println("setViewVisibility:"+tabId);
		// All frames are hidden first, so an unknown id leaves none visible and the label styling
		// unchanged.
		waitFra.setVisibility(View.GONE);
		alreadyFra.setVisibility(View.GONE);
		lastFra.setVisibility(View.GONE);
		if (tabId.equalsIgnoreCase(wait)) {
			waitFra.setVisibility(View.VISIBLE);
		} else if (tabId.equalsIgnoreCase(already)) {
			alreadyFra.setVisibility(View.VISIBLE);
		} else if (tabId.equalsIgnoreCase(last)) {
			lastFra.setVisibility(View.VISIBLE);
		}
		if(tabId.equals(wait)){
			setTextInfo(R.id.text_wait);
		}else if(tabId.equals(already)){
			setTextInfo(R.id.text_already);
		}else if(tabId.equals(last)){
			setTextInfo(R.id.text_last);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.text_wait){
			setFragment(wait);
		}else if(v.getId()==R.id.text_already){
			setFragment(already);
		}else if(v.getId()==R.id.text_last){
			setFragment(last);
		}else if(R.id.new_back==v.getId()){
			finish();
		}
	}

	/**
	 * The chosen label becomes white on red and the other two red on the app background. The
	 * "already" label takes a plain red colour rather than a rounded drawable.
	 */
	private void setTextInfo(int viewId){
		if(viewId==R.id.text_wait){
			textWait.setTextColor(Color.parseColor("#ffffff"));
			textWait.setBackgroundResource(R.drawable.ic_red_left_radius);
			
			textAlready.setTextColor(this.getResources().getColor(R.color.red));
			textAlready.setBackgroundResource(R.drawable.ic_app_bg_right_radius);
			
			textLast.setTextColor(this.getResources().getColor(R.color.red));
			textLast.setBackgroundResource(R.drawable.ic_app_bg_right_radius);
		}
		if(viewId==R.id.text_already){
			textWait.setTextColor(this.getResources().getColor(R.color.red));
			textWait.setBackgroundResource(R.drawable.ic_app_bg_right_radius);
			
			textAlready.setTextColor(Color.parseColor("#ffffff"));
			textAlready.setBackgroundColor( this.getResources().getColor(R.color.red));
			
			textLast.setTextColor(this.getResources().getColor(R.color.red));
			textLast.setBackgroundResource(R.drawable.ic_app_bg_right_radius);
		}
		if(viewId==R.id.text_last){
			textWait.setTextColor(this.getResources().getColor(R.color.red));
			textWait.setBackgroundResource(R.drawable.ic_app_bg_right_radius);
			
			textAlready.setTextColor(this.getResources().getColor(R.color.red));
			textAlready.setBackgroundResource(R.drawable.ic_app_bg_right_radius);
			
			textLast.setTextColor(Color.parseColor("#ffffff"));
			textLast.setBackgroundResource(R.drawable.ic_red_right_radius);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A returned intent is read as a payment reply: its "xml" bytes are decoded as UTF-8 and
		// passed to MCUnionpay.
		if (data != null) {
			String errMsg="";
			byte[] xml = data.getExtras().getByteArray("xml");
			try {
				String Sxml = new String(xml, "utf-8");
				MCUnionpay unionPay = new MCUnionpay();
				boolean success = unionPay.payCallBackHelper(Sxml, errMsg);
				if(success){
					// waitFragment is null until the wait tab has been opened, so there may be no
					// order to remove.
					if(waitFragment != null){
						waitFragment.removeOrder();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Checked separately from the payment reply, so a cancelled order refreshes the wait list
		// even when data is null.
		if(resultCode == PayActivity_v2.CENCELORDER){
			if(waitFragment != null){
				waitFragment.refresh();
			}
		}
	}
}
