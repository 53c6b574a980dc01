/* Stand-in for the UnionPay wrapper's OrderInfo: a plain bean with the order id and order time. */
package com.brinotra.unionpay.info;

public class OrderInfo {
	private String merchantOrderId;
	private String merchantOrderTime;

	public void setMerchantOrderId(String merchantOrderId) {
		this.merchantOrderId = merchantOrderId;
	}

	public void setMerchantOrderTime(String merchantOrderTime) {
		this.merchantOrderTime = merchantOrderTime;
	}
}
