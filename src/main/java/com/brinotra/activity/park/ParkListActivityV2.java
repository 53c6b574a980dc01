/*
 * On every onResume, loads two things through the handler inherited from HandlerActivity: the
 * mall's car park, shown in a header card, and the car parks near the application's stored outdoor
 * position, shown as a two-line list. getResult tells the two replies apart by message what. The
 * parsed MallPark and the parks list are kept as fields because the click handlers read them. List
 * rows and parks entries are filled in the same loop, so a row's position is its Park's index.
 */
package com.brinotra.activity.park;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.entity.park.MallPark;
import com.brinotra.entity.park.Park;
import com.brinotra.util.Constant;
import com.brinotra.util.WebAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Car parks: the mall's own car park, with saving the parking place and picking up the car, and
 * the car parks near the user, each opening its details.
 */
public class ParkListActivityV2 extends HandlerActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private final int MALL_PARK = 1;
	private final int PARK_LIST = 2;

	private View vMallPark;
	private TextView txtMallName, txtMallInfo, txtMallTips;
	private View btnSave;
	private ListView lvParks;

	private MallPark mallPark;
	private ArrayList<Park> parks = new ArrayList<Park>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_listv2);

		vMallPark = findViewById(R.id.park_list_mall);
		txtMallName = (TextView) findViewById(R.id.park_list_mall_name);
		txtMallInfo = (TextView) findViewById(R.id.park_list_mall_info);
		txtMallTips = (TextView) findViewById(R.id.park_list_mall_tips);
		btnSave = findViewById(R.id.park_list_btn_save);
		lvParks = (ListView) findViewById(R.id.park_list_list);

		findViewById(R.id.park_list_back).setOnClickListener(this);
		btnSave.setOnClickListener(this);
		findViewById(R.id.park_list_btn_pick).setOnClickListener(this);
		lvParks.setOnItemClickListener(this);
	}

	/**
	 * Reloaded on every return, as saving or picking up changes the mall car park's record.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		WebAPI api = WebAPI.getInstance(this);
		// The mall car park request is sent with no parameters.
		api.postData(MALL_PARK, handler, Constant.GET_MALLPARKINFO, new ArrayList<BasicNameValuePair>());
		BrinotraApplication app = BrinotraApplication.getInstance();
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		// localLat and localLng stay 0 until the outdoor position has been stored elsewhere; 0 is
		// then sent as it is.
		list.add(new BasicNameValuePair("lat", String.valueOf(app.localLat)));
		list.add(new BasicNameValuePair("lng", String.valueOf(app.localLng)));
		api.postData(PARK_LIST, handler, Constant.GET_PARKLIST, list);
	}

	/**
	 * Mall car park: {m:1, d:{n,c,r,p,t,nv,plid,gct,lt}}; car parks: {m:1, d:[{id,n,a,tc,rc,...}]}.
	 */
	@Override
	public void getResult(Message msg) {
		try {
			JSONObject json = new JSONObject(msg.getData().getString("str"));
			// A reply without m == 1 is dropped without any message, leaving the earlier screen
			// content in place.
			if (json.optInt("m") != 1)
				return;
			if (msg.what == MALL_PARK) {
				// A null result clears mallPark and leaves the card unchanged; the null check in
				// onClick then makes the save and pick buttons do nothing.
				mallPark = MallPark.constructData(json.optString("d"));
				if (mallPark != null) {
					vMallPark.setVisibility(View.VISIBLE);
					txtMallName.setText(mallPark.getMallName());
					// For example, 12 free places out of 300 with price text "5元/小时" gives "剩余车位
					// 12/300    5元/小时".
					txtMallInfo.setText(String.format("剩余车位 %d/%d    %s", mallPark.getUnuseParkCount(),
							mallPark.getTotalParkCount(), mallPark.getPerPrice()));
					txtMallTips.setText(mallPark.getTips());
					// Saving a parking place is offered only when the mall supports indoor
					// navigation.
					btnSave.setVisibility(mallPark.isSupportNav() ? View.VISIBLE : View.GONE);
				}
			} else if (msg.what == PARK_LIST) {
				JSONArray arr = json.optJSONArray("d");
				// parks is cleared together with the new rows, so both keep the same length and
				// order.
				parks.clear();
				List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				// A missing "d" array produces an empty list.
				for (int i = 0; arr != null && i < arr.length(); i++) {
					Park park = Park.constructPark(arr.optString(i));
					// An entry that cannot be parsed is skipped in both lists, so positions stay
					// aligned.
					if (park == null)
						continue;
					parks.add(park);
					HashMap<String, String> row = new HashMap<String, String>();
					row.put("name", park.getParkName());
					row.put("info", String.format("剩余 %d/%d 个车位    %s", park.getUnUseParkCount(),
							park.getTotalParkCount(), park.getAddress()));
					rows.add(row);
				}
				lvParks.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
						new String[] {"name", "info"}, new int[] {android.R.id.text1, android.R.id.text2}));
			}
		} catch (Exception e) {
			// Parse or format errors are only logged; whatever was already shown stays.
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ParkDetailsV2Activity.class);
		// The position indexes parks directly, because the list has no header or footer.
		intent.putExtra("pid", parks.get(position).getParkId());
		startActivity(intent);
	}

	/**
	 * Pick-up: a saved record opens the indoor map when the mall supports navigation, else the
	 * record; without a record, a car park with plate pick-up (gct 1) asks for the plate.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.park_list_back) {
			finish();
		} else if (mallPark == null) {
			return;
		} else if (id == R.id.park_list_btn_save) {
			Intent intent = new Intent(this, ParkSaveMyIndoorLocActivity.class);
			// A log id above 0 means a parking place is already saved.
			intent.putExtra("isParked", mallPark.getParkLogId() > 0);
			startActivity(intent);
		} else if (id == R.id.park_list_btn_pick) {
			Intent intent;
			// A saved record is passed on to the next screen as "plid".
			if (mallPark.getParkLogId() > 0) {
				intent = new Intent(this, mallPark.isSupportNav() ? ParkIndoorMapActivity.class : ParkPickActivityV2.class);
				intent.putExtra("plid", mallPark.getParkLogId());
			} else if (mallPark.getTakeCarType() == 1) {
				intent = new Intent(this, ParkPlateGetCarActivity.class);
			} else {
				Toast.makeText(this, "您还没有记录车位", Toast.LENGTH_SHORT).show();
				return;
			}
			startActivity(intent);
		}
	}
}
