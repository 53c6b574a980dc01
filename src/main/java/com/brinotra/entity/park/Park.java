/*
 * Turns one parking-lot JSON record with short keys into a read-only object: identity, location,
 * space counts, prices, opening time, tips and distance. A single JSON object is parsed with
 * lenient opt* reads, so absent keys fall back to defaults instead of failing. The getters return
 * the stored values unchanged. The update time is kept as the raw text from the record and is not
 * parsed.
 */
package com.brinotra.entity.park;

import org.json.JSONException;
import org.json.JSONObject;

public class Park {

	private int parkId;
	private String parkName;
	private String city;
	private String district;
	private double lat;
	private double lng;
	private String address;
	private int upParkCount;
	private int downParkCount;
	private int totalParkCount;
	private double firstHourPrice;
	private double nextHourPrice;
	private int unUseParkCount;
	private String lastUpdateTime;
	private String workTime;
	private String tips;
	private int distance;
	
	/**
	 * Returns null only when the text is not a valid JSON object. A missing key yields "" for text
	 * fields, 0 for integers and NaN for the doubles (lat, lng and both prices), so callers that
	 * do arithmetic on those should check for NaN.
	 */
	public static Park constructPark(String jsonStr){
		JSONObject obj;
		Park park = null;
		try {
			obj = new JSONObject(jsonStr);
			if(obj != null){
				park = new Park();
				park.parkId = obj.optInt("id");
				park.parkName = obj.optString("n");
				park.city = obj.optString("c");
				park.district = obj.optString("d");
				park.lat = obj.optDouble("lat");
				park.lng = obj.optDouble("lng");
				park.address = obj.optString("a");
				park.upParkCount = obj.optInt("upc");
				park.downParkCount = obj.optInt("udc");
				park.totalParkCount = obj.optInt("tc");
				park.firstHourPrice = obj.optDouble("fc");
				park.nextHourPrice = obj.optDouble("nc");
				park.unUseParkCount = obj.optInt("rc");
				// Stored as raw text. Whatever format the record uses reaches getLastUpdateTime
				// unchanged.
				park.lastUpdateTime = obj.optString("lt");
				park.workTime = obj.optString("t");
				park.tips = obj.optString("tip");
				park.distance = obj.optInt("dis");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return park;
	}
	
	public int getParkId() {
		return parkId;
	}
	public String getParkName(){
		return parkName;
	}
	public String getCity() {
		return city;
	}
	public String getDistrict() {
		return district;
	}
	public double getLat() {
		return lat;
	}
	public double getLng() {
		return lng;
	}
	public String getAddress() {
		return address;
	}
	public int getUpParkCount() {
		return upParkCount;
	}
	public int getDownParkCount() {
		return downParkCount;
	}
	public int getTotalParkCount() {
		return totalParkCount;
	}
	public double getFirstHourPrice() {
		return firstHourPrice;
	}
	public double getNextHourPrice() {
		return nextHourPrice;
	}
	public int getUnUseParkCount() {
		return unUseParkCount;
	}
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	public String getWorkTime() {
		return workTime;
	}
	public String getTips() {
		return tips;
	}
	public int getDistance() {
		return distance;
	}
	
	
	
	
}
