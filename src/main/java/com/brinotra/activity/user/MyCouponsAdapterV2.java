/*
 * Binds coupon JSON objects to list rows and reuses row views through a ViewHolder kept in each
 * row's tag. Each row shows a name built from sn and mn, the n text, the et expiry date and a
 * thumbnail from p. setType chooses between the current style and the old style, and in the old
 * style st picks a used or expired mark. The list is held by reference, so the owning activity
 * adds items to it and then calls notifyDataSetChanged.
 */
package com.brinotra.activity.user;

import android.content.Context;
import android.graphics.Color;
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

import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponsAdapterV2 extends BaseAdapter {

	public LayoutInflater inflater;
	private ImageLoader mImageLoader;
	public Context mContext;
	public List<JSONObject> list;
	private String type = "1";

	public MyCouponsAdapterV2(Context context, List<JSONObject> listData) {
		mContext = context;
		list = listData;
		inflater = LayoutInflater.from(mContext);
		mImageLoader = new ImageLoader(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The position also serves as the item id.
	 */
	public long getItemId(int position) {
		return position;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// A recycled view that has no ViewHolder tag is not reused, and a fresh row is inflated
		// instead.
		if (convertView == null || convertView.getTag() == null) {
			mViewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.my_mycoupons_item_v2, null);
			mViewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			mViewHolder.rightImg = (ImageView) convertView
					.findViewById(R.id.right);
			mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
			mViewHolder.info = (TextView) convertView.findViewById(R.id.info);
			mViewHolder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			JSONObject model = list.get(position);
			mViewHolder.name.setText(model.getString("sn") + "("
					+ model.getString("mn") + ")");
			mViewHolder.info.setText(model.getString("n"));
			String et = Common.formatDateTime(model.getString("et"),
					"yyyy/MM/dd HH:mm:ss");
			mViewHolder.time.setText("有效期至:" + et);
			// In old-coupon rows, st -1 shows ic_use and st 0 shows ic_exp; any other st sets no
			// image in this branch.
			if (type.equals("2")) {
				mViewHolder.info.setTextColor(Color.parseColor("#666666"));
				int st = model.optInt("st");
				if (st == -1) {
					mViewHolder.rightImg.setImageResource(R.drawable.ic_use);
				} else if (st == 0) {
					mViewHolder.rightImg.setImageResource(R.drawable.ic_exp);
				}
			} else {
				mViewHolder.info.setTextColor(Color.parseColor("#DF380F"));
				mViewHolder.rightImg.setImageResource(R.drawable.right_style);
			}

			String imgURL = model.getString("p");
			// The URL is stored in the tag so the click listener below can open it, and it is set
			// even when there is no image.
			mViewHolder.img.setTag(imgURL);
			// An empty value, or the literal text "null" that getString returns for a JSON null,
			// falls back to the default head image.
			if (imgURL != null && !"".equals(imgURL)
					&& !"null".equals(imgURL)) {
				// The thumbnail is requested with size arguments 60 and 60 and loaded into this
				// row's image view.
				ImageProcessing.getInstance(mContext).batchDownload(imgURL, 60,
						60, mViewHolder.img, mImageLoader);
			} else {
				mViewHolder.img.setImageResource(R.drawable.ic_brinotra_head);
			}
			mViewHolder.img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImageProcessing.getInstance(mContext).viewPhotos(v.getTag().toString());
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView name;
		public TextView info;
		public TextView time;
		public ImageView img;
		public ImageView rightImg;
	}
}
