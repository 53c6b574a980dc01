/*
 * Shows a purchase screen where the quantity can be changed, one of two pay types picked, and
 * payment or cancellation started. The intent's type extra picks the mode: type 1 fills the screen
 * from intent extras for a new purchase, and type 2 posts the order id to the server and fills the
 * screen from the reply. Server replies come back through getResult, where the request code picks
 * either setConfirmpay or cancelResult. Payment goes through Payment: pay type 2 finishes inside
 * its own callback, while pay type 5 finishes in onActivityResult. Both routes depend on oid
 * having been set by the earlier callback.
 */
package com.brinotra.activity.groupon;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerFragmentActivity;
import com.brinotra.activity.Payment;
import com.brinotra.activity.Payment.AliPayCallBackListener;
import com.brinotra.activity.Payment.UnionPayCallBackListener;
import com.brinotra.activity.Payment.refreshCallBackListener;
import com.brinotra.activity.R;
import com.brinotra.activity.user.MyGrouponMainActivity;
import com.brinotra.fragment.HeaderFragment;
import com.brinotra.fragment.IChangeHeadRightButton;
import com.brinotra.unionpay.MCUnionpay;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingDialog.CallbackListener;
import com.brinotra.widget.LoadingView;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity_v2 extends HandlerFragmentActivity implements OnClickListener, IChangeHeadRightButton {

	private TextView groupon_pay_name_v2;
	
	private TextView groupon_pay_price_v2;
	
	private EditText groupon_pay_count_v2;
	
	private ImageButton groupon_pay_remove_v2;
	
	private ImageButton groupon_pay_add_v2;
	
	private EditText groupon_pay_mobile_v2;
	
	private TextView groupon_pay_unionpay_v2;
	
	private TextView groupon_pay_pal_v2;
	
	private TextView groupon_pay_footer_price_v2;
	
	private TextView groupon_pay_totleprice_v2;
	
	private Button groupon_pay_footer_buy_v2;
	
	private Intent intent;
	
	private String strTitle;
	
	private int gid;
	
	private int oid;
	
	private String strPrice;
	
	private String strCount;
	
	private String strMobile;
	
	/**
	 * Quantity. Each quantity button and pay re-read it from the editable field, so it follows
	 * what the user typed.
	 */
	private int iCount = 1;
	
	private HeaderFragment headerFragment;
	
	private LoadingView loadingpage;
	
	private JSONObject jsonObj;
	
	/**
	 * Unit price. It comes from the price extra for type 1, or from gc in the server reply for
	 * type 2.
	 */
	private double dbPrice = 0;
	
	/**
	 * 1 means a new purchase built from intent extras, and 2 means an existing order loaded by
	 * oid.
	 */
	private int iType = 1;
	
	// 2: Alipay, 5: UnionPay, -1: none selected
	private int iPayType = -1;
	
	private LoadingDialog loadingDialog;
	
	/**
	 * Request codes for WebAPI, which come back as msg.what in getResult.
	 */
	private final int CONFIRMPAY = 1;
	private final int CANCEL = 3;
	
	/**
	 * Result code handed back to the caller when an order has been cancelled.
	 */
	public static int CENCELORDER = 400;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.groupon_pay_v2);
		// initView has to run first, because initDate writes into the views that initView looks
		// up.
		initView();
		initDate();
	}

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.groupon_pay_remove_v2){
			System.out.println("-----");
			strCount = groupon_pay_count_v2.getText().toString();
			// An empty field keeps the previous iCount. Any other text replaces it before the
			// step.
			if(strCount == null || "".equals(strCount) || "null".equals(strCount)){}else{iCount = Integer.parseInt(strCount);}
			// The quantity never drops below 1, and reaching 1 switches the minus button to its
			// disabled background. For example, a field holding 3 becomes 2, and both totals
			// update to twice the unit price.
			if(iCount > 1){
				iCount--;
				if(iCount == 1)
				groupon_pay_remove_v2.setBackgroundResource(R.drawable.btn_subtract_disabled);
				groupon_pay_count_v2.setText(iCount + "");
				groupon_pay_totleprice_v2.setText(String.format("%s元", Common.subZeroAndDot(getTotalPrice())));
				groupon_pay_footer_price_v2.setText(String.format("%s元", Common.subZeroAndDot(getTotalPrice())));
			}
		}else if(v.getId() == R.id.groupon_pay_add_v2){
			System.out.println("++++");
			strCount = groupon_pay_count_v2.getText().toString();
			if(strCount == null || "".equals(strCount) || "null".equals(strCount)){}else{iCount = Integer.parseInt(strCount);}
			// There is no upper limit here. The minus button gets its active background back,
			// because the count is now at least 2.
			iCount++;
			groupon_pay_count_v2.setText(iCount + "");
			groupon_pay_remove_v2.setBackgroundResource(R.drawable.btn_subtract_style);
			groupon_pay_totleprice_v2.setText(String.format("%s元", Common.subZeroAndDot(getTotalPrice())));
			groupon_pay_footer_price_v2.setText(String.format("%s元", Common.subZeroAndDot(getTotalPrice())));
		}else if(v.getId() == R.id.groupon_pay_unionpay_v2){
			// The tapped view's tag string picks the pay type in setCompoundDrawables.
			setCompoundDrawables(v.getTag().toString());
		}else if(v.getId() == R.id.groupon_pay_pal_v2){
			setCompoundDrawables(v.getTag().toString());
		}else if(v.getId() == R.id.groupon_pay_footer_buy_v2){
			strMobile = groupon_pay_mobile_v2.getText().toString();
			if(strMobile == null || "".equals(strMobile) || "null".equals(strMobile)){
				groupon_pay_mobile_v2.setError("请输入手机号码");
			}else{
				pay();
			}
		}
	}
	
	private String getTotalPrice(){
		// Multiplying BigDecimals built from the decimal text avoids binary rounding. For example,
		// with dbPrice 19.9 and iCount 3 the result is "59.7", while 19.9 * 3 in double arithmetic
		// gives 59.699999999999996.
		return new BigDecimal(String.valueOf(dbPrice)).multiply(new BigDecimal(iCount)).toPlainString();
	}
	
	AlertDialog alertDialog;
	private Drawable unselectedDrawable;
	private Drawable selectedDrawable;
	
	/**
	 * Works as a two-option radio choice: the chosen pay type's view gets the selected mark on its
	 * right and the other view gets the unselected mark. A tag other than "5" or "2" changes
	 * nothing.
	 */
	private void setCompoundDrawables(String tag){
		if(tag.equals("5")){
			unselectedDrawable = getResources().getDrawable(R.drawable.btn_unselected);  
			// setCompoundDrawables draws with the drawable's current bounds, so the bounds are set
			// to its intrinsic size first. Without this the mark would be drawn at zero size.
			unselectedDrawable.setBounds(0, 0, unselectedDrawable.getIntrinsicWidth(), unselectedDrawable.getIntrinsicHeight());  
			
			selectedDrawable = getResources().getDrawable(R.drawable.btn_selected);  
			selectedDrawable.setBounds(0, 0, selectedDrawable.getIntrinsicWidth(), selectedDrawable.getIntrinsicHeight());  
			
			groupon_pay_pal_v2.setCompoundDrawables(null, null, unselectedDrawable, null);  
			groupon_pay_unionpay_v2.setCompoundDrawables( null, null, selectedDrawable, null);  
			iPayType = 5;
		}else if(tag.equals("2")){
			unselectedDrawable = getResources().getDrawable(R.drawable.btn_unselected);  
			unselectedDrawable.setBounds(0, 0, unselectedDrawable.getIntrinsicWidth(), unselectedDrawable.getIntrinsicHeight());  
			
			selectedDrawable = getResources().getDrawable(R.drawable.btn_selected);  
			selectedDrawable.setBounds(0, 0, selectedDrawable.getIntrinsicWidth(), selectedDrawable.getIntrinsicHeight());  
			
			groupon_pay_pal_v2.setCompoundDrawables(null, null, selectedDrawable, null);  
			groupon_pay_unionpay_v2.setCompoundDrawables( null, null, unselectedDrawable, null); 
			iPayType = 2;
		}
	}
	
	private void initView(){
		
		groupon_pay_name_v2 = (TextView)findViewById(R.id.groupon_pay_name_v2);
		
		groupon_pay_price_v2 = (TextView)findViewById(R.id.groupon_pay_price_v2);
		
		groupon_pay_count_v2 = (EditText)findViewById(R.id.groupon_pay_count_v2);
		
		groupon_pay_remove_v2 = (ImageButton)findViewById(R.id.groupon_pay_remove_v2);
		
		groupon_pay_add_v2 = (ImageButton)findViewById(R.id.groupon_pay_add_v2);
		
		groupon_pay_mobile_v2 = (EditText)findViewById(R.id.groupon_pay_mobile_v2);
		
		groupon_pay_unionpay_v2 = (TextView)findViewById(R.id.groupon_pay_unionpay_v2);
		
		groupon_pay_pal_v2 = (TextView)findViewById(R.id.groupon_pay_pal_v2);
		
		groupon_pay_footer_price_v2 = (TextView)findViewById(R.id.groupon_pay_footer_price_v2);
		
		groupon_pay_totleprice_v2 = (TextView)findViewById(R.id.groupon_pay_totleprice_v2);
		
		groupon_pay_footer_buy_v2 = (Button)findViewById(R.id.groupon_pay_footer_buy_v2);
		
		loadingpage = (LoadingView)findViewById(R.id.loadingpage);
		loadingDialog = new LoadingDialog(this);
		
		groupon_pay_remove_v2.setOnClickListener(this);
		groupon_pay_add_v2.setOnClickListener(this);
		groupon_pay_unionpay_v2.setOnClickListener(this);
		groupon_pay_pal_v2.setOnClickListener(this);
		groupon_pay_footer_buy_v2.setOnClickListener(this);
	}
	
    public void getHeaderFragment(int iChange) {
    	FragmentManager fm  = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();	
        // The header fragment is created only once and reused after that, so the iChange value
        // from the first call is the one that sticks.
        if(headerFragment == null){
        	headerFragment = HeaderFragment.newInstanceForChange(iChange, "确认支付");
        }
        transaction.replace(R.id.groupon_pay_title_v2, headerFragment,"header");
        transaction.commit();
    }
	
	public void initDate(){
		intent = getIntent();
		gid = intent.getIntExtra("gid", 0);
		iType = intent.getIntExtra("type", 1);
		// Only type 1 reads the title and price extras. Type 2 leaves the fields empty until the
		// server reply arrives.
		if(iType == 1){
			oid = 0;
			strTitle = intent.getStringExtra("title");
			strPrice = intent.getStringExtra("price");
			dbPrice = Double.parseDouble(strPrice);
			getHeaderFragment(0);
			groupon_pay_name_v2.setText(strTitle);
			groupon_pay_count_v2.setSelection(1);
			groupon_pay_price_v2.setText(String.format("%s元", Common.subZeroAndDot(dbPrice + "")));
			groupon_pay_totleprice_v2.setText(String.format("%s元", Common.subZeroAndDot(getTotalPrice())));
			groupon_pay_footer_price_v2.setText(String.format("%s元", Common.subZeroAndDot(getTotalPrice())));
		}else if(iType == 2){
			oid = intent.getIntExtra("oid", 0);
			getHeaderFragment(1);
			getConfirmpay();
		}
		// For type 2, setConfirmpay later overwrites this number with mb from the server reply.
		groupon_pay_mobile_v2.setText(UserUtil.getMobile(this));
	}
	
	/**
	 * The reply is delivered to getResult with CONFIRMPAY as its request code.
	 */
	public void getConfirmpay(){
		loadingpage.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("oid", oid + ""));
		WebAPI.getInstance(this).postData(CONFIRMPAY, handler, "https://api.shop-service.example/groupon/ConfirmPay", list);
	}
	
	public void pay(){
		final Payment pay = new Payment(this);
		Common.println("iPayType:" + iPayType);
		strCount = groupon_pay_count_v2.getText().toString();
		// The quantity is re-read so that a number typed straight into the field is what gets
		// charged.
		if(strCount == null || "".equals(strCount) || "null".equals(strCount)){}else{iCount = Integer.parseInt(strCount);}
		if(iPayType == -1){
			Toast.makeText(this, "请选择一种支付方式", Toast.LENGTH_LONG).show();
		}else if(iPayType == 2){
			pay.getGrouponPayInfoByAliPay(iPayType, oid, groupon_pay_count_v2.getText().toString(), getTotalPrice(), groupon_pay_mobile_v2.getText().toString(), gid+"", new AliPayCallBackListener() {
				@Override
				public void payCallBack(boolean isPaySuccess, int orderId) {
					// The order id returned here replaces oid, so a later refresh or cancel refers
					// to this order.
					oid = orderId;
					if(isPaySuccess){
						Common.println("orderId:" + orderId);
						// Only a successful payment gets a status refresh and the move to the
						// order list. On failure the user stays on this screen.
						pay.grouponRefreshStatus(oid, new refreshCallBackListener() {
							@Override
							public void refreshCallBack(boolean status) {
								Intent intent = new Intent();
								intent.setClass(PayActivity_v2.this, MyGrouponMainActivity.class);
								intent.putExtra("status", status);
								startActivity(intent);
								finish();
							}
						});
					}
				}
			});
		}else if(iPayType == 5){
			pay.getGrouponPayInfoByUnionPay(iPayType, oid, groupon_pay_count_v2.getText().toString(), getTotalPrice(), groupon_pay_mobile_v2.getText().toString(), gid+"", new UnionPayCallBackListener() {
				@Override
				public void payCallBack(int orderId) {
					Common.println("orderId:" + orderId);
					// Only oid is stored here. The outcome of pay type 5 arrives later in
					// onActivityResult, which uses this oid.
					oid = orderId;
				}
			});
		}
	}
	
	public void cancelOrder(){
		// The progress dialog opened here is closed again in cancelResult.
		loadingDialog.progressDialogShow("处理中...");
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("oid", oid + ""));
		WebAPI.getInstance(this).postData(CANCEL, handler, "https://api.shop-service.example/groupon/Cancel", list);
	}
	
	@Override
	public void getResult(Message msg) {
		Bundle bundle = msg.getData();
		// Replies with any other request code are ignored.
		switch(msg.what){
			case CONFIRMPAY:
				setConfirmpay(bundle.getString("str"));
				break;
			case CANCEL:
				cancelResult(bundle.getString("str"));
				break;
		}
	};
	
	public void setConfirmpay(String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			// checkResult 1 fills the screen from the d object. -1 only stops the loading view,
			// and any other value shows the server's message in place of the form.
			int checkResult = CheckCallback.checkHttpResult(this, jsonObject);
			jsonObj = jsonObject.optJSONObject("d");
			if(checkResult == 1){
				loadingpage.setVisibility(View.GONE);
				iCount = jsonObj.getInt("bc");
				dbPrice = jsonObj.getDouble("gc");
				oid = jsonObj.getInt("oid");
				// The stored pay type is restored and its matching option is marked through the
				// same code a tap uses.
				iPayType = jsonObj.getInt("pt");
				groupon_pay_name_v2.setText(jsonObj.getString("gn"));
				groupon_pay_count_v2.setText(iCount + "");
				groupon_pay_count_v2.setSelection(1);
				groupon_pay_price_v2.setText(String.format("%s元", Common.subZeroAndDot(dbPrice + "")));
				groupon_pay_totleprice_v2.setText(String.format("%s元", Common.subZeroAndDot(getTotalPrice())));
				groupon_pay_footer_price_v2.setText(String.format("%s元", Common.subZeroAndDot(getTotalPrice())));
				groupon_pay_mobile_v2.setText(jsonObj.getString("mb"));
				if(iPayType == 5){
					setCompoundDrawables("5");
				}else if(iPayType == 2){
					setCompoundDrawables("2");
				}
			}else if(checkResult == -1){
				loadingpage.setShowLoading(false);
			}else{
				loadingpage.setMessage(CheckCallback.getMessage(this, jsonObject));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void cancelResult(String json){
		try {
			// The dialog is closed before parsing, so it still closes when the reply is not valid
			// JSON.
			loadingDialog.progressDialogClose();
			jsonObj = new JSONObject(json);
			int checkResult = CheckCallback.checkHttpResult(this, jsonObj);
			// Only success hands CENCELORDER back to the caller and closes the screen. Any other
			// result leaves the screen open.
			if(checkResult == 1){
				setResult(CENCELORDER);
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void SetButton(LinearLayout rightLayout) {
		
		TextView textView = (TextView)rightLayout.findViewById(R.id.right_text);
		ImageView imageView = (ImageView)rightLayout.findViewById(R.id.right_img);
		imageView.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		textView.setText("取消订单");
		rightLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				LoadingDialog.alertDialogCallback(PayActivity_v2.this, "提示", "确认取消该订单么？", "确认", "取消", new CallbackListener(){
					@Override
					public void callback(int type) {
						// 1: confirm button
						if (type == 1) {
							cancelOrder();
					    }
					}
				});
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-null result is treated as the outcome of pay type 5. The xml byte extra is decoded
		// as UTF-8 and checked by MCUnionpay.
		if(data != null) {
			String errMsg = "";
			byte[] xml = data.getExtras().getByteArray("xml");
			
			try {
				String xmlStr = new String(xml, "utf-8");
				MCUnionpay unionPay = new MCUnionpay();
				boolean isPaySuccess = unionPay.payCallBackHelper(xmlStr, errMsg);
				// On success, the status of the order in oid is refreshed and the user is sent to
				// the order list, as in the pay type 2 path.
				if(isPaySuccess){
					Payment pay = new Payment(this);
					pay.grouponRefreshStatus(oid, new refreshCallBackListener() {
						@Override
						public void refreshCallBack(boolean status) {
							Intent intent = new Intent();
							intent.setClass(PayActivity_v2.this, MyGrouponMainActivity.class);
							intent.putExtra("status", status);
							startActivity(intent);
							finish();
						}
					});
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
}
