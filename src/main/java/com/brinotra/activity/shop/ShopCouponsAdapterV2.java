/*
 * Displays a List of coupon JSON objects as rows of shop name, dish, floor, distance, description,
 * score and a thumbnail. Rows reuse a ViewHolder kept in the row view's tag. Fields are read with
 * optString/optInt, so missing keys give empty text or 0 rather than exceptions. Tapping a
 * thumbnail passes the image URL stored in its tag to ImageProcessing.viewPhotos.
 */
package com.brinotra.activity.shop;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;

import java.util.List;

import org.json.JSONObject;

public class ShopCouponsAdapterV2 extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

	private ImageLoader mImageLoader;

	private List<JSONObject> list;

	public ShopCouponsAdapterV2(Context context, List<JSONObject> list) {
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// One ImageLoader per adapter, shared by every row's thumbnail download.
		mImageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public final class ViewHolder {
		private ImageView img;
		private TextView shopName;
		private TextView dishName;
		private TextView floor;
		private TextView distance;
		private TextView info;
		private TextView score;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null || convertView.getTag() == null) {
			mViewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.discount_list_item_v2, null);
			mViewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			mViewHolder.shopName = (TextView) convertView.findViewById(R.id.shop_name);
			mViewHolder.dishName = (TextView) convertView.findViewById(R.id.dish_name);
			mViewHolder.floor = (TextView) convertView.findViewById(R.id.floor);
			mViewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
			mViewHolder.info=(TextView) convertView.findViewById(R.id.info);
			mViewHolder.score = (TextView) convertView.findViewById(R.id.score);

			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		JSONObject jsonObject = list.get(position);
		mViewHolder.shopName.setText(jsonObject.optString("sn"));
		mViewHolder.dishName.setText(jsonObject.optString("sc"));
		mViewHolder.floor.setText(jsonObject.optString("f"));
		if(jsonObject.optInt("dis")>0){
			mViewHolder.distance.setVisibility(View.VISIBLE);
		}

		// A distance of exactly 9999 hides the view; any other value is shown with a unit suffix,
		// e.g. 350 becomes "350" plus the suffix. A missing "dis" gives optInt 0, so the view is
		// shown with only the suffix.
		if (jsonObject.optInt("dis") == 9999) {
			mViewHolder.distance.setVisibility(View.GONE);
		} else {
			mViewHolder.distance.setVisibility(View.VISIBLE);
			mViewHolder.distance.setText(jsonObject.optString("dis") + "米");
		}
		mViewHolder.info.setText(jsonObject.optString("n"));
		// Score text is built by Common.getScore from the "s" string, with black color and the
		// sizes 14 and 12.
		mViewHolder.score.setText(Common.getScore(jsonObject.optString("s"), Color.BLACK, 14, 12));

		String img = jsonObject.optString("p");

		if (!TextUtils.isEmpty(img)) {
			// The tag records the URL before the 60×60 download into this view, and the click
			// listener below reads it back.
			mViewHolder.img.setTag(img);
			ImageProcessing.getInstance(context).batchDownload(img, 60, 60, mViewHolder.img, mImageLoader);
		} else {
			mViewHolder.img.setImageResource(R.drawable.ic_brinotra_head);
			// Clearing the tag keeps a recycled row from keeping the previous row's image URL.
			mViewHolder.img.setTag("");
		}
		mViewHolder.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the tag at click time, so it opens whatever URL the row holds at that
				// moment.
				ImageProcessing.getInstance(context).viewPhotos(v.getTag().toString());
			}
		});
		return convertView;
	}
}
