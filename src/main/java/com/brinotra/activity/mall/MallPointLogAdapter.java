/*
 * Binds each JSON object in a points-record array to one list row, showing type, name, date and a
 * signed point amount. The adapter keeps the array it was given, and the count follows that
 * array's length. Rows the activity appends therefore appear after notifyDataSetChanged. Each
 * row's views are found once and cached in a ViewHolder stored as the view's tag.
 */
package com.brinotra.activity.mall;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.util.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分记录列表数据适配器
 * 实现ListView数据填充
 * 
 */
public class MallPointLogAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The same array instance the constructor received; the owning activity appends to it.
	 */
	private JSONArray mData;//数据
	private Context mContext;
	private int mResID;
	
	public MallPointLogAdapter(Context context, JSONArray arr, int resID) {
		mContext = context;
		mData = arr;
		mResID = resID;
		mInflater = LayoutInflater.from(context);
	}

	public class ViewHolder {
		public TextView txtType,txtName,txtTime,txtPoint;
		public View row;
	}

	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null after logging if the position holds no JSON object.
		JSONObject jsonObject = null;
		try {
			jsonObject = mData.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;

		// A recycled view without a holder tag is treated like a new one and inflated again.
		if (convertView == null || convertView.getTag() == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(mResID, null);
			mHolder.txtType = ((TextView) convertView
					.findViewById(R.id.pointlog_item_type));
			mHolder.txtName = ((TextView) convertView
					.findViewById(R.id.name));
			mHolder.txtTime = ((TextView) convertView
					.findViewById(R.id.time));
			mHolder.txtPoint = ((TextView) convertView
					.findViewById(R.id.point));
			mHolder.row = convertView
					.findViewById(R.id.pointlog_row);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// Even and odd positions use different backgrounds, so the rows alternate.
		if(position%2==0){
			mHolder.row.setBackgroundResource(R.drawable.table_bg_2);
		}else{
			mHolder.row.setBackgroundResource(R.drawable.table_bg_1);
		}
		
		try {
			JSONObject model = mData.getJSONObject(position);

			mHolder.txtType.setText(model.getString("t"));
			mHolder.txtName.setText(model.getString("n"));
			mHolder.txtTime.setText(Common.formatDateTime(model.getString("d"), "yyyy-MM-dd"));
			
			// The sign of p picks the style: 20 shows as "+20积分" in green, -15 as "-15积分" in red,
			// and 0 falls into the red branch as "-0积分".
			int type = model.getInt("p");
			if(type>0){
				mHolder.txtType.setBackgroundResource(R.drawable.tag_discountlist_item_discountinfo_green);
				mHolder.txtPoint.setText("+"+model.getString("p")+"积分");
				mHolder.txtPoint.setTextColor(Color.parseColor("#85b200"));
			}else{
				mHolder.txtType.setBackgroundResource(R.drawable.tag_discountlist_item_discountinfo_red);
				// 扣减积分为负数，只显示其绝对值
				mHolder.txtPoint.setText("-"+Math.abs(type)+"积分");
				mHolder.txtPoint.setTextColor(Color.parseColor("#ff4c4c"));
			}
		} catch (JSONException e) {
			// A missing key stops binding at that field, and the row is still returned.
			e.printStackTrace();
		}
		return convertView;
	}
}
