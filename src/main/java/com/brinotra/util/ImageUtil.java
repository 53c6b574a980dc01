/*
 * Fetches images over HTTP through WebAPI.resolve and reshapes bitmaps: it rounds corners with a
 * SRC_IN mask, crops a centre square into a circle, and decodes local files near a target size.
 * Every method passes a null bitmap on as null, so a failed download flows through the URL
 * variants without exceptions.
 */
package com.brinotra.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具:下载、缩放、圆角。下载方法会阻塞,只能在工作线程调用;失败时返回 null。
 */
public class ImageUtil {

	public static Bitmap getBitmapFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(WebAPI.resolve(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// For HTTP error codes, getInputStream throws, and the catch below turns that into
			// null.
			InputStream in = conn.getInputStream();
			try {
				// decodeStream itself returns null for data that is not an image.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Always a BitmapDrawable (or null), since callers cast it. */
	public static Drawable getDrawableFromUrl(String url) {
		Bitmap bitmap = getBitmapFromUrl(url);
		return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	public static Bitmap getRoundBitmapFromUrl(String url, int pixels) {
		return toRoundCorner(getBitmapFromUrl(url), pixels);
	}

	/** Cuts the centre square and makes it round (avatars). */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size);
		// A radius of half the side turns the square into a circle. For a 300x200 bitmap, the
		// 200x200 crop starts at x 50, y 0.
		return toRoundCorner(square, size / 2);
	}

	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				pixels, pixels, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, so the
		// corners stay transparent in the ARGB_8888 output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/** Decodes a local image so that it fits within maxWidth x maxHeight. */
	public static Bitmap createBitmapFromPath(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// The sample size doubles while the next halving still meets both limits, so the decoded
		// image is never smaller than the target. Example: 4000x3000 into 1000x1000 stops at
		// sample 2, since 3000 / 4 = 750 < 1000. That decodes 2000x1500, which the scale of 0.5
		// below turns into 1000x750.
		while (opts.outWidth / (sample * 2) >= maxWidth
				&& opts.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min((float) maxWidth / bitmap.getWidth(),
				(float) maxHeight / bitmap.getHeight());
		// Images already within the limits are returned as decoded and never enlarged.
		if (scale >= 1) {
			return bitmap;
		}
		// Math.max keeps each side at least 1 pixel for very thin images.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
				Math.max(1, (int) (bitmap.getHeight() * scale)), true);
	}
}
