/*
 * Asks for a licence plate and looks up where that car is parked. Tapping "取车" posts the trimmed
 * plate as "cph". The reply reaches getResult under GET_MYCAR, and getMyCarResult either opens the
 * map screen with the space, floor id and floor name, or shows a failure toast. The loading dialog
 * is shown just before the request and closed as soon as its reply is handled.
 */
package com.brinotra.activity.park;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkPlateGetCarActivity extends HandlerActivity implements
		View.OnClickListener {

	/**
	 * Request code sent with the lookup and matched in getResult.
	 */
	private final int GET_MYCAR = 1;

	/** 返回按钮 */
	private LinearLayout btnBack;
	/** 停车场列表按钮 */
	private LinearLayout btnParkList;
	/** 标题*/
	private TextView txtTitle;
	
	/** 车牌号*/
	private EditText txtPlate;
	
	private LoadingDialog ld;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_plategetcar);
		setupViews();
	}
	
	/** 初始化控件*/
	private void setupViews()
	{
		/** 返回按钮 */
		btnBack = (LinearLayout)findViewById(R.id.new_back);
		/** 停车场列表按钮 */
		btnParkList = (LinearLayout)findViewById(R.id.new_share);
		txtTitle = (TextView)findViewById(R.id.text);
		txtTitle.setText("取回我的车");
		btnParkList.setVisibility(View.VISIBLE);
		ImageView right_img = (ImageView) findViewById(R.id.right_img);
		right_img.setVisibility(View.GONE);
		/** 取车 按钮*/
		TextView rightText = (TextView) findViewById(R.id.right_text);
		rightText.setText("取车");
		rightText.setVisibility(View.VISIBLE);
		rightText.setOnClickListener(this);
		
		/** 车牌号输入框*/
		txtPlate = (EditText)findViewById(R.id.edparkplate);
		
		ld = new LoadingDialog(this);
		
		/** 设置事件*/
		btnBack.setOnClickListener(this);
	}
	
	private void getMyCar()
	{
		String cph = txtPlate.getText().toString().trim();
		// trim never returns null, so the empty check is what rejects blank and whitespace-only
		// input before any request is sent.
		if(cph == null || "".equals(cph))
		{
			Toast.makeText(this, "请输入车牌号!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		ld.progressDialogShow();
		
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("cph", cph));
		WebAPI api = WebAPI.getInstance(this);
		api.postData(GET_MYCAR, handler, "http://api.shop.example/Park/GetMyCardLoc",list);
	}
	
	private void getMyCarResult(String strResult)
	{
		// Closed first so the dialog disappears even when parsing fails.
		ld.progressDialogClose();
		
		try {
			JSONObject jObj = new JSONObject(strResult);
			// optInt returns 0 when "m" is missing, so such a reply takes the failure toast
			// instead of throwing.
			if(jObj.optInt("m") == 1)
			{
				JSONObject parkModel = jObj.optJSONObject("d");
				// optString gives "" for a missing key; "cwh" is the space, "fid" the floor id and
				// "f" the floor name.
				String parkId = parkModel.optString("cwh");
				String floorId = parkModel.optString("fid");
				String floorName = parkModel.optString("f");
				
				// The map activity reads exactly these three extras to build its title and load
				// the floor.
				Intent intent = new Intent(this,ParkPlateGetCarMapActivity.class);
				intent.putExtra("parkId", parkId);
				intent.putExtra("floorId", floorId);
				intent.putExtra("floorName", floorName);
				startActivity(intent);
			}
			else
			{
				Toast.makeText(this, "抱歉，未能查出您爱车的位置！", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "抱歉，未能查出您爱车的位置！", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_back:
			this.finish();
			break;
		case R.id.right_text:
			getMyCar();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();
		switch (msg.what) {
		// The reply body arrives under the "str" key of the message bundle.
		case GET_MYCAR:
			getMyCarResult(bd.getString("str"));
			break;
		default:
			break;
		}
	}

}
