/*
 * Binds a list of JSON rows to recycled row views: each row shows four string fields read from the
 * JSONObject at its position, two of them with a fixed suffix, over alternating background
 * drawables. The constructor stores the caller's list reference, so the caller changes the rows by
 * editing that list and then calling notifyDataSetChanged.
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

import org.json.JSONException;
import org.json.JSONObject;

public class DayPointListAdapter extends BaseAdapter {

	private Context mContext = null; // 上下文
	/**
	 * The same list instance the activity fills; getCount and getView read it directly on every
	 * call.
	 */
	private List<JSONObject> mData = null; // 数据集合
	private int mResId = 0; // 布局文件

	public DayPointListAdapter(Context context, List<JSONObject> arr, int resID) {
		mContext = context;
		mData = arr;
		mResId = resID;
	}

	/**
	 * 获取条目数据的数量
	 */
	@Override
	public int getCount() {
		return mData.size();
	}

	/**
	 * 获取当前指定位置的条目的数据
	 */
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * 获取id
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 获取每一条条目内容
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;

		// A recycled view that has no holder tag is treated like a missing one and a fresh row is
		// inflated, so the cast in the else branch only ever sees views that this method tagged.
		if (convertView == null || convertView.getTag() == null) {
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(mResId, null);
			mHolder.rowItem = convertView
					.findViewById(R.id.point_daydetailsofmall_row);
			mHolder.txtMallName = (TextView) convertView
					.findViewById(R.id.point_daydetailsofmall_mallname);
			mHolder.txtPoint = (TextView) convertView
					.findViewById(R.id.point_daydetailsofmall_mallpoint);
			mHolder.txtDate = (TextView) convertView
					.findViewById(R.id.point_daydetailsofmall_date);
			mHolder.txtPrice = (TextView) convertView
					.findViewById(R.id.point_daydetailsofmall_pricedesc);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// Even positions get table_bg_2 and odd ones table_bg_1, so positions 0 and 2 share one
		// drawable and 1 uses the other; positions count adapter rows only, not the list's header
		// view.
		if ((position % 2) == 0) {
			mHolder.rowItem.setBackgroundResource(R.drawable.table_bg_2);
		} else {
			mHolder.rowItem.setBackgroundResource(R.drawable.table_bg_1);
		}
		JSONObject model = mData.get(position);
		// getString throws when a key is absent, and the catch only logs, so the fields after the
		// missing key keep whatever text the recycled view showed before.
		try {
			mHolder.txtMallName.setText(model.getString("g")); // 商场名字
			mHolder.txtPoint
					.setText(model.getString("p") + "积分"); // 积分数
			mHolder.txtDate.setText(model.getString("d")); // 消费时间
			mHolder.txtPrice.setText(model.getString("m") + "元"); // 消费金额
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class ViewHolder {
		public View rowItem;
		public TextView txtMallName;
		public TextView txtPoint;
		public TextView txtDate;
		public TextView txtPrice;
	}

}
