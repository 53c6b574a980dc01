/*
 * Persists per-user session, profile, mall and cinema-card values as strings and reads them back.
 * Each typed getter or setter passes its key to one of three helpers at the bottom. Those helpers
 * open the preferences through the stored Context on every call, write with a synchronous commit,
 * and read with null as the default for an absent key. The getters turn that null into an empty
 * string, so callers test for "" rather than null. Logging out goes through exitLogin, which
 * clears only the identity and token keys.
 */
package com.brinotra.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Thin wrapper over one private preferences file named "BRINOTRA". Every String field is a storage
 * key, so changing a key's text loses values already saved under the old one.
 */
public class LocalData {
    /**
     * Set once by the constructor and used by every read, write and remove for as long as this
     * object lives.
     */
    private Context mContext;
    //用户登录标
    private String userUID = "u";
    private String userToken = "token";
    private String userPhone = "phone";
    private String userNick = "nick";
    private String userName = "name";
    private String userSex = "sex";
    private String userUrl = "url";
    private String userPwd = "pwd";
    private String userInfo = "userinfo";
    private String updateAppDate = "date";
	/**
	 * The key text is spelled "frist_login" too, and reading under any other spelling finds
	 * nothing and yields "".
	 */
	private String frist_login = "frist_login";
	private String city = "city";
	private String statistics = "statistics";
	/**
	 * The stored key text is "mian_mid", and both getMid and setMid go through it.
	 */
	private String mid = "mian_mid";
	private String mallname = "mallname";
	private String movie_seat = "movie_seat";
	/**
	 * The field is named for the seat status, but its key text is "movie_status", which is what
	 * getMovieStatus and setMovieStatus use.
	 */
	private String seat_status = "movie_status";
	private String seat_time = "seat_time";
	private String movie_token = "movie_token";
	private String movie_expires_in = "movie_expires_in";
	private String movie_card_name = "movie_card_name";
	private String movie_card_balance = "movie_card_balance";
	private String movie_card_event = "movie_card_event";
	private String guide = "guide";
	
	public String getGuide() {
		String result = getSharedPreferences(guide);
		
		// An unset key and a key saved as "" both come back as "", so the caller cannot tell them
		// apart; every getter below behaves the same way.
		return result == null?"":result;		
	}

	/**
	 * Passing null has the same effect as removing the key, because Editor.putString treats a null
	 * value as a removal; the getter then returns "".
	 */
	public void setGuide(String values) {
		this.setSharedPreferences(guide, values);
	}
	
	
	public String getMovieCardBalance() {
		String result = getSharedPreferences(movie_card_balance);
		return result == null?"":result;		
	}

	public void setMovieCardBalance(String values) {
		this.setSharedPreferences(movie_card_balance, values);
	}
	public String getMovieCardEvent() {
		String result = getSharedPreferences(movie_card_event);
		return result == null?"":result;		
	}

	public void setMovieCardEvent(String values) {
		this.setSharedPreferences(movie_card_event, values);
	}
	public String getMovieCardName() {
		String result = getSharedPreferences(movie_card_name);
		return result == null?"":result;		
	}

	public void setMovieCardName(String values) {
		this.setSharedPreferences(movie_card_name, values);
	}
	public String getMovieExpires() {
		String result = getSharedPreferences(movie_expires_in);
		return result == null?"":result;		
	}

	public void setMovieExpires(String values) {
		this.setSharedPreferences(movie_expires_in, values);
	}
	public String getMovieToken() {
		String result = getSharedPreferences(movie_token);
		return result == null?"":result;		
	}

	public void setMovieToken(String values) {
		this.setSharedPreferences(movie_token, values);
	}
	public String getMovieSeatTime() {
		String result = getSharedPreferences(seat_time);
		return result == null?"":result;		
	}

	public void setMovieSeatTime(String values) {
		this.setSharedPreferences(seat_time, values);
	}
	public String getMovieStatus() {
		String result = getSharedPreferences(seat_status);
		return result == null?"":result;		
	}

	public void setMovieStatus(String values) {
		this.setSharedPreferences(seat_status, values);
	}
	public String getMovieSeat() {
		String result = getSharedPreferences(movie_seat);
		return result == null?"":result;		
	}

	public void setMovieSeat(String values) {
		this.setSharedPreferences(movie_seat, values);
	}
	
	
	public String getMallName() {
		String result = getSharedPreferences(mallname);//商场名称
		return result == null?"":result;		
	}

	public void setMallName(String values) {
		this.setSharedPreferences(mallname, values);
	}
	
	public String getMid() {
		String result = getSharedPreferences(mid);//商场id
		return result == null?"":result;		
	}

	public void setMid(String values) {
		this.setSharedPreferences(mid, values);
	}
	
	public String getCity() {
		String result = getSharedPreferences(city);
		return result == null?"":result;		
	}

	public void setCity(String values) {
		this.setSharedPreferences(city, values);
	}
	public String getStatistics() {
		String result = getSharedPreferences(statistics);
		return result == null?"":result;		
	}

	public void setStatistics(String values) {
		this.setSharedPreferences(statistics, values);
	}
	/**
	 * Before setFrist has ever run, this returns "".
	 */
	public String getFrist() {
		String result = getSharedPreferences(frist_login);
		return result == null?"":result;		
	}

