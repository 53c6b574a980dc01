/*
 * Binds the same movie JSON objects as large gallery cards with a poster, name, score, 3D and IMAX
 * badges, like count and the next showing, naming today or tomorrow. Cards are recycled through a
 * ViewHolder tag. Posters are fetched through the Volley loader taken from ImageProcessing, at the
 * computed card size. Two static helpers convert between dates and text.
 */
package com.brinotra.activity.movie;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.AsyncImageLoader;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieListBigAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<JSONObject> list;
	private Context context;
	private Gallery gallery;
	/**
	 * Holds the most recently inflated card.
	 */
	View view;
	private AsyncImageLoader imageLoader;
	private com.android.volley.toolbox.ImageLoader loader;
	private ImageLoader mImgLoader;
	float imageWidth, imageHeight;
	/**
	 * Poster path of the most recently bound item, overwritten on each getView.
	 */
	String url;

	public MovieListBigAdapter(List<JSONObject> list, Context context,
			Gallery gallery) {
		this.list = list;
		this.context = context;
		this.gallery = gallery;
		this.mInflater = LayoutInflater.from(context);
		this.imageLoader = new AsyncImageLoader();
		this.mImgLoader = new ImageLoader(context);
		this.loader = ImageProcessing.getInstance(context).getImageLoader();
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
		ViewHolder holder = null;
		// A recycled view that carries no holder tag is inflated again instead of being cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.movie_list_big_item, null);
			view = convertView;
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.d = (TextView) convertView.findViewById(R.id.d);
			holder.imax = (TextView) convertView.findViewById(R.id.imax);
			holder.like = (TextView) convertView.findViewById(R.id.like);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.score = (TextView) convertView.findViewById(R.id.score);
			holder.item = (LinearLayout) convertView.findViewById(R.id.item);

			float wdith = 350, height = 500;
			// A card is three fifths of the screen wide at a 350:500 ratio; on a 1080 pixel screen
			// that is 648 by about 925.7, cast to 648 by 925.
			imageWidth = (Common.getWidth(context) / 5) * 3;
			imageHeight = imageWidth * (height / wdith);
			FrameLayout mFrame = (FrameLayout) convertView.findViewById(R.id.movie_fra);
			mFrame.setLayoutParams(new LinearLayout.LayoutParams(
					(int)imageWidth, (int)imageHeight));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			JSONObject jobj = list.get(position);
			holder.item.setTag(jobj.getString("id"));
			url = jobj.getString("p");
			holder.name.setText(jobj.getString("n"));
			String score = jobj.getString("s");
			// Same score padding as the list rows: "8" becomes "8.0".
			if (score.length() <= 1) {
				score += ".0";
			}
			holder.score.setText(score);
			// The flags are compared as text, so only the exact value "false" hides a badge.
			if (jobj.getString("i3D").equals("false")) {
				holder.d.setVisibility(View.GONE);
			}
			if (jobj.getString("im").equals("false")) {
				holder.imax.setVisibility(View.GONE);
			}
			holder.like.setText(jobj.getString("l") + "人喜欢");
			
			String time = jobj.getString("t");
			
			String date = "";
			String movieTime = "";
			// An empty "t" leaves the date blank, so the label shows with nothing after it.
			if (time != null && !"".equals(time) && time != "") {

				// Split "date time" and show today/tomorrow as a word
				date = time.substring(0, time.indexOf(" "));
				// The time part keeps its leading space, so the today and tomorrow labels join it
				// directly, while the plain-date branch adds another space before it.
				movieTime = time.substring(time.indexOf(" "), time.length());
				// A getDateInfo result of "1" picks 今日 (today) and "2" picks 明日 (tomorrow); any
				// other value keeps the date text.
				if (Common.getDateInfo(date).equals("1")) {
					date = "今日" + movieTime;
				}else if (Common.getDateInfo(date).equals("2")) {
					date = "明日" + movieTime;
				}else {
					date = date + " " + movieTime;
				}
			}
			
			holder.time.setText("最近场次:" + date);

			if (!TextUtils.isEmpty(url)) {
				// The poster is requested at the card size, not at the list thumbnail size.
				ImageProcessing.getInstance(context).batchDownloadImg(loader,
						holder.img, url, (int)imageWidth, (int)imageHeight, 1);
			} else {
				holder.img.setImageResource(R.drawable.ic_brinotra_head);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Formats the date as yyyyMMdd and parses that as an int, giving an eight-digit number that
	 * orders by day.
	 */
	public static int Hour(Date time) {
		SimpleDateFormat st = new SimpleDateFormat("yyyyMMdd");
		return Integer.parseInt(st.format(time));
	}

	/**
	 * Parses yyyy-MM-dd text; on a parse failure it prints a message and returns the current time
	 * from the initial new Date().
	 */
	public static Date StringToDate(String dateStr) {
		Date dt = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			dt = sdf.parse(dateStr);
		} catch (ParseException e) {
			System.out.println("输入的日期格式有误！");
		}
		return dt;
	}

	public class ViewHolder {
		public ImageView img;
		public LinearLayout item;
		public TextView d, imax, like, time, name, score;
	}

}
