package com.brinotra.activity.dining;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.R;

import java.util.ArrayList;

/**
 * Cells of the party-size grid: one label ("1".."11", "12 +") per cell.
 */
public class PeopleAdapter extends BaseAdapter {
	private ArrayList<String> mData;
	private Context mContext;

	public PeopleAdapter(ArrayList<String> labels, Context context) {
		mData = labels;
		mContext = context;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.dining_people_number_item, null);
		}
		((TextView) convertView.findViewById(R.id.dining_people_number_data)).setText(mData.get(position));
		return convertView;
	}
}
