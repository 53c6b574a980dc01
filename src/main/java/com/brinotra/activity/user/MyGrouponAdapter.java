/*
 * Binds rows of order JSON objects from a list that the caller owns and fills before calling
 * notifyDataSetChanged. Each row shows the name, count, total price and expiry date. The
 * constructor's tag picks one of three display modes, which set which of the payment, paying, time
 * and right views show. Row images load through ImageProcessing, and tapping an image opens the
 * URL stored in the image view's tag.
 */
package com.brinotra.activity.user;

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

import org.json.JSONObject;

public class MyGrouponAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<JSONObject> list;
	/**
	 * Only the values 1, 2 and 3 change view visibility. With any other value, those views keep
	 * their inflated or recycled state.
	 */
	private int tag;
	/**
	 * Attached only to the payment view, only in mode 1 and only when "t" is 1. That view's tag
	 * holds the row position, so the listener can find its row.
	 */
	private View.OnClickListener listener;
	private ImageLoader mImageLoader;

	public MyGrouponAdapter(Context context, List<JSONObject> list, int tag,
			View.OnClickListener listener) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.tag = tag;
		this.listener = listener;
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

	class ViewHolder {
		ImageView img;
		ImageView right;
		TextView name;
		TextView number;
		TextView price;
		TextView payment;
		TextView time;
		TextView paying;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder mViewHolder;

		// A recycled view is reused only if it carries a holder. Otherwise a fresh row is inflated
		// and the holder is stored in its tag.
		if (convertView != null && convertView.getTag() != null) {
			mViewHolder = (ViewHolder) convertView.getTag();
		} else {
			mViewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_customers_item, null);
			mViewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			mViewHolder.right = (ImageView) convertView.findViewById(R.id.right);
			mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
			mViewHolder.number = (TextView) convertView
					.findViewById(R.id.number);
			mViewHolder.price = (TextView) convertView.findViewById(R.id.price);
			mViewHolder.payment = (TextView) convertView
					.findViewById(R.id.payment);
			mViewHolder.time = (TextView) convertView.findViewById(R.id.time);
			mViewHolder.paying = (TextView) convertView
					.findViewById(R.id.paying);
			convertView.setTag(mViewHolder);
		}
		// The opt getters return empty text or 0 for missing keys, so a sparse row binds without
		// exceptions.
		JSONObject jsonObject = list.get(position);
		mViewHolder.name.setText(jsonObject.optString("n"));
		mViewHolder.number.setText("数量:" + jsonObject.optString("c"));
		mViewHolder.price.setText("总价:" + jsonObject.optString("tp") + "元");
		
		String ept = jsonObject.optString("ept");
		// The "ept" text is reformatted by Common.formatDateTime with the pattern yyyy/MM/dd.
		mViewHolder.time.setText("有效期至:" + Common.formatDateTime(ept, "yyyy/MM/dd"));
		int t = jsonObject.optInt("t");
		
		// tag selects which order list variant the row is shown in
		if (tag == 1) {
			// A "pay" of 0, including a missing key, shows the payment view and arrow. Any other
			// value shows the paying label instead.
			int pay = jsonObject.optInt("pay");
			if (pay == 0) {
				mViewHolder.paying.setVisibility(View.GONE);
				mViewHolder.payment.setVisibility(View.VISIBLE);
				mViewHolder.right.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.paying.setVisibility(View.VISIBLE);
				mViewHolder.payment.setVisibility(View.GONE);
				mViewHolder.right.setVisibility(View.GONE);
			}
			
			// This runs after the pay check, so with pay 1 and t 1 both the paying label and the
			// payment view are visible.
			if (t == 1) {
				mViewHolder.payment.setVisibility(View.VISIBLE);
				mViewHolder.payment.setTag(position);
				mViewHolder.payment.setOnClickListener(listener);
			}
		}

		else if (tag == 2) {
			mViewHolder.time.setVisibility(View.VISIBLE);
			mViewHolder.payment.setVisibility(View.GONE);
		}

		else if (tag == 3) {
			mViewHolder.payment.setVisibility(View.GONE);
			mViewHolder.time.setVisibility(View.VISIBLE);
			// A "t" of 3 or -3 picks one of two status icons in the right view. Any other value
			// hides it, which also resets recycled rows.
			if (t == 3) {
				mViewHolder.right.setVisibility(View.VISIBLE);
				mViewHolder.right.setImageResource(R.drawable.ic_groupon_exp);
			} else if (t == -3) {
				mViewHolder.right.setVisibility(View.VISIBLE);
				mViewHolder.right.setImageResource(R.drawable.ic_groupon_use);
			} else {
				mViewHolder.right.setVisibility(View.GONE);
			}
		}

		String imgURL = jsonObject.optString("p");
		// The URL goes into the tag before loading, because the click listener reads it at tap
		// time. optString turns a JSON null into the text "null", hence that extra check.
		mViewHolder.img.setTag(imgURL);
		if (imgURL == null || "".equals(imgURL) || "null".equals(imgURL)) {
			mViewHolder.img.setImageResource(R.drawable.ic_brinotra_head);
		} else {
			ImageProcessing.getInstance(context).batchDownload(imgURL, 120, 80,
					mViewHolder.img, mImageLoader);
		}
		
		// The listener reads the tag when tapped rather than capturing the URL, so a recycled row
		// opens its current image.
		mViewHolder.img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageProcessing.getInstance(context).viewPhotos(v.getTag());
			}
		});
		
		return convertView;
	}

}
