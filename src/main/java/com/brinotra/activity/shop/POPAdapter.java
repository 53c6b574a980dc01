package com.brinotra.activity.shop;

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
 * Rows of a filter panel, one per {cid, val} item. Each row's text view carries the panel tag
 * (0 discount condition, 1 sort order), which the click handler reads back.
 */
public class POPAdapter extends BaseAdapter {

	private JSONArray items;
	private LayoutInflater inflater;
	private int tag;

	public POPAdapter(Context context, JSONArray items, int tag) {
		this.items = items;
		this.tag = tag;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.length();
	}

	@Override
	public Object getItem(int position) {
		return items.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.shop_pop_item, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.text);
		JSONObject item = items.optJSONObject(position);
		text.setText(item == null ? "" : item.optString("val"));
		text.setTag(tag);
		return convertView;
	}
}
