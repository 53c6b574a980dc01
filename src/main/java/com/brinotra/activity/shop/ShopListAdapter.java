/*
 * Renders shop rows from a list of JSON objects. Each row shows the name, category, like count,
 * score, floor with "dn" appended, distance, three flag badges and a thumbnail. Every bind first
 * resets the row to blank text, hidden badges and the default image, then fills it from the
 * object. The thumbnail's tag holds its photo URL, which the click handler passes to the photo
 * viewer. One ImageLoader is created per adapter and shared by all rows.
 */
package com.brinotra.activity.shop;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class ShopListAdapter extends BaseAdapter
{
	public LayoutInflater inflater;
	public List<JSONObject> mData;
	public Context mContext;
	private ImageLoader mImageLoader;

	public ShopListAdapter(Context context, List<JSONObject> arr)
	{
		mContext = context;
		mData = arr;
		inflater = LayoutInflater.from(mContext);
		mImageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The list position serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewholder;
		if (convertView == null || convertView.getTag() == null)
		{
			viewholder = new ViewHolder();
			convertView = inflater.inflate(R.layout.shop_shoplist_item, null);

			viewholder.shopName = (TextView) convertView.findViewById(R.id.shop_name);
			viewholder.shopType = (TextView) convertView.findViewById(R.id.shop_type);
			viewholder.shopFloor = (TextView) convertView.findViewById(R.id.shop_floor);
			viewholder.shopDistance = (TextView)convertView.findViewById(R.id.shop_distance);
			viewholder.shopLove = (TextView) convertView.findViewById(R.id.shop_love);
			viewholder.shopPoint = (TextView) convertView.findViewById(R.id.shop_point);
			viewholder.shopCard = (ImageView)convertView.findViewById(R.id.shop_card);
			viewholder.shopGroup = (ImageView)convertView.findViewById(R.id.shop_group);
			viewholder.shopPromotion = (ImageView)convertView.findViewById(R.id.shop_promotion);			
			viewholder.shopImg = (ImageView) convertView.findViewById(R.id.shop_img);
			viewholder.shopLine = convertView.findViewById(R.id.shop_line);
			
			 // The animation is loaded once per newly inflated row and attached to the score view;
			 // setFillAfter keeps the view in its end state once the animation finishes.
			 Animation mAnimationRight = 
	         AnimationUtils.loadAnimation(mContext, R.anim.text_rotation); 
			 mAnimationRight.setFillAfter(true);
			 viewholder.shopPoint.setAnimation(mAnimationRight); 
			convertView.setTag(viewholder);
		}
		else
		{
			viewholder = (ViewHolder) convertView.getTag();
		}
		// Fields are cleared, then set in order; a missing or non-numeric key leaves the rest of
		// the row empty instead of showing the previous shop's values in a recycled view.
		viewholder.shopPoint.setText("");
		viewholder.shopName.setText("");
		viewholder.shopType.setText("");
		viewholder.shopLove.setText("");
		viewholder.shopFloor.setText("");
		viewholder.shopDistance.setVisibility(View.GONE);
		viewholder.shopCard.setVisibility(View.GONE);
		viewholder.shopGroup.setVisibility(View.GONE);
		viewholder.shopPromotion.setVisibility(View.GONE);
		// The tag is reset to "" along with the default image, so the click handler never reads a
		// URL left over from an earlier shop.
		viewholder.shopImg.setImageResource(R.drawable.ic_brinotra_head);
		viewholder.shopImg.setTag("");
		try
		{
			JSONObject jObj  = mData.get(position);
			viewholder.shopPoint.setText(jObj.getString("s"));
			viewholder.shopName.setText(jObj.getString("n"));
			viewholder.shopType.setText(jObj.getString("cn"));
			viewholder.shopLove.setText(jObj.getString("lc"));
			viewholder.shopFloor.setText(new StringBuilder( jObj.getString("f")).append(" ").append(jObj.getString("dn")).toString());
			// getInt throws when "dis" is missing or not numeric. A value of exactly 9999 keeps
			// the distance hidden, and any other value is formatted and shown.
			if(jObj.getInt("dis")==9999){
				viewholder.shopDistance.setVisibility(View.GONE);
			}else{
				viewholder.shopDistance.setVisibility(View.VISIBLE);
				viewholder.shopDistance.setText(Common.formatDistance(jObj.getInt("dis")));
			}
			// Each badge is shown only when its flag equals exactly 1; any other integer hides it.
			viewholder.shopCard.setVisibility((jObj.getInt("vip") == 1)?View.VISIBLE:View.GONE);
			viewholder.shopGroup.setVisibility((jObj.getInt("hg") == 1)?View.VISIBLE:View.GONE);
			viewholder.shopPromotion.setVisibility((jObj.getInt("hp") == 1)?View.VISIBLE:View.GONE);
			// optString returns "" instead of throwing when "p" is absent, so a shop without a
			// photo takes the default-image branch and the rest of the row still fills.
			String url = jObj.optString("p");
			if(!TextUtils.isEmpty(url)){
				// The URL is stored as the tag before the download starts, so the click handler
				// can read it.
				viewholder.shopImg.setTag(url);
				ImageProcessing.getInstance(mContext).batchDownload(url, 60, 60, viewholder.shopImg, mImageLoader,0);
				
			}else{
				viewholder.shopImg.setImageResource(R.drawable.ic_brinotra_head);
				viewholder.shopImg.setTag("");
			}
			// A new listener replaces the old one on every bind.
			viewholder.shopImg.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Each bind sets the tag to either "" or a URL first, so toString always has a
					// value here.
					ImageProcessing.getInstance(mContext).viewPhotos(v.getTag().toString());
				}
				
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return convertView;
	}

	/** 
	 * 存放列表项控件句柄 
	 */
	public final class ViewHolder{
		public ImageView shopImg;
		public TextView shopName;
		public TextView shopType;
		public TextView shopFloor;
		public TextView shopDistance;
		public TextView shopLove;
		public TextView shopPoint;
		public View shopLine;
		public ImageView shopCard;
		public ImageView shopGroup;
		public ImageView shopPromotion;
	}
}
