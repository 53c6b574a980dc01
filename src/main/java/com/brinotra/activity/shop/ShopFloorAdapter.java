/*
 * Shows a JSON array of floor records in a list. Each row is inflated from a layout resource
 * chosen by the caller, and its name and tag text views are filled from each object's "Name" and
 * "Tag" keys. Inflated rows keep their looked-up views in a ViewHolder stored as the view's tag,
 * so a recycled row skips the lookups.
 */
package com.brinotra.activity.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopFloorAdapter extends BaseAdapter
{
	public LayoutInflater inflater;
	public JSONArray mData;
	public Context mContext;
	public int mResID;

	public ShopFloorAdapter(Context context, JSONArray arr,int resID)
	{
		mContext = context;
		mData = arr;
		mResID = resID;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount()
	{
		return mData.length();
	}

	@Override
	public Object getItem(int position)
	{
		Object obj = null;
		try
		{
			// When the index has no value, JSONArray.get throws, and the exception is logged and
			// null is returned.
			obj = mData.get(position);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewholder;
		// A recycled view that carries no holder tag is treated like a new one and inflated again.
		if (convertView == null || convertView.getTag() == null)
		{
			viewholder = new ViewHolder();
			convertView = inflater.inflate(mResID, null);
			viewholder.floorName = (TextView) convertView.findViewById(R.id.shopfloor_name);
			viewholder.tag = (TextView) convertView.findViewById(R.id.shopfloor_tag);
			viewholder.itemRow = convertView.findViewById(R.id.shopfloor_item_row);
			convertView.setTag(viewholder);
		}
		else
		{
			viewholder = (ViewHolder) convertView.getTag();
		}
		JSONObject jObj;
		try
		{
			jObj = mData.getJSONObject(position);
			viewholder.floorName.setText(jObj.getString("Name"));
			viewholder.tag.setText(jObj.getString("Tag"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return convertView;
	}
	
	/** 
	 * 存放列表项控件句柄 
	 */
	public final class ViewHolder{
		public TextView floorName;
		public TextView tag;
		public View itemRow;
	}
}
