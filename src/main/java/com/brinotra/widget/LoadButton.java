package com.brinotra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A submit button that shows a busy text and takes no taps while its request runs.
 */
public class LoadButton extends Button {

	private CharSequence text;
	private boolean loading;

	public LoadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * true just before a request: disables the button and shows "请稍候..."; false when the reply
	 * came: restores the text and enables it again.
	 */
	public void isLoad(boolean load) {
		if (load == loading) {
			return;
		}
		loading = load;
		if (load) {
			text = getText();
			setText("请稍候...");
			setEnabled(false);
		} else {
			setText(text);
			setEnabled(true);
		}
	}
}
