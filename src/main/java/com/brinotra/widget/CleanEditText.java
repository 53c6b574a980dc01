package com.brinotra.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;

/**
 * An input field with a clear button that shows while there is text. The field takes the
 * attributes written on the tag (hint, inputType, textSize ...).
 */
public class CleanEditText extends LinearLayout {

	private EditText edit;
	private ImageView clean;
	private TextView cleanWord;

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
		// The word 清除 lies on the button's picture; taps on it reach the button.
		FrameLayout cleanBox = new FrameLayout(context);
		cleanBox.addView(clean);
		cleanWord = new TextView(context);
		cleanWord.setText("清除");
		cleanWord.setTextColor(0xFFFFFFFF);
		cleanWord.setVisibility(View.GONE);
		cleanBox.addView(cleanWord, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		addView(cleanBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		edit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				clean.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				cleanWord.setVisibility(clean.getVisibility());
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
