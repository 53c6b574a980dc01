/*
 * Lists the user's game prizes with an exchange status on each row and opens the details screen
 * for a tapped prize. getData posts to the award-list endpoint, and mHandler parses the reply. On
 * success it stores the "d" array in the jsonArray field before setGameView draws it. Keeping the
 * array lets onRestart redraw the rows without a new request; the field stays null until a
 * non-empty list arrives.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallGamePrizeListActivity extends BaseActivity implements OnClickListener {
	
	private LinearLayout back;
	
	private LinearLayout prizeLin;
	
	/**
	 * Holds the last non-empty prize array received, or null before that, and is read by
	 * setGameView and onRestart.
	 */
	private JSONArray jsonArray;
	
	private LoadingView mLoadingView;
	
	/**
	 * Request code passed to WebAPI.postData and matched against msg.what in mHandler.
	 */
	private final int PRIZE_LIST =1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_game_prize_list);
		back = (LinearLayout) findViewById(R.id.new_back);
		prizeLin = (LinearLayout) findViewById(R.id.prize_list_lin);
		TextView title = (TextView) findViewById(R.id.text);
		title.setText("奖品");
		back.setOnClickListener(this);
		
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
        mLoadingView.setShowLoading(true);
        mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
		getData();
	}
	
	 Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean succeed = true;

				switch (msg.what) {
				case PRIZE_LIST:
					try {
						JSONObject jsonObj;
						jsonObj = new JSONObject(msg.getData().getString("str"));
						succeed = jsonObj.getInt("m") == 1 ? true : false;
						// The loading view is hidden before branching, and the error path makes it
						// visible again.
						mLoadingView.setVisibility(View.GONE);
						if (succeed) {
							JSONArray jsonArray = jsonObj.getJSONArray("d");
							
							if (jsonArray.length() > 0) {
								// Only a non-empty array replaces the stored one, so an empty
								// reply calls setNoData and leaves jsonArray unchanged.
								MallGamePrizeListActivity.this.jsonArray = jsonArray;
								setGameView();
								
							}else {
								mLoadingView.setNoData();
							}
						}else{
							// Any error code other than 14108 stops the loading animation, while
							// 14108 leaves it running; the server's message is shown in both
							// cases.
							if (jsonObj.getInt("m") != 14108) {
								mLoadingView.setShowLoading(false);
							}
							mLoadingView.setVisibility(View.VISIBLE);
							CheckCallback.Toast(MallGamePrizeListActivity.this, jsonObj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that is not valid JSON or lacks "m" or "d" also stops the
						// loading animation.
						mLoadingView.setShowLoading(false);
					}
					break;

				}
			}
		};
		
		  /**
	     * 获取商城奖品数据
	     */
	    private void getData() {
	    	
	    	// The award-list request sends no fields.
	    	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	    	
			
	    	String url = "https://api.shop.example/mall/GameAwardsList";
			WebAPI gameList = new WebAPI(this);
			gameList.postData(PRIZE_LIST, mHandler, url, params);
		}
	
	private void setGameView(){
		// Rows are cleared first, because both the handler and onRestart call this and would
		// otherwise add every prize twice.
		prizeLin.removeAllViews();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject gameData = jsonArray.getJSONObject(i);
				View itme = getLayoutInflater().inflate(R.layout.mall_game_itme, null);
				TextView gameName = (TextView) itme.findViewById(R.id.game_name);
				TextView gameCount = (TextView) itme.findViewById(R.id.game_count);
				String id = gameData.getString("id");
				String name = gameData.getString("n");
				String game = gameData.getString("an");
				gameData.getString("t");
				int status = gameData.getInt("s");
				// The row title joins "n" and "an" with a dash, e.g. "Prize" and "Dice" show
				// "Prize-Dice".
				gameName.setText(name+"-"+game);
				// Status 1 shows exchanged on gray, 0 not exchanged on red, and -1 expired on
				// gray; any other value keeps the layout's badge.
				if (status == 1) {
					gameCount.setText("已兑换");
					gameCount.setBackgroundResource(R.drawable.gray_radius);
				}else if(status == 0){
					gameCount.setText("未兑换");
					gameCount.setBackgroundResource(R.drawable.red_radius);
				}else if(status == -1){
					gameCount.setText("已过期");
					gameCount.setBackgroundResource(R.drawable.gray_radius);
				}
				// The tag carries only the id, which the click parses to an int and sends as the
				// "aid" extra that the details screen reads.
				itme.setTag(id);
				prizeLin.addView(itme);
				itme.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String aid = v.getTag().toString();
						Intent intent = new Intent(MallGamePrizeListActivity.this ,MallGamePrizeDetailsActivity.class);
						intent.putExtra("aid", Integer.parseInt(aid));
						startActivity(intent);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onRestart() {
		// the list may not have loaded yet
		if (jsonArray != null) {
			// Rows are redrawn from the stored array without a new request.
			setGameView();
		}
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		}
	}

}
