/*
 * Loads images into ImageViews and opens a full-size viewer, all through the context held by a
 * shared instance. Each loading method rejects an empty URL or the text "null", converts the
 * requested dp size to pixels, has Common build a sized URL and hands it to either the project's
 * ImageLoader or a Volley ImageLoader. A rejected URL shows the ic_brinotra_head placeholder
 * instead. Volley loaders come from getImageLoader, which pairs a new request queue with a small
 * in-memory bitmap cache.
 */
package com.brinotra.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brinotra.activity.LookImgActivity;
import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;

/**
 * 图片处理工具类
 * 
 */
public class ImageProcessing {

	/**
	 * Shared instance. It works with the context of the latest getInstance call, so a photo opens
	 * from the screen that shows it.
	 */
	private static ImageProcessing mImageProcessing;

	/**
	 * Used for dp conversion, the viewer intent and Volley's queue; getInstance swaps it for each
	 * non-null context passed in.
	 */
	private Context context;

	/**
	 * Created on the first singleDownloadImg call and kept, with the context current at that
	 * moment, for all later single downloads.
	 */
	private com.android.volley.toolbox.ImageLoader mSingleImageLoader;

	/**
	 * Public, so a caller can also hold its own instance apart from the shared one.
	 */
	public ImageProcessing(Context context) {
		this.context = context;
	}

	public static ImageProcessing getInstance(Context context) {
		// The first call creates the instance even when context is null; later null contexts keep
		// the stored one.
		if (null == mImageProcessing) {
			mImageProcessing = new ImageProcessing(context);
		} else if (context != null) {
			mImageProcessing.context = context;
		}
		return mImageProcessing;
	}

