/*
 * Asks the server whether a mall supports navigation and reports an integer result to a listener
 * supplied by the caller. getMallNav posts the request with a reply handler that runs on
 * mHandler1's looper. That handler restores its own call's listener and then delegates to
 * mHandler1, which parses the JSON reply and invokes the listener.
 */
package com.brinotra.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MallNavUtil {
	
	private final int GET_MALLNAV = 3;  //获取商场是否支持导航
	
	MallNavListener mMallNavListener;
	public interface MallNavListener{
		public void getResult(int result);
	}
	
	public void getMallNav(Context context, final MallNavListener listener){
		// Held in a field; each reply sets it back to the listener of its own call before it is
		// handled.
		mMallNavListener = listener;	
		List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
		WebAPI mWeb = new WebAPI(context);
		Handler replyHandler = new Handler(mHandler1.getLooper()) {
			public void handleMessage(Message msg) {
				mMallNavListener = listener;
				mHandler1.handleMessage(msg);
			}
		};
		mWeb.postData(GET_MALLNAV, replyHandler, "http://api.shopping.example/Mall/SupportNav", params);
	}
	
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * constructs MallNavUtil; that thread must have a Looper, and replies are handled there.
	 */
	public Handler mHandler1 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bd = msg.getData();
			switch (msg.what) {
			case GET_MALLNAV:	
				// Stays 0 unless the reply has "m" equal to 1, so {"m":1,"r":1} reports 1, while
				// {"m":0,"r":1}, malformed JSON or a missing field all report 0.
				int resultInt = 0;
				
				{
					String strResult = bd.getString("str");
					int m = 0;
					try {
						JSONObject jobj = new JSONObject(strResult);
						m = jobj.getInt("m");
						if(m == 1){
							resultInt = jobj.getInt("r");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(mMallNavListener!=null)
					mMallNavListener.getResult(resultInt);
				break;
			default:
				break;
			}
		}
	};


}
