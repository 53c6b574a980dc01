package com.brinotra.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinotra.activity.R;

/**
 * An input field with a clear button that shows while there is text. The field takes the
 * attributes written on the tag (hint, inputType, textSize ...).
 */
public class CleanEditText extends LinearLayout {

	private EditText edit;
	private ImageView clean;

	public CleanEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		edit = new EditText(context, attrs);
		edit.setId(View.NO_ID);
		if (getBackground() != null) {
			// The frame is drawn once, by this view.
			edit.setBackgroundDrawable(null);
			edit.setPadding(0, 0, 0, 0);
		}
		addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		clean = new ImageView(context);
		clean.setImageResource(R.drawable.ic_del);
		clean.setVisibility(View.GONE);
		clean.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				edit.setText("");
			}
		});
		addView(clean, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		edit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				clean.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	public String getText() {
		return edit.getText().toString();
	}

	public void setText(String text) {
		edit.setText(text);
		edit.setSelection(edit.getText().length());
	}
}
