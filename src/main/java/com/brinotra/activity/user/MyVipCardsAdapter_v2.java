/*
 * Renders a JSON array of shop or mall cards into the layout that the caller supplies, so that the
 * cards look stacked. Each row draws the top part of its own card in the card's "bg" color. It
 * also draws a thin strip in the previous card's color, so the earlier card seems to continue
 * behind it. Only the last row adds a rounded bottom cap. Colors have any "#" removed and fall
 * back to CD5C5C when empty.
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

public class MyVipCardsAdapter_v2 extends BaseAdapter{
	
	private JSONArray mData;
	/**
	 * Layout inflated for each row; it must contain every myvipcards_item_* id looked up in
	 * getView.
	 */
	private int mResID;
	private LayoutInflater mInflater;

	public MyVipCardsAdapter_v2(Context context, JSONArray arr, int resID) {
		mData = arr;
		mResID = resID;
		this.mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mData.length();
	}

	/**
	 * Returns the JSONObject at the position, or null if getJSONObject throws.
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
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder mHolder = null;
		// A view with no tag is inflated again instead of being cast, so only views built here are
		// reused.
		if(null == convertView || null == convertView.getTag()) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(mResID, null);
			mHolder.shopName = (TextView) convertView.findViewById(R.id.myvipcards_item_shopname);
			mHolder.mallName = (TextView) convertView.findViewById(R.id.myvipcards_item_mallname);
			mHolder.vipcardNo = (TextView) convertView.findViewById(R.id.myvipcards_item_cardno);
			mHolder.vipcardUserName = (TextView) convertView.findViewById(R.id.myvipcards_item_cardname);
			mHolder.vipcardBg = convertView.findViewById(R.id.myvipcards_item_vipcardbg);
			mHolder.row = convertView.findViewById(R.id.myvipcards_item_row);
			mHolder.bottom = convertView.findViewById(R.id.myvipcards_item_bottom);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		try {
			// The strip above a card takes the previous card's color, e.g. position 2 uses item
			// 1's "bg". The first row uses INVISIBLE rather than GONE, so the strip keeps its
			// space and card tops line up.
			if(position > 0) {
				JSONObject preModel = mData.getJSONObject(position - 1);
				String strPreModelBg = preModel.getString("bg");
				// replace removes every '#', e.g. "#FF8800" becomes "FF8800", before one '#' is
				// added back for parseColor.
				if (null != strPreModelBg && strPreModelBg.contains("#")) {
					strPreModelBg = strPreModelBg.replace("#", "");
				}
				
				if(null == strPreModelBg || "".equals(strPreModelBg)) {
					strPreModelBg = "CD5C5C";
				}
				
				mHolder.row.setVisibility(View.VISIBLE);
				mHolder.row.setBackgroundColor(Color.parseColor("#" + strPreModelBg));
			} else{
				mHolder.row.setVisibility(View.INVISIBLE);
			}
			
			JSONObject model = mData.getJSONObject(position);
			String strShopName = model.getString("sn");
			String strMallName = model.getString("mn");
			
			// With no shop name, the mall name moves into the shop name view and the mall view is
			// cleared.
			if (!TextUtils.isEmpty(strShopName)) {
				mHolder.shopName.setText(strShopName);
				mHolder.mallName.setText(strMallName);
			} else {
				mHolder.shopName.setText(strMallName);
				mHolder.mallName.setText("");
			}
			
			// Card number gets a "NO." prefix, e.g. "123" shows as "NO.123".
			mHolder.vipcardNo.setText("NO." + model.getString("cn"));
			mHolder.vipcardUserName.setText(model.getString("n"));
			
			//indicate the vip card background color
			Drawable[] initLayersOfItems = new Drawable[2];
			// setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and
			// bottom-left, so only the top corners get radius 15.
			GradientDrawable bg = new GradientDrawable();
			bg.setCornerRadii(new float[]{15.0f, 15.0f, 15.0f, 15.0f,
											0.0f,0.0f,0.0f, 0.0f});
			String strBg = model.getString("bg");
			if (null != strBg && strBg.contains("#")) {
				strBg = strBg.replace("#", "");
			}
			if(null == strBg || "".equals(strBg)) {
				strBg = "CD5C5C";
			}
			
			bg.setColor(Color.parseColor("#" + strBg));
			
			// The white-stroked shape sits under the colored layer; insetting the colored layer
			// 2px from the top leaves the white border visible along the card's top edge.
			GradientDrawable stroke = new GradientDrawable();
			stroke.setCornerRadii(new float[]{15.0f, 15.0f, 15.0f, 15.0f,
											0.0f,0.0f,0.0f, 0.0f});
			stroke.setStroke(1, Color.parseColor("#ffffff"));//background border
			initLayersOfItems[0] = stroke;
			initLayersOfItems[1] = bg;
			LayerDrawable layerDrawableOfVipcardBg = new LayerDrawable(initLayersOfItems);
			layerDrawableOfVipcardBg.setLayerInset(1, 0, 2, 0, 0);// LayerDrawable shifted background settings
			
			mHolder.vipcardBg.setBackgroundDrawable(layerDrawableOfVipcardBg);
			
			// Only the last item gets the bottom cap: same color, rounded bottom corners, with the
			// colored layer inset 2px from the bottom so the white stroke shows beneath it.
			if((position + 1) == mData.length()) {
				
				Drawable[] initLayersOfItems2 = new Drawable[2];
				GradientDrawable bg2 = new GradientDrawable();
				bg2.setCornerRadii(new float[]{0.0f, 0.0f, 0.0f, 0.0f,
												15.0f,15.0f,15.0f, 15.0f});
				bg2.setColor(Color.parseColor("#" + strBg));
				GradientDrawable stroke2 = new GradientDrawable();
				stroke2.setCornerRadii(new float[]{0.0f, 0.0f, 0.0f, 0.0f,
												15.0f,15.0f,15.0f, 15.0f});
				stroke2.setStroke(1, Color.parseColor("#ffffff"));
				initLayersOfItems2[1] = bg2;
				initLayersOfItems2[0] = stroke2;
				LayerDrawable layerDrawableOfBottomBg = new LayerDrawable(initLayersOfItems2);
				layerDrawableOfBottomBg.setLayerInset(1, 0, 0, 0, 2);
				
				mHolder.bottom.setBackgroundDrawable(layerDrawableOfBottomBg);
				mHolder.bottom.setVisibility(View.VISIBLE);
			} else{
				// Set on every non-last row because a recycled view may come from a row that was
				// last.
				mHolder.bottom.setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {
			// A missing key clears the card views so they keep no values from the recycled view.
			mHolder.shopName.setText("");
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
	 * Views of one row, found once at inflation and reused through the row's tag.
	 */
	public class ViewHolder {
		
		public TextView shopName;
		public TextView mallName;
		public TextView vipcardNo;
		public TextView vipcardUserName;
		public View vipcardBg;
		public View row;
		public View bottom;

	}

}
