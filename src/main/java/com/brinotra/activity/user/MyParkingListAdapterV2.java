/*
 * Renders each parking record, a JSON object, as a row with the park name, the address, the parked
 * duration and a pick-up button, reusing rows through a ViewHolder kept in the view's tag. The
 * duration runs from park time "pt" to leave time "lt", or to the current time while "lt" is
 * blank. Each button carries its record as a tag. A click picks a screen from the record's type
 * "t" and the mall's indoor-navigation flag, then opens either the indoor map or the pick-up page
 * with the record id as "plid".
 */
package com.brinotra.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.activity.park.ParkIndoorMapActivity;
import com.brinotra.activity.park.ParkPickActivityV2;
import com.brinotra.util.Common;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyParkingListAdapterV2 extends BaseAdapter {
	/**
	 * This is the activity's own list, so rows appended there appear after notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> list;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * This field is shared by all rows and only holds the duration computed most recently.
	 */
	private String time;
	
	/**
	 * Caches the row's four child views so that a reused row skips the findViewById lookups.
	 */
	private class ViewHolder {
		public TextView parkName;
		public TextView parkAddress;
		public TextView parkTime;
		public TextView btnGetMyCar;
	}

	public MyParkingListAdapterV2(Context context,
			ArrayList<JSONObject> list) {
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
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
		// The row position doubles as its id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// A recycled view is reused only if it carries a holder; otherwise a new row is inflated
		// and tagged.
		if (convertView != null && convertView.getTag() != null) {
			mHolder = (ViewHolder) convertView.getTag();
		} else {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_parking_list_tiem_v2,null);
			mHolder.parkName=(TextView)convertView.findViewById(R.id.park_name);
			mHolder.parkAddress=(TextView)convertView.findViewById(R.id.park_address);
			mHolder.parkTime=(TextView)convertView.findViewById(R.id.time);
			mHolder.btnGetMyCar=(TextView)convertView.findViewById(R.id.park_getcar);
			convertView.setTag(mHolder);
		}
		
		try {
			JSONObject model = list.get(position);  
			mHolder.parkName.setText(model.getString("n"));
			String strAddress=model.getString("a");
			// org.json's getString returns the text "null" for a JSON null, which is shown as an
			// empty address.
			if(strAddress==null||"null".equals(strAddress)) strAddress="";
			mHolder.parkAddress.setText(strAddress);
			
			String strLeaveTime = model.getString("lt");
			// A blank or "null" leave time means the car is still parked.
			if((strLeaveTime == null) || ("".equals(strLeaveTime)) || ("null".equals(strLeaveTime))){
				 // The elapsed time runs from the park time to now.
				 time = Common.getTimeDifference(Common.formatDateTime(model.getString("pt"),"yyyy-MM-dd HH:mm:ss"),Common.getToday());
				 mHolder.parkTime.setText(time);
				 // A reused row may come from a picked-up record: give it back its pick-up button.
				 mHolder.btnGetMyCar.setText("取车");
				 mHolder.btnGetMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_park_v2, 0, 0, 0);
				 mHolder.btnGetMyCar.setEnabled(true);
				 mHolder.btnGetMyCar.setTextColor(context.getResources().getColor(R.color.red));
			} else{
			    // A picked-up record gets a disabled grey button with no icon, and its duration is
			    // measured up to the leave time.
			    mHolder.btnGetMyCar.setText("已取车");
			    mHolder.btnGetMyCar.setCompoundDrawables(null,null, null, null);
                mHolder.btnGetMyCar.setEnabled(false);
                mHolder.btnGetMyCar.setTextColor(Color.parseColor("#666666"));
                
                time = Common.getTimeDifference(Common.formatDateTime(model.getString("pt"),"yyyy-MM-dd HH:mm:ss"),
                        Common.formatDateTime(model.getString("lt"),"yyyy-MM-dd HH:mm:ss"));
                mHolder.parkTime.setText(time);
			}
			// The record rides on the button, so the listener reads the row's current data rather
			// than a position captured when the row was bound.
			mHolder.btnGetMyCar.setTag(model);
            // A new listener is set on every bind and replaces the one left on a recycled row.
            mHolder.btnGetMyCar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject jsonObject = (JSONObject) v.getTag();
                        // A missing "t" throws and is caught below, so nothing opens.
                        int iType = jsonObject.getInt("t");
                        Common.println("::::::::::::iType:"+iType);
                        
                        // Type 1 opens the indoor map when the mall supports indoor navigation;
                        // every other case, including type 1 without that support, opens the
                        // pick-up page.
                        if (iType == 1) {
                            //室内
                           boolean nv=BrinotraApplication.getInstance().mallInfo.isIndoorNavigation();
                            if(nv) {
                                Intent intent = new Intent(context, ParkIndoorMapActivity.class);
                                float x = Float.parseFloat(jsonObject.getString("x"));
                                float y = Float.parseFloat(jsonObject.getString("y"));
                                String f = jsonObject.getString("f");
                                String mid = jsonObject.getString("mid");
                                
                                // The map receives the target position, floor and "mid", plus the
                                // record id.
                                intent.putExtra("dX", x);
                                intent.putExtra("dY", y);
                                intent.putExtra("dFloor", f);
                                intent.putExtra("dMid", mid);
                                // optInt gives 0 when the record has no "id".
                                intent.putExtra("plid", jsonObject.optInt("id"));
                                context.startActivity(intent);
                            }else{
                                Intent intent = new Intent(context, ParkPickActivityV2.class);
                                intent.putExtra("plid", jsonObject.optInt("id"));
                                context.startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(context, ParkPickActivityV2.class);
                            intent.putExtra("plid", jsonObject.optInt("id"));
                            context.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
		} catch (JSONException e) {
			// A record missing "n", "a", "lt" or "pt" leaves the row partly filled from whatever
			// the recycled view held before.
			e.printStackTrace();
		}
		return convertView;
	}
}
