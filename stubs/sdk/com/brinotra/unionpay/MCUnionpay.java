/* Stand-in for the UnionPay payment wrapper MCUnionpay: starts no payment screen and never reports a paid order. */
package com.brinotra.unionpay;

import android.app.Activity;

import com.brinotra.unionpay.info.OrderInfo;

public class MCUnionpay {

	/** The real wrapper opens the payment plug-in; here nothing happens, so the order stays unpaid. */
	public void pay(Activity activity, OrderInfo order, String sign) {
	}

	/** Checks the plug-in's result xml; here every result counts as unpaid. */
	public boolean payCallBackHelper(String xml, String errMsg) {
		return false;
	}
}
