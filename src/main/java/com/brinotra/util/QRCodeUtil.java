/*
 * Routes the text of a scanned QR code to an action. checkResult picks the route: a non-empty type
 * selects printing a menu or fetching a movie ticket; otherwise text containing the qr? endpoint
 * goes to redeem, whose m parameter selects points conversion, shop details or opening the text as
 * a URL. Any other text is tried as URL, phone number and e-mail in turn, then falls back to a
 * search screen. resolveResult turns the query after qr? into a key/value map for each route.
 * Requests post through WebAPI with a what code and mHandler, which shows the outcome and finishes
 * the context, so the context must be an Activity.
 */
package com.brinotra.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.activity.user.MyMovieTicketsActivity;
import com.brinotra.qr.QRCodeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeUtil {

	/**
	 * Used both to start activities and, in mHandler, cast to Activity so the screen can be
	 * finished or given a result.
	 */
	private Context context;
	
	public QRCodeUtil(Context context) {
		this.context = context;
	}

	/**
	 * The map carries "str", the decoded text, and an optional "type" route; an empty str does
	 * nothing, and any exception on the way is printed and swallowed here.
	 */
	public void checkResult(HashMap<String, String> map) {
		String str = map.get("str");
		String type = map.get("type");
		System.out.println("type:"+ type + "str:" + str);
		if(!TextUtils.isEmpty(str))
		try {
			if(!TextUtils.isEmpty(type)) {
				if(type.equals("pm"))
					printMenu(str);
				else if(type.equals("movie"))
					getTicketInfo(str);
			} else {
				if (str.indexOf("api.plaza-app.example/qr?") != -1) {
					checkBrinotraQR(str);
				} else {
					checkOther(str);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void checkOther(String str) {
		// Each check launches its own intent when it matches, and || stops at the first match, so
		// matched text is never both opened and dialled; only text matching none reaches search.
		if (isUrl(str) || isPhoneNumber(str) || isEMail(str) ) {

		} else {
			search(str);
		}
	}

	private void checkBrinotraQR(String str) {
		if (str.indexOf("api.plaza-app.example/qr?") != -1) {
			redeem(str);
		} else {
			checkOther(str);
		}
	}

	/**
	 * The m query value picks the action, e.g. ...qr?m=2002&sid=5&mid=7 opens shop details; an
	 * empty m, including text without qr?, falls back to checkOther.
	 */
	public void redeem(String str) {
		String m = "";
		HashMap<String, String> map = resolveResult(str);
		for(int i=0;i<map.size();i++){
			m = map.get("m");
		}
		if (!TextUtils.isEmpty(m)){
			if (m.equals("2001")){
				// When not logged in, isLogin shows its login prompt and no request is sent.
				if (UserUtil.isLogin(context))
				scoringConversion(str);
			}else if (m.equals("2002")){
				openShopDetails(str);
			}else if (m.equals("2003")){
				openMyQueue(str);
			}else {
				Toast.makeText(context, "请扫描正确的二维码", Toast.LENGTH_LONG).show();
			}
		}else
			checkOther(str);
	}
	
	private void openMyQueue(String str) {
		Common.openUrl(context, str);
	}
	
	private void openShopDetails(String str) {
		String sid = "";
		String mid = "";
		HashMap<String,String> map = resolveResult(str);
		for(int i=0;i<map.size();i++){
			sid = map.get("sid");
			mid = map.get("mid");
		}
		// Integer.parseInt throws NumberFormatException on non-numeric ids, which checkResult's
		// catch absorbs; without both ids the raw text is opened as a URL instead.
		if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(mid) ) {
			Intent intent = new Intent(context,ShopDetailsActivity_v2.class);
			intent.putExtra("sid", Integer.parseInt(sid));
			intent.putExtra("mid", Integer.parseInt(mid));
			context.startActivity(intent);
		} else {
			Common.openUrl(context, str);
		}
	}

	private void scoringConversion(String str) {
		String d = "";
		HashMap<String,String> map = resolveResult(str);
		for(int i=0;i<map.size();i++){
			d = map.get("d");
		}
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The parameter is built before the check, but an empty d only shows the toast.
		params.add(new BasicNameValuePair("i", d));
		if (!TextUtils.isEmpty(d)) {
			new WebAPI(context).postData(QR_CODE,mHandler,"https://api.plaza-app.example/Point/DealPosQRCode",params);
		} else
			Toast.makeText(context, "请扫描正确的二维码", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Needs a login; sid and pn are required while sn may be empty, and the reply is handled under
	 * PRINT_MENU.
	 */
	public void printMenu(String str){
		String sid = "";
		String sn = "";
		String pn = "";
		HashMap<String, String> map = resolveResult(str);
		for(int i=0;i<map.size();i++){
			sid = map.get("sid");
			sn = map.get("sn");
			pn = map.get("pn");
		}
		if(UserUtil.isLogin(context)) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("pn",pn));
			params.add(new BasicNameValuePair("sid",sid));
			params.add(new BasicNameValuePair("sn",sn));
			if(!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(pn)) {
				new WebAPI(context).postData(PRINT_MENU,mHandler,"http://api.plaza-app.example/menu/PrintMenu",params);
			}else
				Toast.makeText(context, "请扫描正确的二维码", Toast.LENGTH_LONG).show();
		}
		
	}

	private void getTicketInfo(String str) {
		String oid = "";
		String id = "";
		HashMap<String,String> map = resolveResult(str);
		for (int i=0;i<map.size();i++) {
			id = map.get("id");
			oid = map.get("oid");
		}
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("oid", oid));
		params.add(new BasicNameValuePair("id", id));
		// Both oid and id are required; the reply is handled under GET_TICKET_INFO.
		if(!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(id)) {
			new WebAPI(context).postData(GET_TICKET_INFO,mHandler,"http://api.plaza-app.example/movie/GetTicketInfo",params);
		}else
			Toast.makeText(context, "请扫描正确的二维码", Toast.LENGTH_LONG).show();
	}

	/**
	 * Created without a Looper, so it handles messages on the thread that built this object; each
	 * reply is JSON under the "str" bundle key and m equal to 1 means success.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QR_CODE:
				
				try {
					JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
					boolean ret;
					if (jsonObject.getInt("m") == 1) {
						ret = true;
					} else {
						ret = false;
					}
					if (ret) {
						String mn = jsonObject.getString("mn");
						String sn = jsonObject.getString("sn");
						String p = jsonObject.getString("p");
						String mo = jsonObject.getString("mo");
						Toast.makeText(context, "亲您在"+sn+"消费"+mo+"元将获得"+p+"积分",Toast.LENGTH_LONG).show();
						// 4秒后关闭页面，不阻塞主线程
						postDelayed(new Runnable() {
							public void run() {
								((Activity) context).finish();
							}
						}, 4000);
						// Leaving the case here skips the immediate finish below, so the success
						// toast stays visible until the delayed finish.
						break;
					} else {
						CheckCallback.Toast(context,jsonObject);
					}
					((Activity) context).finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case PRINT_MENU:
				try {
					JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
					boolean ret;
					if (jsonObject.getInt("m") == 1) {
						ret = true;
					} else {
						ret = false;
					}
					if (ret) {
						Toast.makeText(context, "已经成功打印菜单",Toast.LENGTH_LONG).show();
					} else {
						CheckCallback.Toast(context,jsonObject);
					}
					((Activity) context).finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GET_TICKET_INFO:
				try {
					JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
					boolean ret;
					if (jsonObject.getInt("m") == 1) {
						ret = true;
					} else {
						ret = false;
					}
					if (ret) {
						((Activity) context).setResult(MyMovieTicketsActivity.MY_TICKETS);
						Toast.makeText(context, "已经成功出票！",Toast.LENGTH_LONG).show();
					} else {
						CheckCallback.Toast(context,jsonObject);
					}
					((Activity) context).finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * what codes tying each WebAPI request to its case in mHandler.
	 */
	private static final int QR_CODE = 1;
	private static final int PRINT_MENU = 2;
	private static final int GET_TICKET_INFO = 3;

	/**
	 * Takes the text after the first qr? and splits it into pairs, e.g. ...qr?m=2002&sid=5&mid=7
	 * gives {m=2002, sid=5, mid=7}; a pair without '=' throws ArrayIndexOutOfBoundsException, and
	 * a repeated key keeps its last value. Text without the endpoint is handed to checkOther and
	 * an empty map is returned.
	 */
	private HashMap<String, String> resolveResult(String str) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (str.indexOf("api.plaza-app.example/qr?") != -1) {
			String[] tempArray=str.split("qr\\?")[1].split("&");
			for(int i=0;i<tempArray.length;i++){
				String key=tempArray[i].split("=")[0];
				String value=tempArray[i].split("=")[1];
				map.put(key, value);
			}
		} else {
			checkOther(str);
		}
		return map;
	}

	/**
	 * Opens the text in a viewer when the pattern matches; returns true only if startActivity
	 * succeeded.
	 */
	public boolean isUrl(String str) {
		boolean ret = false;
		String regEx = "^https?://([\\w-]+.)+(/*+./?)*$";
		Pattern p = Pattern.compile(regEx);
		Matcher matcher = p.matcher(str);
		if (matcher.matches()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
			try {
				context.startActivity(intent);
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("网址有误");
		}
		return ret;
	}

	/**
	 * Matching is delegated to CheckParams; a match opens the dialer with the number filled in,
	 * not a call.
	 */
	public boolean isPhoneNumber(String str) {
		boolean ret = false;
		if (new CheckParams(context).isPhoneNumber(str)) {
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + str));
			context.startActivity(phoneIntent);
			ret = true;
		} else {
			System.out.println("电话号码有误");
		}
		return ret;
	}

	/**
	 * A match opens a chooser with the address as recipient, subject and body.
	 */
	public boolean isEMail(String str) {
		boolean ret = true;
		Pattern p = Pattern.compile("\\w+@(\\w+.)+[a-z]{2,3}");
		Matcher m = p.matcher(str);
		boolean b = m.matches();
		if (b) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			String[] recipients = new String[] { str };
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, str);
			emailIntent.putExtra(Intent.EXTRA_TEXT, str);
			context.startActivity(Intent.createChooser(emailIntent, "发送邮件..."));
		} else {
			System.out.println("邮箱有误");
			ret = false;
		}
		return ret;
	}

	/**
	 * Shows the text in QRCodeActivity; empty text starts nothing.
	 */
	public void search(String str) {
		Intent intent = new Intent(context, QRCodeActivity.class);
		intent.putExtra("str", str);
		if(!TextUtils.isEmpty(str))
			context.startActivity(intent);
	}
	
}
