/*
 * Drives a mall home screen. When the activity is created it requests the current mall; getResult
 * then stores the mall globally, saves city and mall id through LocalData, builds the tile grid
 * through HomeUtil, requests the recommendation list and starts the mall icon download. Every
 * network and download reply comes back through the inherited handler as a message keyed by one of
 * the what codes, and only getResult touches views for them. The recommendation list fills a
 * ViewFlipper and a matching row of dots, which advance every five seconds or on a horizontal
 * fling. A tap opens the shown item, and tile clicks either start activities or ask the host,
 * through Callback, to switch fragments.
 */
package com.brinotra.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.activity.dining.DiningSeatsListActivity;
import com.brinotra.activity.groupon.DetailsActivity_v2;
import com.brinotra.activity.groupon.DetailsListActivity_v2;
import com.brinotra.activity.mall.MallActivitiesDetailsActivity;
import com.brinotra.activity.mall.MallVipcardActivity;
import com.brinotra.activity.movie.MovieListActivity;
import com.brinotra.activity.park.ParkListActivityV2;
import com.brinotra.activity.shop.ShopCouponsDetailsActivityV2;
import com.brinotra.activity.shop.ShopListActivity;
import com.brinotra.activity.shop.ShopListMapActivity;
import com.brinotra.entity.MallInfo;
import com.brinotra.qr.CaptureActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.HomeUtil;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.LocalData;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.webview.MallFeaturedAcitvity;
import com.brinotra.webview.MovieWebViewActivity;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends HandlerFragment implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * Message codes passed to WebAPI together with the handler, so getResult can tell the replies
	 * apart; the three values must stay distinct.
	 */
	public final int SCROLL_PICS = 2;
	private final int GET_MALLINFO = 1;
	private final int DOWN_IMG = 3;
	private LoadingView mLoadingView;
	private ViewFlipper mFlipper;
	private GestureDetector mDetector;
	private ImageView icon;
	private LinearLayout prompt;
	private View view;

	/**
	 * Set by the host through setCallback; onClick uses it for the activities and promotion tiles
	 * without checking it, so it must be set before those tiles can be tapped.
	 */
	public Callback callback;
	private TextView text;
	private TextView text1;
	private TextView text2;
	private TextView text3;
	private TextView text4;
	private Activity mActivity;
	private LinearLayout qr;
	private LinearLayout backLin;
	private LinearLayout textLin;
	private JSONArray promptJsonArray;
	private ImageView featured_push;
	private AbsoluteLayout fra;
	/**
	 * Both come from the mall reply's "url" field and decide whether the movie tile opens a web
	 * view with that address or the native movie list.
	 */
	private boolean isMovieWebView = false;
	private String webViewUrl;
	PromptAdapter mPromptAdapter;
	/**
	 * Attached to the back and title rows in setOnClickListener, so setListener has to be called
	 * before onActivityCreated for those rows to react.
	 */
	private View.OnClickListener listener;
	/**
	 * Only the values 1 and 15 keep the title and back rows active, as checked in
	 * onActivityCreated.
	 */
	private int iAppType;

	@Override
	public void getResult(Message msg) {
		// Network replies carry their JSON text under the "str" key; DOWN_IMG carries no data.
		Bundle b = msg.getData();
		switch (msg.what) {
		case GET_MALLINFO:
			try {
				JSONObject jsonObject = new JSONObject(b.getString("str"));
				// Only 1 continues, and -1 just hides the spinner; any other value leaves the
				// loading view as it is.
				int m = CheckCallback.checkHttpResult(mActivity, jsonObject);
				if (m == 1) {
					mLoadingView.setVisibility(View.GONE);
					// getJSONObject throws when "d" is missing or not an object, which lands in
					// the catch below; an empty object takes the no-data branch.
					JSONObject mallModel = jsonObject.getJSONObject("d");
					if (mallModel != null && mallModel.length() > 0) {
						BrinotraApplication.getInstance().mallInfo = new MallInfo(
								mallModel);
						this.webViewUrl = mallModel.optString("url");
						// optString gives an empty string for a missing key, so a mall without
						// "url" falls back to the native movie list.
						if (TextUtils.isEmpty(this.webViewUrl)) {
							isMovieWebView = false;
						} else {
							isMovieWebView = true;
						}

						boolean isMovie = false;
						// Missing "hc" or "hr" reads as 0 through optInt, so either flag is true
						// only when the reply sends exactly 1.
						if (mallModel.optInt("hc") == 1)
							isMovie = true;

						boolean isHr = false;
						if (mallModel.optInt("hr") == 1)
							isHr = true;

						// Every occurrence of that character is removed from the city value before
						// it is stored.
						String c = mallModel.optString("c").replace("市", "");

						new LocalData(mActivity).setCity(c);
						new LocalData(mActivity).setMid(mallModel
								.optString("id"));

						// getString throws when "n" is missing, which skips the tiles, the
						// recommendation request and the icon, and hides the spinner through the
						// catch.
						text.setText(mallModel.getString("n"));
						new HomeUtil(mActivity, isMovie, isHr, fra, this)
								.creatItem();

						// The recommendation request is chained here, so it is sent only after a
						// successful mall reply.
						getPromptInfo();
						String url = mallModel.optString("p");
						downLoadImg(url, 60, 60);
					} else {
						text.setText("暂无数据");
						mLoadingView.setNoData();
					}
				} else if (m == -1) {
					mLoadingView.setShowLoading(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setShowLoading(false);
			}
			break;
		// The array is kept in a field because onSingleTapUp looks entries up by flipper index; a
		// missing or empty list leaves the current pages untouched.
		case SCROLL_PICS:
			try {
				JSONObject jsonObject = new JSONObject(b.getString("str"));
				int m = CheckCallback.checkHttpResult(mActivity, jsonObject);
				if (m == 1) {
					promptJsonArray = jsonObject.optJSONArray("d");
					if (promptJsonArray != null && promptJsonArray.length() > 0) {
						setRecommendInfo();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case DOWN_IMG:
			// The download thread writes drawable before sending this message.
			icon.setImageDrawable(drawable);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Captured here and used by every later method as the Context.
		mActivity = getActivity();
		view = inflater.inflate(R.layout.main_home, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views must be looked up first, because the listeners and the app-type check below
		// use them.
		setupViews();
		setOnClickListener();
		
		iAppType = Common.checkMall(mActivity);
		// For example, iAppType 3 strips the title text's compound drawables and disables the back
		// and title rows.
		if(iAppType!=1 && iAppType!=15){
			text.setCompoundDrawables(null, null, null, null);
			textLin.setEnabled(false);
			backLin.setEnabled(false);
		}
		
		getMallInfo();
		// The flipper's touch listener forwards to mDetector, so the detector exists before
		// flipperScroll installs that listener.
		mDetector = new GestureDetector(mActivity, this);
		flipperScroll();
	}

	@Override
	public void onDestroy() {
		// Removes the pending auto-advance, which would otherwise keep reposting itself.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	private void setupViews() {
		mLoadingView = (LoadingView) view.findViewById(R.id.loadingpage);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMallInfo();
			}
		});

		mFlipper = (ViewFlipper) view.findViewById(R.id.flipper);
		icon = (ImageView) view.findViewById(R.id.mall_icon);
		prompt = (LinearLayout) view.findViewById(R.id.prompt);
		backLin = (LinearLayout) view.findViewById(R.id.new_back);
		textLin = (LinearLayout) view.findViewById(R.id.new_text);
		qr = (LinearLayout) view.findViewById(R.id.new_qr);
		fra = (AbsoluteLayout) view.findViewById(R.id.fra);
		text = (TextView) view.findViewById(R.id.text);
		featured_push = (ImageView) view.findViewById(R.id.featured_push);
		// Alpha 50 of 255 makes the dot bar background about 20 percent opaque.
		prompt.getBackground().setAlpha(50);// 0~255透明度值
		text1 = (TextView) view.findViewById(R.id.text1);
		text2 = (TextView) view.findViewById(R.id.text2);
		text3 = (TextView) view.findViewById(R.id.text3);
		text4 = (TextView) view.findViewById(R.id.text4);
	}

	private void setOnClickListener() {
		qr.setOnClickListener(this);
		backLin.setOnClickListener(listener);
		textLin.setOnClickListener(listener);
		featured_push.setOnClickListener(this);
		text1.setOnClickListener(this);
		text2.setOnClickListener(this);
		text3.setOnClickListener(this);
		text4.setOnClickListener(this);
	}

	private void flipperScroll() {
		// A long-clickable view handles the down event, so the rest of the gesture keeps reaching
		// this touch listener.
		mFlipper.setLongClickable(true);
		mFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The detector turns the event stream into onFling and onSingleTapUp calls;
				// returning false leaves the flipper's own handling in place.
				mDetector.onTouchEvent(event);
				return false;
			}
		});
	}

	private void getFlipperItemInfo(JSONObject jsonObject) {
		if (jsonObject == null)
			return;
		Intent intent;
		// A missing "id" is sent as 0.
		int id = jsonObject.optInt("id");
		// Types 3 and 4 open the same detail screen with "gid", types 1 and 2 pass "pid", type 5
		// only shows a toast, and any other value does nothing.
		int t = jsonObject.optInt("t");
		if (t == 1) {// 活动
			intent = new Intent(mActivity, MallActivitiesDetailsActivity.class);
			intent.putExtra("pid", id);
			mActivity.startActivity(intent);
		} else if (t == 2) {// 优惠券
			intent = new Intent(mActivity, ShopCouponsDetailsActivityV2.class);
			intent.putExtra("pid", id);
			mActivity.startActivity(intent);
		} else if (t == 3) {// 团购
			intent = new Intent(mActivity, DetailsActivity_v2.class);
			intent.putExtra("gid", id);
			mActivity.startActivity(intent);
		} else if (t == 4) {
			intent = new Intent(mActivity, DetailsActivity_v2.class);
			intent.putExtra("gid", id);
			mActivity.startActivity(intent);
		} else if (t == 5) {// 特卖
			Toast.makeText(mActivity, "特卖", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 创建flipper
	 */
	private void setRecommendInfo() {
		// Clearing the old pages, dots and pending timer first keeps a repeated reply from
		// duplicating pages or stacking auto-advance loops.
		mFlipper.removeAllViews();
		prompt.removeAllViews();
		handler.removeCallbacks(runnable);
		int width = Common.getWidth(mActivity);
		// The banner height is 45 percent of the width, for example 1080 px wide gives 486 px.
		int height = (int) (0.45 * width);
		mPromptAdapter = new PromptAdapter(mActivity, promptJsonArray);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
				height);
		mFlipper.setLayoutParams(lp);
		for (int i = 0; i < promptJsonArray.length(); i++) {
			// Each entry adds one page and one 20 by 20 px dot in the same order; dot 0 starts red
			// because the flipper starts on child 0.
			mFlipper.addView(mPromptAdapter.getView(i, null, null));
			ImageView v = new ImageView(mActivity);
			FrameLayout.LayoutParams lpp = new FrameLayout.LayoutParams(20, 20);
			v.setLayoutParams(lpp);
			v.setPadding(3, 3, 3, 3);
			if (i == 0) {
				v.setImageResource(R.drawable.red_radius);
			} else {
				v.setImageResource(R.drawable.home_white_radius);
			}
			prompt.addView(v);
		}
		// With a single page there is nothing to cycle, so no timer is started.
		if (promptJsonArray.length() > 1) {
			handler.postDelayed(runnable, 5000);
		}
	}

	/**
	 * Reposts itself every 5000 ms until removeCallbacks runs; showNext wraps from the last page
	 * to the first, and the dots follow getDisplayedChild.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			mFlipper.showNext();
			setPromptImgRed(mFlipper.getDisplayedChild());
			handler.postDelayed(this, 5000);
		}
	};

	/**
	 * Assumes every child of prompt is an ImageView, added in the same order as the flipper pages.
	 */
	private void setPromptImgRed(int index) {
		for (int i = 0; i < prompt.getChildCount(); i++) {
			if (index == i) {
				((ImageView) prompt.getChildAt(i))
						.setImageResource(R.drawable.red_radius);
			} else {
				((ImageView) prompt.getChildAt(i))
						.setImageResource(R.drawable.home_white_radius);
			}
		}
	}

	/**
	 * Builds a sized image address, fetches it on a new thread and posts DOWN_IMG; a failed fetch
	 * is only printed, so the icon keeps its old image, and a null url does nothing.
	 */
	protected void downLoadImg(String url, int width, int height) {
		if (url != null) {
			// Sizes are given in dp and converted to pixels, so the 60 by 60 dp request from
			// getResult is scaled by screen density.
			this.url = url.toString();
			this.url = Common.getFullImgURL(this.url,
					Common.dip2px(width, mActivity),
					Common.dip2px(height, mActivity), 1);
			new Thread(new Runnable() {

				public void run() {
					try {
						drawable = ImageUtil.getDrawableFromUrl(HomeFragment.this.url);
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
	 * url and drawable hand data from the download thread to getResult.
	 */
	String url;
	Drawable drawable;

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_qr) {
			Intent intent = new Intent(mActivity, CaptureActivity.class);
			startActivity(intent);
		} else if (v.getId() == HomeUtil.shop) {
			Intent intent = new Intent(mActivity, ShopListActivity.class);
			startActivity(intent);
		} else if (v.getId() == HomeUtil.food) {
			Intent intent = new Intent(mActivity,
					DiningSeatsListActivity.class);
			intent.putExtra("tag", "f");
			startActivity(intent);
		} else if (v.getId() == HomeUtil.customers) {
			Intent intent = new Intent(mActivity, DetailsListActivity_v2.class);
			startActivity(intent);
		} else if (v.getId() == HomeUtil.park) {
			Intent intent = new Intent(mActivity, ParkListActivityV2.class);
			startActivity(intent);
		} else if (v.getId() == HomeUtil.vip) {
			// If the user is not logged in, this branch does nothing.
			if (UserUtil.isLogin(mActivity)) {
				Intent intent = new Intent(mActivity, MallVipcardActivity.class);
				startActivity(intent);
			}
		} else if (v.getId() == HomeUtil.acvtivities) {
			callback.startFragment(MainActivityV2.activities);
		} else if (v.getId() == HomeUtil.promotion) {
			callback.startFragment(MainActivityV2.promotion);
		} else if (v.getId() == HomeUtil.sale) {
			Toast.makeText(mActivity, "sale", Toast.LENGTH_SHORT).show();
		} else if (v.getId() == HomeUtil.navigation) {
			Intent intent = new Intent(mActivity, ShopListMapActivity.class);
			startActivity(intent);
		} else if (v.getId() == HomeUtil.movie) {
			Intent intent;
			if (isMovieWebView) {
				intent = new Intent(mActivity, MovieWebViewActivity.class);
				intent.putExtra("url", webViewUrl);
			} else {
				intent = new Intent(mActivity, MovieListActivity.class);
			}
			startActivity(intent);
		} else if (v.getId() == R.id.featured_push) {
			Intent intent = new Intent(mActivity, MallFeaturedAcitvity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.text1) {
			// The four text views rebuild the grid with the four combinations of the two flags:
			// text1 both true, text2 false and true, text3 true and false, text4 both false.
			new HomeUtil(mActivity, true, true, fra, this).creatItem();
		} else if (v.getId() == R.id.text2) {
			new HomeUtil(mActivity, false, true, fra, this).creatItem();
		} else if (v.getId() == R.id.text3) {
			new HomeUtil(mActivity, true, false, fra, this).creatItem();
		} else if (v.getId() == R.id.text4) {
			new HomeUtil(mActivity, false, false, fra, this).creatItem();
		}
	}

	/**
	 * 获取当前mall
	 */
	public void getMallInfo() {
		// Also used as the retry action of the loading view; the request sends an empty parameter
		// list.
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		WebAPI.getInstance(mActivity).postData(GET_MALLINFO, handler,
				"https://api.shop-service.example/Mall/GetMall_V2", list);
	}

	/**
	 * 获取运营推荐信息
	 */
	private void getPromptInfo() {
		WebAPI.getInstance(mActivity).postData(SCROLL_PICS, handler,
				"http://api.shop-service.example/mall/GetMallScrollPics", new ArrayList<BasicNameValuePair>());
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public interface Callback {
		void startFragment(String tag);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward swipe shows the next page and a rightward one the previous; equal start and
		// end x does nothing. The animations set here remain in use for later auto-advances.
		if (e1.getX() > e2.getX()) {
			mFlipper.setInAnimation(mActivity, R.anim.push_left_in);
			mFlipper.setOutAnimation(mActivity, R.anim.push_left_out);
			mFlipper.showNext();
			setPromptImgRed(mFlipper.getDisplayedChild());
		} else if (e1.getX() < e2.getX()) {
			mFlipper.setInAnimation(mActivity, R.anim.push_right_in);
			mFlipper.setOutAnimation(mActivity, R.anim.push_right_out);
			mFlipper.showPrevious();
			setPromptImgRed(mFlipper.getDisplayedChild());
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The list is null until the first recommendation reply; optJSONObject returns null for an
		// index it has no object for, and getFlipperItemInfo ignores null.
		if (promptJsonArray != null) {
			JSONObject jsonObject = promptJsonArray.optJSONObject(mFlipper
					.getDisplayedChild());
			getFlipperItemInfo(jsonObject);
		}
		return false;
	}
}
