/*
 * Lets a logged-in user take a queue ticket for a dining table at one shop, given by intent extras
 * for shop id, shop name and a seat count. On start it posts for the shop's seat types and gets a
 * location fix, which it sends to a distance check whose reply stores the allowed distance and the
 * shop's coordinates. Pressing save gets a fresh fix, then save() rejects a user beyond that
 * distance, validates name, phone and seat count, and posts the ticket request. All replies come
 * back through one Handler, told apart by message codes, and write shared fields that later steps
 * read.
 */
package com.brinotra.activity.dining;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.activity.user.MyQueueActivity;
import com.brinotra.location.BaiduLocationAPI;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.CheckParams;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadButton;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.MyEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollarNumberActivity extends BaseActivity implements View.OnClickListener
{
	
	/**
	 * Message codes come back as msg.what and pick the branch in handler; GET_TICKET, GET_STINFO
	 * and LOCATION are the codes this class passes to postData.
	 */
	private static final int USER_INFO_ALL = 3;
	private LinearLayout back;
	private TextView textSex, textNumber;
	private MyEditText textName, textPhone;
	private LoadButton save;
	private final int LOCATION = 4;
	private static final int GET_TICKET = 1;
	private static final int GET_STINFO = 2;
	private TextView marketName;
	/**
	 * num is the seat count as text, first from the "tag" extra, later from the dialog choice or
	 * the number view's tag.
	 */
	private String nameStr, idStr, num;
	private int distanceLimit;
	/**
	 * Seat types from a successful GET_STINFO reply; it stays null until then.
	 */
	private JSONArray jsonArray = null;
	private LoadingView mLoadingView;
	/**
	 * Kept between dialog openings, so if no label matches the shown text, the last match stays
	 * selected.
	 */
	int selectedIndex = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dining_receive);

		idStr = getIntent().getStringExtra("id");
		nameStr = getIntent().getStringExtra("name");
		num = getIntent().getStringExtra("tag");

		// Setup runs when any one of the three extras is non-empty, not only when all are.
		if (!TextUtils.isEmpty(idStr) || !TextUtils.isEmpty(nameStr) || !TextUtils.isEmpty(num))
		{
			getViews();
			setOnClickListener();
			getSitInfo();
			locateBaidu(1);
		}

	}
	private void getViews()
	{
		back = (LinearLayout) findViewById(R.id.new_back);
		((TextView) findViewById(R.id.text)).setText("餐位排号");
		save = (LoadButton) findViewById(R.id.receive_save);
		textSex = (TextView) findViewById(R.id.receive_sex);
		textName = (MyEditText) findViewById(R.id.receive_name);
		textPhone = (MyEditText) findViewById(R.id.receive_phone);
		textNumber = (TextView) findViewById(R.id.receive_number);
		// The tag, not the shown text, carries the seat count that save() sends as pn.
		textNumber.setTag(num);
		marketName = (TextView) findViewById(R.id.receive_market_name);
		marketName.setText(nameStr);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mLoadingView.setShowLoading(true);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getSitInfo();
			}
		});
		
		textName.setText(new LocalData(this).getUserName());
		textPhone.setText(new LocalData(this).getUserPhone());
		// Stored sex "1" or an empty value maps to the male label and "2" to the female label; any
		// other stored value is shown as it is.
		String g=new LocalData(this).getUserSex();
		if(TextUtils.isEmpty(g))
			g="先生";
		else if(g.equals("1"))
			g="先生";
		else if(g.equals("2"))
			g="女士";
		// The tag is "2" only for the female label, so an unrecognised stored value counts as "1".
		textSex.setTag(g.equals("女士") ? "2" : "1");
		textSex.setText(g);
	}
	private void setOnClickListener()
	{
		back.setOnClickListener(this);
		textSex.setOnClickListener(this);
		save.setOnClickListener(this);
		textNumber.setOnClickListener(this);
		marketName.setOnClickListener(this);
	}
	@Override
	public void onClick(View v)
	{
		SystemInfoUtil.closeBoard(this);
		if (v.getId() == R.id.receive_save)
		{
			// Saving goes through a new location fix of type 2, so the distance check in save()
			// uses the current position.
			if(UserUtil.isLogin(this))
				locateBaidu(2);

		} else if (v.getId() == R.id.new_back)
		{
			finish();
		} else if (v.getId() == R.id.receive_sex)
		{
			// Each click flips the tag between "1" and "2" and the label with it.
			if (v.getTag().toString().equals("1"))
			{
				textSex.setTag("2");
				textSex.setText("女士");
			} else if (v.getTag().toString().equals("2"))
			{
				textSex.setTag("1");
				textSex.setText("先生");
			}
		} else if (v.getId() == R.id.receive_market_name)
		{
			Intent intent = new Intent(CollarNumberActivity.this, ShopDetailsActivity_v2.class);
			intent.putExtra("sid", Integer.parseInt(idStr));
			startActivity(intent);
		} else if (v.getId() == R.id.receive_number)
		{
			setSitInfo(jsonArray);
		}
	}
	private void setSitInfo(JSONArray jsonArray)
	{
		final String[] seatTypes = new String[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Each label reads st(pc人位), which the choice listener below parses back to the
				// seat count.
				String str = jsonObject.getString("st") + "(" + jsonObject.getString("pc") + "人位)";
				seatTypes[i] = str;
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		for (int i = 0; i < seatTypes.length; i++)
		{
			if (seatTypes[i].equals(textNumber.getText().toString()))
				selectedIndex = i;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher).setSingleChoiceItems(seatTypes, selectedIndex, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// For a label X(4人位), "(" is at 1 and ")" at 5, so substring(2, 3) gives "4".
				String s = seatTypes[which];
				// seat count sits between "(" and the trailing "人位)"
				num = s.substring(s.indexOf("(") + 1, s.indexOf(")") - 2);
				textNumber.setText(s);
				textNumber.setTag(num);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	AlertDialog alertDialog;
	private void getSitInfo()
	{
		List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("sid", idStr));
		// The reply arrives in handler as GET_STINFO and fills jsonArray for the seat dialog.
		new WebAPI(this).postData(GET_STINFO, handler, "http://api.queue-service.example/ticket/GetSitInfoForQueue", nameValuePairs);
	}
	private void getLocationInfo()
	{
		List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("sid", idStr));
		nameValuePairs.add(new BasicNameValuePair("lat", new StringBuilder(String.valueOf(lat)).toString()));
		nameValuePairs.add(new BasicNameValuePair("lng", new StringBuilder(String.valueOf(lng)).toString()));
		// The reply arrives as LOCATION and sets distanceLimit, the shop coordinates and
		// isLoactionData.
		new WebAPI(this).postData(LOCATION, handler, "http://api.queue-service.example/Ticket/CheckDistance", nameValuePairs);
	}
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Each reply carries the response body under the "str" key of the message data.
			String str = msg.getData().getString("str");
			JSONObject jsonObject;
			boolean b;
			switch (msg.what)
			{
				case GET_TICKET:
					try
					{
						jsonObject = new JSONObject(str);
						// Each reply uses "m" equal to 1 as its success flag.
						b = jsonObject.getInt("m") == 1 ? true : false;
						if (b)
						{
							Intent intent = new Intent(CollarNumberActivity.this, MyQueueActivity.class);
							CollarNumberActivity.this.startActivity(intent);
						} else
						{
							CheckCallback.Toast(CollarNumberActivity.this, jsonObject);
						}
						// Ends the loading state save() set on the button before posting.
						save.isLoad(false);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					break;
				case GET_STINFO:
					try
					{
						jsonObject = new JSONObject(str);
						b = jsonObject.getInt("m") == 1 ? true : false;
						if (b)
						{
							// "d" holds the seat types that setSitInfo lists.
							jsonArray = jsonObject.getJSONArray("d");
							mLoadingView.setVisibility(View.GONE);;
						}else{
							// Turns the loading view to its failed state, whose click handler
							// calls getSitInfo again.
							mLoadingView.setShowLoading(false);
						}

					} catch (JSONException e)
					{
						e.printStackTrace();
						mLoadingView.setShowLoading(false);
					}
					break;
				case LOCATION:
					try
					{
						jsonObject = new JSONObject(str);
						b = jsonObject.getInt("m") == 1 ? true : false;
						// A failed check is only toasted; d, lat and lng are still read, and
						// isLoactionData records whether save() enforces the distance.
						if (!b)
						{
							CheckCallback.Toast(CollarNumberActivity.this, jsonObject);
						}
						distanceLimit = jsonObject.getInt("d");
						shopLat = jsonObject.getDouble("lat");
						shopLng = jsonObject.getDouble("lng");
						isLoactionData = b;
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					break;
				case USER_INFO_ALL:
					try
					{
						jsonObject = new JSONObject(str);
						b = jsonObject.getInt("m") == 1 ? true : false;
						if (b)
						{
							String name=jsonObject.getString("n").toString();
							// A name that comes back as the literal text "null" is shown as empty.
							if(TextUtils.isEmpty(name)||name.equals("null"))
								name="";
							textName.setText(name);
							textPhone.setText(jsonObject.getString("mb").toString());
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Zero until the location fix and the LOCATION reply fill them.
	 */
	double lat = 0, lng = 0, shopLat = 0, shopLng = 0;
	/**
	 * Counts failed fixes across both location types; it is not reset here, so retries spent on
	 * the first fix are not available to later ones.
	 */
	int locateCount = 0;
	boolean isLoactionData = false;
	private void locateBaidu(final int type)
	{
		// With no network no fix is requested, so a save click does nothing further.
		if(Common.isConnect(this)){
		final BaiduLocationAPI api = BaiduLocationAPI.getInstance(this);
		api.requestLocationInfo(new BaiduLocationAPI.SuccessLocationListenner()
		{
			@Override
			public void onReceiveLocation(BDLocation location)
			{
				// Stops updates after the first callback, so each request handles one fix.
				api.stop();
				if (location != null && location.getCity() != null)
				{
					lat = location.getLatitude();
					lng = location.getLongitude();

					if (type == 1)
					{
						getLocationInfo();
					} else
					{
						save();
					}
				} else
				{
					// A fix with no city counts as failed and asks again while locateCount is at
					// most 5.
					if (locateCount <= 5)
					{
						locateCount++;
						locateBaidu(type);
					}

				}
			}
		});
		}
	}
	private static double rad(double d)
	{
		// Degrees to radians, e.g. 180 gives π.
		return d * 3.141592653589793D / 180.0D;
	}
	public static double EARTH_RADIUS_KM = 6378.137;
	// great-circle distance in meters
	public static double GeoDistance(double lat1, double lng1, double lat2, double lng2)
	{
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		// Haversine central angle in radians, which is multiplied by the earth radius in km below.
		double s = 2.0D * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2.0D), 2.0D) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2.0D), 2.0D)));
		s *= EARTH_RADIUS_KM;
		// Keeps four decimals of km before converting to meters; from (0,0) to (0,1) this gives
		// 111.3195 km, returned as 111319.5 m.
		s = (double) Math.round(s * 10000.0D) / 10000;
		return s * 1000;
	}
	private void save()
	{
		// Distance is enforced only after a successful LOCATION reply, comparing meters against
		// the server's d.
		if (isLoactionData && GeoDistance(lat, lng, shopLat, shopLng) > distanceLimit)
		{
			Toast.makeText(this, "您离商户太远,不能领取排号", Toast.LENGTH_LONG).show();
		} else
		{
			String name = textName.getText().toString().trim();
			String phone = textPhone.getText().toString().trim();
			// A null tag means no seat type was passed in or chosen.
			if (textNumber.getTag() == null)
			{
				Toast.makeText(this, "请选择餐台类型", Toast.LENGTH_LONG).show();
			} else
			{
				num = textNumber.getTag().toString().trim();

				// The seat count must parse as a whole number other than 0.
				if (new CheckParams(this).isOrderingName(name, textName)
						&& new CheckParams(this).isPhone(phone, textPhone) && !TextUtils.isEmpty(num)
						&& Integer.parseInt(num) != 0)
				{
					List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
					nameValuePairs.add(new BasicNameValuePair("sid", idStr));
					nameValuePairs.add(new BasicNameValuePair("pn", num));
					nameValuePairs.add(new BasicNameValuePair("n", name));
					nameValuePairs.add(new BasicNameValuePair("b", phone));
					// On the first save the stored queue flag is empty, so a dialog is shown and
					// the flag set to "false" without posting; later saves post the ticket.
					if (TextUtils.isEmpty(new LocalData(this).getQueue()))
					{
						LoadingDialog.fristScheduledOrNumber(this);
						new LocalData(this).setQueue("false");
					} else {
						// Marks the button as loading until the GET_TICKET reply clears it.
						save.isLoad(true);
						new WebAPI(this).postData(GET_TICKET, handler, "http://api.queue-service.example/ticket/GetTicketByMobile", nameValuePairs);
					}
				}
			}
		}

	}
}
