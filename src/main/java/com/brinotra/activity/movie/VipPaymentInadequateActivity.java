/*
 * Shows the stored card balance beside the amount to pay and offers a recharge. The recharge
 * button opens the recharge screen with the session id. When that screen returns result code
 * RECHARGE, the same code and data (including recharge_oid) are passed straight back to the caller
 * and this screen closes, so the payment screen receives them directly. Any other result leaves
 * the screen open.
 */
package com.brinotra.activity.movie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.LocalData;

public class VipPaymentInadequateActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout back;
	private TextView balanceText;
	private TextView paymentText;
	private TextView text;
	private TextView recharge;
	
	private String payment;
	private int sid = -1; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_vip_payment_inadequate);
		
		payment = getIntent().getStringExtra("payment");
		sid = getIntent().getIntExtra("sid", -1);
		
		getViews();
		setOnClickListener();
	}
	
	/**
	 * 获取组件
	 * @return void
	 */
	
	private void getViews()
	{
		back = (LinearLayout) findViewById(R.id.new_back);
		text = (TextView) findViewById(R.id.text);
		balanceText = (TextView) findViewById(R.id.balance);
		paymentText = (TextView) findViewById(R.id.payment);
		recharge = (TextView) findViewById(R.id.recharge);
		
		text.setText("会员卡支付 ");
		
		balanceText.setText("￥"+new LocalData(VipPaymentInadequateActivity.this).getMovieCardBalance());
		paymentText.setText("￥"+payment);
	}
	
	/**
	 * 设置点击监听
	 * @return void
	 */
	
	private void setOnClickListener()
	{
		back.setOnClickListener(this);
		recharge.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.new_back)
			finish();
		else if(v.getId() == R.id.recharge)
		{
			Intent intent = new Intent(VipPaymentInadequateActivity.this, VipPaymentRechargeActivity.class);
			intent.putExtra("sid", sid);
			startActivityForResult(intent, VipPaymentRechargeActivity.RECHARGE);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == VipPaymentRechargeActivity.RECHARGE)
		{
			// The data intent is passed on as received, so the caller reads recharge_oid from the
			// same extras.
			setResult(VipPaymentRechargeActivity.RECHARGE, data);
			finish();
		}
	}
	
	
}