	public void setFrist(String values) {
		this.setSharedPreferences(frist_login, values);
	}
	/**
	 * Formats in the device's default time zone with a 24-hour clock, so 9:05:07 in the evening is
	 * saved as "21:05:07". The date fields come first and are zero-padded, so two values saved in
	 * the same zone compare correctly as plain strings.
	 */
	public void saveAppExpireDate(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// This key is a literal rather than one of the fields above, so getAppExpireDate must
		// repeat the same text exactly.
		this.setSharedPreferences("appexpiredate", sdf.format(date));
		
	}
	/**
	 * Returns the saved text, not a Date; to get a time back, parse it with the same pattern.
	 */
	public String getAppExpireDate(){
		String result = getSharedPreferences("appexpiredate");
		return result == null?"":result;	
	}
	public String getUserUID() {
		String result = getSharedPreferences(userUID);
		return result == null?"":result;		
	}

	public void setUserUID(String values) {
		this.setSharedPreferences(userUID, values);
	}

	/**
	 * Only UID, token, name, phone, nick, sex, url and pwd have dedicated remove methods; the
	 * other keys can only be overwritten or set to null.
	 */
	public void delUserUID() {	
		this.removeSharedPreferences(userUID);
	}
	public String getUserToken() {
		String result = getSharedPreferences(userToken);
		return result == null?"":result;
	}

	public void setUserToken(String values) {
		this.setSharedPreferences(userToken, values);
	}

	public void delUserToken() {	
		this.removeSharedPreferences(userToken);
	}
	public void delUserName() {	
		this.removeSharedPreferences(userName);
	}
	public String getUserName() {
		String result = getSharedPreferences(userName);
		return result == null?"":result;
	}

	public void setUserName(String values) {
		this.setSharedPreferences(userName, values);
	}

	public String getUserPhone() {
		String result = getSharedPreferences(userPhone);
		return result == null?"":result;
	}

	public void setUserPhone(String values) {
		this.setSharedPreferences(userPhone, values);
	}

	public void delUserPhone() {	
		this.removeSharedPreferences(userPhone);
	}
	public void setUserNick(String values) {
		this.setSharedPreferences(userNick, values);
	}

	public void delUserNick() {	
		this.removeSharedPreferences(userNick);
	}
	public String getUserNick() {
		String result = getSharedPreferences(userNick);
		return result == null?"":result;
	}
	
	public void setUserSex(String values) {
		this.setSharedPreferences(userSex, values);
	}
	
	public void delUserSex() {	
		this.removeSharedPreferences(userSex);
	}
	public String getUserSex() {
		String result = getSharedPreferences(userSex);
		return result == null?"":result;
	}
	public void setUserUrl(String values) {
		this.setSharedPreferences(userUrl, values);
	}
	
	public void delUserUrl() {	
		this.removeSharedPreferences(userUrl);
	}
	public String getUserUrl() {
		String result = getSharedPreferences(userUrl);
		return result == null?"":result;
	}
	public void setUserPwd(String values) {
		this.setSharedPreferences(userPwd, values);
	}
	
	public void delUserPwd() {	
		this.removeSharedPreferences(userPwd);
	}
	public String getUserPwd() {
		String result = getSharedPreferences(userPwd);
		return result == null?"":result;
	}
	/**
	 * 退出
	 */
	public void exitLogin(){
		// Only the UID and token are removed. Name, phone, nick, sex, url, password and every mall
		// or cinema value stay in the file, and their getters still return them afterwards. Each
		// removal commits separately, so this makes two disk writes.
		delUserUID();
		delUserToken();
	}
	/**
	 * Unlike saveAppExpireDate, this stores whatever text the caller passes, with no formatting.
	 */
	public String getUpdateDate() {
		String result = getSharedPreferences(updateAppDate);
		return result == null?"":result;
	}
	public void setUpdateDate(String values) {
		this.setSharedPreferences(updateAppDate, values);
	}
	/**
	 * This field and scheduled below are keys in the same "BRINOTRA" file as the fields at the top.
	 */
	private String queue = "queue";
	public String getQueue() {
		String result = getSharedPreferences(queue);
		return result == null?"":result;
	}
	public void setQueue(String values) {
		this.setSharedPreferences(queue, values);
	}
	private String scheduled = "scheduled";
	public String getScheduled() {
		String result = getSharedPreferences(scheduled);
		return result == null?"":result;
	}
	public void setScheduled(String values) {
		this.setSharedPreferences(scheduled, values);
	}
	
	/**
	 * The context is not used until the first get, set or remove, so a null context fails only at
	 * that point.
	 */
	public LocalData(Context context) {
		mContext = context;
	}

	public void setSharedPreferences(String key, String values) {
		// The file is looked up again on each call; Android returns the same SharedPreferences
		// instance for the same name, so this does not create separate copies.
		SharedPreferences sp = mContext.getSharedPreferences("BRINOTRA",Activity.MODE_PRIVATE);
		// 创建一个Editor对象
		Editor ed = sp.edit();
		ed.putString(key, values);
		// commit writes to disk before it returns, so later reads see the value, but the calling
		// thread is blocked meanwhile. Its boolean result is ignored, so a failed write is not
		// reported.
		ed.commit();
	}

	public String getSharedPreferences(String key) {
		SharedPreferences sp = mContext.getSharedPreferences("BRINOTRA",Activity.MODE_PRIVATE);
		// A null default lets the public getters map a missing key to "", while this helper itself
		// returns null for an absent key.
		String s = sp.getString(key, null);
		return s;
	}

	public void removeSharedPreferences(String key) {
		SharedPreferences sp = mContext.getSharedPreferences("BRINOTRA",Activity.MODE_PRIVATE);
		// 创建一个Editor对象
		Editor ed = sp.edit();
		// Removing a key that is not present changes nothing, and the matching getter keeps
		// returning "".
		ed.remove(key);
		ed.commit();
	}

}
