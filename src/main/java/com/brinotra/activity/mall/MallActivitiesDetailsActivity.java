/*
 * Shows one mall promotion, chosen by the "pid" intent extra, and lets the user join it to get a
 * coupon. Each request goes through WebAPI with a request code and the shared handler. getResult
 * receives the reply and picks setActivitiesInfo or setJoinPromotion by msg.what. joinStatus, set
 * from the details reply, decides what a tap on the join button does: -1 does nothing, 0 posts a
 * join request, and 1 opens the coupon details for tid. Details are reloaded on restart, after a
 * LOGIN_OK result and when the load-failure view is tapped.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.R;
import com.brinotra.activity.user.LoginActivity;
import com.brinotra.activity.user.MyCouponsDetailsActivityV2;
import com.brinotra.sns.SNSActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MallActivitiesDetailsActivity extends SNSActivity implements View.OnClickListener {

	/**
	 * pid comes from the intent. tid is filled in from the details reply or the join reply and is
	 * passed to the coupon screen.
	 */
	public int pid = 0;
	public int tid = 0;
	/**
	 * Request codes that getResult matches against msg.what. DOWN_IMG is sent by the image
	 * download thread, not by WebAPI.
	 */
	public final int DOWNLOAD_ACTIVITIES = 2;
	public final int JOINPROMOTION = 1; // 参加领取活动优惠券
	public final int GET_PROMOTIONDETAILS = 3;
	private final int DOWN_IMG = 4;
	public TextView name;
	public TextView time;
	public TextView address;
	public TextView btnJoin;
	public TextView number;
	public TextView info;
	public LoadingView mLoadingView;
	public TextView explanationTitle, explanationInfo;
	/**
	 * Starts at -1, so a tap on the join button before any details arrive is ignored.
	 */
	private int joinStatus = -1;
	public ImageView img;
	private LinearLayout back, share;
	public TextView text;

	private LoadingDialog mDialog;
	/**
	 * Written on the download thread and read in the DOWN_IMG case of getResult.
	 */
	private Drawable drawable_2;
	String url;
	
	private String sina,tencent,weixin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_mallactivitiesdetails);
		pid = getIntent().getIntExtra("pid", 0);
		getViews();
		setOnClickListener();
		getActivitiesInfo();
	}

	@Override
	protected void onRestart() {
		// Reloads the details whenever the activity comes back to the front, so the button matches
		// the current join state.
		getActivitiesInfo();
		super.onRestart();
	}

	protected void getViews() {
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		name = (TextView) findViewById(R.id.name);
		time = (TextView) findViewById(R.id.time);
		address = (TextView) findViewById(R.id.address);
		info = (TextView) findViewById(R.id.info);
		number = (TextView) findViewById(R.id.number);
		btnJoin = (TextView) findViewById(R.id.join);
		explanationTitle = (TextView) findViewById(R.id.explanation_title);
		explanationInfo = (TextView) findViewById(R.id.explanation_info);
		img = (ImageView) findViewById(R.id.img);
		back = (LinearLayout) findViewById(R.id.new_back);
		share = (LinearLayout) findViewById(R.id.new_share);
		share.setVisibility(View.VISIBLE);
		text = (TextView) findViewById(R.id.text);
		text.setText("商场活动");

		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivitiesInfo();
			}
		});
	}

	private void setOnClickListener() {
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		btnJoin.setOnClickListener(this);
		img.setOnClickListener(this);
	}

	protected void joinPromotion() {
		if(joinStatus==-1){
			return;
		}
		// When UserUtil.isLogin returns false, this method returns without sending a request.
		if (!UserUtil.isLogin(this)) {
			return;
		}
		if (joinStatus == 1) {
			Intent intent = new Intent(this, MyCouponsDetailsActivityV2.class);
			intent.putExtra("tid", tid);
			startActivity(intent);
		} else if (joinStatus == 0) {
			// The dialog and the disabled button block a second join request until
			// setJoinPromotion or the parse-failure path in getResult undoes them.
			mDialog = new LoadingDialog(this);
			mDialog.progressDialogShow("处理中...");
			btnJoin.setEnabled(false);
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("pid", pid + ""));
			list.add(new BasicNameValuePair("c", "1"));
			WebAPI.getInstance(MallActivitiesDetailsActivity.this).postData(JOINPROMOTION, handler,
					"http://api.shopping-portal.example/Promotion/JoinPromotion_V2", list);
		}
	}

	@Override
	public void getResult(Message msg) {
		JSONObject jsonObject;
		switch (msg.what) {
		case JOINPROMOTION:
			try {
				// If parsing fails, setJoinPromotion never runs, so the catch closes the dialog
				// and re-enables the button itself.
				jsonObject = new JSONObject(msg.getData().getString("str"));
				setJoinPromotion(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
				mDialog.progressDialogClose();
				btnJoin.setEnabled(true);
			}
			break;
		case GET_PROMOTIONDETAILS:
			try {
				jsonObject = new JSONObject(msg.getData().getString("str"));
				setActivitiesInfo(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setShowLoading(false);
			}
			break;
		case DOWN_IMG:
			img.setImageDrawable(drawable_2);
			break;
		}
	}

	/**
	 * set join promotion result
	 * 
	 * @param joinResult
	 */
	private void setJoinPromotion(JSONObject joinResult) {
		// The dialog is closed and the button re-enabled before the result is checked, so they are
		// reset for every result code.
		mDialog.progressDialogClose();
		btnJoin.setEnabled(true);
		// Code 1 marks the promotion joined, saves the returned tid, opens the coupon and closes
		// this screen. Code -2 resets the button to joinable. Any other code leaves the button's
		// text and state as they were.
		int m = CheckCallback.checkHttpResult(this, joinResult);
		if (m == 1) {
			Toast.makeText(this, "恭喜您，参加活动成功", Toast.LENGTH_SHORT).show();
			btnJoin.setText("已参加");
			btnJoin.setBackgroundResource(R.drawable.gray_radius);
			joinStatus = 1;
			tid = joinResult.optInt("tid");
			Intent intent = new Intent(this, MyCouponsDetailsActivityV2.class);
			intent.putExtra("tid", tid);
			startActivity(intent);
			finish();
		} else if (m == -2) {
			btnJoin.setBackgroundResource(R.drawable.red_radius);
			btnJoin.setText("立即参加");
			joinStatus = 0;
		}
	}

	protected void getActivitiesInfo() {
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("pid", pid + ""));
		WebAPI.getInstance(MallActivitiesDetailsActivity.this).postData(GET_PROMOTIONDETAILS, handler,
				"http://api.shopping-portal.example/Promotion/Details_V2", list);
	}

	protected void setActivitiesInfo(JSONObject jObj) {
		try {
			// Code 1 fills the screen. Code -1 turns off the loading indicator. Code -2 shows the
			// server's message in the loading view.
			int m = CheckCallback.checkHttpResult(this, jObj);
			if (m == 1) {
				mLoadingView.setVisibility(View.GONE);
				JSONObject model = jObj.getJSONObject("d");
				// tid, j, rj and v are read from the top-level reply. The other fields come from
				// the nested "d" object.
				tid = jObj.getInt("tid");
				int j = jObj.getInt("j"); //是否参与本活动1是0不是
				int rj = jObj.getInt("rj");//是否重复参加1是0不是
				int ra = model.getInt("ra"); //可重复参加1是0不是
				int ie = model.optInt("ie");
				sina=model.optString("sr");
				tencent=model.optString("tr");
				weixin=model.optString("wr");
				int cl = model.optInt("cl");
				int jc = model.optInt("jc");
				
				//按钮状态判断
				if (j == 1) { //已参加
					// Example: j=1, ra=1, rj=1 keeps the promotion joinable (status 0) without
					// changing the button text. j=1 with ra=0, or with ra=1 and rj=0, shows it as
					// already joined (status 1).
					if (ra == 1) { //可重复参加
						if (rj == 1) {
							joinStatus = 0;
						} else {
							btnJoin.setText("已参加");
							btnJoin.setBackgroundResource(R.drawable.gray_radius);
							joinStatus = 1;
						}
					} else {
						btnJoin.setText("已参加");
						btnJoin.setBackgroundResource(R.drawable.gray_radius);
						joinStatus = 1;
					}
				}else{ //没有参加
					// cl of -1 means no limit. Otherwise, for example, cl=50 and jc=50 marks the
					// promotion as full and disables the button.
					if(cl!=-1 && jc>=cl){
						btnJoin.setBackgroundResource(R.drawable.gray_radius);
						btnJoin.setEnabled(false);
						btnJoin.setText("参加人数已满");
						joinStatus = -1;
					}else{
						int v = jObj.getInt("v"); //0表示非会员
						int at = model.getInt("at");//2和3只限会员
						// When at is 2 or 3, a reply with v equal to 0 disables joining.
						if (at == 2 || at == 3) {
							if (v == 0) {
								btnJoin.setEnabled(false);
								btnJoin.setBackgroundResource(R.drawable.gray_radius);
								btnJoin.setText("只限会员领取");
								joinStatus = -1;
							} else {
								btnJoin.setText("立即参加");
								joinStatus = 0;
							}
						} else {
							btnJoin.setText("立即参加");
							joinStatus = 0;
						}
					}
				}
				
				//是否已过期
				if(ie==1){
					btnJoin.setEnabled(false);
					btnJoin.setBackgroundResource(R.drawable.gray_radius);
					btnJoin.setText("活动已过期");
					joinStatus = -1;
				}
				
				if(model!=null){
					name.setText(model.getString("n"));

					String st = model.getString("st");
					String et = model.getString("et");
					time.setText("活动时间:" + Common.formatDateTime(st, "yyyy/MM/dd") + "~" + Common.formatDateTime(et, "MM/dd"));
					address.setText("地点:" + model.getString("a"));
					if (TextUtils.isEmpty(model.optString("c"))) {
						info.setVisibility(View.GONE);
					} else {
						info.setText(model.optString("c"));
					}
					// The count view is hidden when jc is 0, but its text is still set below.
					if(jc==0){
						number.setVisibility(View.GONE);
					}

					if (cl == -1) {
						number.setText(new StringBuilder("已有").append(jc).append("人参与").toString());
					} else {
						// Remaining places are clamped at zero; for example, cl=10 and jc=12 shows
						// 0.
						int n = cl - jc;
						if (n < 0) {
							n = 0;
						}
						number.setText(new StringBuilder("已有").append(jc).append("人领取，").append("还剩").append(n).append("个名额")
								.toString());
					}
					
					String strImg = model.getString("p");
					if (strImg == null || "".equals(strImg)||"null".equals(strImg)) {
					} else {
						img.setTag(model.getString("p"));
						downLoadImg(model.getString("p"), 60, 60);
					}

					if (TextUtils.isEmpty(model.optString("d"))) {
						explanationTitle.setVisibility(View.GONE);
						explanationInfo.setVisibility(View.GONE);
					} else {
						explanationInfo.setText(model.optString("d"));
					}
				}
			} else if (m == -1) {
				mLoadingView.setShowLoading(false);
			} else if (m == -2) {
				mLoadingView.setMessage(CheckCallback.getMessage(this, jObj));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void downLoadImg(Object imgURL, int width, int height) {
		if (imgURL != null) {
			url = imgURL.toString();
			// The 60x60 size is given in dp and converted to pixels before the full image URL is
			// built.
			url = Common.getFullImgURL(url, Common.dip2px(width, this), Common.dip2px(height, this), 1);
			// The image is fetched off the main thread. It is handed back through drawable_2 and a
			// DOWN_IMG message, so the ImageView is set from the handler. On failure the exception
			// is logged and no message is sent.
			new Thread(new Runnable() {
				public void run() {
					try {
						drawable_2 = ImageUtil.getDrawableFromUrl(url);
						Message msg = new Message();
						msg.what = DOWN_IMG;
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * 返回结果码为1000时重新加载活动详情
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode only; any requestCode that returns LOGIN_OK reloads the
		// details.
		switch (resultCode) {
		case LoginActivity.LOGIN_OK:
			getActivitiesInfo();
			break;
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.new_share) {
			// Passes the sr and wr strings saved by setActivitiesInfo. Before the details load,
			// these fields are still null.
			share(sina, weixin);
		} else if (v.getId() == R.id.join) {
			joinPromotion();
		} else if (v.getId() == R.id.img) {
			ImageProcessing.getInstance(this).viewPhotos(img.getTag()); //查看图片
		}
	}
}
