/*
 * Stand-in for the Alipay SDK's AliPay: no payment is ever made; pay() answers at once as if the user cancelled, unless
 * a test's own call to answerPaidForTests(true) has asked for a paid answer. A paid answer also does what Alipay's
 * servers do: it posts the payment notice to the order's notify_url.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AliPay {

	private static boolean paid;

	public AliPay(Activity activity, Handler handler) {
	}

	/** For tests only: makes pay() answer paid (true) or unpaid, cancelled (false, the default). */
	public static void answerPaidForTests(boolean paidAnswer) {
		paid = paidAnswer;
	}

	/**
	 * Blocking call in the real SDK; here it reports an unpaid, cancelled order unless a test asked for paid. A paid
	 * result is the order text (its own signature left off) with success="true" and Alipay's signature after it.
	 */
	public String pay(String orderInfo) {
		if (paid) {
			String order = orderInfo.replaceAll("&sign(_type)?=.*$", "");
			notifyPaid(order);
			return "resultStatus={9000};memo={};result={" + order + "&success=\"true\"&sign_type=\"RSA\"&sign=\"\"}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}

	/** Posts trade_status TRADE_SUCCESS with the order's out_trade_no and total_fee to its notify_url, if it has one. */
	private static void notifyPaid(String order) {
		String url = field(order, "notify_url");
		if (url.isEmpty()) {
			return;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(("trade_status=TRADE_SUCCESS&out_trade_no=" + URLEncoder.encode(field(order, "out_trade_no"), "UTF-8")
					+ "&total_fee=" + URLEncoder.encode(field(order, "total_fee"), "UTF-8")).getBytes("UTF-8"));
			out.close();
			connection.getResponseCode();
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String field(String order, String name) {
		Matcher m = Pattern.compile("(^|&)" + name + "=\"([^\"]*)\"").matcher(order);
		return m.find() ? m.group(2) : "";
	}
}
