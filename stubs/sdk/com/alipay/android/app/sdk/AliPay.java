/* Stand-in for the Alipay SDK's AliPay: no payment is ever made; pay() answers at once as if the user cancelled. */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	public AliPay(Activity activity, Handler handler) {
	}

	/** Blocking call in the real SDK; here it always reports an unpaid, cancelled order. */
	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
