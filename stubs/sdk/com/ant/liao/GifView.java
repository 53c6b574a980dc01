/* Stand-in for the GifView library's GifView: plain, it shows the given drawable still (no GIF
 * decoding or animation). */
package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Sizes itself to the drawable's intrinsic size plus padding, or to the padding alone before
 * setGifImage, and stretches the drawable over the padded area when drawn.
 */
public class GifView extends View {

	private Drawable drawable;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGifImage(int resId) {
		drawable = getResources().getDrawable(resId);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = drawable == null ? 0 : Math.max(drawable.getIntrinsicWidth(), 0);
		int h = drawable == null ? 0 : Math.max(drawable.getIntrinsicHeight(), 0);
		setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable != null) {
			drawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
					getHeight() - getPaddingBottom());
			drawable.draw(canvas);
		}
	}
}
