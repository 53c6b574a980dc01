/*
 * Binds the home banner's JSON items to reusable ImageViews, each filled by this adapter's
 * ImageLoader; the array is read live, so it must not be null.
 */
package com.brinotra.home;

import org.json.JSONArray;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.Common;

/**
 * The home banner slides: one full-width picture per GetMallScrollPics item, from its "p" image
 * URL, fetched at the banner's size (screen width x 0.45 of it).
 */
public class PromptAdapter extends BaseAdapter {

	private Context context;
	private JSONArray jsonArray;
	private ImageLoader imageLoader;

	public PromptAdapter(Context context, JSONArray jsonArray) {
		this.context = context;
		this.jsonArray = jsonArray;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		return jsonArray.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is, keeping the layout and scale set when it was first
		// made.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		// The height asked for is 45% of the width: 1080 pixels wide asks for 1080 x 486.
		int width = Common.getWidth(context);
		// optJSONObject gives null for a non-object item, so every item must be an object.
		String url = jsonArray.optJSONObject(position).optString("p");
		imageLoader.DisplayImage(Common.getFullImgURL(url, width, (int) (0.45 * width), 1), imageView);
		return imageView;
	}
}
