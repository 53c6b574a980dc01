/*
 * Adapts a list of seat objects for a grid, one cell per seat, reusing cell views that are passed
 * back in. The list is held by reference, so changes the caller makes to it appear after
 * notifyDataSetChanged.
 */
package com.brinotra.activity.movie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Cells of the chosen-seats grid: each seat {"x", "y"} shows as "y排x座".
 */
public class MovieTicketsAdapter extends BaseAdapter {
	private Context mContext;
	private List<JSONObject> mData;

	public MovieTicketsAdapter(Context context, List<JSONObject> seats) {
		mContext = context;
		mData = seats;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.movie_tickets_item, null);
		}
		JSONObject seat = mData.get(position);
		((TextView) convertView.findViewById(R.id.movie_ticket_seat)).setText(seat.optInt("y") + "排" + seat.optInt("x") + "座");
		return convertView;
	}
}
