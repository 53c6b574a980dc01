/*
 * Recharges the member card. The user picks 100, 300 or 500; the embedded PayListFragment loads
 * the payment types for that amount, and the chosen type starts a recharge through Payment. Type 2
 * reports success through a callback that returns RECHARGE with recharge_oid at once. Type 5 only
 * records the order id, and the screen closes later when the UnionPay result in onActivityResult
 * passes payCallBackHelper. A reply with code RECHARGE_CARD in getResult starts an MCUnionpay
 * payment from the serial, order number and order time it carries.
 */
package com.brinotra.activity.movie;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerFragmentActivity;
import com.brinotra.activity.Payment;
import com.brinotra.activity.R;
import com.brinotra.fragment.PayListFragment;
import com.brinotra.unionpay.MCUnionpay;
import com.brinotra.unionpay.info.OrderInfo;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class VipPaymentRechargeActivity extends HandlerFragmentActivity implements View.OnClickListener
{
	private LinearLayout back;
	private TextView balanceText;
	
	private TextView rechargeText;
	
	private TextView oneHundredText;
	private TextView threeHundredText;
	private TextView fiveHundredText;
	
	private LinearLayout oneHundredLin;
	private LinearLayout threeHundredLin;
	private LinearLayout fiveHundredLin;
	
	private LinearLayout payListLin;
	
	/**
	 * Message code that getResult handles. No other code is handled.
	 */
	private final int RECHARGE_CARD = 0;
	
	private PayListFragment payListFragment; 
	
	private int sid = -1;
	
	/**
	 * Order id of the recharge, filled in by the payment callbacks and returned to the caller
	 * under "recharge_oid".
	 */
	private String recharge_oid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_vip_recharge);
		
		sid = getIntent().getIntExtra("sid", -1);
		
		getView();
		setOnClickListener();
		getPayListFragment();
	}
		
	private void getView()
	{
		balanceText = (TextView) findViewById(R.id.balance);
		rechargeText = (TextView) findViewById(R.id.recharge);
		oneHundredText = (TextView) findViewById(R.id.one_hundred);
		threeHundredText = (TextView) findViewById(R.id.three_hundred);
		fiveHundredText = (TextView) findViewById(R.id.five_hundred);
		oneHundredLin = (LinearLayout) findViewById(R.id.one_hundred_lin);
		threeHundredLin = (LinearLayout) findViewById(R.id.three_hundred_lin);
		fiveHundredLin = (LinearLayout) findViewById(R.id.five_hundred_lin);
		
		payListLin = (LinearLayout) findViewById(R.id.pay_list);
		
		back = (LinearLayout) findViewById(R.id.new_back);
		TextView text = (TextView) findViewById(R.id.text);
		text.setText("会员卡充值");
		
		// Shows the stored balance string as it is, with no currency sign or float formatting.
		balanceText.setText(new LocalData(VipPaymentRechargeActivity.this).getMovieCardBalance());
	}
	
	private void setOnClickListener()
	{
		back.setOnClickListener(this);
		oneHundredLin.setOnClickListener(this);
		threeHundredLin.setOnClickListener(this);
		fiveHundredLin.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.new_back)
			finish();
		else if(v.getId() == R.id.one_hundred_lin)
			setBackground(R.id.one_hundred_lin);
		else if(v.getId() == R.id.three_hundred_lin)
			setBackground(R.id.three_hundred_lin);
		else if(v.getId() == R.id.five_hundred_lin)
			setBackground(R.id.five_hundred_lin);
	}
	
	/**
	 * Resets all three options to the unselected colour, then highlights only the chosen one. The
	 * recharge label copies that option's text, and the matching amount string is requested, so
	 * tapping the middle option requests "300".
	 */
	private void setBackground(int id)
	{
		oneHundredLin.setBackgroundColor(Color.parseColor("#666666"));
		oneHundredText.setTextColor(Color.parseColor("#666666"));
		
		threeHundredLin.setBackgroundColor(Color.parseColor("#666666"));
		threeHundredText.setTextColor(Color.parseColor("#666666"));
		
		fiveHundredLin.setBackgroundColor(Color.parseColor("#666666"));
		fiveHundredText.setTextColor(Color.parseColor("#666666"));
		
		if(id == R.id.one_hundred_lin)
		{
			oneHundredLin.setBackgroundColor(Color.parseColor("#DF380F"));
			oneHundredText.setTextColor(Color.parseColor("#DF380F"));
			rechargeText.setText(oneHundredText.getText());
			getPayList("100");
		}
		else if(id == R.id.three_hundred_lin)
		{
			threeHundredLin.setBackgroundColor(Color.parseColor("#DF380F"));
			threeHundredText.setTextColor(Color.parseColor("#DF380F"));
			rechargeText.setText(threeHundredText.getText());
			getPayList("300");
		}
		else if(id == R.id.five_hundred_lin)
		{
			fiveHundredLin.setBackgroundColor(Color.parseColor("#DF380F"));
			fiveHundredText.setTextColor(Color.parseColor("#DF380F"));
			rechargeText.setText(fiveHundredText.getText());
			getPayList("500");
		}
	}

	public void getPayListFragment()
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment is created only once. The default amount of 300 is requested once the
		// transaction that adds it is committed, so that the reply can't come before its views.
		boolean created = payListFragment == null;
		if(created)
		{
			payListFragment = new PayListFragment();
		}
		
		// Placed in the pay_list container with the tag "pay". Replacing rather than adding means
		// a repeated call leaves a single fragment there.
		ft.replace(R.id.pay_list, payListFragment, "pay");
		ft.commit();
		if(created)
		{
			getPayList("300");
		}
		
	}
	
	private void getPayList(final String price)
	{
		// sid is sent as text, "-1" when the intent had none. The same price string is used both
		// for the fragment's list and for the recharge request that follows the user's choice.
		payListFragment.getPayList(sid+"", price, 1, 2, false, "-1", new PayListFragment.IPayTypeCallBackListener()
		{
			@Override
			public void payTypeCallBack(JSONObject pobject)
			{
				Payment pay = new Payment(VipPaymentRechargeActivity.this);
				int pt = pobject.optInt("pt");
				// Payment types other than 5 and 2 do nothing.
				if(pt == 5)
				{
					pay.getVipUnionRecharge(sid, price, new Payment.UnionPayCallBackListener() {
						@Override
						public void payCallBack(int oid) {
							// Only the order id is stored here. onActivityResult returns it once
							// the UnionPay result checks out, so this callback must run before
							// that result arrives or a null id is returned.
							recharge_oid = oid+"";
							Common.println("getVipUnionRecharge:"+oid);
						}
					});
				}
				else if(pt == 2)
				{
					pay.getVipAliRecharge(sid, price, new Payment.AliPayCallBackListener() {
						@Override
						public void payCallBack(boolean success, int oid) 
						{
							Common.println("getVipAliRecharge:"+oid+":success:"+success);
							if(success)
							{
								recharge_oid = oid+"";
								Intent intent = new Intent();
								intent.putExtra("recharge_oid", recharge_oid);
								setResult(RECHARGE, intent);
								finish();
							}
						}
					});
				}
			}
		});
	
	}
	
	@Override
	public void getResult(Message msg) 
	{
		boolean isState = true;
		switch (msg.what) 
		{
			case RECHARGE_CARD:
			{
				try 
				{	
					JSONObject dataJson = new JSONObject(msg.getData().getString("str"));
					if(!(dataJson.getInt("m") == 1))
	        				isState = false;
					if(isState)
					{
						String s = dataJson.getString("sn");
						String no = dataJson.getString("no");
						Common.println("recharge_oid:"+recharge_oid);
						// The order time is converted to the yyyyMMddHHmmss pattern before it is
						// placed on the OrderInfo.
						String t = Common.formatDateTime(dataJson.getString("ct"), "yyyyMMddHHmmss");
						MCUnionpay mcPay = new MCUnionpay();
						OrderInfo model = new OrderInfo();
						model.setMerchantOrderId(no);
						model.setMerchantOrderTime(t);
						mcPay.pay(VipPaymentRechargeActivity.this, model, s);
					}
					else
						CheckCallback.Toast(VipPaymentRechargeActivity.this, dataJson);
					
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(VipPaymentRechargeActivity.this, "充值失败，请重试", Toast.LENGTH_SHORT).show();
				}
				break;
            }
		}
	}
	
	/**
	 * Used both as the request code for starting this screen and as the result code it returns,
	 * and the two calling screens match on it as a result code.
	 */
	public static int RECHARGE = 300; 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Every non-null result is treated as a UnionPay reply and read from the "xml" byte extra.
		if(data != null)
		{
			String errMsg = "";
			byte[] xml = data.getExtras().getByteArray("xml");
			try 
			{
				boolean success = false;
				String Sxml = new String(xml, "utf-8");
				MCUnionpay unionPay = new MCUnionpay();
				success = unionPay.payCallBackHelper(Sxml, errMsg);
				// Only a confirmed payment returns RECHARGE with the stored recharge_oid. A failed
				// check leaves this screen open for another attempt.
				if(success)
				{
					Intent intent = new Intent();
					intent.putExtra("recharge_oid", recharge_oid);
					setResult(RECHARGE, intent);
					finish();
				}
				
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
