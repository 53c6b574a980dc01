/*
 * Binds each feedback JSON object to a two-part row: a mall block built from the "qt" and "q"
 * fields and a user block built from the "at" and "a" fields, each with its own avatar. The rows
 * come from the same list object the activity appends to. setInfo supplies a record count and two
 * avatar URLs that apply to every row, and the activity calls it before notifyDataSetChanged. Row
 * views are reused through ViewHolder tags.
 */
package com.brinotra.activity.mall;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;

import java.util.List;

import org.json.JSONObject;

public class MallQAAdapter extends BaseAdapter {

	/**
	 * The caller's list is stored as given, so rows the activity adds show up after
	 * notifyDataSetChanged.
	 */
	public List<JSONObject> mData;

	public Context mContext;

	/**
	 * Overwritten on every getView call, so it only ever refers to the holder of the row currently
	 * being bound.
	 */
	ViewHolder mHolder = null;
	public int mResId;

	public ListView mListView;

	public LayoutInflater inflater;

	public ImageLoader mImageLoader;

	public int count;
	public String mall_url;
	public String my_url;
	
	public MallQAAdapter(Context context, int resourceID, List<JSONObject> arr, ListView listView) {
		mContext = context;
		mResId = resourceID;
		mData = arr;
		mListView = listView;

		inflater = LayoutInflater.from(mContext);
		mImageLoader = new ImageLoader(context);

	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Values shared by every row: count chooses the layout in getView, and the two URLs feed both
	 * avatar images.
	 */
	public void setInfo(int count, String mall_url, String my_url) {
		this.count = count;
		this.mall_url = mall_url;
		this.my_url = my_url;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view without a holder tag is treated like a missing view and inflated again.
		if (convertView == null || convertView.getTag() == null) {
			mHolder = new ViewHolder();
			convertView = inflater.inflate(mResId, null);
			mHolder.mall_time = (TextView) convertView.findViewById(R.id.mall_time);
			mHolder.mall_info = (TextView) convertView.findViewById(R.id.mall_info);
			mHolder.my_time = (TextView) convertView.findViewById(R.id.my_time);
			mHolder.my_info = (TextView) convertView.findViewById(R.id.my_info);
			mHolder.mall_img = (ImageView) convertView.findViewById(R.id.mall_img);
			mHolder.my_img = (ImageView) convertView.findViewById(R.id.my_img);
			mHolder.mall_lin = (LinearLayout) convertView.findViewById(R.id.mall_lin);
			mHolder.my_lin = (LinearLayout) convertView.findViewById(R.id.my_lin);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		final JSONObject jsonObject = mData.get(position);
		// 记录数为0，只显示商场应对语句
		if (count == 0) {
			// With count 0, the user block is hidden and only the mall block's time is filled in.
			mHolder.mall_time.setText(com.brinotra.util.Common.formatDateTime(jsonObject.optString("qt"),"MM-dd HH:mm"));
			mHolder.mall_lin.setVisibility(View.VISIBLE);
			mHolder.my_lin.setVisibility(View.GONE);
		} else {
			//记录数不为0，商场应对语句和粉丝的反馈都显示
			mHolder.mall_time.setText(com.brinotra.util.Common.formatDateTime(jsonObject.optString("qt"),"MM-dd HH:mm"));
			final String question = jsonObject.optString("q");
			mHolder.mall_info.setText(question);
			// Each block is hidden when its text is empty; for example, a question with no answer
			// yet shows only the mall block.
			if (TextUtils.isEmpty(question)) {
				mHolder.mall_lin.setVisibility(View.GONE);
			} else {
				mHolder.mall_lin.setVisibility(View.VISIBLE);
			}
			mHolder.my_time.setText(com.brinotra.util.Common.formatDateTime(jsonObject.optString("at"),"MM-dd HH:mm"));
			final String answer = jsonObject.optString("a");
			mHolder.my_info.setText(answer);
			if (TextUtils.isEmpty(answer)) {
				mHolder.my_lin.setVisibility(View.GONE);
			} else {
				mHolder.my_lin.setVisibility(View.VISIBLE);
			}
		}
		// Both avatars are requested at 40 by 40 on every bind, and every row uses the same two
		// URLs.
		ImageProcessing.getInstance(mContext).batchDownload(mall_url, 40, 40, mHolder.mall_img, mImageLoader);
		ImageProcessing.getInstance(mContext).batchDownload(my_url, 40, 40, mHolder.my_img, mImageLoader);
		return convertView;
	}

	/**
	 * 
	 * 自定义控件集合
	 * 
	 */
	public final class ViewHolder {
		private ImageView mall_img;
		private LinearLayout mall_lin;
		private TextView mall_time;
		private TextView mall_info;
		private ImageView my_img;
		private LinearLayout my_lin;
		private TextView my_time;
		private TextView my_info;
	}

}
