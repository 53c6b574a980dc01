/*
 * Shows one row per order object in a JSONArray, with the shop name, date, total price, print
 * number and a joined list of ordered items. The adapter is also the click listener for each row's
 * modify, claim, scheduled and print controls. getView packs the values each control needs into
 * that control's view tag, joined with ":". onClick tells the controls apart by view id, unpacks
 * the tag into Intent extras and starts the matching activity. The modify path first clears two
 * shared fields on the BrinotraApplication instance.
 */
package com.brinotra.activity.user;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.activity.dining.CollarNumberActivity;
import com.brinotra.activity.dining.MenuModifyActivity;
import com.brinotra.activity.dining.ScheduledActivity;
import com.brinotra.qr.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMenuAdapter extends BaseAdapter implements View.OnClickListener
{
	private LayoutInflater mInflater;
	/**
	 * Kept by reference, so getCount reads the current length of whatever array the caller passed
	 * in.
	 */
	private JSONArray jsonArray;
	private Context context;

	public MyMenuAdapter(Context c, JSONArray jsonArray)
	{
		this.jsonArray = jsonArray;
		mInflater = LayoutInflater.from(c);
		context = c;
	}

	@Override
	public int getCount()
	{
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null when get throws JSONException, for example when the position is outside the
		// array.
		Object ret = null;
		try
		{
			ret = jsonArray.get(position);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are just positions, so they do not stay stable if the array changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reused rows keep their ViewHolder in the view tag, so the findViewById lookups run only
		// when a new row is inflated.
		ViewHolder mHolder;
		if (convertView == null)
		{
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.user_my_menu_item, null);
			mHolder.modify = (ImageView) convertView.findViewById(R.id.user_menu_modify);
			mHolder.menuShopName = (TextView) convertView.findViewById(R.id.user_menu_shop_name);
			mHolder.menuDate = (TextView) convertView.findViewById(R.id.user_menu_date);
			mHolder.menuName = (TextView) convertView.findViewById(R.id.user_menu_name);
			mHolder.menuMoney = (TextView) convertView.findViewById(R.id.user_menu_money);
			mHolder.menuNumber = (TextView) convertView.findViewById(R.id.user_menu_number);
			mHolder.claim = (TextView) convertView.findViewById(R.id.user_menu_claim);
			mHolder.scheduled = (TextView) convertView.findViewById(R.id.user_menu_scheduled);
			mHolder.printMenu = (TextView) convertView.findViewById(R.id.user_menu_print_menu);

			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) convertView.getTag();
		}

		try
		{
			// If any key read below is missing or of the wrong type, binding stops at that point.
			// Fields not yet reached keep whatever the reused view last showed.
			JSONObject jsonObject = jsonArray.getJSONObject(position);
			mHolder.menuShopName.setText(jsonObject.getString("n"));
			mHolder.menuDate.setText(jsonObject.getString("ut"));
			mHolder.menuMoney.setText("￥" + jsonObject.getString("tp"));
			mHolder.menuNumber.setText("打印号:" + jsonObject.getString("p"));

			// Joins the "mn" entries with "、" and adds no separator after the last one.
			// ["A","B","C"] gives "A、B、C", and an empty array gives "".
			String menuName = "";

			for (int i = 0; i < jsonObject.getJSONArray("mn").length(); i++)
			{
				if (i == jsonObject.getJSONArray("mn").length() - 1)
				{
					menuName += jsonObject.getJSONArray("mn").get(i);
				}
				else
				{
					menuName += jsonObject.getJSONArray("mn").get(i) + "、";
				}
			}

			mHolder.menuName.setText("已点:" + menuName);

			final String id = jsonObject.getString("id");
			final String sid = jsonObject.getString("sid");
			final String name = jsonObject.getString("sn");
			// Both tags are "sid:name", which onClick later splits into the "id" and "name"
			// extras.
			mHolder.claim.setTag(sid + ":" + name);
			mHolder.scheduled.setTag(sid + ":" + name);

			// Visibility is set in both branches because a reused row may still carry the state of
			// the row it showed before.
			if (!jsonObject.getBoolean("hq"))
			{
				mHolder.claim.setVisibility(View.GONE);
			}
			else
			{
				mHolder.claim.setVisibility(View.VISIBLE);
			}

			if (!jsonObject.getBoolean("hb"))
			{
				mHolder.scheduled.setVisibility(View.GONE);
			}
			else
			{
				mHolder.scheduled.setVisibility(View.VISIBLE);
			}

			// The modify tag is "id:sid:name", and onClick reads parts 0 and 1 of split(":") and
			// part 2 of split(":", -1), in that order.
			mHolder.modify.setTag(id + ":" + sid + ":" + name);

			mHolder.modify.setOnClickListener(this);
			mHolder.claim.setOnClickListener(this);
			mHolder.scheduled.setOnClickListener(this);

			// The print control's tag holds the raw "p" value, which onClick passes on as the "pn"
			// extra.
			mHolder.printMenu.setTag(jsonObject.getString("p"));
			mHolder.printMenu.setOnClickListener(this);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder
	{ // 自定义控件集合
		public ImageView modify;
		public TextView menuShopName;
		public TextView menuDate;
		public TextView menuName;
		public TextView menuMoney;
		public TextView menuNumber;
		public TextView claim;
		public TextView scheduled;
		public TextView printMenu;
	}

	@Override
	public void onClick(View v)
	{
		// Each branch reads back the tag that getView set for that view id. Views with other ids
		// do nothing.
		if (v.getId() == R.id.user_menu_claim)
		{
			String tag = v.getTag().toString();
			Intent intent = new Intent(context, CollarNumberActivity.class);
			// For a tag such as "12:Front", "id" gets "12" and "name" gets "Front".
			intent.putExtra("id", tag.split(":")[0]);
			intent.putExtra("name", tag.split(":", -1)[1]);
			context.startActivity(intent);
		}
		else if (v.getId() == R.id.user_menu_scheduled)
		{
			String tag = v.getTag().toString();
			Intent intent = new Intent(context, ScheduledActivity.class);
			// Everything after the first ":" becomes the name, so any further ":" stays in it. The
			// claim branch takes only split(":", -1)[1].
			intent.putExtra("id", tag.substring(0, tag.indexOf(":")));
			intent.putExtra("name", tag.substring(tag.indexOf(":") + 1, tag.length()));
			context.startActivity(intent);
		}
		else if (v.getId() == R.id.user_menu_modify)
		{
			// These application-wide fields are reset to null before MenuModifyActivity opens.
			// That screen therefore starts without the item array or cart list left from an
			// earlier visit.
			BrinotraApplication.getInstance().jsonItemArray = null;
			BrinotraApplication.getInstance().shoppingCarList = null;
			String tag = v.getTag().toString();
			Intent intent = new Intent(context, MenuModifyActivity.class);
			intent.putExtra("id", tag.split(":")[0]);
			intent.putExtra("sid", tag.split(":")[1]);
			intent.putExtra("name", tag.split(":", -1)[2]);
			// The "tag" extra is always "s" when this adapter opens the modify screen.
			intent.putExtra("tag", "s");
			context.startActivity(intent);
		}
		else if (v.getId() == R.id.user_menu_print_menu)
		{
			// Starts the qr package's CaptureActivity, passing the print number as "pn" and a
			// "type" of "pm".
			Intent intent = new Intent(context, CaptureActivity.class);
			intent.putExtra("pn", v.getTag().toString());
			intent.putExtra("type", "pm");
			context.startActivity(intent);
		}
	}
}
