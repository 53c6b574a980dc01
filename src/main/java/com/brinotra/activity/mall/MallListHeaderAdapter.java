/*
 * Adapter for plain string headers that inflates the given layout on every getView call and
 * ignores convertView. A single header gets the gray background. Otherwise, even positions are red
 * and odd ones gray, so three headers go red, gray, red.
 */
package com.brinotra.activity.mall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.R;

import java.util.ArrayList;
import java.util.List;

public class MallListHeaderAdapter extends BaseAdapter {

	public Context mContext;
	public List<String> mList;
	public int mResID;

	public MallListHeaderAdapter(Context mContext, List<String> dataList,
			int resID) {
		super();
		this.mContext = mContext;
		this.mList = dataList;
		this.mResID = resID;

	}

	/**
	 * Creates the list on first use if it was null. It does not notify the view, so the caller
	 * must refresh the adapter.
	 */
	public void add(String headertitle) {
		if (mList == null) {
			mList = new ArrayList<String>();
		}
		mList.add(headertitle);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated with no parent each time, so recycled views are never reused.
		convertView = LayoutInflater.from(mContext).inflate(mResID, null);
		TextView HeaderText = (TextView) convertView
				.findViewById(R.id.mall_malllist_group_header_title);
		View backgroundView = convertView
				.findViewById(R.id.mall_malllist_group_header_row);
		HeaderText.setText(mList.get(position));
		// With one entry, the alternating colors are skipped and the header is always gray.
		if (mList.size() == 1) {
			backgroundView
					.setBackgroundResource(R.drawable.mall_tablesection_gray_bg);
		} else {
			if (position % 2 == 0) {
				backgroundView
						.setBackgroundResource(R.drawable.mall_tablesection_red_bg);
			} else {
				backgroundView
						.setBackgroundResource(R.drawable.mall_tablesection_gray_bg);
			}
		}
		return convertView;
	}

}
