/* Stand-in for the Umeng share SDK's configuration object (UMSocialService.getConfig()): plain, it
 * keeps nothing; no platform sign-in ever starts. */
package com.umeng.socialize.bean;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.UMWXHandler;

public class SocializeConfig {

	public void setSsoHandler(UMSsoHandler handler) {
	}

	/** No sign-in is ever started here, so no activity result belongs to a handler. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}

	public void supportQQPlatform(Activity activity, String url) {
	}

	public UMWXHandler supportWXPlatform(Context context, String appId, String url) {
		return new UMWXHandler();
	}

	public UMWXHandler supportWXCirclePlatform(Context context, String appId, String url) {
		return new UMWXHandler();
	}
}
