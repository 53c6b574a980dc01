/*
 * One page of a photo strip. newInstance packs the page index, the photo list and the layout
 * numbers into the fragment's arguments. onCreate unpacks them, and onCreateView inflates one item
 * view for each photo in this page's slice. Each list entry is parsed as a JSON object. Its "p"
 * value is given to the image download and stored as the photo's tag, which the click handler
 * hands to the photo viewer. Its "n" value becomes the caption.
 */
package com.brinotra.activity.shop;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.ImageProcessing;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetailsPhotoFragment_v2 extends Fragment
{
	int mNum = 1;
	ArrayList<String> mArr;
	int iCount = 0;
	int iMarginWidth = 0;
	int iItemWidth = 0;
	int iItem = 0;
	int iWidth;
	LinearLayout shopdetails_pohoto_layout_v2;
	LinearLayout shopdetails_pohotoitem_layout_v2;
	
	Activity mActivity;

	View v;

	/**
	 * The values travel in a Bundle rather than through the constructor, so they are restored when
	 * the framework recreates the fragment through its no-argument constructor.
	 */
	static ShopDetailsPhotoFragment_v2 newInstance(int num, ArrayList<String> arr, int marginWidth, int count, int item, int itemWidth)
	{
		ShopDetailsPhotoFragment_v2 f = new ShopDetailsPhotoFragment_v2();
		// Supply num input as an argument. 
		Bundle args = new Bundle();
		args.putInt("num", num);
		args.putStringArrayList("data", arr);
		args.putInt("iMarginWidth", marginWidth);
		args.putInt("iCount", count);
		args.putInt("iItem", item);
		args.putInt("iItemWidth", itemWidth);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity is captured here because onCreateView uses it for inflation, image loading
		// and the click handler.
		mActivity = getActivity();
		if (getArguments() != null)
		{
			mNum = getArguments().getInt("num");
			mArr = getArguments().getStringArrayList("data");
			iMarginWidth = getArguments().getInt("iMarginWidth");
			iCount = getArguments().getInt("iCount");
			iItem = getArguments().getInt("iItem");
			iItemWidth = getArguments().getInt("iItemWidth");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		v = inflater.inflate(R.layout.shop_shopdetails_photo_v2, container, false);
		shopdetails_pohoto_layout_v2 = (LinearLayout)v.findViewById(R.id.shopdetails_pohoto_layout_v2);
		
		ImageLoader loader = new ImageLoader(mActivity);
		// The page must have a photo list and an index below the page count; otherwise the layout
		// is returned without any items.
		if(mArr!=null&&mArr.size()>0&&mNum<iCount){
			shopdetails_pohoto_layout_v2.removeAllViews();
			// The slice starts at mNum*iItem and stops at whichever comes first, the end of the
			// list or iItem photos. For example, with 10 photos at 4 per page, page 2 runs i=0..1,
			// because 10-8=2.
			for (int i = 0; i < mArr.size()-mNum*iItem && i<iItem; i++) {
				View itemView = LayoutInflater.from(mActivity).inflate(R.layout.shop_shopdetails_photoitem_v3, null);
				ImageView shopdetails_pohotoitem_photo_v2 = (ImageView)itemView.findViewById(R.id.shopdetails_pohotoitem_photo_v2);
				TextView shopdetails_pohotoitem_photoname_v2 = (TextView)itemView.findViewById(R.id.shopdetails_pohotoitem_photoname_v2);
				shopdetails_pohotoitem_layout_v2 = (LinearLayout)itemView.findViewById(R.id.shopdetails_pohotoitem_layout_v2);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iItemWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				ViewGroup.LayoutParams para = shopdetails_pohotoitem_photo_v2.getLayoutParams();  
	            // The photo is square, with a side equal to the item width minus the margin plus 2
	            // px; a 261 px item with a 36 px margin gives a 227 px photo.
	            para.height = lp.width - iMarginWidth + 2;  
	            para.width = lp.width - iMarginWidth + 2;  
	            // The listener reads the tag when it is clicked, so it sees the "p" value set
	            // further down. If parsing fails before that point, the tag is left unset.
	            shopdetails_pohotoitem_photo_v2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						ImageProcessing.getInstance(mActivity).viewPhotos(v.getTag());						
					}
	            });
	            shopdetails_pohotoitem_photo_v2.setLayoutParams(para);
	            shopdetails_pohotoitem_layout_v2.setLayoutParams(lp);
	            try {
					JSONObject jObj = new JSONObject(mArr.get(mNum*iItem+i));
					ImageProcessing.getInstance(mActivity).batchDownload(jObj.getString("p"), para.width, para.height, shopdetails_pohotoitem_photo_v2,loader);
					shopdetails_pohotoitem_photo_v2.setTag(jObj.getString("p"));
					shopdetails_pohotoitem_photoname_v2.setText(jObj.getString("n"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
	            shopdetails_pohoto_layout_v2.addView(itemView,lp);
            }
		}
		return v;
	}
	
	/**
	 * Returns the total page count that came in the arguments, not the number of photos on this
	 * page.
	 */
	public int getCount(){
		return iCount;
	}
}
