package com.brinotra.activity.city;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.R;

import org.json.JSONArray;

/**
 * One cell per city name. Reads the activity's own JSONArray, which it appends to, so the grid
 * follows notifyDataSetChanged. The current city (compared without "市") is shown in red.
 */
public class CityListAdapter extends BaseAdapter {

	private JSONArray cities;
	private LayoutInflater inflater;
	private String currentCity;

	public CityListAdapter(Context context, JSONArray cities, String currentCity) {
		this.cities = cities;
		this.currentCity = currentCity == null ? "" : currentCity.replace("市", "");
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return cities.length();
	}

	@Override
	public Object getItem(int position) {
		return cities.optString(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.city_list_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.city_name);
		String city = cities.optString(position);
		name.setText(city);
		name.setTextColor(city.replace("市", "").equals(currentCity) ? Color.parseColor("#DF380F") : Color.parseColor("#333333"));
		return convertView;
	}
}
