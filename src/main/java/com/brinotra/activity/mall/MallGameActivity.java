/*
 * Shows the mall's game list from the server and opens a web page for a game whose count is above
 * zero. onCreate sets up the header buttons and the loading view, then getGameData posts to the
 * game-list endpoint. The reply reaches mHandler, which hides or re-shows the loading view and on
 * success passes the "d" array to setGameView. setGameView rebuilds one row per entry and packs
 * its fields into the row's tag, where the click listener reads them back. The list is fetched
 * again in onRestart and whenever the loading view's retry is tapped.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;
import com.brinotra.webview.MallGameWebViewActivity;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the back and prize header buttons, choosing the action by
 * view id in onClick.
 */
public class MallGameActivity extends BaseActivity implements OnClickListener{
	
	// 商城游戏
	private LinearLayout gameLin;
	
	private LinearLayout back;
	/**
	 * Right-hand header button, given the prize icon in onCreate, which opens the prize list.
	 */
	private LinearLayout prize;
	
	  /**
	   * Request code passed to WebAPI.postData and matched against msg.what in mHandler, so the
	   * reply reaches the right case.
	   */
	  private final int GAME_LIST = 1;
	  
	  private LoadingView mLoadingView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_game);
		gameLin = (LinearLayout) findViewById(R.id.game_lin);
		TextView title = (TextView) findViewById(R.id.text);
		title.setText("游戏/活动");
		back = (LinearLayout) findViewById(R.id.new_back);
		prize = (LinearLayout) findViewById(R.id.new_share);
		ImageView right_img = (ImageView) findViewById(R.id.right_img);
		right_img.setImageResource(R.drawable.ic_prize);
		back.setOnClickListener(this);
		prize.setOnClickListener(this);
		
        mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
        mLoadingView.setShowLoading(true);
        // A tap on the failed-load state re-runs the same request.
        mLoadingView.setOnLoadFailClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getGameData();
			}
		});

		getGameData();
	}
	
	/**
	 * 加载游戏列表
	 * @param gameArray
	 */
	private void setGameView(JSONArray gameArray){
		// Old rows are cleared first, because each successful fetch calls this again and would
		// otherwise append a second copy of every row.
		gameLin.removeAllViews();
		try {
			for (int i = 0; i < gameArray.length(); i++) {
				JSONObject gameData = gameArray.getJSONObject(i);
				View itme = getLayoutInflater().inflate(R.layout.mall_game_itme, null);
				TextView gameName = (TextView) itme.findViewById(R.id.game_name);
				TextView gameCount = (TextView) itme.findViewById(R.id.game_count);
				// getString throws JSONException if any of these five keys is missing, which ends
				// the loop in the catch block and keeps the rows added so far.
				String count = gameData.getString("c");
				String name = gameData.getString("n");
				String type = gameData.getString("t");
				String url = gameData.getString("u");
				String id = gameData.getString("id");
				gameName.setText(name);
				gameCount.setText("x " + count);
				// A count above zero gets the red badge and zero or less the gray one; the click
				// listener repeats the same test.
				if (Integer.parseInt(count) > 0) {
					gameCount.setBackgroundResource(R.drawable.red_radius);
				}else {
					gameCount.setBackgroundResource(R.drawable.gray_radius);
				}
				// The fields are joined with "@@" in a fixed order, e.g. type 1, url u, count 3,
				// id 7 gives "1@@u@@3@@7", and the listener splits them back by position 0 to 3.
				itme.setTag(type + "@@" + url+"@@"+count+"@@"+id);
				gameLin.addView(itme);
				itme.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final String type = v.getTag().toString().split("@@")[0];
						String count = v.getTag().toString().split("@@")[2];
						String id = v.getTag().toString().split("@@")[3];
						// Only rows with a positive count respond; types 1 and 4 open the web page
						// with the url and pass the id as "gid".
						if (Integer.parseInt(count) > 0) {
						if (type.equals("1") || type.equals("4")) {
							String url = v.getTag().toString().split("@@")[1];
							Intent intent = new Intent(MallGameActivity.this,MallGameWebViewActivity.class);
							intent.putExtra("url", url);
							intent.putExtra("gid", id);
							startActivity(intent);
						}
						else if (type.equals("2")) {
							
						}
					}
				}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The list is fetched again whenever the activity comes back from the stopped state, so
		// the rows are rebuilt from fresh server data.
		getGameData();
	}
	
	/**
	 * Receives the server reply as JSON text under the "str" key; "m" equal to 1 means success and
	 * "d" holds the list.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean succeed = true;

			switch (msg.what) {
			case GAME_LIST:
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
							setGameView(jsonArray);
							
						}else {
							// An empty list leaves any earlier rows in place and calls setNoData
							// on the loading view.
							mLoadingView.setNoData();
						}
					}else{
						// Any error code other than 14108 stops the loading animation, while 14108
						// leaves it running; in both cases the server's message goes to
						// CheckCallback.Toast.
						if (jsonObj.getInt("m") != 14108) {
							mLoadingView.setShowLoading(false);
						}
						mLoadingView.setVisibility(View.VISIBLE);
						CheckCallback.Toast(MallGameActivity.this, jsonObj);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON or lacks "m" or "d" also stops the loading
					// animation.
					mLoadingView.setShowLoading(false);
				}
				break;

			}
		}
	};
	
	  /**
     * 获取商城游戏
     */
    private void getGameData() {
    	// The game-list request sends no fields.
    	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String url = "https://api.shop.example/mall/GameList";
		WebAPI gameList = new WebAPI(this);
		gameList.postData(GAME_LIST, mHandler, url, params);
	}

	@Override
	public void onClick(View v) {
		// Back closes this screen, and the right header button opens the prize list.
		if (v.getId() == R.id.new_back) {
			finish();
		}else if (v.getId() == R.id.new_share) {
			Intent intent = new Intent(this,MallGamePrizeListActivity.class);
			startActivity(intent);
		}
	}
	
}
