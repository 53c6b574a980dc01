/*
 * Shows shop search results from a JSONArray, one row per object, reusing row views through a
 * ViewHolder kept in each view's tag. Each row shows the name "n", the floor and position
 * "f"/"dn", and the distance "dis" formatted by Common.formatDistance, on backgrounds that
 * alternate by position.
 */
package com.brinotra.activity.shop;

import android.content.Context;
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

public class ShopListMapSearchAdapter extends BaseAdapter {
	public Context mContext;
	public int mResId;
	/**
	 * Held by reference; a caller that changes this array must call notifyDataSetChanged to
	 * refresh the list.
	 */
	public JSONArray mData;
	public LayoutInflater inflater;// 视图容器
	
	
	public ShopListMapSearchAdapter(Context context,int resourceID,JSONArray arr){
		this.mContext=context;
		this.mResId=resourceID;
		this.mData=arr;
		inflater = LayoutInflater.from(mContext);// 初始化布局加载器
	}
	
	@Override
	public int getCount() {
		return mData.length();
	}
	@Override
	public Object getItem(int position) {
		Object model=null;
		try {
			model=mData.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return model;
	}
	@Override
	public long getItemId(int position) {
		// Returns 0 for every row, so item ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder = null;
		// A recycled view without a holder is treated like no view, and a fresh row is inflated.
		if (convertView==null||convertView.getTag()==null)
		{
			viewholder=new ViewHolder();
			convertView=inflater.inflate( mResId, null);
			viewholder.rowItem=convertView.findViewById(R.id.commonsearch_item_rowcon);
			viewholder.shopName=(TextView)convertView.findViewById(R.id.commonsearch_item_shopname);
			viewholder.shopAddress=(TextView)convertView.findViewById(R.id.commonsearch_item_address);
 			viewholder.shopDistance=(TextView)convertView.findViewById(R.id.commonsearch_item_distance);
			convertView.setTag(viewholder);
		}
		else
			viewholder=(ViewHolder)convertView.getTag();
		
		// Set on every call, because a recycled row may still carry the other background.
		if (position%2==0)
			viewholder.rowItem.setBackgroundResource(R.drawable.table_bg_2);
		else
			viewholder.rowItem.setBackgroundResource(R.drawable.table_bg_1);
		
		try {
			JSONObject jObj = mData.getJSONObject(position);
			viewholder.shopName.setText(jObj.getString("n"));
			// For example, f "3F" and dn "A12" give "3F/A12".
			String address = jObj.getString("f")+"/"+jObj.getString("dn");
			viewholder.shopAddress.setText(address);
			viewholder.shopDistance.setText( Common.formatDistance(jObj.getInt("dis")));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public final class ViewHolder {
		public View rowItem;
		public TextView shopName;
		public TextView shopAddress;
		public TextView shopDistance;
	}

}
