package com.brinotra.activity.dining;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.R;

import java.util.List;

/**
 * Rows of the booking time dialog, one "HH:mm" slot each. The row view's tag is the slot text,
 * which the dialog's click handler copies into the time field.
 */
public class ScheduledTimeAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mData;

	public ScheduledTimeAdapter(Context context, List<String> times) {
		mContext = context;
		mData = times;
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.dining_time_item, null);
		}
		String time = mData.get(position);
		((TextView) convertView.findViewById(R.id.dining_time_data)).setText(time);
		convertView.setTag(time);
		return convertView;
	}
}
