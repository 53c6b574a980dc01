/*
 * Binds a list of JSON objects, one per row, to rows inflated from a layout id the caller
 * supplies. The constructor stores the list and the layout id, and creates a single ImageLoader
 * that every row's photo download shares. getCount, getItem and getView all index straight into
 * that list, so a position must stay below its size. getView reuses a recycled row through the
 * ViewHolder kept in its tag, then copies the keys bc, r, p, n, gp and op of the object at that
 * position into the row's views.
 */
package com.brinotra.activity.groupon;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.ImageProcessing;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailsListAdapter_v2 extends BaseAdapter {

	public Context mContext;
	
	public int mResId;
	
	/**
	 * The adapter keeps this list reference rather than a copy, so the owner's later changes to
	 * the list show up in the rows once the adapter is notified.
	 */
	public List<JSONObject> mData;

	public LayoutInflater inflater = null;
	
	public ImageLoader loader;
	
	public DetailsListAdapter_v2(Context mContext, int mResId, List<JSONObject> mData){
		
		this.mContext = mContext;
		
		this.mResId = mResId;
		
		this.mData = mData;
		
		this.inflater = LayoutInflater.from(mContext);
		
		// Created once per adapter, so every row passes the same loader to batchDownload.
		loader = new ImageLoader(mContext);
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
		
		// The position doubles as the id, so an id belongs to a slot in the list and not to a
		// particular JSON object.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder viewholder;
		
		// A recycled row carries its ViewHolder as its tag. Otherwise a new row is inflated, each
		// child view is looked up once, and the holder is stored in the tag so later calls skip
		// findViewById.
		if(convertView != null && convertView.getTag() != null){
			viewholder = (ViewHolder) convertView.getTag();
		}else{
			viewholder = new ViewHolder();
			
			convertView = inflater.inflate(mResId, null);
			
			viewholder.vgroupon_detailslist_item_layout_v2 = (LinearLayout)convertView.findViewById(R.id.vgroupon_detailslist_item_layout_v2);
			
			viewholder.groupon_detailslist_item_photo_v2 = (ImageView)convertView.findViewById(R.id.groupon_detailslist_item_photo_v2);
			
			viewholder.groupon_detailslist_item_icon_v2 = (ImageView)convertView.findViewById(R.id.groupon_detailslist_item_icon_v2);
			
			viewholder.groupon_detailslist_item_title_v2 = (TextView)convertView.findViewById(R.id.groupon_detailslist_item_title_v2);
			
			viewholder.groupon_detailslist_item_price_v2 = (TextView)convertView.findViewById(R.id.groupon_detailslist_item_price_v2);
			
			viewholder.groupon_detailslist_item_marketprice_v2 = (TextView)convertView.findViewById(R.id.groupon_detailslist_item_marketprice_v2);
			
			viewholder.groupon_detailslist_item_count_v2 = (TextView)convertView.findViewById(R.id.groupon_detailslist_item_count_v2);
			
			convertView.setTag(viewholder);
		}
		
		try {
			
			JSONObject jObj = mData.get(position);
			
			// optInt falls back to 0 when bc is missing or not a number, and that hides the label.
			// For example, bc 12 puts 12 into the label and shows it.
			int iCount = jObj.optInt("bc", 0);
			if(iCount > 0 ){
				viewholder.groupon_detailslist_item_count_v2.setText(String.format("%s人已团", iCount));
				viewholder.groupon_detailslist_item_count_v2.setVisibility(View.VISIBLE);
			}else{
				viewholder.groupon_detailslist_item_count_v2.setVisibility(View.GONE);
			}
			
			boolean isBespeak;
			// getInt throws JSONException if r is absent. An r of 1 hides the icon, and any other
			// value shows it.
			if(jObj.getInt("r") == 1){
        		isBespeak = true;
        	}else{
        		isBespeak = false;
        	}
            if(isBespeak){
            	viewholder.groupon_detailslist_item_icon_v2.setVisibility(View.GONE);
            }else{
            	viewholder.groupon_detailslist_item_icon_v2.setVisibility(View.VISIBLE);
            }
			
			String strPhotoURL = jObj.getString("p");
			// The literal text null is treated like an empty URL and gets the bundled placeholder.
			// Any other value is fetched at 120 by 75 into this row's photo view.
			if(strPhotoURL == null || "".equals(strPhotoURL) || "null".equals(strPhotoURL)){
				viewholder.groupon_detailslist_item_photo_v2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_brinotra_head));
			}else{
				ImageProcessing.getInstance(mContext).batchDownload(strPhotoURL, 120, 75, viewholder.groupon_detailslist_item_photo_v2, loader);
			}		
			
			viewholder.groupon_detailslist_item_title_v2.setText(jObj.getString("n"));
			
			String strPrice = jObj.getString("gp");
			// An empty gp, or gp with the text null, hides the price view. Any other value is
			// shown after the yuan sign, so 39 becomes ￥39.
			if(strPrice == null || "".equals(strPrice) || "null".equals(strPrice)){
				viewholder.groupon_detailslist_item_price_v2.setVisibility(View.GONE);
			}else{
				viewholder.groupon_detailslist_item_price_v2.setText(String.format("￥%s", jObj.getString("gp")));
				viewholder.groupon_detailslist_item_price_v2.setVisibility(View.VISIBLE);
			}			
			
			viewholder.groupon_detailslist_item_marketprice_v2.setText(jObj.getString("op"));
			viewholder.groupon_detailslist_item_marketprice_v2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			
		} catch (JSONException e) {
			
			// When a required key is missing, the exception is only printed. Views after the
			// failing line keep whatever the recycled row held, and the row is still returned.
			e.printStackTrace();
		}		
		
		return convertView;
	}

	/**
	 * Caches the row's child views so that a recycled row can be rebound without looking them up
	 * again.
	 */
	public final class ViewHolder{
		
		LinearLayout vgroupon_detailslist_item_layout_v2;
		
		ImageView groupon_detailslist_item_photo_v2;
		
		ImageView groupon_detailslist_item_icon_v2;
		
		TextView groupon_detailslist_item_title_v2;
		
		TextView groupon_detailslist_item_price_v2;
		
		TextView groupon_detailslist_item_marketprice_v2;
		
		TextView groupon_detailslist_item_count_v2;
	}
}
