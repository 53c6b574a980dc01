/*
 * Watches the SMS content provider while the service exists and, on each change, pulls a code out
 * of the first inbox row and hands it to a listener. A client binds, calls MsgBinder.getService()
 * and then setOnServiceResultListener; codes matched before a listener is set are dropped.
 */
package com.brinotra.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSService extends Service {
	private OnServiceResultListener onServiceResultListener; 
	private final class SmsObserver extends ContentObserver {
		public SmsObserver(Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange) {
			sendMsg();
		}
		// Reads the newest inbox message and passes the verification code in it to the listener
		private void sendMsg(){
			Cursor cursor= getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String msg_str = cursor.getString(cursor.getColumnIndex("body"));
				String matchRegex="尊敬的用户,你的验证码是:(.*),有效时间是30分钟";
	            Pattern enPattern=Pattern.compile(matchRegex);
	            Matcher m=enPattern.matcher(msg_str);
	            // The greedy group takes all text between the fixed prefix and the last fixed
	            // suffix on the line; a body of the prefix, then 482913, then the suffix, yields
	            // 482913.
	            while(m.find()){
	                MatchResult mr=m.toMatchResult();
		                if (!TextUtils.isEmpty(mr.group(1))&&onServiceResultListener!=null) {
		                	onServiceResultListener.onResult(mr.group(1));;
						}
	            }
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private SmsObserver smsObserver;

	@Override
	public void onCreate() {
		// The Handler binds to the looper of the thread running onCreate, so onChange and the
		// inbox query run on that thread.
		smsObserver = new SmsObserver(new Handler());
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}
	
	public void setOnServiceResultListener(OnServiceResultListener onServiceResultListener){
		this.onServiceResultListener= onServiceResultListener;
	}
	
	public class MsgBinder extends Binder{
        public SMSService getService(){
            return SMSService.this;
        }     
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return new MsgBinder();
	}
}
