/*
 * Binds a JSON array of scheduled-item rows to a list and handles taps inside each row. getView
 * fills a reused ViewHolder for each row and picks a colored HTML status label from the status
 * code and a date check. It stores the row data that clicks need in view tags, so the click
 * handler never looks up a position. Tapping the title opens the shop details screen. Tapping a
 * status of "0" or "1" asks for confirmation and then sends the row's "i" value to the supplied
 * Handler. Tapping the phone number passes it to Common.tel.
 */
package com.brinotra.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.util.AsyncImageLoader;
import com.brinotra.util.Common;
import com.brinotra.util.SystemInfoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener instance serves the title, status and phone views of every row; onClick tells them
 * apart by view id and reads the row's data from the view's tag.
 */
public class MyScheduledAdapter extends BaseAdapter implements View.OnClickListener{
	
	private Context context;
	private Handler mHandler;
	private AsyncImageLoader imageLoader;
	private LayoutInflater mInflater;
	private ListView list;
	/**
	 * Row source: getCount and getView both read it directly, so rows follow whatever this array
	 * holds when the list redraws.
	 */
	private JSONArray jsonArray;
	
	public MyScheduledAdapter(Handler mHandler, ListView list, Context context, JSONArray array) {
		this.mHandler = mHandler;
		this.list = list;
		this.context = context;
		this.jsonArray = array;
		mInflater = LayoutInflater.from(this.context);
		imageLoader = new AsyncImageLoader();
	}

	public int getCount() {
		return jsonArray.length();
	}

