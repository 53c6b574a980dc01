/*
 * Loads drawables by URL on a shared pool of three threads and keeps results in a per-instance LRU
 * cache keyed by URL. A cache hit is returned at once. A miss returns null and later calls the
 * callback on the main thread with the drawable, or with null when the download fails.
 */
package com.brinotra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片:已缓存的图片直接返回,否则返回 null,下载完成后在主线程回调(url 与传入的一致)。
 */
public class AsyncImageLoader {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/**
	 * The limit of 40 counts entries, not bytes, since sizeOf is not overridden.
	 */
	private final LruCache<String, Drawable> imageCache = new LruCache<String, Drawable>(40);

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public Drawable loadDrawable(final Context context, final String imageUrl,
			final ImageCallback callback) {
		if (TextUtils.isEmpty(imageUrl)) {
			return null;
		}
		Drawable cached = imageCache.get(imageUrl);
		if (cached != null) {
			return cached;
		}
		// Two calls for the same uncached URL made before the first download finishes start two
		// downloads.
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = ImageUtil.getBitmapFromUrl(imageUrl);
				final Drawable drawable = bitmap == null ? null
						: new BitmapDrawable(context.getResources(), bitmap);
				if (drawable != null) {
					imageCache.put(imageUrl, drawable);
				}
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		});
		return null;
	}
}
