/*
 * Loads the mall's floor list and shows one tappable row per floor, reporting to a listener given
 * at construction. onCreateView binds the container, then onActivityCreated posts the request. The
 * reply arrives in getResult tagged FLOOR_LIST and is cached in floorArr. The default parking
 * floor is chosen and reported first, then the rows are built. getFloorNameByFloorId reads the
 * same cached array, so it only finds names after a reply has arrived.
 */
package com.brinotra.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class FloorFragment extends HandlerFragment {
	
	private View view;
	private LinearLayout floor;
	private Activity mActivity;
	private JSONArray floorArr;
	private IFloorListCallBackListener listener;
	private final int FLOOR_LIST = 0;

	/**
	 * With this constructor listener is null, so every callback is skipped.
	 */
	public FloorFragment() {
	
	}
	
	public FloorFragment(IFloorListCallBackListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case FLOOR_LIST:
			try {
				JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
				if(CheckCallback.checkHttpResult(mActivity, jsonObject) == 1){
					floorArr = jsonObject.optJSONArray("d");
					// Runs even when "d" is absent, so the listener is told there is no default
					// floor (null) before any rows would be built.
					getDefaultParkFloor(floorArr);
					if(floorArr != null){
						setFloorData(floorArr);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = this.getActivity();
		getFloorData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.floor_list, container, false);
		floor = (LinearLayout) view.findViewById(R.id.floor);
		return view;
	}

	/**
	 * 获取楼层名称
	 */
	public String getFloorNameByFloorId(int floorId){
		String floorName ="";
		
		if(floorArr!=null){
			for (int i = 0; i < floorArr.length(); i++) {
				JSONObject jObj = floorArr.optJSONObject(i);
				if(jObj.optInt("ID") == floorId){
					floorName = jObj.optString("Name");
					break;
				}
			}
		}
		
		return floorName;
		
	}
	
	/**
	 * 获取默认的停车楼层
	 */
	public JSONObject getDefaultParkFloor(JSONArray arr){
		JSONObject jsonDefaultPark = null;
		if(arr!=null){
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jObj = arr.optJSONObject(i);
				if(jObj != null){
					//找到一个有停车位的楼层
					if(jObj.optBoolean("IsHavePark")){
						jsonDefaultPark = jObj;
						break;
					}
				}
			}
			
			if(jsonDefaultPark == null){
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jObj = arr.optJSONObject(i);
					if(jObj!=null){
						//找不到有停车位的楼层时，取ID为0的楼层
						if(jObj.optInt("ID") == 0){
							jsonDefaultPark = jObj;
							break;
						}
					}
				}
			}
		}
		if(listener != null){
			listener.dataReadyAndGetDefaultParkFloor(jsonDefaultPark);
		}
		return jsonDefaultPark;
	}
	
	/**
	 * 设置楼层数据
	 */
	private void setFloorData(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			// Final so that each row's click listener reports its own floor object, not the last
			// one in the loop.
			final JSONObject jsonObject = jsonArray.optJSONObject(i);
			View item = LayoutInflater.from(mActivity).inflate(R.layout.floor_list_item, null);
			TextView name = (TextView) item.findViewById(R.id.name);
			TextView tag = (TextView) item.findViewById(R.id.tag);
			name.setText(jsonObject.optString("Name"));
			tag.setText(jsonObject.optString("Tag"));
			item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.floorListCallBack(jsonObject);
					}
				}
			});
			floor.addView(item);
		}
	}
	
	private void getFloorData() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		// Sends an empty parameter list. The reply is routed back through handler under
		// FLOOR_LIST.
		WebAPI.getInstance(mActivity).postData(FLOOR_LIST, handler, "http://api.shopping-centre.example/mall/Getfloorlist", list);
	}
	
	/**
	 * floorListCallBack fires when a row is tapped. dataReadyAndGetDefaultParkFloor fires once per
	 * successful reply with the chosen default floor or null.
	 */
	public interface IFloorListCallBackListener {
		public void floorListCallBack(final JSONObject jsonObject);
		
		public void dataReadyAndGetDefaultParkFloor(final JSONObject jsonObject);
	}

}
