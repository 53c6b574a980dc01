/*
 * Stand-in for the Alipay SDK's AliPay: no payment is ever made; pay() answers at once as if the user cancelled, unless
 * a test's own call to answerPaidForTests(true) has asked for a paid answer.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	private static boolean paid;

	public AliPay(Activity activity, Handler handler) {
	}

	/** For tests only: makes pay() answer paid (true) or unpaid, cancelled (false, the default). */
	public static void answerPaidForTests(boolean paidAnswer) {
		paid = paidAnswer;
	}

	/** Blocking call in the real SDK; here it reports an unpaid, cancelled order unless a test asked for paid. */
	public String pay(String orderInfo) {
		if (paid) {
			// As the real answer, the order info with success and then the signature fields.
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"&sign_type=\"RSA\"}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
