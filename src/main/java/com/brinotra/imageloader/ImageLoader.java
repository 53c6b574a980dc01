/*
 * DisplayImage records which url each view wants, answers from the shared memory cache at once,
 * and otherwise queues a job that reads the file cache or downloads, then posts the bitmap to the
 * main thread. The imageViews map lets both the worker and the main-thread step drop a result
 * meant for a view since given another url.
 */
package com.brinotra.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.brinotra.activity.R;
import com.brinotra.util.WebAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 列表图片加载:内存缓存 -> 文件缓存 -> 网络。加载期间显示默认图;
 * 列表行被复用后,旧请求的结果不会再设到该 ImageView 上。
 */
public class ImageLoader {

	/**
	 * Five download threads shared by every loader.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(5);
	/** Shared by every loader; sized in bytes, one eighth of the heap. */
	private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Cost is the bitmap's byte size: 400-byte rows times 100 rows counts 40000 of the
			// budget.
			return value.getRowBytes() * value.getHeight();
		}
	};

	/**
	 * Posts results to the main thread, where views may be touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The url each ImageView should show now. */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Stored first, so any older job for this view sees a different url; a null url becomes
		// "", which no job matches.
		imageViews.put(imageView, url == null ? "" : url);
		Bitmap bitmap = TextUtils.isEmpty(url) ? null : MEMORY_CACHE.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.ic_brinotra_head);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Checked before the slow work so stale jobs for rebound rows skip the download.
				if (isReused(imageView, url)) {
					return;
				}
				final Bitmap bmp = getBitmap(url);
				if (bmp == null) {
					return;
				}
				// Cached even if the view moved on, so the next request for this url is served
				// from memory.
				MEMORY_CACHE.put(url, bmp);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, since the view may have been rebound
						// during the download.
						if (!isReused(imageView, url)) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	private boolean isReused(ImageView imageView, String url) {
		return !url.equals(imageViews.get(imageView));
	}

	/** From the file cache, else downloaded into it first. */
	private Bitmap getBitmap(String url) {
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		File tmp = null;
		HttpURLConnection conn = null;
		try {
			// A file of its own, since two rows may fetch the same url at once.
			tmp = File.createTempFile("img" + file.getName(), ".tmp", cacheDir);
			conn = (HttpURLConnection) new URL(WebAPI.resolve(url)).openConnection();
			// 10 s to connect and 20 s per read; any failure returns null and the view keeps the
			// default image.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			Bitmap bitmap = BitmapFactory.decodeFile(tmp.getPath());
			if (bitmap != null) {
				// Only a file that decodes becomes the cache entry; after the rename the temp path
				// is gone, so the delete below removes only failed downloads.
				tmp.renameTo(file);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
