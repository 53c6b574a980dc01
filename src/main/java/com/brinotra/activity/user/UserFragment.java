/*
 * Profile tab that shows the user's name and avatar and links to the per-user feature screens.
 * onCreateView inflates and binds the views first. onActivityCreated then stores the host
 * activity, loads the user when a token is stored, and registers a login broadcast receiver.
 * getUser posts a request whose reply reaches getResult as USER_INFO, and setUserInfo fills in the
 * name. It also starts a background thread that downloads the avatar and posts PHOTO so the image
 * is rounded and set from the handler. Each feature entry opens its screen when logged in, or
 * LoginActivity otherwise. A login broadcast reloads the user and unregisters the receiver, and
 * onDestroyView unregisters it if it is still registered.
 */
package com.brinotra.activity.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.R;
import com.brinotra.receiver.Receiver;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends HandlerFragment implements OnClickListener {

	private Activity mActivity;
	/**
	 * Shared by all onClick branches and overwritten on every tap.
	 */
	private Intent intent;
	private LoginBroadcastReceiver mBroadcastReceiver;
	/**
	 * Written by the avatar download thread and read in getResult on PHOTO; the handler message is
	 * the handoff between the two.
	 */
	private BitmapDrawable drawablePhoto;
	private Bitmap bitmap;
	private JSONObject jsonObj;
	private String strAvatar;
	/**
	 * Message what codes dispatched in getResult.
	 */
	private final int USER_INFO = 1, PHOTO = 2;

	private LoadingView loadingpage;
	private ImageView my_avatar_v2, my_info_edit_v2;
	private TextView my_name_v2, my_promotion_count_v2, my_card_count_v2,
			my_grouppurchase_count_v2, my_movie_count_v2, my_number_count_v2,
			my_book_count_v2, my_menu_count_v2;
	private RelativeLayout my_promotion_layout_v2, my_ticket_layout_v2,
			my_movie_layout_v2, my_grouppurchase_layout_v2,
			my_card_layout_v2, my_book_layout_v2, my_menu_layout_v2;
	private LinearLayout my_avatar_layout_v2;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		// initData needs mActivity set first, and it relies on loadingpage, which exists because
		// onCreateView runs before this callback.
		initData();
		// 监听登录成功
		mBroadcastReceiver = new LoginBroadcastReceiver();
		Receiver receiver = new Receiver();
		// From here mBroadcastReceiver being non-null means the receiver is registered;
		// unLoginReceiver resets it to null.
		receiver.registerBoradcastReceiver(mActivity, mBroadcastReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.my_v2, container, false);
		initViews(v);
		return v;
	}

	/**************** 视图初始化 ****************/
	public void initViews(View v) {
		// All later lookups in this fragment use these fields, so this must run before any data
		// load touches the views.
		my_avatar_v2 = (ImageView) v.findViewById(R.id.my_avatar_v2);
		my_name_v2 = (TextView) v.findViewById(R.id.my_name_v2);
		my_info_edit_v2 = (ImageView) v.findViewById(R.id.my_info_edit_v2);

		my_promotion_layout_v2 = (RelativeLayout) v
				.findViewById(R.id.my_promotion_layout_v2);
		my_promotion_count_v2 = (TextView) v
				.findViewById(R.id.my_promotion_count_v2);
		my_card_layout_v2 = (RelativeLayout) v
				.findViewById(R.id.my_card_layout_v2);
		my_card_count_v2 = (TextView) v.findViewById(R.id.my_card_count_v2);

		my_grouppurchase_layout_v2 = (RelativeLayout) v
				.findViewById(R.id.my_grouppurchase_layout_v2);
		my_grouppurchase_count_v2 = (TextView) v
				.findViewById(R.id.my_grouppurchase_count_v2);

		my_movie_layout_v2 = (RelativeLayout) v
				.findViewById(R.id.my_movie_layout_v2);
		my_movie_count_v2 = (TextView) v.findViewById(R.id.my_movie_count_v2);

		my_ticket_layout_v2 = (RelativeLayout) v
				.findViewById(R.id.my_ticket_layout_v2);
		my_number_count_v2 = (TextView) v.findViewById(R.id.my_number_count_v2);

		my_book_layout_v2 = (RelativeLayout) v
				.findViewById(R.id.my_book_layout_v2);
		my_book_count_v2 = (TextView) v.findViewById(R.id.my_book_count_v2);

		my_menu_layout_v2 = (RelativeLayout) v
				.findViewById(R.id.my_menu_layout_v2);
		my_menu_count_v2 = (TextView) v.findViewById(R.id.my_menu_count_v2);

		my_avatar_layout_v2 = (LinearLayout) v
				.findViewById(R.id.my_avatar_layout_v2);

		loadingpage = (LoadingView) v.findViewById(R.id.loadingpage);
		// Tapping the failed loading view sends the user request again.
		loadingpage.setOnLoadFailClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getUser();
			}
		});

		my_info_edit_v2.setOnClickListener(this);
		my_promotion_layout_v2.setOnClickListener(this);
		my_card_layout_v2.setOnClickListener(this);
		my_grouppurchase_layout_v2.setOnClickListener(this);
		my_movie_layout_v2.setOnClickListener(this);
		my_ticket_layout_v2.setOnClickListener(this);
		my_book_layout_v2.setOnClickListener(this);
		my_menu_layout_v2.setOnClickListener(this);
		// The favourites row is not kept in a field; it is only wired for clicks.
		v.findViewById(R.id.my_fav_layout_v2).setOnClickListener(this);

		my_avatar_layout_v2.setOnClickListener(this);
	}

	/**************** OnClickListener监听 ****************/
	@Override
	public void onClick(View v) {
		// The avatar image only gets this listener once an avatar address has been received, and
		// before that the surrounding layout handles taps. Requests start on the host activity
		// with code 1000, so results go to the activity, not this fragment.
		if (v.getId() == R.id.my_avatar_v2) {
			if (UserUtil.isLogin(mActivity, false)) {
				intent = new Intent(mActivity, AccountActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			} else {
				intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			}
		} else if (v.getId() == R.id.my_info_edit_v2) {
			if (UserUtil.isLogin(mActivity, false)) {
				intent = new Intent(mActivity, AccountActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			} else {
				intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			}
		} else if (v.getId() == R.id.my_promotion_layout_v2) {
			// Logged-in taps open the feature screen without expecting a result, while logged-out
			// taps open the login screen for a result.
			if (UserUtil.isLogin(mActivity, false)) {
				intent = new Intent(mActivity, MyCouponsActivityV2.class);
				mActivity.startActivity(intent);
			} else {
				intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			}
		} else if (v.getId() == R.id.my_card_layout_v2) {
			if (UserUtil.isLogin(mActivity, false)) {
				intent = new Intent(mActivity, MyVipCardsActivity_v2.class);
				mActivity.startActivity(intent);
			} else {
				intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			}
		} else if (v.getId() == R.id.my_grouppurchase_layout_v2) {
			if (UserUtil.isLogin(mActivity, false)) {
				intent = new Intent(mActivity, MyGrouponMainActivity.class);
				mActivity.startActivity(intent);
			} else {
				intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			}
		} else if (v.getId() == R.id.my_movie_layout_v2) {
			if (UserUtil.isLogin(mActivity, false)) {
				intent = new Intent(mActivity, MyMovieOrderListActivity.class);
				mActivity.startActivity(intent);
			} else {
				intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			}
		} else if (v.getId() == R.id.my_ticket_layout_v2) {
			if (UserUtil.isLogin(mActivity, false)) {
				intent = new Intent(mActivity, MyQueueActivity.class);
				mActivity.startActivity(intent);
			} else {
				intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			}
		} else if (v.getId() == R.id.my_book_layout_v2) {
			if (UserUtil.isLogin(mActivity, false)) {
				intent = new Intent(mActivity, MyScheduledActivity.class);
				mActivity.startActivity(intent);
			} else {
				intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			}
		} else if (v.getId() == R.id.my_menu_layout_v2) {
			if (UserUtil.isLogin(mActivity, false)) {
				intent = new Intent(mActivity, MyMenuActivity.class);
				mActivity.startActivity(intent);
			} else {
				intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			}
		} else if (v.getId() == R.id.my_fav_layout_v2) {
			if (UserUtil.isLogin(mActivity, false)) {
				intent = new Intent(mActivity, MyFavoriteActivity.class);
				mActivity.startActivity(intent);
			} else {
				intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			}
		} else if (v.getId() == R.id.my_avatar_layout_v2) {
			// The avatar layout only reacts when the user is not logged in, sending them to log
			// in.
			if (!UserUtil.isLogin(mActivity, false)) {
				intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivityForResult(intent, 1000);
			}
		}
	}

	/**************** Activity交互 ****************/
	public void initData() {
		String strToken = UserUtil.getToken(mActivity);
		// A token that is null, empty or the literal text "null" counts as absent, and the
		// fragment then stays unloaded.
		if (strToken != null && !"".equals(strToken) && !"null".equals(strToken)) {
			getUser();
		}
	}

	public void getUser() {
		loadingpage.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		WebAPI.getInstance(mActivity).postData(USER_INFO, handler,
				"http://api.shopapp.example/user/GetUserByID", list);
	}

	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();
		switch (msg.what) {
		case USER_INFO:
			String str = bd.getString("str");
			setUserInfo(str);
			break;
		case PHOTO:
			// drawablePhoto is assigned before PHOTO is sent, and the thread sends nothing when
			// the download throws, so it is set whenever this case runs.
			bitmap = drawablePhoto.getBitmap();
			bitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
			my_avatar_v2.setImageBitmap(bitmap);
			break;
		}
	}

	public void setUserInfo(String jsonStr) {
		try {
			// The loading view is hidden before parsing and is shown again only when parsing
			// fails.
			loadingpage.setVisibility(View.GONE);
			jsonObj = new JSONObject(jsonStr);
			int result = CheckCallback.checkHttpResult(mActivity, jsonObj);
			if (result == 1) {
				my_name_v2.setText(jsonObj.getString("nn"));
				// The raw avatar value is kept as the image view's tag before it is turned into a
				// full sized URL.
				strAvatar = jsonObj.getString("a");
				my_avatar_v2.setTag(strAvatar);

				if (strAvatar != null && !"".equals(strAvatar)
						&& !"null".equals(strAvatar)) {
					// 获取头像地址，75dp
					strAvatar = Common.getFullImgURL(strAvatar,
							Common.dip2px(75.0F, mActivity),
							Common.dip2px(75.0F, mActivity), 1);

					my_avatar_v2.setOnClickListener(this);
					// The download runs off the main thread, and only the handler message touches
					// the views.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								drawablePhoto = (BitmapDrawable) ImageUtil
										.getDrawableFromUrl(strAvatar);
								Message msg = new Message();
								msg.what = PHOTO;
								handler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}

			} else if (result == -1) {
				loadingpage.setShowLoading(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Making the view visible again with the spinner off exposes the retry tap registered
			// in initViews.
			loadingpage.setVisibility(View.VISIBLE);
			loadingpage.setShowLoading(false);
		}
	}

	@Override
	public void onDestroyView() {
		if (mBroadcastReceiver != null) {
			unLoginReceiver();
		}
		super.onDestroyView();
	}

	// 注销广播(只注销一次:收到登录广播时已注销的,界面销毁时不再重复注销)
	public void unLoginReceiver() {
		Receiver receiver = new Receiver();
		receiver.unRegisterBoradcastReceiver(mActivity, mBroadcastReceiver);
		// Clearing the field marks the receiver as unregistered, which is what the null check in
		// onDestroyView relies on.
		mBroadcastReceiver = null;
	}

	class LoginBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Common.println("mBroadcastReceiver:" + intent.getAction());
			// Only the login action is handled, and the receiver unregisters itself first, so this
			// fragment reacts to at most one login broadcast.
			if (intent.getAction().equals("com.brinotra.login")) {
				unLoginReceiver();
				// 取本地token
				String strToken = UserUtil.getToken(mActivity);
				if (strToken != null && !"".equals(strToken)
						&& !"null".equals(strToken)) {
					getUser();
				}
			}
		}
	}
}
