/*
 * Validates user-entered text and booking dates. The field checks take a string and its
 * MyEditText; on failure they mark the field and attach a message with one shared warning icon,
 * while checkTime and checkDate show a short Toast using the Context given to the constructor.
 * Only the name, ordering-name and password checks clear the field's error on success. Every
 * method returns true when the input passes.
 */
package com.brinotra.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.brinotra.activity.R;
import com.brinotra.widget.MyEditText;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckParams {
	
	private Context context;
	Drawable warningIcon;
	public CheckParams(Context c){
		context = c;
		warningIcon= c.getResources().getDrawable(R.drawable.ic_warning);
		// Bounds are set once, from the drawable's minimum width and height, so the same icon
		// instance can be handed to every setError call.
		warningIcon.setBounds(0, 0, warningIcon.getMinimumWidth(), warningIcon.getMinimumHeight());  
	}

	public boolean isPhone(String phone, MyEditText edit) {
		if(phone==null||phone.equals("")){
			edit.setIsError(true);
			edit.setError("手机号不能为空", warningIcon);
			return false;
		}
		return true;
	}
	
	public boolean isPhoneNumber(String mobiles){
		boolean flag = false;
		try {
			// Accepts exactly 11 digits: a leading 1, a second digit from the listed groups, then
			// eight more digits; for example 13812345678 matches, while 12812345678 fails.
			Pattern regex = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-35-9])|(17[0-9])|(18[0-9]))\\d{8}$"); 
			Matcher matcher = regex.matcher(mobiles);
			flag = matcher.matches();
		} catch (Exception e) {
			// Any exception from matching, such as a null input, yields false instead of
			// propagating.
			flag = false;
		}
		
		return flag;
	}

	public boolean isPhoneKey(String key, MyEditText edit) {
		if(key==null||key.equals("")){
			edit.setIsError(true);
			edit.setError("验证码不能为空", warningIcon);
			return false;
		}
		return true;
	}

	public boolean isName(String name, MyEditText edit) {
		if(name==null || "".equals(name)){
			edit.setIsError(true);
			edit.setError("用户名不能为空", warningIcon);
			return false;
		}else{
			// Length counts UTF-16 chars, so "ab" passes and a single character fails.
			if(name.length()>=2 && name.length()<=20){
				edit.setIsError(false);
				edit.setError(null, null);
			}else{
    			edit.setIsError(true);
    			edit.setError("数字，字母，下划线和中文，长度为2-20位", warningIcon);
				return false;
			}
		}
		return true;
	}
	
	public boolean isOrderingName(String name, MyEditText edit) {
		if(name==null || "".equals(name)){
			edit.setIsError(true);
			edit.setError("名称不能为空", warningIcon);
			return false;
		}else{
			if(name.length()>=1 && name.length()<=20){
				edit.setIsError(false);
				edit.setError(null, null);
			}else{
    			edit.setIsError(true);
    			edit.setError("数字，字母，下划线和中文，长度为1-20位", warningIcon);
				return false;
			}
		}
		return true;
	}
	
	public boolean isPwd(String pwd, MyEditText edit) {
		if(pwd==null || "".equals(pwd)){
			edit.setIsError(true);
			edit.setError("密码不能为空", warningIcon);
			return false;
		}else{
			if(pwd.length()>=6 && pwd.length()<=20){
				edit.setIsError(false);
				edit.setError(null, null);
			}else{
    			edit.setIsError(true);
    			edit.setError("密码长度应在6-20位之间", warningIcon);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断预订时间是否合理
	 */
	public boolean checkTime(String time) {
		int codes = SystemInfoUtil.checkToDate(time);
		// Only results 0 and -1 reject the time; any other value from checkToDate is accepted.
		if (codes == 0 || codes == -1) {
			Toast.makeText(context, "订餐时间应大于当前时间", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 判断预订日期是否合理
	 */
	@SuppressWarnings("deprecation")
	public boolean checkDate(int month, int day) {
		//预订的月不早于当前月（十二月可订次年一月），同月时预订的日不早于当前日
		Date now = new Date();
		// Date.getMonth is zero-based, so 1 is added to compare against a calendar month such as 5
		// for May.
		int curMonth = now.getMonth()+1;
		// With curMonth 12, a month of 1 is allowed as next January, while month 3 in May is
		// rejected. Any later month passes whatever the day.
		if(month<curMonth && !(curMonth==12 && month==1)){
			Toast.makeText(context, "请选择正确的日期", Toast.LENGTH_SHORT).show();
			return false;			
		}else if(month==curMonth && day<now.getDate()){
			Toast.makeText(context, "请选择正确的日期", Toast.LENGTH_SHORT).show();		
			return false;
		}
		return true;
	}
}
