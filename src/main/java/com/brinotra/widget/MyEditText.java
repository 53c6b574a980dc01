package com.brinotra.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An input field that remembers whether a check marked it in error. The error shown with it is
 * cleared as soon as the user edits the text.
 */
public class MyEditText extends EditText {

	private boolean isError;

	public MyEditText(Context context) {
		super(context);
		init();
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (isError) {
					isError = false;
					setError(null, null);
				}
			}
		});
	}

	public void setIsError(boolean isError) {
		this.isError = isError;
	}
}
