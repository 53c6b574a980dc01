/* Stand-in for the iFlytek speech SDK's SpeechUser: the login does nothing and reports nothing. */
package com.iflytek.speech;

import android.content.Context;

public class SpeechUser {
	private static final SpeechUser user = new SpeechUser();

	public static SpeechUser getUser() {
		return user;
	}

	public boolean login(Context context, String name, String pwd, String params, SpeechListener listener) {
		return false;
	}
}
