/*
 * Runs the app's five-tab main screen and its launch-time work. Each tab indicator is a custom
 * view; clicking one calls setFragment, which creates that tab's fragment once, shows its
 * FrameLayout and hides the other four. On create it may send a one-time start request and update
 * check, shows home, passes any launch extras to appPush, may start indoor positioning, and may
 * show a first-run overlay. The indoor building id is posted to the server and answered in
 * getResult, which either offers a mall switch or falls back to outdoor location and a city check.
 * Push targets that need a login wait for a LoginBroadcastReceiver, which reads the fields appPush
 * saved.
 */
package com.brinotra.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.brinotra.activity.mall.MallActivitiesDetailsActivity;
import com.brinotra.activity.mall.MallActivitiesFragment;
import com.brinotra.activity.mall.MallListActivityV2;
import com.brinotra.activity.more.MoreFragment;
import com.brinotra.activity.shop.ShopCouponsDetailsActivityV2;
import com.brinotra.activity.shop.ShopCouponsFragment;
import com.brinotra.activity.user.AccountActivity;
import com.brinotra.activity.user.LoginActivity;
import com.brinotra.activity.user.MyCouponsDetailsActivityV2;
import com.brinotra.activity.user.MyGrouponMainActivity;
import com.brinotra.activity.user.MyMovieTicketsActivity;
import com.brinotra.activity.user.MyQueueActivity;
import com.brinotra.activity.user.MyScheduledActivity;
import com.brinotra.activity.user.UserFragment;
import com.brinotra.home.HomeFragment;
import com.brinotra.location.BaiduLocationAPI;
import com.brinotra.location.BrinotraLocationV2;
import com.brinotra.receiver.Receiver;
import com.brinotra.updateapp.UpdateAPP;
import com.brinotra.util.BuileGestureExt;
import com.brinotra.util.Common;
import com.brinotra.util.CrashHandler;
import com.brinotra.util.LocalData;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.webview.PushWebViewActivity;
import com.brinotra.widget.LoadingDialog;
import com.garvotro.api.entity.WPCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityV2 extends HandlerFragmentActivity implements
		View.OnClickListener {
	/**
	 * Tab ids, also used as fragment tags; setFragment and setViewVisibility match them with
	 * equalsIgnoreCase. They are static but not final, so reassigning one changes matching for
	 * every instance.
	 */
	public static String home = "home";
	public static String promotion = "promotion";
	public static String user = "user";
	public static String activities = "activities";
	public static String more = "more";
	private LinearLayout tabIndicator1;
	private LinearLayout tabIndicator2;
	private LinearLayout tabIndicator3;
	private LinearLayout tabIndicator4;
	private LinearLayout tabIndicator5;
	private TabHost tabHost;
	private HomeFragment homeFragment;
	private ShopCouponsFragment promotionFragment;
	private UserFragment myFragment;
	private MallActivitiesFragment activityFragment;
	private MoreFragment moreFragment;
	private FrameLayout homeFra;
	private FrameLayout promotionFra;
	private FrameLayout activityFra;
	private FrameLayout myFra;
	private FrameLayout moreFra;
	private String city;
	/**
	 * Outdoor coordinates kept as strings; "-1" remains until mallLocation gets a fix, and
	 * startActivity(String) forwards whatever values are current to the mall list.
	 */
	private String lng = "-1";
	private String lat = "-1";
	/**
	 * True while the home tab is showing; onKeyDown uses it to choose between returning to home
	 * and the double-press exit.
	 */
	private boolean isHome = true;
	private FrameLayout firstView;
	private ImageView first_button, first_mall;
	/**
	 * Transaction of the latest setFragment call, kept as a field so onActivityResult can reach
	 * it.
	 */
	private FragmentTransaction ft;
	/**
	 * Request code for the building-to-mall lookup; WebAPI returns it as msg.what so getResult can
	 * route the reply. startApp posts with code 1, which getResult has no case for.
	 */
	private final int GET_MID_BY_BID = 2;
	private LoginBroadcastReceiver mBroadcastReceiver;

	@Override
	public void getResult(Message msg) {
		// optInt gives 0 for a missing "m", so a reply without it is treated like m != 1 and
		// triggers the outdoor fallback.
		boolean m = true;
		switch (msg.what) {
		case GET_MID_BY_BID:
			try {

				JSONObject jsonObject = new JSONObject(msg.getData().getString(
						"str"));

				if (jsonObject.optInt("m") != 1) {
					m = false;
				}

				if (!m) {
					mallLocation();

				} else {
					final String mid = jsonObject.optString("mid");
					// optString returns "" rather than null when "mid" is absent. If the server's
					// mid matches the stored one, no dialog is shown and nothing changes.
					if (!mid.equals(new LocalData(MainActivityV2.this)
							.getMid())) {
						LoadingDialog
								.alertDialogCallback(
										MainActivityV2.this,
										"消息",
										"系统定位您在"
												+ jsonObject.optString("mn")
												+ "，是否切换？",
										"确定", "取消", new LoadingDialog.CallbackListener() {

											@Override
											public void callback(int type) {
												// Type 1 is the confirm button; any other value
												// leaves the stored mall id unchanged.
												if (type == 1) {
													new LocalData(
															MainActivityV2.this)
															.setMid(mid);
													// Reloads the home tab's mall data for the id just
													// stored.
													homeFragment.getMallInfo();
												}
											}
										});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_v2);
		// The flag lives on the application object, so the start request and update check run once
		// per process even if this activity is recreated.
		if (!BrinotraApplication.getInstance().getIsCheckVersion()) {
			startApp();
			new UpdateAPP(this).checkIsNew();
			BrinotraApplication.getInstance().setIsCheckVersion(true);
		}

		getViews();
		findTabView();
		// setup() must run before initTab calls addTab; findTabView only inflates the indicators,
		// so it can come first.
		tabHost.setup();

		initTab();
		// findTabView painted every indicator in the idle style; this marks home as selected
		// before the first setFragment, which paints it again.
		setViewStyle(tabIndicator1, R.drawable.ic_home_pressed, "首页",
				pressedTextColor);
		setFragment(home);

		if (getIntent().getExtras() != null) {
			appPush(getIntent().getExtras());
		}

		// Indoor positioning starts only for mall types 1 and 15 from Common.checkMall; for other
		// types no location lookup begins here.
		int mallType = Common.checkMall(this);
		if (mallType == 1 || mallType == 15) {
			indoorPositioning();
		}

		// The guide overlay is shown only when the launching intent carries "first" set to true.
		if (getIntent().getBooleanExtra("first", false)) {
			firstLogin();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the user fragment's login receiver and any push receiver still waiting; nulling
		// the field stops a second unregister call.
		if (myFragment != null) {
			myFragment.unLoginReceiver();
		}
		if (mBroadcastReceiver != null) {
			new Receiver().unRegisterBoradcastReceiver(this, mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	private void getViews() {
		homeFra = (FrameLayout) findViewById(R.id.main_home);
		promotionFra = (FrameLayout) findViewById(R.id.promotion);
		activityFra = (FrameLayout) findViewById(R.id.activity);
		myFra = (FrameLayout) findViewById(R.id.user);
		moreFra = (FrameLayout) findViewById(R.id.more);
		firstView = (FrameLayout) findViewById(R.id.first_view);
		first_mall = (ImageView) findViewById(R.id.first_mall);
		first_button = (ImageView) findViewById(R.id.first_button);
	}

	private void firstLogin() {
		// Alpha 180 of 255 leaves the screen beneath partly visible. The overlay can be dismissed
		// by its button or by a swipe in direction 0.
		firstView.setVisibility(View.VISIBLE);
		firstView.getBackground().setAlpha(180);
		// Setting even a null click listener makes the view clickable, so the overlay takes taps
		// instead of passing them to the tabs below.
		firstView.setOnClickListener(null);
		first_button.setOnClickListener(this);
		final GestureDetector gestureDetector = new BuileGestureExt(this,
				new BuileGestureExt.OnGestureResult() {

					@Override
					public void onGestureResult(int direction) {
						// hide the guide overlay on a swipe in direction 0
						if (direction == 0) {
							firstView.setVisibility(View.GONE);
						}
					}
				}).Buile();

		firstView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch event reaches the gesture detector; returning false lets the view's
				// own touch handling run as well.
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
	}

	public void findTabView() {
		// Relies on the main_v2 layout: the TabHost's first child is a LinearLayout whose seventh
		// child is the TabWidget. A different layout would break these casts.
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// l为tabhost的子元素linearlayout
		LinearLayout l = (LinearLayout) tabHost.getChildAt(0);
		// tw为linearlayout的第七个子元素tabwidget
		TabWidget tw = (TabWidget) l.getChildAt(6);
		// Inflating with tw as parent but attach=false gives the indicator the widget's layout
		// params; addTab in initTab attaches it later.
		tabIndicator1 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tw, false);

		setViewStyle(tabIndicator1, R.drawable.ic_home_default, "首页",
				defaultTextColor);

		tabIndicator2 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tw, false);
		setViewStyle(tabIndicator2, R.drawable.ic_promotion_default, "优惠",
				defaultTextColor);

		tabIndicator3 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tw, false);
		setViewStyle(tabIndicator3, R.drawable.ic_activity_default, "活动",
				defaultTextColor);

		tabIndicator4 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tw, false);
		setViewStyle(tabIndicator4, R.drawable.ic_my_default, "我的",
				defaultTextColor);

		tabIndicator5 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tw, false);
		setViewStyle(tabIndicator5, R.drawable.ic_more_default, "更多",
				defaultTextColor);
	}

	/**
	 * Hex strings parsed by Color.parseColor in setViewStyle: gray for idle tabs, red-orange for
	 * the selected one.
	 */
	private String defaultTextColor = "#999999";
	private String pressedTextColor = "#DF380F";

	/**
	 * Expects the tab_indicator layout, with the ImageView at child 0 and the TextView at child 1;
	 * any other order throws ClassCastException.
	 */
	private void setViewStyle(LinearLayout lin, int imageResource,
			String textStr, String textColor) {
		TextView tvTab = (TextView) lin.getChildAt(1);
		ImageView ivTab = (ImageView) lin.getChildAt(0);
		ivTab.setImageResource(imageResource);
		tvTab.setText(textStr);
		tvTab.setTextColor(Color.parseColor(textColor));
	}

	/**
	 * Resets all five indicators to idle so setFragment can then highlight just the chosen tab.
	 */
	private void setViewDefalutStyle() {
		setViewStyle(tabIndicator1, R.drawable.ic_home_default, "首页",
				defaultTextColor);
		setViewStyle(tabIndicator2, R.drawable.ic_promotion_default, "优惠",
				defaultTextColor);
		setViewStyle(tabIndicator3, R.drawable.ic_activity_default, "活动",
				defaultTextColor);
		setViewStyle(tabIndicator4, R.drawable.ic_my_default, "我的",
				defaultTextColor);
		setViewStyle(tabIndicator5, R.drawable.ic_more_default, "更多",
				defaultTextColor);
	}

	public void initTab() {
		// Each tab gets a DummyTabContent placeholder; the real content sits in the five
		// FrameLayouts that setViewVisibility toggles.
		TabHost.TabSpec tSpecHome = tabHost.newTabSpec(home);
		tSpecHome.setIndicator(tabIndicator1);
		tSpecHome.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecHome);
		// Setting this listener after addTab replaces the one TabWidget attached to the indicator,
		// so taps go to onClick and setFragment rather than to the TabHost's own tab switching.
		tabIndicator1.setOnClickListener(this);

		TabHost.TabSpec tSpecWall = tabHost.newTabSpec(promotion);
		tSpecWall.setIndicator(tabIndicator2);
		tSpecWall.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecWall);
		tabIndicator2.setOnClickListener(this);

		TabHost.TabSpec tSpecCamera = tabHost.newTabSpec(activities);
		tSpecCamera.setIndicator(tabIndicator3);
		tSpecCamera.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecCamera);
		tabIndicator3.setOnClickListener(this);

		TabHost.TabSpec tSpecMessage = tabHost.newTabSpec(user);
		tSpecMessage.setIndicator(tabIndicator4);
		tSpecMessage.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecMessage);
		tabIndicator4.setOnClickListener(this);

		TabHost.TabSpec tSpecMe = tabHost.newTabSpec(more);
		tSpecMe.setIndicator(tabIndicator5);
		tSpecMe.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecMe);
		tabIndicator5.setOnClickListener(this);

	}

	/**
	 * Set once the promotion tab has been tapped directly; the home fragment's callback reads it
	 * to decide whether to keep the current promotion fragment.
	 */
	private boolean isTabPromotion = false;

	@Override
	public void onClick(final View v) {
		if (v == tabIndicator1) {
			setFragment(home);
		} else if (v == tabIndicator2) {
			isTabPromotion = true;
			setFragment(promotion);
		} else if (v == tabIndicator3) {
			setFragment(activities);
		} else if (v == tabIndicator4) {
			setFragment(user);
		} else if (v == tabIndicator5) {
			setFragment(more);
		} else if (v.getId() == R.id.first_button) {
			firstView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each fragment is created and added by replace only when its field is null, then reused;
	 * callbacks are set again on every call. A caller that nulls a field first forces a fresh
	 * fragment on the next call.
	 */
	public void setFragment(String tabId) {
		FragmentManager fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		setViewVisibility(tabId);
		setViewDefalutStyle();
		if (tabId.equalsIgnoreCase(home)) {
			isHome = true;
		} else {
			isHome = false;
		}
		// The home fragment can jump to another tab: "promotion" opens the promotion tab, and any
		// other type opens activities.
		if (tabId.equalsIgnoreCase(home)) {
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				ft.replace(R.id.main_home, homeFragment, home);
			}
			homeFragment
					.setCallback(new com.brinotra.home.HomeFragment.Callback() {

						@Override
						public void startFragment(String type) {
							if (type.equals(promotion)) {
								if (isTabPromotion) {
									setFragment(promotion);
								} else {
									isTabPromotion = false;
									promotionFragment = null;
									setFragment(promotion);
								}

							} else {
								setFragment(activities);
							}
						}
					});
			// The home listener opens the mall list with an empty city, so startActivity(String)
			// falls back to the stored city.
			homeFragment.setListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity("");
				}
			});

			setViewStyle(tabIndicator1, R.drawable.ic_home_pressed, "首页",
					pressedTextColor);
		} else if (tabId.equalsIgnoreCase(promotion)) {
			if (promotionFragment == null) {
				promotionFragment = new ShopCouponsFragment();
				ft.replace(R.id.promotion, promotionFragment, promotion);

			}
			promotionFragment.setCallback(new ShopCouponsFragment.Callback() {

				@Override
				public void startFragment() {
					// Dropping the fragment before returning home means the next visit to this tab
					// builds a new one.
					promotionFragment = null;
					setFragment(home);
				}
			});

			setViewStyle(tabIndicator2, R.drawable.ic_promotion_pressed, "优惠",
					pressedTextColor);
		} else if (tabId.equalsIgnoreCase(activities)) {
			if (activityFragment == null) {
				activityFragment = new MallActivitiesFragment();
				ft.replace(R.id.activity, activityFragment, activities);

			}

			activityFragment
					.setCallback(new MallActivitiesFragment.Callback() {

						@Override
						public void startFragment() {
							setFragment(home);
						}
					});
			setViewStyle(tabIndicator3, R.drawable.ic_activity_pressed, "活动",
					pressedTextColor);
		} else if (tabId.equalsIgnoreCase(user)) {
			// The user and more tabs get no callback.
			if (myFragment == null) {

				myFragment = new UserFragment();
				ft.replace(R.id.user, myFragment, user);
			}

			setViewStyle(tabIndicator4, R.drawable.ic_my_pressed, "我的",
					pressedTextColor);
		} else if (tabId.equalsIgnoreCase(more)) {
			if (moreFragment == null) {
				moreFragment = new MoreFragment();
				ft.replace(R.id.more, moreFragment, more);
			}
			setViewStyle(tabIndicator5, R.drawable.ic_more_pressed, "更多",
					pressedTextColor);
		}
		// commitAllowingStateLoss avoids an exception when this runs after the state has been
		// saved, for example from a callback or a result.
		ft.commitAllowingStateLoss();
	}

	private void setViewVisibility(String tabId) {
		// Hide all five, then show one; a tabId matching none of the ids leaves every container
		// hidden.
		homeFra.setVisibility(View.GONE);
		promotionFra.setVisibility(View.GONE);
		activityFra.setVisibility(View.GONE);
		myFra.setVisibility(View.GONE);
		moreFra.setVisibility(View.GONE);
		if (tabId.equalsIgnoreCase(home)) {
			homeFra.setVisibility(View.VISIBLE);
		} else if (tabId.equalsIgnoreCase(promotion)) {
			promotionFra.setVisibility(View.VISIBLE);
		} else if (tabId.equalsIgnoreCase(activities)) {
			activityFra.setVisibility(View.VISIBLE);
		} else if (tabId.equalsIgnoreCase(user)) {
			myFra.setVisibility(View.VISIBLE);
		} else if (tabId.equalsIgnoreCase(more)) {
			moreFra.setVisibility(View.VISIBLE);
		}
	}

	boolean isExit = false;

	/**
	 * Clears isExit; onKeyDown posts to it with a 2000 ms delay, so the second back press must
	 * come within two seconds.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			isExit = false;
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (promotionFragment != null) {
				if (promotionFragment.ViewGone()) {

				} else {
					if (!isHome) {
						setFragment(home);
						return true;
					} else {
						if (!isExit) {

							isExit = true;
							Toast.makeText(getApplicationContext(),
									"再按一次返回键退出程序", Toast.LENGTH_SHORT).show();

							// Example: a press at 0 s arms exit; another at 1.5 s exits; one at
							// 2.5 s arrives after the handler reset isExit, so the toast shows
							// again.
							mHandler.sendEmptyMessageDelayed(0, 2000);
						} else {
							finish();
							System.exit(0);
						}

					}
				}
			} else {
				if (!isHome) {
					setFragment(home);
					return true;
				} else {
					if (!isExit) {

						isExit = true;
						Toast.makeText(getApplicationContext(), "再按一次返回键退出程序",
								Toast.LENGTH_SHORT).show();

						mHandler.sendEmptyMessageDelayed(0, 2000);
					} else {
						finish();
						System.exit(0);
					}

				}
			}
		}

		return false;

	}

	private void indoorPositioning() {
		// One-shot lookup: the first callback stops positioning. A fix sends its building id to
		// getMidByBid; a null fix falls back to outdoor location.
		BrinotraLocationV2.getInstance().requestLocation(
				new BrinotraLocationV2.BrinotraLocationV2Listener() {

					@Override
					public void onReceiveLocation(WPCoordinate loc) {
						BrinotraLocationV2.getInstance().stopLocation();
						if (loc != null) {
							// Concatenating with "" turns the building value into the string the
							// server request needs.
							String bid = loc.building + "";
							Common.println("室内定位成功:" + "bid:" + bid + ":" + "X:"
									+ loc.x + ":Y:" + loc.y + ":f:" + loc.floor);
							getMidByBid(bid);
						} else {
							Common.println("室内定位失败");
							mallLocation();
						}
					}
				});
	}

	private void mallLocation() {
		// Also one-shot: the first callback stops the API. A failed fix or an empty city is only
		// logged, leaving city, lat and lng unchanged.
		final BaiduLocationAPI bdLocation = BaiduLocationAPI
				.getInstance(MainActivityV2.this);
		bdLocation
				.requestLocationInfo(new BaiduLocationAPI.SuccessLocationListenner() {

					@Override
					public void onReceiveLocation(BDLocation location) {
						bdLocation.stop();
						if (location != null
								&& !TextUtils.isEmpty(location.getCity())) {
							Common.println("室外定位成功");
							city = location.getCity();
							// Removes the "市" suffix so names compare alike, e.g. "上海市" becomes
							// "上海".
							city = city.replace("市", "");
							lat = location.getLatitude() + "";
							lng = location.getLongitude() + "";
							checkCity(city);
						} else {
							Common.println("室外定位失败");
						}

					}

				});
	}

	/**
	 * An empty stored city counts as first load and prompts; otherwise both names are compared
	 * with "市" removed, and only a mismatch prompts.
	 */
	private void checkCity(String city) {
		Common.println("保存的城市:".concat(new LocalData(MainActivityV2.this)
				.getCity().replace("市", ""))
				+ ":室外定位城市:" + city);
		if (TextUtils.isEmpty(new LocalData(MainActivityV2.this).getCity())) {
			Common.println("首次加载");
			alertCity();
		} else {
			if (new LocalData(MainActivityV2.this).getCity()
					.replace("市", "").equals(city.replace("市", ""))) {
				Common.println("和保存城市一致");
			} else {
				Common.println("和保存城市不一致");
				alertCity();
			}

		}

	}

	/**
	 * An empty city means the stored one is used. The result comes back to onActivityResult, where
	 * a MALL_LIST result code rebuilds every tab.
	 */
	private void startActivity(String city) {

		Intent intent = new Intent(this, MallListActivityV2.class);
		if (TextUtils.isEmpty(city)) {
			city = new LocalData(this).getCity();
		}
		Common.println("startActivity:" + city);
		intent.putExtra("city", city);
		intent.putExtra("lng", lng);
		intent.putExtra("lat", lat);
		startActivityForResult(intent, MallListActivityV2.MALL_LIST);

	}

	/**
	 * Reads the city field that mallLocation set; type 1, the "是" button, opens the mall list for
	 * that city.
	 */
	private void alertCity() {

		LoadingDialog.alertDialogCallback(MainActivityV2.this, "提示", "系统定位到您在"
				+ city + ",是否切换?", "是", "否", new LoadingDialog.CallbackListener() {

			@Override
			public void callback(int type) {
				if (type == 1) {
					startActivity(city);
				}
			}
		});
	}

	/**
	 * The server reply reaches getResult with msg.what equal to GET_MID_BY_BID.
	 */
	private void getMidByBid(String bid) {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("bid", bid));
		WebAPI.getInstance(this).postData(GET_MID_BY_BID, handler,
				"http://api.shopping.example/mall/GetMallIDAndName", list);
	}

	private void startApp() {
		// The reply arrives with code 1, for which getResult has no case, so it is not processed
		// here.
		WebAPI.getInstance(this).postData(1, handler,
				"http://api.shopping.example/Mall/StartApp", new ArrayList<BasicNameValuePair>());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Runs on every focus change, gaining or losing, asking CrashHandler to send any saved
		// crash reports.
		CrashHandler.getInstance().sendPreviousReportsToServer();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// After a login, logout or modify result, the user fragment is dropped so setFragment
		// builds a new one showing the current account.
		case 1000:
			if (resultCode == LoginActivity.LOGIN_OK || resultCode == AccountActivity.LOGIN_OUT
					|| resultCode == AccountActivity.MODIFY) {
				myFragment = null;
				setFragment(user);
			}
			break;
		default:
			// Choosing a mall in the list discards every tab's fragment, so each one is rebuilt
			// for the new mall the next time it is shown.
			if (resultCode == MallListActivityV2.MALL_LIST) {// MallListActivityV2
				ft.remove(homeFragment);
				homeFragment = null;
				promotionFragment = null;
				activityFragment = null;
				moreFragment = null;
				myFragment = null;
				setFragment(home);
			}
			break;
		}

	}

	/**
	 * Saved by appPush so LoginBroadcastReceiver can finish the same push after the user logs in.
	 */
	private String ActivityID, mid, DetailID;

	/**
	 * Routes a push by ActivityID: 1 queue, 2 scheduled, 4 coupon detail, 5 mall activity detail,
	 * 12 my coupon detail, 14 groupon, 11 movie tickets, 999 web page. The mid is stored first,
	 * whatever the id. Ids 1, 2, 12, 14 and 11 need a login; when logged out, a receiver is
	 * registered to resume after login. Unknown ids stop after storing mid.
	 */
	public void appPush(Bundle bd) {
		if (bd == null) {
			return;
		}
		if (bd.get("ActivityID") == null) {
			return;
		}
		ActivityID = bd.get("ActivityID").toString();
		mid = bd.get("mid").toString();
		new LocalData(this).setMid(mid);
		if (ActivityID.equals("1")) {
			if (UserUtil.isLogin(this)) {
				startMyQueueActivity();
			} else {
				mBroadcastReceiver = new LoginBroadcastReceiver();
				new Receiver().registerBoradcastReceiver(this,
						mBroadcastReceiver);
			}
		} else if (ActivityID.equals("2")) {
			if (UserUtil.isLogin(this)) {
				startMyScheduledActivity();
			} else {
				mBroadcastReceiver = new LoginBroadcastReceiver();
				new Receiver().registerBoradcastReceiver(this,
						mBroadcastReceiver);
			}
		} else if (ActivityID.equals("4")) {
			String id = bd.get("DetailID").toString();
			if (TextUtils.isEmpty(id)) {
				return;
			}
			// A positive DetailID opens the detail screen, e.g. "37" gives pid 37; zero or a
			// negative value opens the matching tab instead.
			if (Integer.parseInt(id) > 0) {
				Intent intent = new Intent(this,
						ShopCouponsDetailsActivityV2.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.putExtra("mid", Integer.parseInt(mid));
				intent.putExtra("pid", Integer.parseInt(id));
				startActivity(intent);
			} else {
				setFragment(promotion);
			}
		} else if (ActivityID.equals("5")) {
			String id = bd.get("DetailID").toString();
			if (TextUtils.isEmpty(id)) {
				return;
			}
			if (Integer.parseInt(id) > 0) {
				Intent intent = new Intent(this,
						MallActivitiesDetailsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.putExtra("mid", Integer.parseInt(mid));
				intent.putExtra("pid", Integer.parseInt(id));
				startActivity(intent);
			} else {
				setFragment(activities);
			}
		} else if (ActivityID.equals("12")) {
			DetailID = bd.get("DetailID").toString();
			if (TextUtils.isEmpty(DetailID)) {
				return;
			}
			if (UserUtil.isLogin(this)) {
				startCouonsDetailaActivity();
			} else {
				mBroadcastReceiver = new LoginBroadcastReceiver();
				new Receiver().registerBoradcastReceiver(this,
						mBroadcastReceiver);
			}
		} else if (ActivityID.equals("14")) {
			DetailID = bd.get("DetailID").toString();
			if (TextUtils.isEmpty(DetailID)) {
				return;
			}
			if (UserUtil.isLogin(this)) {
				startMyGrouponActivity();
			} else {
				mBroadcastReceiver = new LoginBroadcastReceiver();
				new Receiver().registerBoradcastReceiver(this,
						mBroadcastReceiver);
			}
		} else if (ActivityID.equals("11")) {
			DetailID = bd.get("DetailID").toString();
			if (TextUtils.isEmpty(DetailID)) {
				return;
			}
			if (UserUtil.isLogin(this)) {
				startMyMovieActivity();
			} else {
				mBroadcastReceiver = new LoginBroadcastReceiver();
				new Receiver().registerBoradcastReceiver(this,
						mBroadcastReceiver);
			}
		} else if (ActivityID.equals("999")) {
			String url = bd.get("url").toString();
			if (TextUtils.isEmpty(url)) {
				return;
			}
			// Only http and https URLs open; any other scheme, or none, ends here. The scheme is
			// read from the trimmed string, but the untrimmed one goes into the intent.
			String scheme = Uri.parse(url.trim()).getScheme();
			if (!"http".equalsIgnoreCase(scheme)
					&& !"https".equalsIgnoreCase(scheme)) {
				return;
			}
			Intent intent = new Intent(this, PushWebViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	/**
	 * Each start method opens its screen in a new task with the top cleared, then unregisters any
	 * pending login receiver so a later login broadcast does not open the screen again.
	 */
	private void startCouonsDetailaActivity() {
		Intent intent = new Intent(this, MyCouponsDetailsActivityV2.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// DetailID becomes the int "tid" extra here, while startMyMovieActivity passes it as the
		// string "oid".
		intent.putExtra("tid", Integer.parseInt(DetailID));
		startActivity(intent);
		if (mBroadcastReceiver != null) {
			new Receiver().unRegisterBoradcastReceiver(this, mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	private void startMyScheduledActivity() {
		Intent intent = new Intent(this, MyScheduledActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("mid", Integer.parseInt(mid));
		startActivity(intent);
		if (mBroadcastReceiver != null) {
			new Receiver().unRegisterBoradcastReceiver(this, mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	private void startMyQueueActivity() {
		Intent intent = new Intent(this, MyQueueActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("mid", Integer.parseInt(mid));
		startActivity(intent);
		if (mBroadcastReceiver != null) {
			new Receiver().unRegisterBoradcastReceiver(this, mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	private void startMyGrouponActivity() {
		Intent intent = new Intent(this, MyGrouponMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("mid", Integer.parseInt(mid));
		startActivity(intent);
		if (mBroadcastReceiver != null) {
			new Receiver().unRegisterBoradcastReceiver(this, mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	private void startMyMovieActivity() {
		Intent intent = new Intent(this, MyMovieTicketsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("mid", Integer.parseInt(mid));
		intent.putExtra("oid", DetailID);
		startActivity(intent);
		if (mBroadcastReceiver != null) {
			new Receiver().unRegisterBoradcastReceiver(this, mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	class LoginBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ActivityID.equals("1")) {
				startMyQueueActivity();
			} else if (ActivityID.equals("2")) {
				startMyScheduledActivity();
			} else if (ActivityID.equals("12")) {
				startCouonsDetailaActivity();
			} else if (ActivityID.equals("14")) {
				startMyGrouponActivity();
			} else if (ActivityID.equals("11")) {
				startMyMovieActivity();
			}
		}

	}
}
