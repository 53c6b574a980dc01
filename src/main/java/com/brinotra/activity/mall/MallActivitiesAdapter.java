/*
 * Binds each JSON activity record in the shared list to one list row showing an image, a name, a
 * date range and a place. Rows are recycled through a ViewHolder kept as the row view's tag. Each
 * row image carries its URL as a tag, so a tap can open that image in the photo viewer.
 */
package com.brinotra.activity.mall;

import android.content.Context;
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

public class MallActivitiesAdapter extends BaseAdapter {
	public Context mContext;
	public LayoutInflater inflater;
	public int mResId;
	public List<JSONObject> list;
	private ImageLoader mImageLoader;
	/**
	 * Holds the four child views of a row, so a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder {
		public ImageView img;
		public TextView name;
		public TextView time;
		public TextView address;
	}

	public MallActivitiesAdapter(Context context, int resID, List<JSONObject> list) {
		mContext = context;
		mResId = resID;
		this.list = list;
		this.inflater = LayoutInflater.from(mContext);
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// A recycled view that has no tag is inflated again, because the cast in the else branch
		// needs a ViewHolder tag.
		if (convertView == null||convertView.getTag() == null) {
			mViewHolder = new ViewHolder();
			convertView = inflater.inflate(mResId, null);
			mViewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
			mViewHolder.time = (TextView) convertView.findViewById(R.id.time);
			mViewHolder.address = (TextView) convertView.findViewById(R.id.address);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			// getString throws on a missing key, so the catch skips every later field of this row,
			// and those fields keep whatever the recycled view showed before.
			JSONObject model = list.get(position);
			mViewHolder.name.setText(model.getString("n"));
			mViewHolder.address.setText("地点:" + model.getString("a"));
			// The start date is shown with its year and the end date with only month and day,
			// joined by "~".
			String strADate = Common.formatDateTime(model.getString("st"), "yyyy/MM/dd");
			String strZDate = Common.formatDateTime(model.getString("et"), "MM/dd");
			mViewHolder.time.setText("活动时间:" + strADate+"~" + strZDate);
			String imgURL = model.getString("p");
			// The tag is set before the branch, so the click handler reads a URL even when the
			// placeholder image is shown.
			mViewHolder.img.setTag(imgURL);
			// org.json's getString returns the text "null" for a JSON null, so that text is
			// treated like an empty URL and the default drawable is used.
			if (imgURL == null || "".equals(imgURL) || "null".equals(imgURL)) {
				mViewHolder.img.setImageResource(R.drawable.ic_brinotra_head);
			}else{
				ImageProcessing.getInstance(mContext).batchDownload(imgURL, 60, 60, mViewHolder.img, mImageLoader);
			}
			// Each bind sets a new listener that reads the tag at click time, so a recycled row
			// opens the URL it is bound to now.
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

}
