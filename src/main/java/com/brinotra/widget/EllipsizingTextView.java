package com.brinotra.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A multi-line text cut with an ellipsis after its last allowed line. getLineCount() tells how
 * many lines the whole text takes at the current width, so a caller can tell whether anything
 * was cut off.
 */
public class EllipsizingTextView extends TextView {

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getLineCount() {
		Layout layout = getLayout();
		if (layout == null || getEllipsize() == null) {
			return super.getLineCount();
		}
		// The shown layout stops at maxLines; measure the whole text instead.
		return new StaticLayout(getText(), getPaint(), layout.getWidth(), Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding()).getLineCount();
	}
}
