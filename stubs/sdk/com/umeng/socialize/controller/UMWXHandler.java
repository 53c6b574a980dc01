/* Stand-in for the Umeng share SDK's UMWXHandler: WeChat settings, kept nowhere. */
package com.umeng.socialize.controller;

public class UMWXHandler {

	public void setCircleTitle(String title) {
	}
}
