/*
 * Builds a mall record from a JSON object whose fields use short keys, copying each value into a
 * private field through its public setter, and exposes those fields through getters. Each setter
 * first passes a "label:value" string to Common.println and then stores the value, so the
 * constructor and any later setter call both go through that call. Missing keys do not throw:
 * optString gives an empty string, optInt gives 0 so the flag stays false, and optDouble gives NaN
 * for the coordinates.
 */
package com.brinotra.entity;

import com.brinotra.util.Common;

import org.json.JSONObject;

/**
 * 购物中心实体
 */
public class MallInfo {

	private String mid;
	private String icon;
	private String name;
	private String city;
	private String counties;
	private String address;
	/**
	 * The five flags start false and are overwritten by the constructor, which sets each one true
	 * only when its JSON value is exactly 1.
	 */
	private boolean isIndoorMap = false;
	private boolean isIndoorNavigation = false;
	private boolean isMovie = false;
	private boolean isFood = false;

	private boolean isWfj = false;

	/**
	 * 地图检索距离
	 */
	private String distance;

	private String mapId;

	private String movieWebViewUrl;

	/**
	 * 购物中心Vip卡信息
	 */
	private String vipCardInfo;

	/**
	 * 购物中心坐标
	 */
	private Double lng;
	private Double lat;

	/**
	 * Every field is assigned during construction, so string fields hold an empty string rather
	 * than null when their key is absent from the JSON.
	 */
	public MallInfo(JSONObject mallInfo) {
		setMallInfo(mallInfo);
	}

	private void setMallInfo(JSONObject mallInfo) {
		setMid(mallInfo.optString("id"));
		setIcon(mallInfo.optString("p"));
		setName(mallInfo.optString("n"));
		setCity(mallInfo.optString("c"));
		setCounties(mallInfo.optString("dt"));
		setAddress(mallInfo.optString("adr"));
		// optInt returns an int that is widened to long for the comparison with 1l; a value of 2,
		// a missing key or a non-numeric string all give false.
		setIndoorMap(mallInfo.optInt("idm") == 1l);
		setIndoorNavigation(mallInfo.optInt("nv") == 1l);
		setMovie(mallInfo.optInt("hc") == 1l);
		setFood(mallInfo.optInt("hr") == 1l);
		setDistance(mallInfo.optString("dis"));
		setWfj(mallInfo.optInt("iswfj") == 1l);
		setMapId(mallInfo.optString("bid"));
		setMovieWebViewUrl(mallInfo.optString("url"));
		setVipCardInfo(mallInfo.optString("mcd"));
		// optDouble yields NaN rather than null when lng or lat is absent, and autoboxing stores
		// that NaN as a Double, so a mall built from JSON without coordinates returns NaN from
		// getLng and getLat.
		setLng(mallInfo.optDouble("lng"));
		setLat(mallInfo.optDouble("lat"));
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		// Like every setter here, the value is concatenated into a string for Common.println
		// before assignment, so a null argument appears there as "null" and is still stored.
		Common.println("mid:" + mid);
		this.mid = mid;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		Common.println("icon:" + icon);
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		Common.println("name:" + name);
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		Common.println("city:" + city);
		this.city = city;
	}

	public String getCounties() {
		return counties;
	}

	public void setCounties(String counties) {
		Common.println("counties:" + counties);
		this.counties = counties;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		Common.println("address:" + address);
		this.address = address;
	}

	public boolean isIndoorMap() {
		return isIndoorMap;
	}

	public void setIndoorMap(boolean isIndoorMap) {
		Common.println("isIndoorMap:" + isIndoorMap);
		this.isIndoorMap = isIndoorMap;
	}

	public boolean isIndoorNavigation() {
		return isIndoorNavigation;
	}

	public void setIndoorNavigation(boolean isIndoorNavigation) {
		Common.println("isIndoorNavigation:" + isIndoorNavigation);
		this.isIndoorNavigation = isIndoorNavigation;
	}

	public boolean isMovie() {
		return isMovie;
	}

	public void setMovie(boolean isMovie) {
		Common.println("isMovie:" + isMovie);
		this.isMovie = isMovie;
	}

	public boolean isFood() {
		return isFood;
	}

	public void setFood(boolean isFood) {
		Common.println("isFood:" + isFood);
		this.isFood = isFood;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		Common.println("distance:" + distance);
		this.distance = distance;
	}

	public boolean isWfj() {
		return isWfj;
	}

	public void setWfj(boolean isWfj) {
		Common.println("isWfj:" + isWfj);
		this.isWfj = isWfj;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		Common.println("mapId:" + mapId);
		this.mapId = mapId;
	}

	public String getMovieWebViewUrl() {
		return movieWebViewUrl;
	}

	public void setMovieWebViewUrl(String movieWebViewUrl) {
		Common.println("movieWebViewUrl:" + movieWebViewUrl);
		this.movieWebViewUrl = movieWebViewUrl;
	}

	public String getVipCardInfo() {
		return vipCardInfo;
	}

	public void setVipCardInfo(String vipCardInfo) {
		Common.println("vipCardInfo:" + vipCardInfo);
		this.vipCardInfo = vipCardInfo;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		Common.println("lng:" + lng);
		this.lng = lng;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		Common.println("lat:" + lat);
		this.lat = lat;
	}
	
}
