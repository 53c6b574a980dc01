/*
 * Binds a JSONArray of category objects to list rows, showing each object's "val" text. The
 * constructor's tag picks which id goes on the row's name view: "cid" when tag is 0, otherwise
 * "scid". Row layouts are inflated from the given resource id and reused through a ViewHolder
 * stored as the row view's tag.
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

public class ShopCategoryAdapter extends BaseAdapter {

	public JSONArray jsonArray;;
	public LayoutInflater inflater;

	public int selectPosition = 0;

	public int mResID;

	public Context mContext;

	public int tag;

	/**
	 * resourceID is the row layout; it must contain the shopcategory_item_categoryname and
	 * shopcategory_item_row views that getView looks up.
	 */
	public ShopCategoryAdapter(Context context, JSONArray jsonArray, int resourceID, int tag) {
		this.tag = tag;
		this.mContext = context;
		this.jsonArray = jsonArray;
		this.mResID = resourceID;
		this.inflater = LayoutInflater.from(mContext);
	}

	public void setChecked(int position) {
		this.selectPosition = position;
	}

	@Override
	public int getCount() {
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		try {
			// JSONArray.get throws for an index with no value, so getItem then returns null
			// instead of failing.
			obj = jsonArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public final class ViewHolder {
		public TextView shopcategoryName;
		public View rowitem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder;
		// A recycled view without a holder tag is inflated again rather than cast.
		if (convertView == null || convertView.getTag() == null) {
			viewholder = new ViewHolder();
			convertView = inflater.inflate(mResID, null);
			viewholder.shopcategoryName = (TextView) convertView.findViewById(R.id.shopcategory_item_categoryname);
			viewholder.rowitem = convertView.findViewById(R.id.shopcategory_item_row);
			convertView.setTag(viewholder);

		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}

		try {
			// If the object or one of its keys is missing, the exception is caught and the row
			// keeps whatever text and tag it showed before.
			JSONObject jsonObject = jsonArray.getJSONObject(position);

			String val = jsonObject.getString("val");

			if (tag == 0) {
				String cid = jsonObject.getString("cid");
				// The name view carries the category id in its tag so click handlers can read it
				// from the row.
				viewholder.shopcategoryName.setTag(cid);
			} else {
				String scid = jsonObject.getString("scid");
				viewholder.shopcategoryName.setTag(scid);
			}

			viewholder.shopcategoryName.setText(val);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}
}
