/*
 * Renders a JSON array of mall cards, one per row, using the layout the caller supplies. Each row
 * paints the top part of its card in the card's "bg" color and a strip above it in the previous
 * card's color, so that the cards look stacked. The last row also gets a rounded bottom cap.
 * Colors have their "#" removed, and an empty value falls back to CD5C5C. Any missing key sends
 * the row to a catch block that clears the row's text and backgrounds.
 */
package com.brinotra.activity.user;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVipCardsMallAdapter_v2 extends BaseAdapter {
	private JSONArray mData;
	/**
	 * Layout inflated for each row; it must contain every myvipcards_mall_item_* id looked up in
	 * getView.
	 */
	private int mResID;
	private LayoutInflater mInflater;

	public MyVipCardsMallAdapter_v2(Context context, JSONArray arr, int resID) {
		mData = arr;
		mResID = resID;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData.length();
	}

	/**
	 * Returns the JSONObject at the position, or null when getJSONObject throws.
	 */
	@Override
	public Object getItem(int position) {

		JSONObject jsonModel = null;
		try {
			jsonModel = mData.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonModel;
	}

	/**
	 * All rows share id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder mHolder = null;
		// A view that has no tag is inflated again, so getTag is cast only for views that were
		// inflated here.
		if (null == convertView || null == convertView.getTag()) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(mResID, null);
			mHolder.mallName = (TextView) convertView
					.findViewById(R.id.myvipcards_mall_item_mallname);
			mHolder.vipcardNo = (TextView) convertView
					.findViewById(R.id.myvipcards_mall_item_cardno);
			mHolder.vipcardUserName = (TextView) convertView
					.findViewById(R.id.myvipcards_mall_item_cardname);
			mHolder.score = (TextView) convertView
					.findViewById(R.id.myvipcards_mall_item_score);
			mHolder.vipcardBg = convertView
					.findViewById(R.id.myvipcards_mall_item_vipcardbg);
			mHolder.row = convertView
					.findViewById(R.id.myvipcards_mall_item_row);
			mHolder.bottom = convertView
					.findViewById(R.id.myvipcards_mall_item_bottom);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		try {
			// The strip uses the color of the card one position earlier, e.g. row 3 takes item 2's
			// "bg"; row 0 keeps the strip INVISIBLE so it still takes up space.
			if (position > 0) {
				JSONObject preModel = mData.getJSONObject(position - 1);
				String strPreModelBg = preModel.getString("bg");
				// All '#' characters are removed, e.g. "#00AA00" becomes "00AA00", and one '#' is
				// added back when parsing.
				if (null != strPreModelBg && strPreModelBg.contains("#")) {
					strPreModelBg = strPreModelBg.replace("#", "");
				}

				if (null == strPreModelBg || "".equals(strPreModelBg)) {
					strPreModelBg = "CD5C5C";
				}

				mHolder.row.setVisibility(View.VISIBLE);
				mHolder.row.setBackgroundColor(Color.parseColor("#"
						+ strPreModelBg));
			} else {
				mHolder.row.setVisibility(View.INVISIBLE);
			}

			JSONObject model = mData.getJSONObject(position);
			// The value is discarded, but getString throws when "sn" is missing, so such a row
			// ends in the catch block with its views cleared.
			model.getString("sn");
			String strMallName = model.getString("mn");

			// An empty mall name leaves the mall view blank rather than showing a value from the
			// recycled row.
			if (!TextUtils.isEmpty(strMallName)) {
				mHolder.mallName.setText(strMallName);
			} else {
				mHolder.mallName.setText("");
			}

			// The card number gets a "NO." prefix, e.g. "0042" shows as "NO.0042".
			mHolder.vipcardNo.setText("NO." + model.getString("cn"));
			mHolder.vipcardUserName.setText(model.getString("n"));

			// indicate the vip card background color
			Drawable[] initLayersOfItems = new Drawable[2];
			GradientDrawable bg = new GradientDrawable();
			// The radii go in x/y pairs in top-left, top-right, bottom-right, bottom-left order,
			// so only the top corners are rounded at 15.
			bg.setCornerRadii(new float[] { 15.0f, 15.0f, 15.0f, 15.0f, 0.0f,
					0.0f, 0.0f, 0.0f });
			String strBg = model.getString("bg");
			if (null != strBg && strBg.contains("#")) {
				strBg = strBg.replace("#", "");
			}
			if (null == strBg || "".equals(strBg)) {
				strBg = "CD5C5C";
			}

			bg.setColor(Color.parseColor("#" + strBg));

			// This white-outlined layer lies beneath the colored one; the colored layer's 2px top
			// inset leaves the white edge showing across the card's top.
			GradientDrawable stroke = new GradientDrawable();
			stroke.setCornerRadii(new float[] { 15.0f, 15.0f, 15.0f, 15.0f,
					0.0f, 0.0f, 0.0f, 0.0f });
			stroke.setStroke(1, Color.parseColor("#ffffff"));// background
																// border
			initLayersOfItems[0] = stroke;
			initLayersOfItems[1] = bg;
			LayerDrawable layerDrawableOfVipcardBg = new LayerDrawable(
					initLayersOfItems);
			layerDrawableOfVipcardBg.setLayerInset(1, 0, 2, 0, 0);// LayerDrawable
																	// shifted
																	// background
																	// settings

			mHolder.vipcardBg.setBackgroundDrawable(layerDrawableOfVipcardBg);

			// Only the final item draws the bottom cap. Its corners are rounded at the bottom, and
			// the colored layer is inset 2px from the bottom, so the white stroke shows below it.
			if ((position + 1) == mData.length()) {

				Drawable[] initLayersOfItems2 = new Drawable[2];
				GradientDrawable bg2 = new GradientDrawable();
				bg2.setCornerRadii(new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 15.0f,
						15.0f, 15.0f, 15.0f });
				bg2.setColor(Color.parseColor("#" + strBg));
				GradientDrawable stroke2 = new GradientDrawable();
				stroke2.setCornerRadii(new float[] { 0.0f, 0.0f, 0.0f, 0.0f,
						15.0f, 15.0f, 15.0f, 15.0f });
				stroke2.setStroke(1, Color.parseColor("#ffffff"));
				initLayersOfItems2[1] = bg2;
				initLayersOfItems2[0] = stroke2;
				LayerDrawable layerDrawableOfBottomBg = new LayerDrawable(
						initLayersOfItems2);
				layerDrawableOfBottomBg.setLayerInset(1, 0, 0, 0, 2);

				mHolder.bottom.setBackgroundDrawable(layerDrawableOfBottomBg);
				mHolder.bottom.setVisibility(View.VISIBLE);
			} else {
				// Hidden for every other row, since a recycled view may have shown the cap for an
				// earlier last item.
				mHolder.bottom.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			// A missing key clears the card views so they keep no values from the recycled view.
			mHolder.mallName.setText("");
			mHolder.vipcardNo.setText("");
			mHolder.vipcardUserName.setText("");
			mHolder.vipcardBg.setBackgroundDrawable(null);
			mHolder.bottom.setVisibility(View.GONE);
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Row views found once when the row is inflated and reused through its tag.
	 */
	public class ViewHolder {

		public TextView mallName;
		public TextView vipcardNo;
		public TextView vipcardUserName;
		public TextView score;
		public View vipcardBg;
		public View row;
		public View bottom;

	}
}
