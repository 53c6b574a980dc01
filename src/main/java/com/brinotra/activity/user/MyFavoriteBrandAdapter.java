/*
 * Binds favorite brand rows, each with a name from "bn" and a logo from "bl" loaded through
 * AsyncImageLoader. Each logo ImageView is tagged with the full URL and raw path joined by "&&".
 * The load callback looks that tag up in the ListView, so a row recycled for another brand does
 * not get the wrong logo. Clicking a logo opens the raw path through ImageProcessing.
 */
package com.brinotra.activity.user;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.util.AsyncImageLoader;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoriteBrandAdapter extends BaseAdapter {

	private Context mContext;
	private List<JSONObject> mData;
	private int mResID;
	/**
	 * One loader per adapter, and the activity builds a new adapter on every reload.
	 */
	private AsyncImageLoader mImageLoader;
	/**
	 * Searched by tag in the image callback to find the row that still shows this logo.
	 */
	private ListView mListView;

	public MyFavoriteBrandAdapter(Context _context, List<JSONObject> arr,
			int resID, ListView listView) {
		this.mContext = _context;
		this.mData = arr;
		this.mResID = resID;
		this.mListView = listView;
		mImageLoader = new AsyncImageLoader();
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		if (convertView == null || convertView.getTag() == null) {
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(mResID, null);
			mHolder.brandImg = (ImageView) convertView
					.findViewById(R.id.myfavoritebrand_item_brandimg);
			mHolder.brandName = (TextView) convertView
					.findViewById(R.id.myfavoritebrand_item_brandname);
			mHolder.row = convertView.findViewById(R.id.row);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		if (position % 2 == 0) {
			mHolder.row.setBackgroundResource(R.drawable.table_bg_2);
		} else {
			mHolder.row.setBackgroundResource(R.drawable.table_bg_1);
		}

		try {
			JSONObject model = mData.get(position);
			mHolder.brandName.setText(model.getString("bn"));

			final String strImg = model.getString("bl");
			// With an empty "bl" the block is skipped, and the row's tag is cleared and the
			// placeholder shown.
			if (strImg != null && !"".equals(strImg)) {
				// Requests a 90 by 65 dp version of the logo.
				String fullImage = Common.getFullImgURL(strImg,
						Common.dip2px(90, mContext),
						Common.dip2px(65, mContext), 1);
				// For example, full URL X and path p.jpg give the tag "X&&p.jpg"; the callback
				// rebuilds the same string from imageUrl to find the view.
				mHolder.brandImg.setTag(fullImage + "&&" + strImg);
				Drawable d = mImageLoader.loadDrawable(mContext, fullImage,
						new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								if (imageDrawable != null) {
									ImageView imgView = (ImageView) mListView
											.findViewWithTag(imageUrl + "&&"
													+ strImg);
									// Null when the row has since been bound to another brand, and
									// then nothing is updated.
									if (imgView != null)
										imgView.setImageDrawable(imageDrawable);
								}
							}
						});

				// A non-null return is shown at once; otherwise the placeholder stays until the
				// callback sets the logo.
				if (d != null) {
					mHolder.brandImg.setImageDrawable(d);
				} else {
					mHolder.brandImg.setImageResource(R.drawable.ic_brinotra_head);
				}
			} else {
				mHolder.brandImg.setTag(null);
				mHolder.brandImg.setImageResource(R.drawable.ic_brinotra_head);
			}
			mHolder.brandImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Element 1 of the split tag is the raw "bl" path.
					if (!"".equals(v.getTag()) && v.getTag() != null) {
						ImageProcessing.getInstance(mContext).viewPhotos(
								v.getTag().toString().split("&&")[1]);
					}
				}
			});
		} catch (JSONException e) {
			// A missing key leaves a recycled row with part of its earlier content.
			e.printStackTrace();
		}
		return convertView;
	}

	public class ViewHolder {
		public ImageView brandImg;
		public TextView brandName;
		public View row;
	}
}
