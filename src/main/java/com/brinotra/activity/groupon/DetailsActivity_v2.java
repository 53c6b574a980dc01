/*
 * Shows one group-buy deal fetched from the server by the "gid" extra, and lets the user view its
 * photo, open the linked shops and start a purchase. onCreate binds the views and sends the
 * details request through WebAPI with the handler, then installs the shared header. The reply
 * comes back to getResult as a DETAILS message. setDetails parses it, fills every view and hands
 * the share links to the header. It also starts a background photo download that reports back as a
 * PHOTO message. The retry listener on the loading view repeats the same request for the current
 * gid.
 */
package com.brinotra.activity.groupon;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.activity.user.LoginActivity;
import com.brinotra.fragment.HeaderFragment;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.sns.SNSFragmentActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.webview.GrouponWebViewActivity;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsActivity_v2 extends SNSFragmentActivity implements
		OnClickListener {

	/**
	 * Reused by the buy listener and the shop-row listeners for whichever screen they launch;
	 * initData reads the incoming extras from it first.
	 */
	private Intent intent;
	private LoadingView loadingpage;
	private ImageView groupon_image_v2;
	private TextView groupon_details_titlename_v2;
	private TextView groupon_details_price_v2;
	private TextView groupon_details_marketprice_v2;
	private TextView groupon_details_content_v2;
	private TextView groupon_details_instruction_v2;
	private LinearLayout groupon_details_shop_v2;
	private TextView groupon_details_count_v2;
	private TextView groupon_details_footer_price_v2;
	private TextView groupon_details_footer_marketprice_v2;
	private Button groupon_details_footer_buy_v2;
	private RelativeLayout groupon_return_content_v2;
	private HeaderFragment headerFragment;
	private int gid;
	private JSONObject jsonObj, model;
	private JSONArray arr;
	private String strPhotoURL, strName, strPrice;
	private View view;
	private ImageView groupon_details_shopitem_photo_v2;
	private TextView groupon_details_shopitem_name_v2;
	private TextView groupon_details_shopitem_type_v2;
	private TextView groupon_details_shopitem_floor_v2;
	private TextView groupon_details_shopitem_score_v2;
	private LinearLayout groupon_details_shopitem_shop_v2;
	private int sid;
	/**
	 * Written by the download thread before it posts PHOTO, then read when that message is handled
	 * to set the banner image.
	 */
	private Drawable drawablePhoto;
	private int iCount;
	private String sina;
	private String tencent;
	private String weixin;

	/**
	 * Request codes matched against msg.what in getResult: DETAILS tags the server reply and PHOTO
	 * tags the finished photo download.
	 */
	private final int DETAILS = 1;
	private final int PHOTO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupon_details_v2);
		initView();
		initData();

		getHeaderFragment();
	}

	@Override
	public void onClick(View v) {
		// The photo's tag holds the "p" path exactly as received, because it is set before
		// setDetails expands it into a sized URL. This listener is only attached when that path is
		// non-empty.
		if (v.getId() == R.id.groupon_image_v2) {
			ImageProcessing.getInstance(this).viewPhotos(v.getTag());
		} else if (v.getId() == R.id.groupon_return_content_v2) {
			Intent intent = new Intent();
			intent.setClass(this, GrouponWebViewActivity.class);
			intent.putExtra("gid", 1);
			this.startActivity(intent);

		} else if (v.getId() == R.id.new_share) {
			share(sina, weixin);
		}
	}

	private void initView() {
		loadingpage = (LoadingView) findViewById(R.id.loadingpage);
		// Tapping the failure state reissues the details request with the same gid.
		loadingpage.setOnLoadFailClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getDetails();
			}
		});
		groupon_image_v2 = (ImageView) findViewById(R.id.groupon_image_v2);
		groupon_details_titlename_v2 = (TextView) findViewById(R.id.groupon_details_titlename_v2);
		groupon_details_price_v2 = (TextView) findViewById(R.id.groupon_details_price_v2);
		groupon_details_marketprice_v2 = (TextView) findViewById(R.id.groupon_details_marketprice_v2);
		groupon_details_content_v2 = (TextView) findViewById(R.id.groupon_details_content_v2);
		groupon_details_instruction_v2 = (TextView) findViewById(R.id.groupon_details_instruction_v2);
		groupon_details_shop_v2 = (LinearLayout) findViewById(R.id.groupon_details_shop_v2);
		groupon_details_count_v2 = (TextView) findViewById(R.id.groupon_details_count_v2);
		groupon_details_footer_price_v2 = (TextView) findViewById(R.id.groupon_details_footer_price_v2);
		groupon_details_footer_marketprice_v2 = (TextView) findViewById(R.id.groupon_details_footer_marketprice_v2);
		groupon_details_footer_buy_v2 = (Button) findViewById(R.id.groupon_details_footer_buy_v2);
		groupon_return_content_v2 = (RelativeLayout) findViewById(R.id.groupon_return_content_v2);
		// The photo view gets this listener later, in setDetails, once a photo path is known.
		groupon_return_content_v2.setOnClickListener(this);
	}

	public void getHeaderFragment() {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Created once and kept, so a repeated call swaps the same instance back into the title
		// container instead of building a new one.
		if (headerFragment == null) {
			headerFragment = HeaderFragment.newInstanceForShare(1, "团购详情");
		}

		ft.replace(R.id.groupon_details_title_v2, headerFragment, "header");
		ft.commit();

	}

	public void initData() {
		intent = getIntent();
		// The field's current value is the fallback, so a missing extra leaves gid at its default
		// of 0.
		gid = intent.getIntExtra("gid", gid);
		getDetails();
	}

	public void getDetails() {

		// Show the spinner before the request; setDetails hides the whole loading view only on a
		// successful result.
		loadingpage.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("gid", gid + ""));
		WebAPI.getInstance(this).postData(DETAILS, handler,
				"http://api.shop.example/groupon/Details", list);
	}

	@Override
	public void getResult(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		// The reply text arrives in the bundle under "str". PHOTO carries no data because the
		// drawable is already in drawablePhoto.
		case DETAILS:
			setDetails(bundle.getString("str"));
			break;
		case PHOTO:
			groupon_image_v2.setImageDrawable(drawablePhoto);
			break;
		default:
			break;
		}
	}

	public void setDetails(String jsonStr) {
		try {
			jsonObj = new JSONObject(jsonStr);
			// The code from checkHttpResult picks the branch below: 1 fills the page, -1 stops the
			// spinner, and any other code shows the server message.
			int result = CheckCallback.checkHttpResult(this, jsonObj);
			int iWidth = Common.getWidth(this);
			int iHeight = Common.getHeight(this);
			System.out.println(215 / (float) iWidth);
			if (result == 1) {
				loadingpage.setVisibility(View.GONE);
				
				// optString yields "" for a missing key, so absent share links reach the header as
				// empty strings instead of failing the parse.
				sina = jsonObj.optString("sr");
				tencent = jsonObj.optString("tr");
				weixin = jsonObj.optString("wr");
				
				headerFragment.SetShare(sina, tencent, weixin);
				// From here on, getString, getInt and getJSONArray throw on a missing key. That
				// jumps to the catch and leaves earlier views filled and later ones untouched.
				model = jsonObj.getJSONObject("d");

				// optInt defaults to 0, so a missing "rc" counts as no stock and a missing "et" as
				// not expired.
				int storeCount = model.optInt("rc");
				strPhotoURL = model.getString("p");
				int isExpire = model.optInt("et");
				groupon_image_v2.setTag(strPhotoURL);
				// An empty value and the literal text "null" both mean no photo: the banner keeps
				// its layout image and is not clickable.
				if (strPhotoURL != null && !"".equals(strPhotoURL)
						&& !"null".equals(strPhotoURL)) {
					// The requested size is the full screen width by 30% of the screen height,
					// each passed through dip2px. For a 1080x1920 screen the inputs are 1080 and
					// 576.0.
					strPhotoURL = Common.getFullImgURL(strPhotoURL,
							Common.dip2px(iWidth, this),
							Common.dip2px((float) (iHeight * 0.3), this),
							1);
					groupon_image_v2.setOnClickListener(this);
					// The image is fetched off the main thread. drawablePhoto is set before the
					// message is sent, so the PHOTO handling sees the new drawable. A failed
					// download only logs and leaves the banner unchanged.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								drawablePhoto = ImageUtil
										.getDrawableFromUrl(strPhotoURL);
								Message msg = new Message();
								msg.what = PHOTO;
								handler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				strName = model.getString("n");
				groupon_details_titlename_v2.setText(strName);
				strPrice = model.getString("gp");
				// Without a usable price, the buy button is left disabled and no click listener is
				// attached to it.
				if (strPrice != null && !"".equals(strPrice)
						&& !"null".equals(strPrice)) {
					groupon_details_price_v2.setText(String.format("单价: ￥%s",
							strPrice));
					groupon_details_footer_price_v2.setText(String.format("￥%s",
							strPrice));
					// Expiry is checked before stock, so a deal with et=1 and rc=5 still shows the
					// ended label. An rc of 0 or less with et not equal to 1 shows the no-stock
					// label.
					if (isExpire == 1) {
						groupon_details_footer_buy_v2.setEnabled(false);
						groupon_details_footer_buy_v2
								.setBackgroundColor(getResources().getColor(
										R.color.text_gray2));
						groupon_details_footer_buy_v2.setText("已结束");
					} else if (storeCount <= 0) {
						groupon_details_footer_buy_v2.setEnabled(false);
						groupon_details_footer_buy_v2
								.setBackgroundColor(getResources().getColor(
										R.color.text_gray2));
						groupon_details_footer_buy_v2.setText("卖光了");
					} else {
						groupon_details_footer_buy_v2.setEnabled(true);
						groupon_details_footer_buy_v2
								.setBackgroundResource(R.drawable.red_radius);
						groupon_details_footer_buy_v2.setText("立即抢购");
					}
					groupon_details_footer_buy_v2
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Login is checked at tap time. A guest goes to LoginActivity.
									// A logged-in user goes to payment with gid, strName and
									// strPrice as those fields hold them at that moment.
									if (!UserUtil.isLogin(
											DetailsActivity_v2.this, false)) {

										intent = new Intent(
												DetailsActivity_v2.this,
												LoginActivity.class);
										startActivity(intent);

									} else {
										intent = new Intent(
												DetailsActivity_v2.this,
												PayActivity_v2.class);
										intent.putExtra("gid", gid);
										System.out.println("gid:" + gid);
										intent.putExtra("type", "1");
										intent.putExtra("title", strName);
										intent.putExtra("price", strPrice);
										startActivity(intent);
									}
								}
							});
				} else {
					groupon_details_price_v2.setText("单价: --");
					groupon_details_footer_price_v2.setText("--");
					groupon_details_footer_buy_v2.setEnabled(false);
				}
				// The "op" value is shown twice, in the body and in the footer, and both copies
				// are drawn with strike-through paint.
				groupon_details_marketprice_v2.setText(model.getString("op"));
				groupon_details_marketprice_v2.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				groupon_details_footer_marketprice_v2.setText(model
						.getString("op"));
				groupon_details_footer_marketprice_v2.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				
				iCount = model.getInt("bc");
				// A buyer count of 0 or less hides the counter instead of showing zero: bc=12
				// shows the formatted count, while bc=0 removes the view.
				if (iCount > 0) {
					groupon_details_count_v2.setText(String.format("%s人已团",iCount));
				} else {
					groupon_details_count_v2.setVisibility(View.GONE);
				}
				groupon_details_content_v2.setText(model.getString("c"));
				groupon_details_instruction_v2.setText(model.getString("d"));

				arr = model.getJSONArray("sl");
				// Clear earlier rows so that a retry or reload does not append a second copy of
				// the shop list.
				groupon_details_shop_v2.removeAllViews();
				if (arr != null && arr.length() > 0) {
					// One loader is shared by every row's logo download.
					ImageLoader loader = new ImageLoader(this);
					for (int i = 0; i < arr.length(); i++) {
						view = LayoutInflater.from(this).inflate(
								R.layout.groupon_details_shopitem_v2, null);
						groupon_details_shopitem_photo_v2 = (ImageView) view
								.findViewById(R.id.groupon_details_shopitem_photo_v2);
						groupon_details_shopitem_name_v2 = (TextView) view
								.findViewById(R.id.groupon_details_shopitem_name_v2);
						groupon_details_shopitem_type_v2 = (TextView) view
								.findViewById(R.id.groupon_details_shopitem_type_v2);
						groupon_details_shopitem_floor_v2 = (TextView) view
								.findViewById(R.id.groupon_details_shopitem_floor_v2);
						groupon_details_shopitem_score_v2 = (TextView) view
								.findViewById(R.id.groupon_details_shopitem_score_v2);
						groupon_details_shopitem_shop_v2 = (LinearLayout) view
								.findViewById(R.id.groupon_details_shopitem_shop_v2);

						// A missing or "null" logo falls back to the bundled head drawable;
						// otherwise the logo is fetched at 50x50 into this row's image view.
						String strLogoURL = arr.getJSONObject(i).getString(
								"p");
						if (strLogoURL != null && !"".equals(strLogoURL)
								&& !"null".equals(strLogoURL)) {
							ImageProcessing.getInstance(this).batchDownload(
									strLogoURL, 50, 50,
									groupon_details_shopitem_photo_v2, loader);
						} else {
							groupon_details_shopitem_photo_v2
									.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.ic_brinotra_head));
						}
						groupon_details_shopitem_name_v2
								.setText(String.format("%s(%s)",
										arr.getJSONObject(i).getString(
												"sn"),
										arr.getJSONObject(i).getString(
												"mn")));
						groupon_details_shopitem_type_v2.setText(arr
								.getJSONObject(i).getString(
										"sc"));
						groupon_details_shopitem_floor_v2.setText(arr
								.getJSONObject(i).getString("f"));
						groupon_details_shopitem_score_v2.setText(Common
								.getScore(arr.getJSONObject(i)
										.getString("s"),
										Color.BLACK, 12, 10));
						// The row fields and sid are overwritten on each pass, so the shop id is
						// stored on the row's tag and read back from the clicked view instead of
						// from sid.
						sid = arr.getJSONObject(i).getInt(
								"id");
						groupon_details_shopitem_shop_v2.setTag(sid);
						groupon_details_shopitem_shop_v2
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										intent = new Intent(
												DetailsActivity_v2.this,
												ShopDetailsActivity_v2.class);
										intent.putExtra("sid", Integer
												.parseInt(v.getTag()
														.toString()));
										startActivity(intent);
									}
								});

						groupon_details_shop_v2.addView(view);
					}
				}
			} else if (result == -1) {
				// The loading view stays up with its spinner stopped.
				loadingpage.setShowLoading(false);
			} else {
				loadingpage.setMessage(CheckCallback.getMessage(this, jsonObj));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure makes the loading view visible again, covering a page that may be
			// only partly filled.
			loadingpage.setVisibility(View.VISIBLE);
			loadingpage.setShowLoading(false);
		}
	}
}
