/* Stand-in for the Umeng share SDK's UMSsoHandler: a platform sign-in handler that does nothing. */
package com.umeng.socialize.controller;

import android.content.Intent;

public class UMSsoHandler {

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
