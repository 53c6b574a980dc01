/*
 * Renders the monthly list's JSON rows: each recycled row view shows three string fields of the
 * JSONObject at its position, one with a points suffix, on alternating backgrounds. It reads the
 * list the activity passes in directly, so the activity's clear, add and notifyDataSetChanged
 * calls decide what it shows.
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

public class MonthPointAdapter extends BaseAdapter {

	private Context mContext = null; // 上下文
	/**
	 * Shared with MonthPointListActivity, which clears and refills this same instance.
	 */
	private List<JSONObject> mData = null; // 数据集合
	private int mResId = 0; // 布局文件

	public MonthPointAdapter(Context context, List<JSONObject> arr, int resID) {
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
		ViewHolder mHolder;

		// A recycled view without a holder tag is reinflated as a fresh row, so only views tagged
		// here reach the cast below.
		if (convertView == null || convertView.getTag() == null) {
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(mResId, null);
			mHolder.rowItem = convertView
					.findViewById(R.id.point_monthlist_item_row);
			mHolder.txtMallName = (TextView) convertView
					.findViewById(R.id.point_monthlist_item_mallname);
			mHolder.txtPoint = (TextView) convertView
					.findViewById(R.id.point_monthlist_item_mallpoint);
			mHolder.txtDate = (TextView) convertView
					.findViewById(R.id.point_monthlist_item_date);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// Even positions take table_bg_2 and odd ones table_bg_1, e.g. rows 0 and 2 match and row
		// 1 differs; header views are not counted.
		if ((position % 2) == 0) {
			mHolder.rowItem.setBackgroundResource(R.drawable.table_bg_2);
		} else {
			mHolder.rowItem.setBackgroundResource(R.drawable.table_bg_1);
		}
		JSONObject model = mData.get(position);
		// A missing key makes getString throw; the catch only logs, so later fields keep the text
		// left over from the recycled view.
		try {
			mHolder.txtMallName.setText(model.getString("n")); // 商场名字
			mHolder.txtPoint.setText(model.getString("p") + "积分"); // 积分数
			mHolder.txtDate.setText(model.getString("d")); // 消费时间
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
	}

}
