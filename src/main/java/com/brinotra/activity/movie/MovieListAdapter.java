/*
 * Binds each movie JSON object to a compact list row with a poster, name, 3D and IMAX badges, next
 * showing, like count and score. Rows are recycled through a ViewHolder kept in the view's tag.
 * The poster frame size is computed from the screen width each time a new row is inflated.
 */
package com.brinotra.activity.movie;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieListAdapter extends BaseAdapter{

	/**
	 * Last computed poster size, written again whenever a new row is inflated.
	 */
	float imageWidth, imageHeight;
	private Context context;
	private LayoutInflater mInflater;
	private List<JSONObject> list;
	private ListView mListView;
	private ImageLoader mImgLoader;
	
	public MovieListAdapter(Context context, List<JSONObject> list, ListView mListView){
		this.mListView = mListView;
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
		mImgLoader = new ImageLoader(context);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder mHolder = null;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.movie_list_item, null);
			mHolder.name = (TextView)convertView.findViewById(R.id.name);
			mHolder.td = (TextView)convertView.findViewById(R.id.three_d);
			mHolder.imax = (TextView)convertView.findViewById(R.id.imax);
			mHolder.time = (TextView)convertView.findViewById(R.id.time);
			mHolder.like = (TextView)convertView.findViewById(R.id.like);
			mHolder.item = (RelativeLayout)convertView.findViewById(R.id.item);
			mHolder.score = (TextView)convertView.findViewById(R.id.score);
			mHolder.img = (ImageView)convertView.findViewById(R.id.img);
			float wdith = 350, height = 500;
			// The poster frame is 1.4 fifths of the screen wide at a 350:500 ratio; on a 1080
			// pixel screen that is 302.4 by 432, cast to 302 by 432.
			imageWidth = (Common.getWidth(context) / 5) * 1.4f;
			imageHeight = imageWidth * (height/wdith );
			mHolder.left = (FrameLayout)convertView.findViewById(R.id.left);
			mHolder.left.setLayoutParams(new RelativeLayout.LayoutParams((int)imageWidth, (int)imageHeight));
			convertView.setTag(mHolder);
		}else {
			mHolder = (ViewHolder)convertView.getTag();
		}
		
		try {
			JSONObject jobj = list.get(position);
			// MovieListActivity.onItemClick parses this id string to open the details screen.
			mHolder.item.setTag(jobj.getString("id"));
			String name = jobj.getString("n");
			mHolder.name.setText(name);
			// Both branches set the visibility, so a recycled row never keeps the previous movie's
			// badge.
			if (jobj.getBoolean("i3D")) {
				mHolder.td.setVisibility(View.VISIBLE);
			}else {
				mHolder.td.setVisibility(View.GONE);
			}
			
			if (jobj.getBoolean("im")) {
				mHolder.imax.setVisibility(View.VISIBLE);
			}else {
				mHolder.imax.setVisibility(View.GONE);
			}
			
			mHolder.time.setText("最近场次:" + jobj.getString("t"));
			mHolder.like.setText(jobj.getString("l") + "人喜欢");
			String score = jobj.getString("s");
			// A one-character score such as "8" is shown as "8.0", while "7.5" is left as it is.
			if (score.length() <= 1) {
				score += ".0";
			}
			mHolder.score.setText(score);
			
			String pic = jobj.getString("p");
			if (!TextUtils.isEmpty(pic)) {
				// The tag keeps the raw path for the photo viewer, while the displayed image uses
				// a URL sized to 100 by 140 dp.
				mHolder.img.setTag(pic);
				pic = Common.getFullImgURL(pic, Common.dip2px(100.0f, context), Common.dip2px(140.0f, context), 1);
				mImgLoader.DisplayImage(pic, mHolder.img);
			}else {
				// The tag is reset so the viewer is not handed the previous movie's path from a
				// recycled row.
				mHolder.img.setTag("");
				mHolder.img.setImageResource(R.drawable.ic_brinotra_head);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A new listener is attached on every bind; when tapped it opens whatever path the tag
		// holds.
		mHolder.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					String url = v.getTag().toString();
					ImageProcessing.getInstance(context).viewPhotos(url);
				}
			}
		});
		return convertView;
	}
	
	class ViewHolder {
		TextView name, td, imax, time, like, score;
		RelativeLayout item;
		FrameLayout left;
		ImageView img;
	}
	
	

}
