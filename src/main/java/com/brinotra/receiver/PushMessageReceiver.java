/*
 * Handles broadcasts from the push service, branching on the intent action. A pushed message is
 * shown as a long toast. A successful bind result has its app, channel and user IDs parsed from
 * JSON, saved and posted to the server through WebAPI, with mHandler as the reply handler. A
 * notification tap opens MainActivityV2 with the notification's extras.
 */
package com.brinotra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.android.common.logging.Log;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.util.LocalData;
import com.brinotra.util.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver{
	/**
	 * Tag passed to WebAPI.postData with the bind upload; mHandler's switch matches replies on it
	 * through msg.what.
	 */
	private final static int GET_RESTAURANT_LIST=1;
	
	@Override
	public void onReceive(Context context, Intent intent) {                                       
		// Each branch compares getAction() with one action string, so at most one branch runs and
		// an action matching none is ignored.
		if(intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")){  
            String str = intent.getExtras().getString("message_string");  
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();  
        } else if(intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")){  
  
            String method = intent.getStringExtra("method");  
             // The bind result code is read from the error_msg extra with 0 as the default, so an
             // intent without that extra takes the success path.
             int errorCode = intent.getIntExtra("error_msg", 0);  
            if (method!=null&&method.equals("method_bind")){  
                if (errorCode == 0){  
                	 // The content bytes are decoded with the platform default charset before JSON
                	 // parsing.
                	 String content = new String(intent.getByteArrayExtra("content"));  
                	 
                     String appid = "";  
                     String channelid = "";  
                     String userid = "";  
                     // The keys are read in order, so if one is missing the IDs read before it
                     // keep their values and the rest stay empty strings; the exception is only
                     // logged, and the three values are still saved and posted below.
                     try {  
                          JSONObject jsonContent = new JSONObject(content);  
                          JSONObject params = jsonContent  
                              .getJSONObject("response_params");  
                          appid = params.getString("appid");  
                          channelid = params.getString("channel_id");  
                          userid = params.getString("user_id");  
                      } catch (JSONException e) {  
                         Log.e("123", "Parse bind json infos error: " + e);  
                      }  
                      LocalData data = new  LocalData(context);
                      // Only the user ID is stored locally, under the user_id key.
                      data.setSharedPreferences("user_id",userid);
                      
                      // The server receives the user, channel and app IDs under the short keys u,
                      // c and a.
                      List<BasicNameValuePair> params =new ArrayList<BasicNameValuePair>();
            	    	params.add(new BasicNameValuePair("u",userid));
            	    	params.add(new BasicNameValuePair("c",channelid));
            	    	params.add(new BasicNameValuePair("a",appid));
            	    	
            	    	new WebAPI(context).postData(GET_RESTAURANT_LIST,mHandler, "http://api.shopping.example/Push/AddPushConfig", params,false);
                }else{  
                   String msg = "Bind Fail, Error Code: " + errorCode;  
                    // Error code 30607 adds a debug log entry; other nonzero codes produce no
                    // output.
                    if(errorCode == 30607){  
                        Log.d("Bind Fail","update channel token-----!");  
                   }  
              }  
           } 
            new String(intent.getByteArrayExtra("content")); 
        } else if(intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")){  
            String title = intent.getStringExtra("notification_title");  
            String message = intent.getExtras().getString("extra_extra_custom_content");  
            Bundle bd = intent.getExtras();  
            Intent i = new Intent(context, MainActivityV2.class);  
            // NEW_TASK is needed because the start comes from a receiver context, not an activity;
            // CLEAR_TOP brings an existing MainActivityV2 forward instead of stacking a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);  
            // Every extra of the notification intent, including the custom content, is passed on
            // to the activity.
            i.putExtras(bd);  
            context.startActivity(i);  
      } 
	}
	
	/**
	 * Handler given to WebAPI for the bind upload; it reads the str entry of each reply and
	 * switches on msg.what.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) { 
			String jsonStr=msg.getData().getString("str");
			switch (msg.what) {
			case GET_RESTAURANT_LIST:
				break;
 
			default:
				break;
			}	
		}
	};
}
