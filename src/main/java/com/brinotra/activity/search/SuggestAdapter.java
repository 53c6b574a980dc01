/*
 * Backs SearchActivity's suggestion list in one of two modes chosen by constructor: a List of
 * JSONObject with "name" and "id" fields (tag 1) or a raw JSONArray whose items carry "n" (tag 2).
 * Count, item lookup and row binding all branch on that tag, and getView reuses rows through a
 * ViewHolder stored in the view's tag.
 */
package com.brinotra.activity.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索建议列表适配器
 */
public class SuggestAdapter extends BaseAdapter {

	private List<JSONObject> list;// 数据
	private Context mContext;// 上下文
	private LayoutInflater Inflater;
	private int layoutId;// 布局
	private JSONArray arrData;
	private int tag = 1;// 标示

	// 构造方法
	public SuggestAdapter(Context context, List<JSONObject> list, int layoutId) {
		this.list = list;
		tag = 1;
		this.layoutId = layoutId;
		Inflater = LayoutInflater.from(context);
		mContext = context;
	}

	// 构造方法
	public SuggestAdapter(Context context, JSONArray arrData, int layoutId) {
		// Only the field for the chosen mode is set; the other stays null, so every accessor
		// checks tag first.
		this.tag = 2;
		this.arrData = arrData;
		this.layoutId = layoutId;
		Inflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getCount() {
		return tag == 1 ? list.size() : arrData.length();
	}

	@Override
	public Object getItem(int position) {
		if (tag == 1) {
			return list.get(position);
		} else {
			try {
				// A JSON error returns null instead of throwing.
				return arrData.get(position);
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder mHolder;
		// 第一次初始化
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = Inflater.inflate(layoutId, null);
			mHolder.text = (TextView) convertView.findViewById(R.id.shopcategory_item_categoryname);
			mHolder.rowItem = (LinearLayout) convertView.findViewById(R.id.shopcategory_item_row);
			convertView.setTag(mHolder);
		}

		else {

			mHolder = (ViewHolder) convertView.getTag();
		}

		// 区分奇偶行
		if (position % 2 == 0) {
			mHolder.rowItem.setBackgroundResource(R.drawable.table_bg_2);
		} else {
			mHolder.rowItem.setBackgroundResource(R.drawable.table_bg_1);
		}
		if (tag == 1) {
			JSONObject jsonObject = list.get(position);
			// 设置数据
			try {
				mHolder.text.setText(jsonObject.getString("name"));
				// This tag is the id that SearchActivity.onItemClick reads in dining mode; array
				// rows get no tag.
				mHolder.text.setTag(jsonObject.getString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				JSONObject obj = arrData.getJSONObject(position);
				// 设置数据
				mHolder.text.setText(obj.getString("n"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return convertView;
	}
	// 控件容器
	class ViewHolder {
		TextView text;
		LinearLayout rowItem;
	}
}
