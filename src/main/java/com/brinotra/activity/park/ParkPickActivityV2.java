/*
 * Shows one parking record, identified by the "plid" extra, and lets the user open navigation to
 * it or mark the car as picked up. onCreate binds the views and then posts the details request.
 * Every server reply comes back through getResult, keyed by request code: details JSON goes to
 * setParkDetails, a loaded thumbnail goes to the image view, and the pick-up reply either returns
 * to the park list or shows a toast. The thumbnail is downloaded on a worker thread, which stores
 * it in imgDrawable and then posts a message so the main thread can display it.
 */
package com.brinotra.activity.park;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerFragmentActivity;
import com.brinotra.activity.LookImgActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.user.MyParkingNavActivity;
import com.brinotra.fragment.HeaderFragment;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkPickActivityV2 extends HandlerFragmentActivity implements
		View.OnClickListener {

	/**
	 * Request codes passed to postData and echoed back as msg.what in getResult; they must stay
	 * distinct so each reply reaches the right branch.
	 */
	final int GET_MYPARKLOGDETAILS = 1;
	final int GET_MYPARKLOGIMG = 2;
	final int LEAVE_PARK = 3;

	ImageView park_pick_img_v2;
	TextView park_pick_text_v2, park_pick_name_v2;
	RelativeLayout park_pick_layout_v2;
	LinearLayout park_pick_nav_layout_v2, park_pick_find_layout_v2;
	HeaderFragment headerFragment;
	LoadingView mLoadingView;
	LoadingDialog dialog;

	/**
	 * Navigation target; setParkDetails fills these only for records of type 2, and they stay 0.0
	 * otherwise.
	 */
	double dLat, dLng;

	/**
	 * Defaults to 0 when the extra is absent; both requests send it as the "plid" parameter.
	 */
	int plid;

	/**
	 * Written by the download thread just before it posts GET_MYPARKLOGIMG, and read when
	 * getResult handles that message.
	 */
	Drawable imgDrawable;

	/**
	 * Holds the launching intent after initData, and is then overwritten by the navigation intent
	 * in onClick.
	 */
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_pick_v2);

		// initView must run first because getMyParkLogDetails uses mLoadingView.
		initView();
		initData();
	}

	private void initView() {
		park_pick_img_v2 = (ImageView) findViewById(R.id.park_pick_img_v2);
		park_pick_text_v2 = (TextView) findViewById(R.id.park_pick_text_v2);
		park_pick_name_v2 = (TextView) findViewById(R.id.park_pick_name_v2);
		park_pick_layout_v2 = (RelativeLayout) findViewById(R.id.park_pick_layout_v2);
		park_pick_nav_layout_v2 = (LinearLayout) findViewById(R.id.park_pick_nav_layout_v2);
		park_pick_find_layout_v2 = (LinearLayout) findViewById(R.id.park_pick_find_layout_v2);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		dialog = new LoadingDialog(this);

		getHeaderFragment(0);

		park_pick_nav_layout_v2.setOnClickListener(this);
		park_pick_find_layout_v2.setOnClickListener(this);

		// Tapping the failure state resends the details request with the same plid.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMyParkLogDetails();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.park_pick_layout_v2) {
			// no action for the layout itself
		} else if (v.getId() == R.id.park_pick_find_layout_v2) {
			pick();
		} else if (v.getId() == R.id.park_pick_nav_layout_v2) {
			// Sends the coordinates that setParkDetails stored from the last details reply.
			intent = new Intent(this, MyParkingNavActivity.class);
			intent.putExtra("lat", dLat);
			intent.putExtra("lng", dLng);
			startActivity(intent);
		}
	}

	void getHeaderFragment(int iChange) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment is created once and then reused, so the title and iChange take effect only
		// on the first call.
		if (headerFragment == null) {
			headerFragment = HeaderFragment.newInstanceForChange(iChange,
					"取回我的车");
		}
		ft.replace(R.id.park_pick_title_v2, headerFragment, "header");
		ft.commit();
	}

	void initData() {
		intent = getIntent();
		plid = intent.getIntExtra("plid", 0);
		getMyParkLogDetails();
	}

	void getMyParkLogDetails() {
		mLoadingView.setVisibility(View.VISIBLE);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		// Appending "" turns the int into text, so plid 15 is sent as "15".
		list.add(new BasicNameValuePair("plid", plid + ""));
		WebAPI.getInstance(this).postData(GET_MYPARKLOGDETAILS, handler,
				"http://api.shop.example/ParkLog/Details_V2", list);
	}

	protected void pick() {
		dialog.progressDialogShow();
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("plid", plid + ""));
		WebAPI.getInstance(this).postData(LEAVE_PARK, handler,
				"http://api.shop.example/ParkLog/LeavePark", list);
	}

	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();

		switch (msg.what) {
		case GET_MYPARKLOGDETAILS:
			setParkDetails(bd.getString("str"));
			break;
		case GET_MYPARKLOGIMG:
			// Only the download thread sets success to 1, and it sends no message if the download
			// throws, so the image view keeps its current content.
			if (bd.getInt("success") == 1) {
				park_pick_img_v2.setImageDrawable(imgDrawable);
			}
			break;
		case LEAVE_PARK:
			// Closed before parsing so the dialog goes away even when the reply is not valid JSON.
			dialog.progressDialogClose();
			try {
				JSONObject jobj = new JSONObject(bd.getString("str"));
				if (jobj.getInt("m") == 1) {
					Intent intent = new Intent(this, ParkListActivityV2.class);
					// CLEAR_TOP removes activities above an existing park list on the stack, and
					// finish drops this screen as well.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else if (jobj.getInt("m") == -1) {
					Toast.makeText(this, "网络不给力~,请重新操作!", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Any code other than 1 or -1 gets its text from CheckCallback.getMessage,
					// built from the reply object.
					Toast.makeText(this, CheckCallback.getMessage(this, jobj),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	void setParkDetails(String str) {
		JSONObject jObj;
		try {
			jObj = new JSONObject(str);
			// A non-JSON reply or a missing key throws JSONException, which is logged and shows the
			// loading view's failure state.
			int s = jObj.getInt("m");

			// When m is not 1, the loading view stays visible but switches to its failure state,
			// where the retry listener from initView applies.
			if (s == 1) {
				// jObj now points at the inner "d" object, whose own "d" key holds the description
				// text.
				jObj = jObj.getJSONObject("d");
				mLoadingView.setVisibility(View.GONE);
				int type = jObj.getInt("t");
				park_pick_name_v2.setText(jObj.getString("n"));
				final String strDesc = jObj.getString("d");
				park_pick_text_v2.setText(strDesc);

				// Only type 2 carries "lat" and "lng"; every other type hides the navigation
				// entry.
				if (type == 2) {
					dLat = jObj.getDouble("lat");
					dLng = jObj.getDouble("lng");
				} else {
					park_pick_nav_layout_v2.setVisibility(View.GONE);
				}

				final String strImg = jObj.getString("p");
				// An empty path or the literal text "null" counts as no image, and the image view
				// is hidden.
				if (strImg != null && !"".equals(strImg)
						&& !"null".equals(strImg)) {
					park_pick_img_v2.setVisibility(View.VISIBLE);
					// The thumbnail URL asks for a 30dp square converted to pixels, while a tap
					// opens the normal-size image through getNormalImgURL.
					final String strFullImg = Common.getFullImgURL(strImg,
							Common.dip2px(30, this), Common.dip2px(30, this), 1);
					park_pick_img_v2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									ParkPickActivityV2.this,
									LookImgActivity.class);
							intent.putExtra("url",
									Common.getNormalImgURL(strImg,
											ParkPickActivityV2.this));
							startActivity(intent);
						}
					});
					// The download runs off the main thread, and the result returns through
					// handler so the view is touched only in getResult.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								imgDrawable = ImageUtil
										.getDrawableFromUrl(strFullImg);
								Message msg = new Message();
								msg.what = GET_MYPARKLOGIMG;
								Bundle bd = new Bundle();
								bd.putInt("success", 1);
								msg.setData(bd);
								handler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					park_pick_img_v2.setVisibility(View.GONE);
				}
			} else {
				mLoadingView.setShowLoading(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.setShowLoading(false);
		}
	}
}
