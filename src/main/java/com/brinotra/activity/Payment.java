/*
 * Starts payments for group-buy orders, movie orders and member card recharges through UnionPay or
 * Alipay. Each public entry method stores the listeners and pay type it gets in fields, shows a
 * LoadingDialog, and posts form fields to the server with a request code. The reply comes back to
 * mHandler as a message whose what is that code and whose "str" extra holds the JSON text. The
 * handler's switch closes the dialog, checks the result with CheckCallback, and passes the signed
 * order data to unionPay or aliPay. The listeners, dialog and payType are shared fields, so each
 * new request replaces those stored by the previous one.
 */
package com.brinotra.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.brinotra.mcalipaylib.helper.Result;
import com.brinotra.unionpay.MCUnionpay;
import com.brinotra.unionpay.info.OrderInfo;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment {
	private Activity mActivity;
	private LoadingDialog dialog;
	private UnionPayCallBackListener unionCallBack;
	private AliPayCallBackListener aliCallBack;
	/**
	 * Request codes passed to WebAPI.postData and matched against msg.what in mHandler. The code
	 * alone decides how a reply is parsed and which payment path follows.
	 */
	private final int MOVIE_PAY_ORDER = 1;
	private final int MOVIE_UNION_PAY = 2;
	private final int MOVIE_ALI_PAY = 3;
	private final int MOVIE_REFRESH_STATUS = 4;

	private final int GROUPON_PAY_ORDER = 5;
	private final int GROUPON_UNION_PAY = 6;
	private final int GROUPON_ALI_PAY = 7;
	private final int GROUPON_REFRESH_STATUS = 8;
	
	private final int RECHARGE_CARD = 9;
	private refreshCallBackListener refreshCallBack;

	/**
	 * Called once mcPay.pay returns, with the order id from the reply or -1 when it has none. No
	 * success flag is passed to it anywhere in this class.
	 */
	public interface UnionPayCallBackListener {
		void payCallBack(int oid);
	}

	/**
	 * Called on the UI thread with true only when Alipay reports resultStatus 9000 and success
	 * true. The oid argument is aliOid.
	 */
	public interface AliPayCallBackListener {
		void payCallBack(boolean flag, int oid);
	}

	/**
	 * Gets true when the refresh reply's "gs" field equals 1.
	 */
	public interface refreshCallBackListener {
		void refreshCallBack(boolean flag);
	}

	/**
	 * Pay channel chosen by the caller. In the GROUPON_PAY_ORDER and RECHARGE_CARD cases, 2 sends
	 * the reply to aliPay and 5 sends it to unionPay. Any other value, including the initial -1,
	 * makes those cases stop after the result check.
	 */
	private int payType = -1;

	public Payment(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Created in a field initializer, so it uses the Looper of the thread that constructs Payment.
	 * It receives WebAPI replies and is also handed to the AliPay object.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject jsonObject;
			switch (msg.what) {
			// Every case closes the dialog before parsing, so an entry method must have created
			// dialog before its reply arrives.
			case GROUPON_PAY_ORDER:
				try {
					dialog.progressDialogClose();
					String strResult = msg.getData().getString("str");
					jsonObject = new JSONObject(strResult);
					// A code of 1 means the request was accepted. Any other code ends this case
					// without calling a listener.
					int code = CheckCallback.checkHttpResult(mActivity,
							jsonObject);
					if (code == 1) {
						jsonObject = jsonObject.getJSONObject("d");
						// payType was set by getPayInfo. For example, getGrouponPayInfoByAliPay
						// called with pt 2 ends in aliPay(d), and pt 5 ends in unionPay(d).
						if (payType == 2) {
							aliPay(jsonObject);
						} else if (payType == 5) {
							unionPay(jsonObject);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GROUPON_UNION_PAY:
				try {
					dialog.progressDialogClose();
					String strResult = msg.getData().getString("str");
					jsonObject = new JSONObject(strResult);
					int code = CheckCallback.checkHttpResult(mActivity,
							jsonObject);
					if (code == 1) {
						jsonObject = jsonObject.getJSONObject("d");
						unionPay(jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GROUPON_ALI_PAY:
				try {
					dialog.progressDialogClose();
					String strResult = msg.getData().getString("str");
					jsonObject = new JSONObject(strResult);
					int code = CheckCallback.checkHttpResult(mActivity,
							jsonObject);
					if (code == 1) {
						jsonObject = jsonObject.getJSONObject("d");
						aliPay(jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case MOVIE_UNION_PAY:
				try {
					dialog.progressDialogClose();
					String strResult = msg.getData().getString("str");
					jsonObject = new JSONObject(strResult);
					int code = CheckCallback.checkHttpResult(mActivity,
							jsonObject);
					if (code == 1) {
						jsonObject = jsonObject.getJSONObject("d");
						unionPay(jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case MOVIE_ALI_PAY:
				try {
					dialog.progressDialogClose();
					String strResult = msg.getData().getString("str");
					jsonObject = new JSONObject(strResult);
					int code = CheckCallback.checkHttpResult(mActivity,
							jsonObject);
					if (code == 1) {
						jsonObject = jsonObject.getJSONObject("d");
						aliPay(jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GROUPON_REFRESH_STATUS:
				try {
					dialog.progressDialogClose();
					String strResult = msg.getData().getString("str");
					jsonObject = new JSONObject(strResult);
					int code = CheckCallback.checkHttpResult(mActivity,
							jsonObject);
					if (code == 1) {
						// A gs of 1 gives true. A missing gs reads as 0 through optInt and gives
						// false.
						boolean flag = jsonObject.optInt("gs") == 1 ? true
								: false;
						refreshCallBack.refreshCallBack(flag);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case RECHARGE_CARD:
				try {
					dialog.progressDialogClose();
					String strResult = msg.getData().getString("str");
					jsonObject = new JSONObject(strResult);
					int code = CheckCallback.checkHttpResult(mActivity,
							jsonObject);
					if (code == 1) {
						// Here the whole reply goes to aliPay or unionPay, not its "d" object, so
						// "sn", "no", "ct" and "oid" are read from the top level.
						if(payType == 2){
							aliPay(jsonObject);
						}else if(payType == 5){
							unionPay(jsonObject);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Shown only when the reply fails to parse in this case. JSON errors inside
					// aliPay or unionPay are caught there and show nothing.
					Toast.makeText(mActivity, "充值失败，请重试", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}

	};

	/**
	 * Reads the signed string "sn", the order number "no" and the time "ct" from the reply. It
	 * reformats ct to yyyyMMddHHmmss and starts MCUnionpay with an OrderInfo built from them.
	 */
	private void unionPay(JSONObject jsonObject) {
		try {
			String strSign = jsonObject.getString("sn");
			String id = jsonObject.getString("no");
			int oid =-1;
			// oid is optional: when it is missing or JSON null, oid stays -1.
			if(!jsonObject.isNull("oid")){
				oid = jsonObject.getInt("oid");
			}
			Common.println("unionPay:::::::::::"+oid);
			String time = jsonObject.getString("ct");
			time = Common.formatDateTime(time, "yyyyMMddHHmmss");
			MCUnionpay mcPay = new MCUnionpay();
			OrderInfo orderModel = new OrderInfo();
			orderModel.setMerchantOrderId(id);
			orderModel.setMerchantOrderTime(time);
			mcPay.pay(mActivity, orderModel, strSign);
			// The listener may be null here. A JSONException on sn, no or ct skips both the
			// payment and the callback.
			if (unionCallBack != null) {
				unionCallBack.payCallBack(oid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/**
	 * A field that is reset to -1 at the start of each aliPay call. If a reply has no "oid", -1 is
	 * reported.
	 */
	int aliOid = -1;
	/**
	 * Runs the Alipay SDK's pay call on a new thread, since it returns its result string
	 * synchronously. It then switches to the UI thread to parse that string and call aliCallBack.
	 */
	public void aliPay(JSONObject jsonObject) {
		try {
			// Declared final so the background Runnable can capture it.
			final String strSign = jsonObject.getString("sn");
			aliOid = -1;
			if(!jsonObject.isNull("oid")){
				aliOid = jsonObject.getInt("oid");
			}
			Common.println("aliPay:::::::::::"+aliOid);
			Thread thread = new Thread(new Runnable() { 
				@Override 
				public void run() {
					AliPay alipay = new AliPay(mActivity, mHandler); 
					final String result = alipay.pay(strSign); 

					// 处理交易结果 
					mActivity.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							Result resultS = new Result(result);
							// resultStatus 为 9000 时再判断 success 字段
							JSONObject jObj = resultS.string2JSON(result, ";");
							int status = jObj.optInt("resultStatus");
							String msg = jObj.optString("memo");
							if(status == 9000){
								// For example, status 9000 with success true calls
								// payCallBack(true, aliOid). Status 9000 with success false or
								// missing, or any other status, calls payCallBack(false, aliOid)
								// and shows memo.
								jObj = resultS.string2JSON(result, "&");
								boolean isSuccess = jObj.optBoolean("success");
								if(isSuccess){
									Common.println("支付成功");
									// aliCallBack is called without a null check, so every path
									// that reaches aliPay needs an Alipay listener stored first.
									aliCallBack.payCallBack(true,aliOid);
								}else{
									Common.println("支付失败1");
									aliCallBack.payCallBack(false,aliOid);
									Toast.makeText(mActivity, msg,Toast.LENGTH_LONG).show();
								}
							}else{
								Common.println("支付失败2");
								aliCallBack.payCallBack(false,aliOid);
								Toast.makeText(mActivity, msg,Toast.LENGTH_LONG).show();
							}
						}

					});

				} 
			}); 
			thread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Asks the server for a group-buy order's current pay state. The reply reaches refreshListener
	 * through the GROUPON_REFRESH_STATUS case.
	 */
	public void grouponRefreshStatus(int oid,
			refreshCallBackListener refreshListener) {
		Common.println("grouponRefreshStatus:" + oid);
		refreshCallBack = refreshListener;
		dialog = new LoadingDialog(mActivity);
		dialog.progressDialogShowIsCancelable("请等待...");
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("oid", oid + ""));
		WebAPI.getInstance(mActivity).postData(GROUPON_REFRESH_STATUS,
				mHandler,
				"https://api.shopping-service.example/Groupon/DealPayingOrder",
				list);
	}

	/**
	 * @des 团购支付宝付款
	 * @param oid
	 * @param price
	 * @param aliListener
	 */
	public void grouponPayByAliPay(int oid, String price,
			AliPayCallBackListener aliListener) {
		// Only oid is posted. The GROUPON_ALI_PAY case unwraps "d" and calls aliPay whatever
		// payType holds.
		aliCallBack = aliListener;
		dialog = new LoadingDialog(mActivity);
		dialog.progressDialogShowIsCancelable("请等待...");
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("oid", oid + ""));
		new WebAPI(mActivity).postData(GROUPON_ALI_PAY, mHandler,
				"https://api.shopping-service.example/Groupon/AliPay", list);
	}

	/**
	 * @des 团购银联付款
	 * @param oid
	 * @param unionListener
	 */
	public void grouponPayByUnionPay(int oid,
			UnionPayCallBackListener unionListener) {
		// payType is left unchanged because the GROUPON_UNION_PAY case always calls unionPay.
		unionCallBack = unionListener;
		dialog = new LoadingDialog(mActivity);
		dialog.progressDialogShowIsCancelable("请等待...");
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("oid", oid + ""));
		WebAPI.getInstance(mActivity).postData(GROUPON_UNION_PAY, mHandler,
				"https://api.shopping-service.example/Groupon/UnionPay",
				list);
	}

	/**
	 * @des 团购支付宝支付
	 * @param pt
	 * @param oid
	 * @param c
	 * @param p
	 * @param mb
	 * @param gid
	 * @param aliCallBack
	 */
	public void getGrouponPayInfoByAliPay(int pt, int oid, String c, String p,
			String mb, String gid, AliPayCallBackListener aliCallBack) {
		getPayInfo(pt, oid, c, p, mb, gid, null, aliCallBack);
	}

	/**
	 * @des 团购银联支付
	 * @param pt
	 * @param oid
	 * @param c
	 * @param p
	 * @param mb
	 * @param gid
	 * @param unionCallBack
	 */
	public void getGrouponPayInfoByUnionPay(int pt, int oid, String c,
			String p, String mb, String gid,
			UnionPayCallBackListener unionCallBack) {
		getPayInfo(pt, oid, c, p, mb, gid, unionCallBack, null);
	}

	/**
	 * Shared by both group-buy entries, whose callers pass null for the listener they do not use.
	 * That null replaces any listener of that kind stored by an earlier call.
	 */
	private void getPayInfo(int pt, int oid, String c, String p, String mb,
			String gid, UnionPayCallBackListener unionCallBack,
			AliPayCallBackListener aliCallBack) {
		payType = pt;
		this.unionCallBack = unionCallBack;
		this.aliCallBack = aliCallBack;
		dialog = new LoadingDialog(mActivity);
		dialog.progressDialogShowIsCancelable("请等待...");
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		// oid is sent only when positive. For example, oid 0 posts just c, p, mb, pt and gid.
		if (oid > 0) {
			list.add(new BasicNameValuePair("oid", oid + ""));
		}
		list.add(new BasicNameValuePair("c", c));
		list.add(new BasicNameValuePair("p", p));
		list.add(new BasicNameValuePair("mb", mb));
		list.add(new BasicNameValuePair("pt", pt + ""));
		list.add(new BasicNameValuePair("gid", gid));
		new WebAPI(mActivity).postData(GROUPON_PAY_ORDER, mHandler,
				"https://api.shopping-service.example/groupon/pay", list);
	}

	/**
	 * @des 电影银联支付
	 * @param oid
	 * @param p
	 * @param mb
	 * @param unionCallBack
	 */
	public void movieUnionPay(int oid, String p, String mb,
			UnionPayCallBackListener unionCallBack) {
		// The reply is handled in MOVIE_UNION_PAY, which unwraps "d" and calls unionPay whatever
		// payType holds.
		this.unionCallBack = unionCallBack;
		dialog = new LoadingDialog(mActivity);
		dialog.progressDialogShowIsCancelable("请等待...");
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("oid", oid + ""));
		list.add(new BasicNameValuePair("p", p));
		list.add(new BasicNameValuePair("mb", mb));
		new WebAPI(mActivity).postData(MOVIE_UNION_PAY, mHandler,
				"https://api.shopping-service.example/Movie/UnionPayPayOrder", list);
	}

	/**
	 * @des 电影支付宝支付
	 * @param oid
	 * @param p
	 * @param mb
	 * @param aliCallBack
	 */
	public void movieAliPay(int oid, String p, String mb,
			AliPayCallBackListener aliCallBack) {
		// The reply is handled in MOVIE_ALI_PAY, which unwraps "d" and calls aliPay. This listener
		// must therefore not be null.
		this.aliCallBack = aliCallBack;
		dialog = new LoadingDialog(mActivity);
		dialog.progressDialogShowIsCancelable("请等待...");
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("oid", oid + ""));
		list.add(new BasicNameValuePair("p", p));
		list.add(new BasicNameValuePair("mb", mb));
		new WebAPI(mActivity).postData(MOVIE_ALI_PAY, mHandler,
				"https://api.shopping-service.example/Movie/AlipayPayOrder", list);
	}

	
	/**
	 * pt is posted as "py" and also kept in payType, so the RECHARGE_CARD case can pick the
	 * channel. The card name and token are read from LocalData on each call.
	 */
	private void getVipRecharge(int sid,int pt,String price,UnionPayCallBackListener unionListener,AliPayCallBackListener aliListener){
		unionCallBack = unionListener;
		aliCallBack = aliListener;
		payType = pt;
		dialog = new LoadingDialog(mActivity);
		dialog.progressDialogShowIsCancelable("请等待...");
		Common.println("sid:"+sid+":pt:"+pt+":price:"+price);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("sid", sid + ""));
		list.add(new BasicNameValuePair("py", pt + ""));
		list.add(new BasicNameValuePair("p", price));
		list.add(new BasicNameValuePair("c", new LocalData(mActivity).getMovieCardName()));
		list.add(new BasicNameValuePair("t", new LocalData(mActivity).getMovieToken()));
		new WebAPI(mActivity).postData(RECHARGE_CARD, mHandler, "https://api.shopping-service.example/Movie/RechargeCard", list);
	}
	/**
	 * 会员充值银联支付
	 * @param sid
	 * @param price
	 * @param unionListener
	 */
	public void getVipUnionRecharge(int sid,String price,UnionPayCallBackListener unionListener){
		// 5 makes the RECHARGE_CARD case call unionPay.
		getVipRecharge(sid,5, price, unionListener, null);
	}
	
	/**
	 * 会员充值支付宝支付
	 * @param sid
	 * @param price
	 * @param aliListener
	 */
	public void getVipAliRecharge(int sid,String price,AliPayCallBackListener aliListener){
		// 2 makes the RECHARGE_CARD case call aliPay.
		getVipRecharge(sid,2, price, null, aliListener);
	}
}
