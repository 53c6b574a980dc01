/* Stand-in for the Baidu push SDK's PushManager: startWork registers nothing and sends no bind
   broadcast; there is no push service in this build. */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