	/**
	 * Returns the array element; if get throws, the boxed Integer position is returned instead of
	 * a row object.
	 */
	public Object getItem(int position) {
		Object object = position;
		try {
			object =  jsonArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Listeners are attached only when a row is first inflated; a recycled view keeps its holder
	 * and listeners through the view tag.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.user_my_scheduled_item, null);
			mHolder.title = (TextView) convertView.findViewById(R.id.scheduled_item_title);
			mHolder.title.setOnClickListener(this);
			mHolder.floor = (TextView) convertView.findViewById(R.id.scheduled_item_floor);
			mHolder.phone = (TextView) convertView.findViewById(R.id.scheduled_item_phone);
			mHolder.phone.setOnClickListener(this);
			mHolder.name = (TextView) convertView.findViewById(R.id.scheduled_item_name);
			mHolder.time = (TextView) convertView.findViewById(R.id.scheduled_item_time);
			mHolder.seat = (TextView) convertView.findViewById(R.id.scheduled_item_seat);
			mHolder.status = (TextView) convertView.findViewById(R.id.scheduled_item_status);
			mHolder.status.setOnClickListener(this);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// Every field is read with getString, so a missing key throws here; the row stops filling
		// at that key and the exception is only logged.
		try {
			JSONObject jsonObject = (JSONObject) jsonArray.get(position);
			// Title text joins "sn" and "sm" with a dash, e.g. "A" and "B" give "A-B"; the tag
			// holds "sid", which onClick later parses as an int.
			mHolder.title.setText(jsonObject.getString("sn").toString() + "-" + jsonObject.getString("sm").toString());
			mHolder.title.setTag(jsonObject.getString("sid"));
			mHolder.name.setText(jsonObject.getString("n").toString());
			String strOrderTime = jsonObject.getString("o").toString();
			mHolder.time.setText(strOrderTime);
			// Seat text is "t" + "/" + "p" + a suffix, e.g. t "3" and p "4" give "3/4" followed by
			// the suffix.
			mHolder.seat.setText(jsonObject.getString("t").toString() + "/" + jsonObject.getString("p").toString() + "位");
			String strStatus = jsonObject.getString("s").toString();
			// The "i" value becomes the part before the colon in the status tag, and remove sends
			// it back to the Handler.
			String strStatus2 = jsonObject.getString("i");
			// status code stored in the tag; "-3" marks an expired order
			String strStatusCode = strStatus;
			// checkToDate runs twice on the same string; the server status is kept only when it
			// returns something other than -1 or 0, otherwise the row is forced to code "-3".
			if(SystemInfoUtil.checkToDate(strOrderTime) != -1 && SystemInfoUtil.checkToDate(strOrderTime) != 0){
				// setCompoundDrawables draws with the drawable's own bounds, so bounds must be set
				// first; only codes "0" and "1" get this right-hand icon, and those are the only
				// codes onClick lets the user cancel.
				Drawable	drawable = context.getResources().getDrawable(R.drawable.ic_del);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					// Any code other than 0, -1, -2, 2 or 1 keeps its raw text as the label and
					// leaves the compound drawables unchanged.
					if (strStatus.equals("0")) {
						strStatus = "<font color=\"#FD9D3D\">商家确认中,请耐心等待</font>";
						mHolder.status.setCompoundDrawables(null, null, drawable, null);
					} else if (strStatus.equals("-1")){
						strStatus = "<font color=\"#8C8C8C\">已撤销</font>";
						mHolder.status.setCompoundDrawables(null, null, null, null);
					} else if (strStatus.equals("-2")){
						strStatus = "<font color=\"#8C8C8C\">已满座,预订失败</font>";
						mHolder.status.setCompoundDrawables(null, null, null, null);
					} else if (strStatus.equals("2")){
						strStatus = "<font color=\"#8C8C8C\">已到店</font>";
						mHolder.status.setCompoundDrawables(null, null, null, null);
					} else if (strStatus.equals("1")){
						// Code "1" adds the "v" value in red after the confirmed label.
						strStatus = "<font color=\"#698C00\">商家已确认                     </font>确认号：<font color=\"#D51818\">" + jsonObject.getString("v").toString() + "</font>";
						mHolder.status.setCompoundDrawables(null, null, drawable, null);
					}
			}else{
				strStatusCode = "-3";
				strStatus = "<font color=\"#8C8C8C\">已过期</font>";
				mHolder.status.setCompoundDrawables(null, null, null, null);
			}
			mHolder.status.setText(Html.fromHtml(strStatus));
			// Tag format is "i:code", e.g. "57:1"; for an expired row it becomes "57:-3", whatever
			// the server sent.
			mHolder.status.setTag(strStatus2 + ":" + strStatusCode);
			mHolder.floor.setText(jsonObject.getString("sf").toString() + "/" + jsonObject.getString("sd").toString());
			String tel = jsonObject.getString("st").toString();
			// Visibility is set on both branches because a recycled row may have been hidden for
			// an earlier item.
			if(TextUtils.isEmpty(tel)){
				mHolder.phone.setVisibility(View.GONE);
			}else{
				mHolder.phone.setText(tel);
				mHolder.phone.setVisibility(View.VISIBLE);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Shared by all getView calls; each call assigns it before any use, so it holds only the most
	 * recently bound row.
	 */
	ViewHolder mHolder = null;
	
	class ViewHolder{
		public TextView title;
		public TextView floor;
		public TextView phone;
		public TextView name;
		public TextView time;
		public TextView seat;
		public TextView status;
	}
	
	public void onClick(View v) {
		if(v.getId() == R.id.scheduled_item_title){
			Intent intent = new Intent(context, ShopDetailsActivity_v2.class);
			// The title tag must be an integer string, e.g. "12"; parseInt throws on anything
			// else.
			intent.putExtra("sid", Integer.parseInt(v.getTag().toString()));
			context.startActivity(intent);
		}else if(v.getId() == R.id.scheduled_item_status){
			String status = v.getTag().toString();
			// Takes the text after the first colon: "57:-3" is ignored, "57:0" and "57:1" open the
			// dialog, and "57:-1" does nothing.
			if(!status.substring(status.indexOf(":") + 1, status.length()).equals("-3")){
				if(status.substring(status.indexOf(":") + 1, status.length()).equals("0") || status.substring(status.indexOf(":") + 1, status.length()).equals("1")){
					remove(status);
				}
			}
		}else if(v.getId() == R.id.scheduled_item_phone){
			String tel = ((TextView)v).getText().toString();
			new Common().tel(tel, context);
		}
	}
	
	/**
	 * Shows a confirm dialog; the negative button has no listener, so it only closes the dialog.
	 */
	private void remove(final String str){
		new AlertDialog.Builder(context)
		.setTitle("信息")
		.setMessage("是否取消预订")
		.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					
					Message message = mHandler.obtainMessage();
					Bundle bundle = new Bundle();
					// Sends only the part before the first colon, e.g. "57" from "57:1", under the
					// key "str".
					bundle.putString("str", str.substring(0, str.indexOf(":")));
					message.setData(bundle);
    				// The what code tells the receiving Handler that this is a cancel request
    				// carrying a row id.
    				message.what = MyScheduledActivity.GET_DATA;
					mHandler.sendMessage(message);
					
					dialog.dismiss();
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}
}
