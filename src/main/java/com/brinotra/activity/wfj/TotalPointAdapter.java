/*
 * Shows a list of JSON objects as rows with a mall name and its point total, reusing inflated rows
 * through a ViewHolder kept in each view's tag. setCurrentMall chooses whether the first row is
 * highlighted as the current mall.
 */
package com.brinotra.activity.wfj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.R;

import java.util.List;

import org.json.JSONObject;

public class TotalPointAdapter extends BaseAdapter {
	private Context mContext;
	private int mResId;
	private List<JSONObject> mData;
	
	private int isCurrentMall = 0;

	public TotalPointAdapter(Context context, List<JSONObject> arr,
			int resID) {
		mContext = context;
		mData = arr;
		mResId = resID;
	}

	public void setCurrentMall(int isCurrent)
	{
		isCurrentMall = isCurrent;
	}
	
	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	class ViewHolder {
		public View rowItem;
		public TextView txtMallName, txtPoint;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// A recycled view without a tag has no holder to reuse, so it is inflated afresh.
		if (convertView == null || convertView.getTag() == null) {
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext)
					.inflate(mResId, null);
			mHolder.rowItem = convertView.findViewById(R.id.point_totallist_item_row);
			mHolder.txtMallName = (TextView) convertView.findViewById(R.id.point_totallist_item_mallname);
			mHolder.txtPoint = (TextView)convertView.findViewById(R.id.point_totallist_item_mallpoint);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// Even positions get table_bg_2 and odd ones table_bg_1, which gives alternating stripes.
		if (position % 2 == 0) {
			mHolder.rowItem
					.setBackgroundResource(R.drawable.table_bg_2);
		} else {
			mHolder.rowItem
					.setBackgroundResource(R.drawable.table_bg_1);
		}
		try
		{
			JSONObject model = mData.get(position);
		
			if(position==0&&isCurrentMall==1)
			{
				mHolder.txtMallName.setBackgroundColor(0xffff0000);
			}
			else
			{
				// Clearing is needed because a recycled row once shown at position 0 would
				// otherwise keep its red fill.
				mHolder.txtMallName.setBackgroundResource(0);
			}
			
			// A missing "n" or "p" key throws; the trace is printed and the row keeps its previous
			// text.
			mHolder.txtMallName.setText(model.getString("n"));
			mHolder.txtPoint.setText(model.getString("p")+"积分");
		
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return convertView;
	}
}