	/**
	 * 查看大图
	 * 
	 * @param objUrl
	 */
	public void viewPhotos(Object objUrl) {
		// Accepts any object and uses its string form; null, empty and the text "null" open
		// nothing.
		if (null != objUrl) {
			String url = objUrl.toString();
			if (!TextUtils.isEmpty(url) && !url.equals("null")) {
				Intent intent = new Intent(context, LookImgActivity.class);
				// The viewer receives the URL as rewritten by Common.getNormalImgURL, under the
				// extra key "url".
				String juheURL = Common.getNormalImgURL(url, context);
				intent.putExtra("url", juheURL);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * 批量加载图片-ImageLoader
	 * 
	 * @param imgURL
	 * @param reqWidth
	 * @param reqHeight
	 * @param mImageView
	 * @param mImageLoader
	 */
	public void batchDownload(String imgURL, int reqWidth, int reqHeight,
			ImageView mImageView,
			com.brinotra.imageloader.ImageLoader mImageLoader) {
		if (!TextUtils.isEmpty(imgURL) && !imgURL.equals("null")) {
			// Requested sizes are in dp; the sized URL asks for this screen's pixel size.
			int width = Common.dip2px(reqWidth, context);
			int height = Common.dip2px(reqHeight, context);
			// This overload always passes quality 1.
			String str = Common.getFullImgURL(imgURL, width, height, 1);
			mImageLoader.DisplayImage(str, mImageView);
		} else {
			mImageView.setImageResource(R.drawable.ic_brinotra_head);
		}
	}

	/**
	 * 批量加载图片-ImageLoader
	 * 
	 * @param imgURL
	 * @param reqWidth
	 * @param reqHeight
	 * @param mImageView
	 * @param mImageLoader
	 * @param quality
	 */
	public void batchDownload(String imgURL, int reqWidth, int reqHeight,
			ImageView mImageView,
			com.brinotra.imageloader.ImageLoader mImageLoader, int quality) {
		if (!TextUtils.isEmpty(imgURL) && !imgURL.equals("null")) {
			int width = Common.dip2px(reqWidth, context);
			int height = Common.dip2px(reqHeight, context);
			String str = Common.getFullImgURL(imgURL, width, height, quality);
			mImageLoader.DisplayImage(str, mImageView);
		} else {
			mImageView.setImageResource(R.drawable.ic_brinotra_head);
		}
	}

	/**
	 * 单个下载图片-volley
	 * 
	 * @param mImageView
	 * @param imgURL
	 * @param reqWidth
	 * @param reqHeight
	 * @param quality
	 */
	public void singleDownloadImg(ImageView mImageView, String imgURL,
			int reqWidth, int reqHeight, int quality) {
		if (!TextUtils.isEmpty(imgURL) && !imgURL.equals("null")) {
			int width = Common.dip2px(reqWidth, context);
			int height = Common.dip2px(reqHeight, context);
			String str = Common.getFullImgURL(imgURL, width, height, quality);

			// One loader, request queue and cache are created on first use and reused by later
			// calls.
			if (mSingleImageLoader == null) {
				mSingleImageLoader = getImageLoader();
			}
			com.android.volley.toolbox.ImageLoader imageLoader = mSingleImageLoader;
			// The placeholder is shown both while loading and when the request fails.
			com.android.volley.toolbox.ImageLoader.ImageListener listener = com.android.volley.toolbox.ImageLoader
					.getImageListener(mImageView, R.drawable.ic_brinotra_head,
							R.drawable.ic_brinotra_head);
			// The URL goes through WebAPI.resolve before Volley requests it.
			imageLoader.get(WebAPI.resolve(str), listener);
		} else {
			mImageView.setImageResource(R.drawable.ic_brinotra_head);
		}
	}

	/**
	 * 批量下载图片-volley
	 * 
	 * @param imageLoader
	 * @param mImageView
	 * @param imgURL
	 * @param reqWidth
	 * @param reqHeight
	 * @param quality
	 */
	public void batchDownloadImg(
			com.android.volley.toolbox.ImageLoader imageLoader,
			ImageView mImageView, String imgURL, int reqWidth, int reqHeight,
			int quality) {
		// Unlike singleDownloadImg, the caller supplies the loader, so many views can share one
		// queue and cache.
		if (!TextUtils.isEmpty(imgURL) && !imgURL.equals("null")) {
			int width = Common.dip2px(reqWidth, context);
			int height = Common.dip2px(reqHeight, context);
			String str = Common.getFullImgURL(imgURL, width, height, quality);
			com.android.volley.toolbox.ImageLoader.ImageListener listener = com.android.volley.toolbox.ImageLoader
					.getImageListener(mImageView, R.drawable.ic_brinotra_head,
							R.drawable.ic_brinotra_head);
			imageLoader.get(WebAPI.resolve(str), listener);
		} else {
			mImageView.setImageResource(R.drawable.ic_brinotra_head);
		}
	}

	/** 获取ImageLoader实例 */
	public com.android.volley.toolbox.ImageLoader getImageLoader() {
		// 创建图片请求队列
		RequestQueue requestQueue = Volley.newRequestQueue(context);
		// 创建ImageLoader对象，缓存图片
		com.android.volley.toolbox.ImageLoader imageLoader = new com.android.volley.toolbox.ImageLoader(
				requestQueue, getImageCache());
		// Each call builds a separate queue and cache, so loaders from different calls share no
		// cached bitmaps.
		return imageLoader;
	}

	/** 获取cache */
	private com.android.volley.toolbox.ImageLoader.ImageCache getImageCache() {
		// 通过LruCache来管理图片，最多缓存20张
		final LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(
				20);
		// LruCache's default sizeOf counts every entry as 1, so the limit of 20 is by count, not
		// bytes; putting a 21st bitmap evicts the least recently used.
		com.android.volley.toolbox.ImageLoader.ImageCache imageCache = new com.android.volley.toolbox.ImageLoader.ImageCache() {

			@Override
			public void putBitmap(String key, Bitmap value) {
				lruCache.put(key, value);
			}

			@Override
			public Bitmap getBitmap(String key) {
				return lruCache.get(key);
			}
		};
		return imageCache;
	}

}
