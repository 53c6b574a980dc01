/*
 * Shows one mall's introduction page. onCreate binds the views, sizes the picture and logo from
 * the screen width, and posts a request with no parameters. The reply comes back through mHandler,
 * which fills the text rows, hides rows whose link value is empty, and starts one background
 * thread for the picture and one for the logo. Each thread stores its bitmap in a field and posts
 * IMG or LOGO back to the same handler, which shows it. The click handlers read the coordinates,
 * links and phone number that the reply filled in, so before it arrives they still hold null or 0.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MallIntroductionActivity extends BaseActivity implements View.OnClickListener {

	private final static int GET_MALL_INTRODUCTION = 1;
	private final static int IMG = 2;
	private final static int LOGO = 3;
	private LinearLayout back;
	private ImageView logo, img;
	private TextView address, website, sina, tencent, weixin, tel, title, time,
			info, bus, subway, driving;
	private String phoneNumber, sinaUrl, tencentUrl, websiteUrl, strMallName,
			logoUri, imgUri;
	private LoadingView mLoadingView;
	private double dLat, dLng;
	private View websiteLine, tencentLine, sinaLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_introduction);
		getViews();
		setOnClickListener();
		getData();
	}

	private void getViews() {
		mLoadingView = (LoadingView) this.findViewById(R.id.scheduled_loading);
		logo = (ImageView) this.findViewById(R.id.logo);
		img = (ImageView) this.findViewById(R.id.img);
		time = (TextView) this.findViewById(R.id.time);
		info = (TextView) this.findViewById(R.id.info);
		address = (TextView) this.findViewById(R.id.address);
		bus = (TextView) this.findViewById(R.id.bus);
		subway = (TextView) this.findViewById(R.id.subway);
		driving = (TextView) this.findViewById(R.id.driving);
		website = (TextView) this.findViewById(R.id.website);
		sina = (TextView) this.findViewById(R.id.sina);
		tencent = (TextView) this.findViewById(R.id.tencent);
		weixin = (TextView) this.findViewById(R.id.weixin);
		tel = (TextView) this.findViewById(R.id.tel);
		title = (TextView) this.findViewById(R.id.text);
		websiteLine = this.findViewById(R.id.website_line);
		sinaLine = this.findViewById(R.id.sina_line);
		tencentLine = this.findViewById(R.id.tencent_line);
		back = (LinearLayout) this.findViewById(R.id.new_back);
		// Called before getData in onCreate, so itemWidth is already set when the reply needs it
		// for the image request sizes.
		setWidth();
	}

	// Size the picture (3:2) and the logo (square) to a third of the screen width once laid out
	private void setWidth() {
		// Integer division of the screen width. For example, 1080 px gives 360, so the picture
		// becomes 540x360 and the logo 360x360.
		itemWidth = Common.getWidth(MallIntroductionActivity.this) / 3;
		ViewTreeObserver vtoImg = img.getViewTreeObserver();
		ViewTreeObserver vtoLogp = logo.getViewTreeObserver();
		vtoImg.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so it runs only once. Setting new layout
				// params starts another layout pass, which would otherwise call it again.
				img.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				LinearLayout.LayoutParams imgLp = (android.widget.LinearLayout.LayoutParams) img
						.getLayoutParams();
				imgLp.width = itemWidth + itemWidth / 2;
				imgLp.height = itemWidth;
				img.setLayoutParams(imgLp);
			}

		});

		vtoLogp.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				logo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				LinearLayout.LayoutParams logoLp = (android.widget.LinearLayout.LayoutParams) logo
						.getLayoutParams();
				logoLp.width = itemWidth;
				logoLp.height = itemWidth;
				logo.setLayoutParams(logoLp);
			}

		});
	}

	/**
	 * Written once in setWidth. Read by both layout listeners and by the image requests in the
	 * handler, so the downloaded sizes match the view sizes.
	 */
	int itemWidth;

	private void setOnClickListener() {
		address.setOnClickListener(this);
		website.setOnClickListener(this);
		sina.setOnClickListener(this);
		tencent.setOnClickListener(this);
		back.setOnClickListener(this);
		logo.setOnClickListener(this);
		img.setOnClickListener(this);
		tel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.address) {
			// The map screen gets the coordinates and name from the reply. Before the reply
			// arrives these are 0.0, 0.0 and null.
			Intent intent = new Intent(this, MallAddressMapActivity.class);
			intent.putExtra("dLat", dLat);
			intent.putExtra("dLng", dLng);
			intent.putExtra("title", strMallName);
			this.startActivity(intent);
		} else if (v.getId() == R.id.website) {
			if (!TextUtils.isEmpty(websiteUrl)) {
				Uri uri = Uri.parse(websiteUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		} else if (v.getId() == R.id.sina) {
			if (!TextUtils.isEmpty(sinaUrl)) {
				Uri uri = Uri.parse(sinaUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		} else if (v.getId() == R.id.tencent) {
			if (!TextUtils.isEmpty(tencentUrl)) {
				Uri uri = Uri.parse(tencentUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		} else if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.logo) {
			if (!TextUtils.isEmpty(logoUri)) {
				ImageProcessing.getInstance(MallIntroductionActivity.this)
						.viewPhotos(logoUri);
			}
		} else if (v.getId() == R.id.img) {
			if (!TextUtils.isEmpty(imgUri)) {
				ImageProcessing.getInstance(MallIntroductionActivity.this)
						.viewPhotos(imgUri);
			}
		} else if (v.getId() == R.id.tel) {
			// phoneNumber is still null if the reply has not been handled yet.
			new Common().tel(phoneNumber, this);
		}
	}

	/**
	 * A Handler built without a Looper binds to the thread that creates the activity, the main
	 * thread. Network replies and both download threads therefore land here, and all view updates
	 * run on that thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message reads the "str" extra. Only GET_MALL_INTRODUCTION uses it, and the IMG
			// and LOGO messages carry none.
			String str = msg.getData().getString("str");
			switch (msg.what) {
			case GET_MALL_INTRODUCTION:
				try {
					// The loading view is hidden before parsing, so it disappears even when
					// parsing throws or "m" is not 1.
					mLoadingView.setVisibility(View.GONE);
					JSONObject jsonObject = new JSONObject(str);
					// An "m" value of 1 marks success. "d" is read before the check, so a reply
					// without "d" ends in the JSONException catch with nothing filled in.
					boolean bool = jsonObject.getInt("m") == 1;
					jsonObject = jsonObject.getJSONObject("d");
					if (bool) {
						strMallName = jsonObject.getString("n");
						title.setText(strMallName + "简介");
						time.setText("营业时间:"
								+ jsonObject.getString("bh"));
						phoneNumber = jsonObject.getString("tl");
						tel.setText("电话:" + phoneNumber);
						info.setText(jsonObject.getString("d"));
						address.setText(jsonObject.getString("a"));
						bus.setText("公交路线:" + jsonObject.getString("bs"));
						subway.setText("地铁路线:" + jsonObject.getString("mt"));
						driving.setText("行车路线:"
								+ jsonObject.getString("dr"));

						// getString throws if the key is absent. An empty value hides the row and
						// its divider and leaves websiteUrl null.
						if (!TextUtils
								.isEmpty(jsonObject.getString("wb"))) {
							website.setText(jsonObject.getString("wb"));
							websiteUrl = jsonObject.getString("wb");
						} else {
							website.setVisibility(View.GONE);
							websiteLine.setVisibility(View.GONE);
						}
						if (!TextUtils
								.isEmpty(jsonObject.getString("sw"))) {
							sina.setText("新浪微博:"
									+ jsonObject.getString("sw"));
							// The link uses the trimmed handle, while the label shows the value as
							// received.
							sinaUrl = "http://weibo.com/n/"
									+ jsonObject.getString("sw").trim();
						} else {
							sina.setVisibility(View.GONE);
							sinaLine.setVisibility(View.GONE);
						}
						if (!TextUtils
								.isEmpty(jsonObject.getString("tw"))) {
							tencent.setText("腾讯微博:"
									+ jsonObject.getString("tw"));
							tencentUrl = "http://t.qq.com/"
									+ jsonObject.getString("tw").trim();
						} else {
							tencent.setVisibility(View.GONE);
							tencentLine.setVisibility(View.GONE);
						}
						if (!TextUtils
								.isEmpty(jsonObject.getString("wc"))) {
							weixin.setText("微信:"
									+ jsonObject.getString("wc"));
						} else {
							weixin.setVisibility(View.GONE);
						}
						// The picture is requested at itemWidth*1.5 by itemWidth, the size the
						// layout listener gives the view, while imgUri keeps the raw value for the
						// full-size viewer.
						if (!TextUtils.isEmpty(jsonObject.getString("p"))) {
							imgUri = jsonObject.getString("p");
							String uri = Common.getFullImgURL(imgUri,
									itemWidth + itemWidth / 2, itemWidth, 1);
							downImage(uri);
						}
						if (!TextUtils.isEmpty(jsonObject.getString("l"))) {
							logoUri = jsonObject.getString("l");
							String uri = Common.getFullImgURL(logoUri,
									itemWidth, itemWidth, 1);
							downLogo(uri);
						}
						// The coordinates are read last, so a missing earlier key throws first and
						// leaves them at 0.
						dLat = jsonObject.getDouble("lat");
						dLng = jsonObject.getDouble("lng");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case IMG:
				// If the download failed, imgBitmap keeps its previous value, which is null at
				// first, and that value is set.
				img.setImageBitmap(imgBitmap);
				break;
			case LOGO:
				logo.setImageBitmap(logoBitmap);
				break;
			default:
				break;
			}
		}

	};

	private void getData() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		new WebAPI(this).postData(GET_MALL_INTRODUCTION, mHandler,
				"http://api.shop.example/Mall/GetMallDesc", list);
	}

	/**
	 * Written by the download thread and read only when the IMG message it posts is handled.
	 */
	Bitmap imgBitmap;

	/**
	 * Each call starts a new thread. The message is sent whether or not the fetch throws, so the
	 * handler always gets IMG after the attempt.
	 */
	public void downImage(final String uri) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					imgBitmap = ImageUtil.getBitmapFromUrl(uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(IMG);
			}

		}).start();
	}

	/**
	 * Written by the logo download thread and read when the LOGO message is handled.
	 */
	Bitmap logoBitmap;

	private void downLogo(final String uri) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					logoBitmap = ImageUtil.getBitmapFromUrl(uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even after an exception, in which case logoBitmap keeps its earlier value.
				mHandler.sendEmptyMessage(LOGO);
			}

		}).start();
	}
}
