/*
 * Turns one mall-parking JSON record with short keys into a read-only object. Numbers and text
 * come straight from the record, the navigation flag comes from a positive integer, and the update
 * time is parsed from text into a Date. The getters then expose these fields as they are.
 */
package com.brinotra.entity.park;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MallPark {

	private String mallName;
	private int totalParkCount;
	private int unuseParkCount;
	private String perPrice;
	private String tips;
	private boolean isSupportNav;
	private int parkLogId;
	private Date lastUpdateTime;
	private int takeCarType;
	
	/**
	 * Returns null only when the text is not a valid JSON object. Otherwise a missing key gives ""
	 * for text fields and 0 for numbers, so callers get an object with defaults rather than an
	 * error.
	 */
	public static MallPark constructData(String jsonStr){
		MallPark model = null;
		JSONObject jObj;
		try {
			jObj = new JSONObject(jsonStr);
			if(jObj != null){
				model = new MallPark();
				model.mallName = jObj.optString("n");
				model.totalParkCount = jObj.optInt("c");
				model.unuseParkCount = jObj.optInt("r");
				model.perPrice = jObj.optString("p");
				model.tips = jObj.optString("t");
				// Any positive "nv" value counts as supported. For example 1 gives true, while 0,
				// a negative value or a missing key gives false.
				model.isSupportNav = jObj.optInt("nv") > 0;
				model.parkLogId = jObj.optInt("plid");
				model.takeCarType = jObj.optInt("gct");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// An empty or missing "lt" skips parsing. Text that does not match the
				// year-month-day hour:minute:second pattern throws ParseException, which is
				// caught. In both cases lastUpdateTime stays null.
				if(jObj.optString("lt") != null && !jObj.optString("lt").equals("")){
					try {
						model.lastUpdateTime = sdf.parse(jObj.optString("lt"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return model;
	}
	
	public int getParkLogId(){
		return parkLogId;
	}
	public int getTakeCarType(){
		return takeCarType;
	}
	public String getMallName() {
		return mallName;
	}
	public int getTotalParkCount() {
		return totalParkCount;
	}
	public int getUnuseParkCount() {
		return unuseParkCount;
	}
	public String getPerPrice() {
		return perPrice;
	}
	public String getTips() {
		return tips;
	}
	public boolean isSupportNav() {
		return isSupportNav;
	}
	public Date getLastUpdateTime(){
		return lastUpdateTime;
	}
	
}
