package com.brinotra.activity.dining;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brinotra.activity.R;

import java.util.List;

/**
 * Rows of the booking time dialog, one "HH:mm" slot each. The row view's tag is the slot text,
 * which the dialog's click handler copies into the time field.
 */
public class ScheduledTimeAdapter extends ArrayAdapter<String> {

	public ScheduledTimeAdapter(Context context, List<String> times) {
		super(context, R.layout.dining_time_item, R.id.dining_time_data, times);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		row.setTag(getItem(position));
		return row;
	}
}
