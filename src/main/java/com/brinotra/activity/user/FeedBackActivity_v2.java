/*
 * Sends free-text user feedback to the server. The title bar comes from a HeaderFragment, and
 * SetButton, from IChangeHeadRightButton, turns the bar's right button into a send action. The
 * send action rejects empty text and otherwise calls addAppFeedBack, which shows a progress dialog
 * and posts the text. The reply returns through getResult to setFeedBack, which closes the dialog
 * and clears the field on success.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerFragmentActivity;
import com.brinotra.activity.R;
import com.brinotra.fragment.HeaderFragment;
import com.brinotra.fragment.IChangeHeadRightButton;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity_v2 extends HandlerFragmentActivity implements View.OnClickListener,IChangeHeadRightButton{
	
	HeaderFragment headerFragment;
	
	/**
	 * Handler message code for the feedback reply, matched in getResult.
	 */
	final int ADDAPPFEEDBACK = 1;
	JSONObject jsonObj;
	
	TextView feedback_contact_v2;
	EditText feedback_content_v2;
	
	LoadingDialog loadingDialog;
	Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_v2);
		initView();
		initData();
	}

	private void initView() {
		
		getHeaderFragment();
		
		feedback_contact_v2 = (TextView)findViewById(R.id.feedback_contact_v2);
		feedback_content_v2 = (EditText)findViewById(R.id.feedback_content_v2);
		
		loadingDialog = new LoadingDialog(this);
	}

	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Creates the header once and reuses it. replace() into feedback_title_v2 with tag "header"
	 * keeps a single header in that slot.
	 */
	public void getHeaderFragment(){
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();  
		
		if(headerFragment == null)
		headerFragment=HeaderFragment.newInstanceForChange(1, "意见反馈");  
		
		ft.replace(R.id.feedback_title_v2, headerFragment, "header");  
		ft.commit();
	}
	
	
	public void initData() {
	}
	
	/**
	 * 添加下反馈
	 */
	public void addAppFeedBack(String strContent){
		
		loadingDialog.progressDialogShow("处理中...");
		
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("c", strContent));
		
		// The text is sent as parameter "c"; the reply comes back as ADDAPPFEEDBACK.
		WebAPI.getInstance(this).postData(ADDAPPFEEDBACK, handler, "http://api.shopapp.example/Mall/AddAppFeedBack", list);
	}

	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();  
		switch (msg.what) {
		case ADDAPPFEEDBACK:
			setFeedBack(bd.getString("str"));
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * 增加反馈
	 */
	public void setFeedBack(String str) {

		try {
		    // The dialog closes on every path. A server error keeps the text so it can be resent;
		    // a parse error shows a failure toast.
		    jsonObj = new JSONObject(str);
			int m = CheckCallback.checkHttpResult(this, jsonObj);
			loadingDialog.progressDialogClose();
			if(m==1){
				feedback_content_v2.setText("");
				Toast.makeText(this, "谢谢你提的宝贵意见！", Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			loadingDialog.progressDialogClose();
			Toast.makeText(this, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void SetButton(LinearLayout new_share) {
		 TextView  tv=(TextView)new_share.findViewById(R.id.right_text);
		 ImageView iv=(ImageView)new_share.findViewById(R.id.right_img);
		 iv.setVisibility(View.GONE);
		 tv.setVisibility(View.VISIBLE);
		 tv.setText("发送");
		 
		 new_share.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String strText = feedback_content_v2.getText().toString();
						
						System.out.println(strText);
						// Empty input marks an error on the field and sends nothing.
						if(TextUtils.isEmpty(strText))
							feedback_content_v2.setError("请在这里填入反馈的内容!");
						else
							addAppFeedBack(strText);
					}
				});
	}


	
}
