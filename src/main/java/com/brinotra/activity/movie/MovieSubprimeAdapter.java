/*
 * Binds show-time JSON objects to table rows with the start time in a bundled mono font, the
 * expected end time, the type, the "h" value, the price and the seat state. A row's text colours
 * follow the "b" state first and then the "s" seat state, so the seat state wins. Rows alternate
 * between two backgrounds by position.
 */
package com.brinotra.activity.movie;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.util.Common;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieSubprimeAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater mInflater;
	private List<JSONObject> list;
	
	public MovieSubprimeAdapter(Context context, List<JSONObject> list) {
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public Object getItem(int location) {
		return list.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder mViewHolder = null;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.movie_subprime_item, null);
			mViewHolder.time = (TextView)convertView.findViewById(R.id.time);
			mViewHolder.type = (TextView)convertView.findViewById(R.id.type);
			mViewHolder.price = (TextView)convertView.findViewById(R.id.price);
			mViewHolder.exit = (TextView)convertView.findViewById(R.id.exit);
			mViewHolder.number = (TextView)convertView.findViewById(R.id.number);
			mViewHolder.over = (TextView)convertView.findViewById(R.id.over);
			mViewHolder.item = (LinearLayout)convertView.findViewById(R.id.item);
			convertView.setTag(mViewHolder);
		}else {
			mViewHolder = (ViewHolder)convertView.getTag();
		}
		JSONObject jobj = list.get(position);
		try {
			
			String time = jobj.getString("st");
			String endTime = jobj.getString("et");
			// Common.formatDateTime reduces both the start and the end to HH:mm.
			setFont(mViewHolder.time, Common.formatDateTime(time, "HH:mm"));
			mViewHolder.exit.setText("预计" + Common.formatDateTime(endTime, "HH:mm") + "散场");
			mViewHolder.type.setText(jobj.getString("l") + " " + jobj.getString("v"));
			mViewHolder.number.setText(jobj.getString("h"));
			// The price text gets a ￥ prefix, while the tag keeps the bare value.
			mViewHolder.price.setText("￥" + jobj.getString("p"));
			// Reset on every bind because a sold-out row hides the price and its view may be
			// recycled.
			mViewHolder.price.setVisibility(View.VISIBLE);
			mViewHolder.price.setTag(jobj.getString("p"));
			
			int state = jobj.getInt("b");
			// A "b" of 1 draws the time and type in black and 0 in gray; any other value keeps the
			// recycled row's colours.
			if (state == 1) {
				mViewHolder.time.setTextColor(Color.BLACK);
				mViewHolder.type.setTextColor(Color.BLACK);
			}else if (state == 0) {
				mViewHolder.time.setTextColor(Color.GRAY);
				mViewHolder.type.setTextColor(Color.GRAY);
			}
			// The seat state overrides the "b" colours: 1 shows 充足 (plenty) and 2 shows 少量 (few),
			// both in black, and 0 shows 已售完 (sold out) in gray with the price hidden.
			int s = jobj.getInt("s");
			mViewHolder.over.setTag(s);
			if (s == 1) {
				mViewHolder.over.setText("充足");
				mViewHolder.time.setTextColor(Color.BLACK);
				mViewHolder.type.setTextColor(Color.BLACK);
			}else if (s == 2) {
				mViewHolder.over.setText("少量");
				mViewHolder.time.setTextColor(Color.BLACK);
				mViewHolder.type.setTextColor(Color.BLACK);
			}else if (s == 0) {
				mViewHolder.over.setText("已售完");
				mViewHolder.time.setTextColor(Color.GRAY);
				mViewHolder.type.setTextColor(Color.GRAY);
				mViewHolder.price.setVisibility(View.GONE);
			}
			// The whole JSON object is tagged on the item, so a click handler can read the full
			// show from the view.
			mViewHolder.item.setTag(jobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Even positions use table_bg_2 and odd ones table_bg_1; this runs outside the try, so the
		// striping holds even when parsing fails.
		if (position % 2 == 0) {
			mViewHolder.item.setBackgroundResource(R.drawable.table_bg_2);
		}else {
			mViewHolder.item.setBackgroundResource(R.drawable.table_bg_1);
		}
		
		return convertView;
	}
	
	/**
	 * The text is set before the font is loaded, so a missing asset only leaves the default
	 * typeface; the asset is loaded again on each call.
	 */
	private void setFont(TextView text, String str){
		text.setText(str);
		try {
			Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "mono_font.ttf");
			text.setTypeface(fontFace);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class ViewHolder{
		TextView time, type, price, exit, number, over;
		LinearLayout item;
	}

}
