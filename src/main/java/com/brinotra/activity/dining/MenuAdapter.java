package com.brinotra.activity.dining;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.util.AsyncImageLoader;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds each JSON menu entry in the list to a row and writes row taps straight back into that same
 * JSON object. Each change is reported to the handler as an "@"-joined string, and
 * notifyDataSetChanged then redraws the rows from the changed list.
 */
public class MenuAdapter extends BaseAdapter {

	private ListView listView;
	int i;
	JSONObject jsonObject = null;
	/**
	 * Entries are changed in place by the click listeners, so the "select", "price", "price2",
	 * "price3" and "nb" flags read in getView reflect the most recent tap.
	 */
	private List<JSONObject> array;

	private Context context;
	private LayoutInflater mInflater;
	private Handler mHandler;
	/**
	 * The callback finds its row by tag in listView instead of holding an ImageView, because a
	 * recycled row may be showing another entry by the time the image arrives.
	 */
	private AsyncImageLoader imageLoader;
	/**
	 * Reassigned on every getView call, so it only refers to the row currently being bound.
	 */
	ViewHolder viewHolder = null;

	public MenuAdapter(Context context, List<JSONObject> array,
			Handler mHandler, ListView listView) {
		super();
		this.listView = listView;
		this.mHandler = mHandler;
		this.array = array;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		imageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the row's child views in the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	class ViewHolder {
		LinearLayout lin;
		LinearLayout doublePrice;
		TextView name;
		TextView select;
		TextView price1;
		TextView price2;
		TextView price3;
		TextView number;
		ImageView img;
		FrameLayout fra;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// holder built; otherwise the holder stored by setTag is reused.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.dining_menu_item_item, null);
			viewHolder.lin = (LinearLayout) convertView
					.findViewById(R.id.menu_item_item_lin);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.menu_item_name);
			viewHolder.select = (TextView) convertView
					.findViewById(R.id.menu_item_select);
			viewHolder.price1 = (TextView) convertView
					.findViewById(R.id.menu_item_price1);
			viewHolder.price2 = (TextView) convertView
					.findViewById(R.id.menu_item_price2);
			viewHolder.price3 = (TextView) convertView
					.findViewById(R.id.menu_item_price3);
			viewHolder.number = (TextView) convertView
					.findViewById(R.id.menu_item_number);
			viewHolder.img = (ImageView) convertView
					.findViewById(R.id.menu_item_img);
			viewHolder.fra = (FrameLayout) convertView
					.findViewById(R.id.menu_item_fra);
			viewHolder.doublePrice = (LinearLayout) convertView
					.findViewById(R.id.menu_double_price);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {
			// Every key read here must be present; a missing one throws JSONException, which is
			// caught below, leaving the row partly bound with whatever the recycled view showed
			// before.
			final JSONObject jsonObject = array.get(position);
			final String cid = jsonObject.getString("cid");
			final String did = jsonObject.getString("id");
			final boolean select = jsonObject.getBoolean("select");
			final boolean price = jsonObject.getBoolean("price");
			final boolean price2 = jsonObject.getBoolean("price2");
			final boolean price3 = jsonObject.getBoolean("price3");

			// Both branches set background and visibility because rows are recycled; skipping the
			// else branch would leak a previous entry's selected look.
			if (select) {
				viewHolder.lin.setBackgroundColor(Color.rgb(248, 240, 226));
				viewHolder.select.setVisibility(View.VISIBLE);
				viewHolder.select.setText(jsonObject.getString("nb"));
			} else {
				viewHolder.lin.setBackgroundColor(Color.rgb(238, 238, 238));
				viewHolder.select.setVisibility(View.GONE);
			}

			// When "price" is true the price2 view gets the red highlight and price3 gets white;
			// when false the highlight moves to price3.
			if (price) {
				viewHolder.price2.setBackgroundColor(Color.rgb(255, 76, 76));
				viewHolder.price2.setTextColor(Color.WHITE);
				viewHolder.price3.setBackgroundColor(Color.rgb(255, 255, 255));
				viewHolder.price3.setTextColor(Color.BLACK);
			} else {
				viewHolder.price3.setBackgroundColor(Color.rgb(255, 76, 76));
				viewHolder.price3.setTextColor(Color.WHITE);
				viewHolder.price2.setBackgroundColor(Color.rgb(255, 255, 255));
				viewHolder.price2.setTextColor(Color.BLACK);
			}

			viewHolder.lin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String did = jsonObject.getString("id");
						String name = jsonObject.getString("n");
						String u = jsonObject.getString("u");
						String pid = jsonObject.getJSONArray("s")
								.getJSONObject(0).getString("id");
						String n = jsonObject.getJSONArray("s")
								.getJSONObject(0).getString("n");
						String p = jsonObject.getJSONArray("s")
								.getJSONObject(0).getString("p");

						String str = cid + "@" + did + "@" + name + "@" + u
								+ "@" + pid + "@" + n + "@" + p + "@1@";

						if (select) {
							jsonObject.put("select", false);
							jsonObject.put("price2", false);
							jsonObject.put("price3", false);
							jsonObject.put("price", true);
							jsonObject.put("nb", 1);
							str = str + "false@false";
						} else {
							jsonObject.put("select", true);
							jsonObject.put("price2", true);
							str = str + "true@true";
						}

						sendMessage(str);

						MenuAdapter.this.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			viewHolder.price2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String did = jsonObject.getString("id");
						String name = jsonObject.getString("n");
						String u = jsonObject.getString("u");
						String nb = jsonObject.getString("nb");
						String pid = jsonObject.getJSONArray("s")
								.getJSONObject(0).getString("id");
						String n = jsonObject.getJSONArray("s")
								.getJSONObject(0).getString("n");
						String p = jsonObject.getJSONArray("s")
								.getJSONObject(0).getString("p");

						String str = cid + "@" + did + "@" + name + "@" + u
								+ "@" + pid + "@" + n + "@" + p + "@" + nb;

						jsonObject.put("select", true);
						jsonObject.put("price", true);
						jsonObject.put("price3", false);
						sendMessage(str + "@" + false + "@" + false);

						jsonObject.put("price2", true);

						sendMessage(str + "@" + true + "@" + true);

						MenuAdapter.this.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			// Mirrors the price2 listener but reads spec index 1, and its second message ends
			// "@true@false". An "s" array with fewer than two entries throws at getJSONObject(1),
			// so the tap is only logged.
			viewHolder.price3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String did = jsonObject.getString("id");
						String name = jsonObject.getString("n");
						String u = jsonObject.getString("u");
						String nb = jsonObject.getString("nb");
						String pid = jsonObject.getJSONArray("s")
								.getJSONObject(1).getString("id");
						String n = jsonObject.getJSONArray("s")
								.getJSONObject(1).getString("n");
						String p = jsonObject.getJSONArray("s")
								.getJSONObject(1).getString("p");

						String str = cid + "@" + did + "@" + name + "@" + u
								+ "@" + pid + "@" + n + "@" + p + "@" + nb;

						jsonObject.put("select", true);
						jsonObject.put("price", false);
						jsonObject.put("price2", false);

						sendMessage(str + "@" + false + "@" + false);

						jsonObject.put("price3", true);

						sendMessage(str + "@" + true + "@" + false);

						MenuAdapter.this.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});

			// The placeholder and empty tag are reset before any load so a recycled row neither
			// shows nor opens the previous entry's picture. An empty "u" leaves things that way,
			// and the image click listener treats an empty tag as nothing to open.
			viewHolder.img.setImageResource(R.drawable.ic_brinotra_head);
			viewHolder.img.setTag("");
			if (!TextUtils.isEmpty(jsonObject.getString("u"))) {
				String url = jsonObject.getString("u");
				int w = Common.dip2px(70.0F, context);
				int h = Common.dip2px(70.0F, context);

				// The tag becomes "<sized URL>##<raw u>", sized to 70dp on both sides. downImg
				// splits it on "##", loads the first part and keeps the second for the photo
				// viewer.
				url = Common.getFullImgURL(url, w, h, 1) + "##"
						+ jsonObject.getString("u");
				viewHolder.img.setTag(url);
				downImg(viewHolder.img, url);
			}

			setPrice(jsonObject.getString("cid"), viewHolder.name,
					viewHolder.price1, viewHolder.price2, viewHolder.price3,
					viewHolder.number, viewHolder.doublePrice, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Spec 0 of "s" always fills the single price line and its "/unit" text. The two-price block
	 * becomes visible only when there are two or more specs, showing specs 0 and 1 as "n:" plus
	 * the price; specs past index 1 are never shown. An empty "s" throws after the name is set, so
	 * the price views keep their recycled contents.
	 */
	private void setPrice(String cid, TextView name, TextView price1,
			TextView price2, TextView price3, TextView number,
			LinearLayout doublePrice, JSONObject jsonObject) {
		try {
			name.setText(jsonObject.getString("n"));
			JSONArray ja = jsonObject.getJSONArray("s");

			JSONObject jo = ja.getJSONObject(0);
			doublePrice.setVisibility(View.GONE);
			price1.setText("\uffe5" + jo.getString("p"));
			number.setText("/" + jo.getString("n"));

			if (ja.length() > 1) {
				doublePrice.setVisibility(View.VISIBLE);
				jo = ja.getJSONObject(0);
				price2.setText(jo.getString("n") + ":" + "\uffe5"
						+ jo.getString("p"));
				jo = ja.getJSONObject(1);
				price3.setText(jo.getString("n") + ":" + "\uffe5"
						+ jo.getString("p"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each change goes out as a fresh message with what 2 and the encoded string under key "str".
	 * Messages are queued in the order sent, which the two-message spec listeners depend on.
	 */
	private void sendMessage(String str) {
		Message msg = mHandler.obtainMessage();
		msg.what = 2;

		Bundle bundle = new Bundle();
		bundle.putString("str", str);
		msg.setData(bundle);

		mHandler.sendMessage(msg);
	}

	/**
	 * Both URL parts are read from the tag set just before this call. A drawable returned at once
	 * is shown directly; otherwise the placeholder stays until the callback rebuilds the full tag
	 * from the URL it reports and updates whichever row in listView still carries it.
	 */
	private void downImg(ImageView img, String url) {

		final String url_b = img.getTag().toString().split("##")[0];
		final String url_a = img.getTag().toString().split("##")[1];
		Drawable cacheImage = imageLoader.loadDrawable(context, url_b,
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) listView
								.findViewWithTag(imageUrl + "##" + url_a);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		if (cacheImage != null) {
			img.setImageDrawable(cacheImage);
		} else {
			img.setImageResource(R.drawable.ic_brinotra_head);
		}

		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row whose entry had no image URL keeps an empty tag, so tapping it opens
				// nothing even if an earlier entry left this listener in place.
				if (v.getTag() != null && !"".equals(v.getTag())) {
					String url_a = v.getTag().toString().split("##")[1];
					ImageProcessing.getInstance(context).viewPhotos(url_a);
				}
			}
		});
	}
}
