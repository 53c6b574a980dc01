/*
 * Binds each JSON object in the shared JSONArray to one comment row, showing a name, a date, a
 * source label, a star rating and score, the text and a strip of thumbnail images.
 * CommentListActivity owns the array, appends pages to it and calls notifyDataSetChanged. Rows are
 * recycled through a ViewHolder stored as the view's tag.
 */
package com.brinotra.activity.comment;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends BaseAdapter {
	public Context mContext;
	public int mResId;
	public JSONArray mData;
	public LayoutInflater inflater;
	public ListView mListView;
	Double dbScore;
	String strImageURL;
	String[] photoURLList;
	ImageLoader imageLoader;

	public CommentListAdapter(Context c, int resourceId, JSONArray data,
			ListView listView) {
		mContext = c;
		mResId = resourceId;
		mData = data;
		mListView = listView;
		inflater = LayoutInflater.from(mContext);
		imageLoader = new ImageLoader(mContext);
	}

	@Override
	public int getCount() {
		// Reads the array's current length on each call, so rows the activity appends show up
		// after notifyDataSetChanged without a new adapter.
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position outside the array, because the JSONException is only logged.
		Object obj = null;
		try {
			obj = mData.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder mHolder = null;
		// A recycled view that has no holder tag is inflated again instead of being cast.
		if (convertView == null || convertView.getTag() == null) {
			mHolder = new ViewHolder();
			convertView = inflater.inflate(mResId, null);
			mHolder.userName = (TextView) convertView
					.findViewById(R.id.comment_username);
			mHolder.postDate = (TextView) convertView
					.findViewById(R.id.comment_postdate);
			mHolder.from = (TextView) convertView
					.findViewById(R.id.comment_from);
			mHolder.rbLevel = (RatingBar) convertView
					.findViewById(R.id.comment_mallcoolevel);
			mHolder.content = (TextView) convertView
					.findViewById(R.id.comment_content);
			mHolder.rowItem = convertView.findViewById(R.id.comment_row);
			mHolder.txtScore = (TextView) convertView
					.findViewById(R.id.comment_txtscore);

			mHolder.comment_img_layout = (LinearLayout) convertView
					.findViewById(R.id.comment_img_layout);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// A missing or mistyped key stops binding at that field, so the rest of a recycled row
		// keeps what it showed before.
		try {
			JSONObject commentModel = mData.getJSONObject(position);

			mHolder.userName.setText(commentModel.getString("n"));
			mHolder.postDate.setText(commentModel.getString("t"));
			// "f" values 1 and 2 pick the two client labels; any other value, 0 included, gets the
			// third label.
			int from = commentModel.getInt("f");
			String strFrom = "";
			if (from == 1) {
				strFrom = "Android客户端";
			} else if (from == 2) {
				strFrom = "Iphone客户端";
			} else {
				strFrom = "Shopfront网站";
			}

			mHolder.from.setText(strFrom);

			// The score "s" is halved for the star bar, so "8" gives a rating of 4.
			mHolder.rbLevel.setRating(Float.parseFloat(commentModel
					.getString("s")) / 2);

			dbScore = commentModel.getDouble("s");
			// A score of zero or less shows "--" instead of the formatted score.
			if (dbScore > 0) {
				mHolder.txtScore.setText(Common.getScore(
						commentModel.getString("s"), Color.RED, 18, 14));
			} else {
				mHolder.txtScore.setText("--");
			}

			String strContent = commentModel.getString("c");
			if (TextUtils.isEmpty(strContent)) {
				mHolder.content.setVisibility(View.GONE);
			} else {
				mHolder.content.setText(commentModel.getString("c"));
				mHolder.content.setVisibility(View.VISIBLE);
			}

			// "p" holds comma-separated image URLs; null, an empty string or the text "null" hides
			// the image strip.
			String strImageURL = commentModel.getString("p");

			// Cleared first because a recycled row still holds the previous comment's images.
			mHolder.comment_img_layout.removeAllViews();

			if (strImageURL == null || "".equals(strImageURL)
					|| "null".equals(strImageURL)) {
				mHolder.comment_img_layout.setVisibility(View.GONE);
			} else {
				// Empty entries from stray commas are skipped, so "a,,b" gives two images.
				String[] photoURLList = strImageURL.split(",");
				mHolder.comment_img_layout.setVisibility(View.VISIBLE);
				for (int i = 0; i < photoURLList.length; i++) {
					if (photoURLList[i] == null || "".equals(photoURLList[i])
							|| "null".equals(photoURLList[i])) {
						continue;
					}

					ImageView imageView = new ImageView(mContext);

					// Each thumbnail is laid out at 130 by 105 pixels with a 10-pixel gap on the
					// right, while the image is requested at 75 by 60.
					LinearLayout.LayoutParams lp_ImageView = new LinearLayout.LayoutParams(
							130, 105);
					lp_ImageView.setMargins(0, 0, 10, 0);

					imageView.setPadding(1, 1, 1, 1);
					imageView.setBackgroundResource(R.drawable.line_box);

					// The URL is stored as the tag so the click handler can hand it to viewPhotos
					// for that image.
					imageView.setTag(photoURLList[i]);
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ImageProcessing.getInstance(mContext).viewPhotos(
									v.getTag());
						}
					});

					ImageProcessing.getInstance(mContext).batchDownload(
							photoURLList[i], 75, 60, imageView, imageLoader);
					mHolder.comment_img_layout.addView(imageView, lp_ImageView);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Holds the child views of one row, found once at inflation, so getView can skip findViewById
	 * on recycled rows.
	 */
	public final class ViewHolder {
		public View rowItem;
		public TextView userName;
		public TextView postDate;
		public TextView from;
		public RatingBar rbLevel;
		public TextView content;
		LinearLayout comment_img_layout;
		public TextView txtScore;
	}
}
