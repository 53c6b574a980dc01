/*
 * Adapter that shows each element of a JSONArray as a ticket row, using the same item layout as
 * the order details screen. getView reuses a recycled row through the ViewHolder stored in its
 * tag, then binds the name, status, date and thumbnail. Status 1 shows green with the expiry date;
 * any other status shows red with the use date "ut".
 */
package com.brinotra.activity.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGrouponDetailsAdapter extends BaseAdapter {
	private ImageLoader mImageLoader;
	public Context mContext;
	public JSONArray jsonArray;
	public LayoutInflater inflater;

	public MyGrouponDetailsAdapter(Context context, JSONArray jsonArray) {
		this.mContext = context;
		this.jsonArray = jsonArray;
		inflater = LayoutInflater.from(mContext);
		mImageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			o = jsonArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		// A recycled view is reused only when it carries a holder; otherwise a new row is inflated
		// and its holder stored in the tag.
		if (convertView != null && convertView.getTag() != null) {
			mViewHolder = (ViewHolder) convertView.getTag();
		} else {
			mViewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.my_groupon_details_item, null);
			mViewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
			mViewHolder.status = (TextView) convertView.findViewById(R.id.status);
			mViewHolder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(mViewHolder);
		}
		try {
			JSONObject model = jsonArray.optJSONObject(position);
			Common.println("model:"+model);
			mViewHolder.name.setText(model.getString("n"));
			mViewHolder.status.setText(model.getString("sn"));
			// Unlike the details screen, this uses only two cases: exactly 1, or everything else.
			if(model.optInt("s")==1){
				mViewHolder.status.setTextColor(mContext.getResources().getColor(R.color.greencolor));
				mViewHolder.time.setText("有效期至:"+model.getString("et"));
			}else{
				mViewHolder.status.setTextColor(mContext.getResources().getColor(R.color.red));
				mViewHolder.time.setText("使用日期:"+model.getString("ut"));
			}
			String imgURL = model.getString("p");
			mViewHolder.img.setTag(imgURL);
			// An empty URL, or the literal "null", shows the default head image; otherwise the
			// image is downloaded at 60×60.
			if(imgURL==null || "".equals(imgURL) || "null".equals(imgURL)){
				mViewHolder.img.setImageResource(R.drawable.ic_brinotra_head);
			}else{
				ImageProcessing.getInstance(mContext).batchDownload(imgURL, 60, 60, mViewHolder.img, mImageLoader);
			}
			// The handler reads the URL from the tag set above, so a recycled row opens the image
			// of the row it now shows.
			mViewHolder.img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageProcessing.getInstance(mContext).viewPhotos(v.getTag().toString());
				}
			});
			
		} catch (JSONException e) {
			// A missing key stops binding at that field, but the row is still returned.
			e.printStackTrace();
		}
		return convertView;
	}

	public class ViewHolder {
		public ImageView img;
		public TextView name,status,time;
	}
}
