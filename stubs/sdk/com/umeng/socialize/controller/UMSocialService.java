/* Stand-in for the Umeng share SDK's UMSocialService: plain, it posts nothing anywhere. postShare
 * reports start and then completion with a non-success code, as a share that did not happen. */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {

	/** Code handed to onComplete: anything but 200 means the share was not made. */
	public static final int NOT_SHARED = -1;

	private final SocializeConfig config = new SocializeConfig();

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareMedia(UMImage media) {
	}

	public void setShareContent(String content) {
	}

	public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
			listener.onComplete(platform, NOT_SHARED, new SocializeEntity());
		}
	}
}
