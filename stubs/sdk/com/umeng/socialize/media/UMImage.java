/* Stand-in for the Umeng share SDK's UMImage: an image to share, never sent anywhere. */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

	public UMImage(Context context, Bitmap bitmap) {
	}

	public void setTitle(String title) {
	}

	public void setTargetUrl(String url) {
	}
}
