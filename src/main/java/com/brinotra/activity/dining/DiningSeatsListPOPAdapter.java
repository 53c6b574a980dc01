package com.brinotra.activity.dining;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the cuisine (tag 1), sort (tag 2) and filter (tag 3) popups. Each item is
 * {"scid", "val"}; the row text carries the popup tag, read back by the list's click handler.
 * The current cuisine or sort choice (kept in the header text's tag) is shown in red.
 */
public class DiningSeatsListPOPAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray mData;
	private int mTag;

	public DiningSeatsListPOPAdapter(Context context, JSONArray items, int tag) {
		mContext = context;
		mData = items == null ? new JSONArray() : items;
		mTag = tag;
	}

	public int getCount() {
		return mData.length();
	}

	public Object getItem(int position) {
		return mData.optJSONObject(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.dining_seats_pop_item, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.text);
		JSONObject json = mData.optJSONObject(position);
		text.setText(json.optString("val"));
		text.setTag(mTag);
		text.setTextColor(json.optString("scid").equals(getSelected()) ? 0xffdf380f : 0xff333333);
		return convertView;
	}

	// The scid last picked in this popup, or null when nothing was picked yet.
	private String getSelected() {
		if (mContext instanceof DiningSeatsListActivity) {
			DiningSeatsListActivity activity = (DiningSeatsListActivity) mContext;
			TextView header = mTag == 1 ? activity.cuisinesTxt : mTag == 2 ? activity.sequenceTxt : null;
			if (header != null && header.getTag() != null) {
				return header.getTag().toString();
			}
		}
		return null;
	}
}
