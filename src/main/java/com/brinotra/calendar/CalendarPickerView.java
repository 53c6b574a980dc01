/*
 * Draws a month grid of 42 day cells under a header row and a weekday row, all built once in the
 * constructor. update repaints every cell from the shown month, the selection and the min/max
 * limits. init must run before use, and each tap on an arrow or an enabled day changes state and
 * calls update again. An enabled cell carries its own Calendar as the tag, which is how onClick
 * knows the day tapped.
 */
package com.brinotra.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A one-month calendar with arrows to the previous and next month. Days from minDate to maxDate
 * (whole days, both included) can be tapped; a tap selects the day and tells the listener.
 */
public class CalendarPickerView extends LinearLayout implements View.OnClickListener {

	public interface OnDateSelectedListener {
		void onDateSelected(Date date);
	}

	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	private final SimpleDateFormat titleFormat = new SimpleDateFormat("yyyy年M月");
	private TextView prev, title, next;
	/**
	 * Six rows of seven cover every month: at most six leading days plus 31 days fill 37 cells.
	 */
	private TextView[] cells = new TextView[42];
	/** First day of the month shown. */
	private Calendar month = Calendar.getInstance();
	private Calendar selected, min, max;
	private OnDateSelectedListener listener;

	public CalendarPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout bar = row();
		prev = cell(bar, "<");
		title = cell(bar, "");
		next = cell(bar, ">");
		((LayoutParams) title.getLayoutParams()).weight = 5;
		prev.setOnClickListener(this);
		next.setOnClickListener(this);
		LinearLayout week = row();
		for (String w : WEEK) {
			cell(week, w).setTextColor(Color.GRAY);
		}
		for (int i = 0; i < cells.length; i++) {
			// Every seventh cell opens a new row; the others go into the row just added, the last
			// child.
			LinearLayout r = i % 7 == 0 ? row() : (LinearLayout) getChildAt(getChildCount() - 1);
			cells[i] = cell(r, "");
			cells[i].setOnClickListener(this);
		}
	}

	public void init(Date selectedDate, Date minDate, Date maxDate) {
		Logr.d("init: selected %s, min %s, max %s", selectedDate, minDate, maxDate);
		// All three dates are cut to midnight so whole-day comparisons with grid cells work; a
		// null date throws here.
		selected = day(selectedDate);
		min = day(minDate);
		max = day(maxDate);
		month = (Calendar) selected.clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		update();
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v == prev || v == next) {
			// The shown month stays on day 1, so adding months never spills over from a long
			// month.
			month.add(Calendar.MONTH, v == prev ? -1 : 1);
			update();
		} else if (v.getTag() != null) {
			selected = (Calendar) v.getTag();
			Logr.d("selected %s", selected.getTime());
			update();
			if (listener != null) {
				listener.onDateSelected(selected.getTime());
			}
		}
	}

	private void update() {
		title.setText(titleFormat.format(month.getTime()));
		Calendar first = (Calendar) month.clone();
		first.add(Calendar.DAY_OF_MONTH, -1);
		// The previous month is allowed while its last day is not before min.
		prev.setEnabled(min == null || !first.before(min));
		Calendar last = (Calendar) month.clone();
		last.add(Calendar.MONTH, 1);
		// The next month is allowed while its first day is not after max.
		next.setEnabled(max == null || !last.after(max));
		Calendar c = (Calendar) month.clone();
		// DAY_OF_WEEK counts Sunday as 1, like WEEK; a month starting on a Wednesday (4) begins
		// the grid 3 days earlier, on the Sunday.
		c.add(Calendar.DAY_OF_MONTH, 1 - month.get(Calendar.DAY_OF_WEEK));
		for (TextView cell : cells) {
			boolean inMonth = c.get(Calendar.MONTH) == month.get(Calendar.MONTH);
			boolean enabled = inMonth && (min == null || !c.before(min)) && (max == null || !c.after(max));
			boolean isSelected = inMonth && c.equals(selected);
			cell.setText(inMonth ? String.valueOf(c.get(Calendar.DAY_OF_MONTH)) : "");
			// The tag is a clone because c keeps moving; days outside the month or the limits get
			// no tag and ignore taps.
			cell.setTag(enabled ? c.clone() : null);
			cell.setTextColor(isSelected ? Color.WHITE : enabled ? Color.BLACK : Color.LTGRAY);
			cell.setBackgroundColor(isSelected ? Color.parseColor("#E83E3E") : Color.TRANSPARENT);
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/** The date's day, at midnight. */
	private static Calendar day(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private LinearLayout row() {
		LinearLayout r = new LinearLayout(getContext());
		addView(r, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return r;
	}

	private TextView cell(LinearLayout r, String text) {
		TextView t = new TextView(getContext());
		t.setText(text);
		t.setGravity(Gravity.CENTER);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		t.setPadding(0, pad, 0, pad);
		r.addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return t;
	}
}
