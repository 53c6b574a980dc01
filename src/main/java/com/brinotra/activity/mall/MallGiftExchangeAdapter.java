/*
 * Renders gift rows from a JSONArray that it shares by reference with the owning activity, so rows
 * appended there appear after notifyDataSetChanged. Each row shows the name "n", cost "pi" and
 * image "p" of one entry and alternates its background by position. Tapping the exchange button
 * opens a confirm dialog and, on confirm, passes the row index to the registered
 * OnGiftExchangeListener. Images load asynchronously and are matched back to rows by their URL
 * tag.
 */
package com.brinotra.activity.mall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.util.AsyncImageLoader;
import com.brinotra.util.Common;
import com.brinotra.widget.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallGiftExchangeAdapter extends BaseAdapter {
	
	private Context mContext;
	private JSONArray mData;
	private LayoutInflater mInflater;
	private int mResID;
	private AsyncImageLoader mLoader;
	private AbsListView mListView;
	/**
	 * Receives the position of the gift to exchange; it must be set before any exchange button is
	 * tapped, since it is called without a null check.
	 */
	OnGiftExchangeListener listener;
	public interface OnGiftExchangeListener{
		public void exchange(int index);
	}
	
	public MallGiftExchangeAdapter(Context context, JSONArray data, int resID, AbsListView listView){
		mContext = context;
		mData = data;
		mResID = resID;
		mListView = listView;
		mInflater = LayoutInflater.from(mContext);
		mLoader = new AsyncImageLoader();
	}
	
	@Override
	public int getCount() {
		return mData.length();
	}
	
	public void setOnGiftExchangeListener(OnGiftExchangeListener listener){
		this.listener=listener;
	}

	@Override
	public Object getItem(int index) {
		// Returns null when the index is outside the array or the entry is not an object.
		JSONObject obj=null;
		try {
			obj = mData.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int index) {
		// Every row reports id 0; callers identify rows by position.
		return 0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// A recycled view without a ViewHolder tag is inflated afresh rather than reused.
		if(convertView==null || convertView.getTag()==null){
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(mResID, null);
			mHolder.img = (ImageView) convertView.findViewById(R.id.giftimg);
			mHolder.txtGiftName = (TextView) convertView.findViewById(R.id.giftname);
			mHolder.txtGiftScore = (TextView) convertView.findViewById(R.id.giftscore);
			mHolder.btnExchange=(Button) convertView.findViewById(R.id.btnexchange);
			mHolder.row = convertView.findViewById(R.id.row);
			
			convertView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder)convertView.getTag();
		}
		// Even positions get table_bg_2 and odd ones table_bg_1, giving striped rows.
		if(index%2==0){
			mHolder.row.setBackgroundResource(R.drawable.table_bg_2);
		}else{
			mHolder.row.setBackgroundResource(R.drawable.table_bg_1);
		}
		
		try {
			JSONObject obj = mData.getJSONObject(index);
			mHolder.txtGiftName.setText(obj.getString("n"));
			mHolder.txtGiftScore.setText(obj.getString("pi")+"积分");
			final int mIndex=index;
			// The click listener is rebound on every bind so a recycled row reports its current
			// index, not the one it was first built for.
			mHolder.btnExchange.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LoadingDialog.alertDialogCallback(mContext, "消息", "您确定要兑换吗？", "确定", "取消", new LoadingDialog.CallbackListener() {
						
						@Override
						public void callback(int type) {
							// Only type 1 from the dialog counts as confirm; any other type does
							// nothing.
							if(type==1){
								listener.exchange(mIndex);
							}
						}
					});
				}
			});
			
			String imgURL = obj.getString("p");
			if(imgURL!=null && !"".equals(imgURL)){
				imgURL = Common.getFullImgURL(imgURL, Common.dip2px(85, mContext), Common.dip2px(60, mContext), 1);
				// The URL tag links the ImageView to this request; when the row is recycled for
				// another gift the tag changes and a late callback no longer finds it.
				mHolder.img.setTag(imgURL);
				Drawable mDrawable = mLoader.loadDrawable(mContext, imgURL, 
						new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							if (imageDrawable != null) {
								ImageView img = (ImageView)mListView.findViewWithTag(imageUrl);
								// 该行可能已滚出屏幕或被复用
								if (img != null) {
									img.setImageDrawable(imageDrawable);
								}
							}
						}
				});
				// A drawable returned directly is shown at once; otherwise the placeholder stays
				// until the callback sets the image.
				if(mDrawable!=null)
					mHolder.img.setImageDrawable(mDrawable);
				else
					mHolder.img.setImageResource(R.drawable.ic_brinotra_head);
			}else{
				// Clearing the tag keeps a late callback for an earlier URL from landing on this
				// row.
				mHolder.img.setTag(null);
				mHolder.img.setImageResource(R.drawable.ic_brinotra_head);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return convertView;
	}
	
	public class ViewHolder
	{
		public ImageView img;
		public TextView txtGiftName;
		public TextView txtGiftScore;
		public Button btnExchange;
		public View row;
	};

}
