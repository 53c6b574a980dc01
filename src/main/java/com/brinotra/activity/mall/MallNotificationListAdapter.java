/*
 * Adapts the activity's JSON array of notices to list rows, reading the array's length and items
 * on each call, so items appended later show after a data-set-changed notice. Each row shows the
 * item's "n" and "t" strings on alternating backgrounds and reuses views through a holder kept in
 * the row's tag.
 */
package com.brinotra.activity.mall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.util.AsyncImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallNotificationListAdapter extends BaseAdapter{
	
	private Context mContext;
	private LayoutInflater mInflater;
	private JSONArray mData;
	private int mResID;
	private AbsListView mListView;
	private AsyncImageLoader mLoader;
	
	public MallNotificationListAdapter(Context context, JSONArray arr, int resID, AbsListView listView){
		mContext=context;
		mData=arr;
		mResID=resID;
		mInflater = LayoutInflater.from(mContext);//动态加载  
		mListView = listView;
		mLoader = new AsyncImageLoader();
	}
	
	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the index holds no JSON object; the error is only printed.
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
		// Every row reports id 0, so the activity's click handler works from the position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder mViewHolder;
		
		// A recycled view without a holder tag is inflated afresh, so a tagless view is never cast
		// to ViewHolder.
		if (convertView == null || convertView.getTag() == null) {
			mViewHolder = new ViewHolder();
			convertView = mInflater.inflate(mResID, null);
			mViewHolder.txtTitle = (TextView) convertView.findViewById(R.id.mallnotification_title);
			mViewHolder.txtTime = (TextView) convertView.findViewById(R.id.mallnotification_time);
			mViewHolder.row = convertView.findViewById(R.id.row);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Even positions (0, 2, ...) get one background and odd ones the other; it is set on every
		// call because recycled rows keep their last background.
		if (position%2==0) {
			mViewHolder.row.setBackgroundResource(R.drawable.table_bg_2);
		}else{
			mViewHolder.row.setBackgroundResource(R.drawable.table_bg_1);
		}
		
		// If a key is missing, the row keeps the text left from its last use; the error is only
		// printed.
		try {
			JSONObject model = mData.getJSONObject(position);
			mViewHolder.txtTitle.setText(model.getString("n"));
			mViewHolder.txtTime.setText(model.getString("t"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	public class ViewHolder {
		public TextView txtTitle;
		public TextView txtTime;
		public View row;
	}
}
