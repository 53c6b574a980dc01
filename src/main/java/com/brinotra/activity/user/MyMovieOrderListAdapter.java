/*
 * Binds movie order JSON objects, from a list shared with MyMovieOrderListActivity, into rows
 * built from a layout id the caller supplies. Each row shows the name, two location fields joined
 * by a space, the formatted show time, and a status line written as HTML with colored font tags.
 * The poster comes from ImageLoader, or a default drawable when "p" is empty. The status codes and
 * the arrow's visibility follow the same cases the activity uses to decide what a click does.
 */
package com.brinotra.activity.user;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.Common;

import java.util.List;

import org.json.JSONObject;

public class MyMovieOrderListAdapter extends BaseAdapter
{

	private Context mContext;							//上下文对象
	private LayoutInflater mLInflater;					//布局管理器
	/**
	 * The caller's list instance, so changes the activity makes appear after notifyDataSetChanged.
	 */
	private List<JSONObject> mData;						//数据集
	private int mResId;									//布局文件对应的ID

	/**
	 * One loader per adapter, used for every row's poster.
	 */
	private ImageLoader mImageLoader;
	
	/**
	 * 
	 * @param context 上下文对象
	 * @param arr 数据集
	 * @param resId 布局文件对应的ID
	 */
	public MyMovieOrderListAdapter(Context context, List<JSONObject> arr, int resId)
	{
		mData = arr;
		mContext = context;
		mResId = resId;

		mLInflater = LayoutInflater.from(mContext);
		
		mImageLoader=new ImageLoader(mContext);
		
	}

	/**
	 * 获取数据的长度
	 */
	public int getCount()
	{
		return mData.size();
	}

	/**
	 * 获取指定位置的记录
	 */
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	/**
	 * 获取position位置的id
	 */
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * 获取ListView中显示的内容
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder mHolder; // 缓存的是自定义控件集合，省去重复查找过程
		// A view with no tag is treated as new and inflated again, so the cast below only sees
		// views this method tagged.
		if ((convertView == null) || (convertView.getTag() == null))
		{
			mHolder = new ViewHolder();
			convertView = mLInflater.inflate(mResId, null);
			mHolder.movieImg=(ImageView)convertView.findViewById(R.id.myorderlist_movieimg);
			mHolder.movieName=(TextView)convertView.findViewById(R.id.myorderlist_moviename);
			mHolder.movieAddress=(TextView)convertView.findViewById(R.id.myorderlist_movieaddress);
			mHolder.moviePlayTime=(TextView)convertView.findViewById(R.id.myorderlist_playtime);
			mHolder.movieStatus=(TextView)convertView.findViewById(R.id.myorderlist_orderstatus);
			mHolder.item = convertView.findViewById(R.id.item);
			mHolder.right = (ImageView) convertView.findViewById(R.id.right);

			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		JSONObject model=mData.get(position);
		
		mHolder.movieName.setText(model.optString("n"));
		// optString returns "" for missing keys, so a missing field leaves just the space.
		mHolder.movieAddress.setText(model.optString("mn")+" "+model.optString("sn"));
		mHolder.moviePlayTime.setText("场次："+Common.formatDateTime(model.optString("st"),"yyyy-MM-dd HH:mm"));
		
		
		String strStatus="订单状态：";
		
		// Reset on every bind because a reused row may have hidden the arrow for an earlier order.
		mHolder.right.setVisibility(View.VISIBLE);
		int status=model.optInt("s");
		// An unknown or missing status (optInt gives 0) leaves only the "订单状态：" prefix.
		switch (status)
		{
		case 1:
			strStatus+="<font color='#d7512f'>未支付</font>";
			break;
		case -2:
			strStatus+="<font color='#bbbbbb'>已超时</font>";
			mHolder.right.setVisibility(View.GONE);
			break;
		case -1:
			strStatus+="<font color='#bbbbbb'>已取消</font>";
			mHolder.right.setVisibility(View.GONE);
			break;
		case 2:
			// Paid orders add the ticket status text. For example, s=2 with t=1 shows "已支付-等待出票"
			// in green, and t=-2 also hides the arrow.
			strStatus+="<font color='#789326'>已支付-"+getTicketStatus(model.optInt("t"))+"</font>";
			if(model.optInt("t")==-2)
				mHolder.right.setVisibility(View.GONE);
			break;
		case 3:
			strStatus+="<font color='#789326'>已出票</font>";
			break;
		}
		
		mHolder.movieStatus.setText(Html.fromHtml(strStatus));
		

		String strImageURL=model.optString("p");
		// The "null" check covers optString returning the text "null" when the JSON value is null.
		if(strImageURL!=null&&!"".equals(strImageURL)&&!"null".equals(strImageURL))
		{
			// Asks for an image sized 100×140 dp, converted to pixels for this device.
			strImageURL = Common.getFullImgURL(strImageURL, Common.dip2px(100, mContext), Common.dip2px(140, mContext),1);
			mImageLoader.DisplayImage(strImageURL, mHolder.movieImg);
		}
		else
		{
			//默认图片
			mHolder.movieImg.setImageResource(R.drawable.ic_brinotra_head);
		}
		
		return convertView;
	}

	/**
	 * ListView中需要显示的控件
	 *
	 */
	static class ViewHolder
	{
		ImageView movieImg;
		TextView movieName;
		TextView movieAddress;
		TextView moviePlayTime;
		TextView movieStatus;
		ImageView right;
		View item;
	}

	
	/**
	 * Returns "" for any code without a case.
	 */
	private String getTicketStatus(int status)
	{
		String str="";
		switch (status)
		{
		case -2:
			str="出票失败";
			break;
		case -1:
			str="已过期";
			break;
		case 1:
			str="等待出票";
			break;
		case 2:
			str="已出票等待取票";
			break;
		case 3:
			str="已取票";
			break;
			
		}
		return str;
	}
	
}
