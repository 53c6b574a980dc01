/*
 * Builds and runs the detail screen for one shop. On creation it reads the shop id from the
 * launching intent and fires four independent POST requests: basic info, new-product photos, seat
 * queue info, and card and promotion offers. It then attaches a comment fragment for the same
 * shop. Each response comes back through getResult, keyed by its request code, and a matching
 * setter turns the JSON into views. Like and favourite taps update the screen at once, post a
 * toggle, and flip a local flag that setShopBaseInfo first seeded from the server. The fields
 * jsonObj, model, arr and intent are shared scratch slots that every handler overwrites.
 */
package com.brinotra.activity.shop;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.activity.comment.CommentActivity;
import com.brinotra.activity.comment.CommentListActivity;
import com.brinotra.activity.dining.CollarNumberActivity;
import com.brinotra.activity.dining.MenuActivity;
import com.brinotra.activity.dining.ScheduledActivity;
import com.brinotra.activity.groupon.DetailsActivity_v2;
import com.brinotra.fragment.CommentFragment;
import com.brinotra.fragment.IFragmentCallBack;
import com.brinotra.sns.SNSFragmentActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.EllipsizingTextView;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnClickListener lets one onClick serve the fixed header, description and footer
 * views. IFragmentCallBack lets the embedded comment fragment push its count back. getResult is
 * the override that receives every message posted to the inherited handler.
 */
public class ShopDetailsActivity_v2 extends SNSFragmentActivity implements
		OnClickListener, IFragmentCallBack {

	/** 门店信息 */
	private JSONObject jsonObj, model;

	/** 门店列表 */
	private JSONArray arr;

	/** 分享 */
	private String sina, tencent, weixin;

	/** 门店标题 */
	private TextView shopdetails_name_v2;

	/** 门店地址 */
	private TextView shopdetails_address_v2;

	/** 门店电话 */
	private TextView shopdetails_telephone_v2;

	/** 门店描述 */
	private EllipsizingTextView shopdetails_description_v2;

	/** 门店LOGO */
	private ImageView shopdetails_shopicon_v2;

	/** 门店人均 */
	private TextView shopdetails_avgprice_v2;

	/** 人均 */
	private double dbAvgprice;

	/** 门店评分 */
	private TextView shopdetails_score_v2;

	/** 分数 */
	private double dbScore;

	/** 取号布局 */
	private LinearLayout shopdetails_btngetno_v2;

	/** 是否能取号 */
	private boolean canGetNo = false;

	/** 预订座位布局 */
	private LinearLayout shopdetails_btnbook_v2;

	/** 是否可以预定 */
	private boolean canBook = false;

	/** 餐厅点菜 */
	private LinearLayout shopdetails_ordering_v2;

	/** 是否有菜单 */
	private boolean canMenu = false;

	/** 餐厅预定 */
	private LinearLayout shopdetails_bookcon_v2;

	/** 显示餐厅 */
	private int iShow;

	/** 门店介绍 */
	private LinearLayout shopdetails_description_layout_v2;

	/** 门店标签 */
	private TextView shopdetails_category_v2;

	/** 排队取号列表 */
	private HorizontalScrollView shopdetails_ticketinfo_v2;

	/** 排队取号列表 */
	private LinearLayout shopdetails_ticketlist_v2;

	/** 优惠专区 */
	private LinearLayout shopdetails_discountlist_v2;

	/** 优惠专区 */
	private LinearLayout shopdetails_discountlist_layout_v2;

	/** 门店描述 */
	private String strDescription;

	/** 是否展开 */
	private boolean descriptionFlag = true;

	/** 最新商品 */
	private LinearLayout shopdetails_shopimg_layout_v2;

	/** 最新商品 */
	private ArrayList<String> arrPhoto;

	/** 最新商品 */
	private ViewPager shopdetails_shopimg_viewpager_v2;

	/** 图片游标 */
	private LinearLayout shopdetails_shopimg_cursor_v2;

	/** 最新商品 */
	private ShopDetailsPhotoAdapter_v2 photoAdapter;

	/**
	 * Created on the first call to getCommentFragment and kept afterwards, so a later call puts
	 * the same instance back into the container instead of building a new one.
	 */
	private CommentFragment commentFragment;

	/** 返回按钮 */
	private LinearLayout shopdetails_btnback;

	/** 评论 */
	private LinearLayout common_footer_details_comment_layout_v2;

	/** 评论 */
	private TextView common_footer_details_comment_v2;

	/** 点赞 */
	private LinearLayout common_footer_details_like_layout_v2;

	/** 点赞 */
	private TextView common_footer_details_like_v2;

	/** 点赞数量 */
	private int iLikeCount;

	/** 收藏 */
	private LinearLayout common_footer_details_fav_v2;

	/** 分享 */
	private LinearLayout common_footer_details_forward_v2;

	/** 点赞 */
	private View common_like;

	/** 点赞数字 */
	private TextView common_like_text;

	/** 收藏 */
	private ImageView common_footer_details_fav_image_v2;

	/** shopid */
	private int shopID;

	/** shop_name */
	private String strShopName;

	/** shop_logo */
	private String strShopLogoURL;

	/** shop_logo */
	public Drawable drawableShopLogo;

	/** 网络错误加载页面 */
	private LoadingView loadingpage;

	/** Intent */
	private Intent intent;

	/*** 是否已点赞 */
	private boolean hasLiked = false;

	/** 是否已收藏 */
	private boolean hasFaved = false;

	/**
	 * Result code passed to setResult once the server accepts a like toggle. It is public so a
	 * screen waiting on this activity's result can compare against it.
	 */
	public final static int SHOP_DETAILS = 5;

	/** HANDLER消息 */
	private final int BASICINFO = 1;
	/**
	 * Request codes are passed to WebAPI.postData as the message what value, and getResult
	 * switches on them. Each one must stay distinct from the others and from SHOPLOGO.
	 */
	private final int NEWPRODUCTS = 2;
	private final int SEATSINFO = 3;
	private final int CARDANDPROMOTIONS = 4;
	/**
	 * Not tied to a request. The logo download thread sends it to the handler so the downloaded
	 * drawable is applied from the handler side rather than from the worker thread.
	 */
	private final int SHOPLOGO = 6;
	private final int LIKESHOP = 7;
	private final int FAVSHOP = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_shopdetails_v2);

		// Order matters here. initView must bind every view and the retry listener first, because
		// getShopBaseInfo immediately touches loadingpage and every response handler writes into
		// the bound fields.
		initView();
		initData();
		// Runs after initData because newInstanceForShop needs shopID, which initData reads from
		// the intent; before that the field still holds its default of zero.
		getCommentFragment();
	}

	@Override
	public void onClick(View v) {

		// Dispatch is by view id. Like and favourite only act when UserUtil.isLogin reports a
		// logged-in user; otherwise the tap does nothing here.
		if (v.getId() == R.id.common_footer_details_comment_layout_v2) {
			intent = new Intent(ShopDetailsActivity_v2.this,
					CommentListActivity.class);

			intent.putExtra("shopName", strShopName);
			intent.putExtra("rid", shopID);
			// t=1 marks the comment target as a shop, and rid carries the shop id. The same pair
			// is used by the park row in setCardAndPromotions.
			intent.putExtra("t", 1); // 1商家

			startActivityForResult(intent, CommentActivity.COMMENT);

		} else if (v.getId() == R.id.common_footer_details_like_layout_v2) {
			if (UserUtil.isLogin(this)) {
				likeShop();
			}

		} else if (v.getId() == R.id.common_footer_details_fav_v2) {
			if (UserUtil.isLogin(this)) {
				favShop();
			}

		} else if (v.getId() == R.id.common_footer_details_forward_v2) {
			// sina and weixin are filled in by setShopBaseInfo. Until the basic-info response has
			// been handled, both are still null when passed to share.
			share(sina, weixin);

		} else if (v.getId() == R.id.shopdetails_description_v2) {
			// descriptionFlag true means collapsed. The first tap sets it false and removes the
			// ellipsis, and setSingleLine(false) also lifts TextView's line limit so the full text
			// shows with the up arrow. The next tap restores end ellipsis, four lines and the down
			// arrow.
			if (descriptionFlag) {
				descriptionFlag = false;
				shopdetails_description_v2.setEllipsize(null);
				shopdetails_description_v2.setSingleLine(descriptionFlag);
				shopdetails_description_v2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.top_style);
			} else {
				descriptionFlag = true;
				shopdetails_description_v2.setEllipsize(TruncateAt.END);
				shopdetails_description_v2.setSingleLine(false);
				// Four lines is the same threshold setShopBaseInfo uses to decide whether the
				// description needs to be tappable at all.
				shopdetails_description_v2.setMaxLines(4);
				shopdetails_description_v2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bottom_style);
			}
		} else if (v.getId() == R.id.shopdetails_btnback) {
			// Closes the screen with whatever result setLikeShop last set; nothing here sets one.
			finish();
		}

	}

	/**
	 * Binds every view once by id. Buttons whose handler or look depends on server data
	 * (telephone, address, booking, queue, ordering) get their listeners later in setShopBaseInfo
	 * instead.
	 */
	private void initView() {

		shopdetails_name_v2 = (TextView) findViewById(R.id.shopdetails_name_v2);
		shopdetails_category_v2 = (TextView) findViewById(R.id.shopdetails_category_v2);
		shopdetails_avgprice_v2 = (TextView) findViewById(R.id.shopdetails_avgprice_v2);
		shopdetails_score_v2 = (TextView) findViewById(R.id.shopdetails_score_v2);
		shopdetails_shopicon_v2 = (ImageView) findViewById(R.id.shopdetails_shopicon_v2);
		shopdetails_telephone_v2 = (TextView) findViewById(R.id.shopdetails_telephone_v2);
		shopdetails_address_v2 = (TextView) findViewById(R.id.shopdetails_address_v2);

		shopdetails_btngetno_v2 = (LinearLayout) findViewById(R.id.shopdetails_btngetno_v2);
		shopdetails_btnbook_v2 = (LinearLayout) findViewById(R.id.shopdetails_btnbook_v2);
		shopdetails_ordering_v2 = (LinearLayout) findViewById(R.id.shopdetails_ordering_v2);
		shopdetails_bookcon_v2 = (LinearLayout) findViewById(R.id.shopdetails_bookcon_v2);

		shopdetails_ticketinfo_v2 = (HorizontalScrollView) findViewById(R.id.shopdetails_ticketinfo_v2);
		shopdetails_ticketlist_v2 = (LinearLayout) findViewById(R.id.shopdetails_ticketlist_v2);
		shopdetails_discountlist_v2 = (LinearLayout) findViewById(R.id.shopdetails_discountlist_v2);

		shopdetails_discountlist_layout_v2 = (LinearLayout) findViewById(R.id.shopdetails_discountlist_layout_v2);
		shopdetails_description_layout_v2 = (LinearLayout) findViewById(R.id.shopdetails_description_layout_v2);
		shopdetails_shopimg_layout_v2 = (LinearLayout) findViewById(R.id.shopdetails_shopimg_layout_v2);

		shopdetails_description_v2 = (EllipsizingTextView) findViewById(R.id.shopdetails_description_v2);
		common_footer_details_comment_layout_v2 = (LinearLayout) findViewById(R.id.common_footer_details_comment_layout_v2);
		common_footer_details_like_layout_v2 = (LinearLayout) findViewById(R.id.common_footer_details_like_layout_v2);
		common_footer_details_comment_v2 = (TextView) findViewById(R.id.common_footer_details_comment_v2);
		common_footer_details_like_v2 = (TextView) findViewById(R.id.common_footer_details_like_v2);
		common_footer_details_fav_v2 = (LinearLayout) findViewById(R.id.common_footer_details_fav_v2);
		common_footer_details_forward_v2 = (LinearLayout) findViewById(R.id.common_footer_details_forward_v2);
		common_like = findViewById(R.id.common_like);
		common_like_text = (TextView) findViewById(R.id.common_like_text);
		common_footer_details_fav_image_v2 = (ImageView) findViewById(R.id.common_footer_details_fav_image_v2);
		shopdetails_shopimg_cursor_v2 = (LinearLayout) findViewById(R.id.shopdetails_shopimg_cursor_v2);
		shopdetails_shopimg_viewpager_v2 = (ViewPager) findViewById(R.id.shopdetails_shopimg_viewpager_v2);
		shopdetails_btnback = (LinearLayout) findViewById(R.id.shopdetails_btnback);

		loadingpage = (LoadingView) findViewById(R.id.loadingpage);

		// Retry from the failure page reruns initData as a whole. It re-reads the intent and
		// reissues all four requests, not just the one that failed.
		loadingpage
				.setOnLoadFailClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						initData();
					}
				});

		shopdetails_btnback.setOnClickListener(this);

		// The description is clickable to toggle expansion. setShopBaseInfo turns clicking off
		// again when the text fits in four lines.
		shopdetails_description_v2.setOnClickListener(this);
		common_footer_details_comment_layout_v2.setOnClickListener(this);
		common_footer_details_like_layout_v2.setOnClickListener(this);
		common_footer_details_fav_v2.setOnClickListener(this);
		common_footer_details_forward_v2.setOnClickListener(this);

	}

	public void initData() {

		intent = this.getIntent();
		// If the launching intent has no "sid" extra, the shop id falls back to 1.
		shopID = intent.getIntExtra("sid", 1);

		// The four requests are posted back to back without waiting on each other. Nothing here
		// orders their responses, so each setter only reads the response it was given plus fields
		// set by earlier handlers.
		getShopBaseInfo();
		getNewProducts();
		getSeatsInfo();
		getCardAndPromotions();

	}
		
	public void getShopBaseInfo() {
		// This is the only request that shows the loading overlay. setShopBaseInfo hides it on
		// success or switches it to the failure or message state.
		loadingpage.setShowLoading(true);

		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		// The id goes as a string form value. This single "sid" pair is the whole body of each of
		// the four info requests.
		nameValuePairs.add(new BasicNameValuePair("sid", shopID + ""));
		WebAPI.getInstance(this).postData(BASICINFO, handler,
				"http://api.shopapp.example/shop/BasicInfo", nameValuePairs);

	}

	/**
	 * Its response fills the photo pager and the cursor dots in setNewProducts.
	 */
	public void getNewProducts() {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sid", shopID + ""));

		WebAPI.getInstance(this).postData(NEWPRODUCTS, handler,
				"http://api.shopapp.example/shop/NewProducts", nameValuePairs);

	}

	/**
	 * Its response builds one queue card per seat type in setSeatsInfo.
	 */
	public void getSeatsInfo() {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sid", shopID + ""));
		WebAPI.getInstance(this).postData(SEATSINFO, handler,
				"http://api.shopapp.example/shop/SeatsInfo", nameValuePairs);

	}

	/**
	 * Its response builds the combined offer list (membership card, group deals, promotions and
	 * parking) in setCardAndPromotions.
	 */
	public void getCardAndPromotions() {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sid", shopID + ""));
		WebAPI.getInstance(this).postData(CARDANDPROMOTIONS, handler,
				"http://api.shopapp.example/shop/CardAndPromotions", nameValuePairs);

	}

	/*****************************************************************************************************
	 * 赞
	 ****************************************************************************************************/

	public void likeShop() {

		// hasLiked still holds the state before this tap. So the floating label shows the change
		// about to happen: "-1" when un-liking, "+1" when liking.
		common_like_text.setText(hasLiked ? "-1" : "+1");
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.like_downtoup_alpha);
		// The floating overlay is visible only while the animation plays: it is shown on start and
		// removed from layout on end.
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				common_like.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				common_like.setVisibility(View.GONE);

			}
		});

		common_like.startAnimation(animation);

		// The count is read back from the label rather than the iLikeCount field, so earlier taps
		// are included. An empty label means zero, because zero is shown as blank rather than "0".
		String strCount = common_footer_details_like_v2.getText().toString();
		if (TextUtils.isEmpty(strCount)) {
			iLikeCount = 0;
		} else {
			iLikeCount = Integer.parseInt(strCount);
		}

		// Example: a label of "3" that is not yet liked becomes "4" with the red icon. A liked
		// shop with a label of "1" gives iLikeCount 1, which is not greater than 1, so the label
		// is cleared to match the blank-for-zero rule.
		if (!hasLiked) {
			common_footer_details_like_v2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_red_v2, 0, 0, 0);
			common_footer_details_like_v2.setText(""+ (iLikeCount + 1));

		} else {
			common_footer_details_like_v2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_v2, 0, 0, 0);						
			if(iLikeCount > 1){
				common_footer_details_like_v2.setText(""+ (iLikeCount - 1));
			}else{	
				common_footer_details_like_v2.setText("");
			}
		}

		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sid", shopID + ""));
		// t is computed from the state before the flip: "1" adds a like and "-1" removes it.
		nameValuePairs.add(new BasicNameValuePair("t", hasLiked ? "-1" : "1"));
		WebAPI.getInstance(this).postData(LIKESHOP, handler,
				"http://api.shopapp.example/shop/addlikecount", nameValuePairs);
		// The flag flips right after posting, not when the server answers. setLikeShop later
		// reports this already-flipped value as the new state.
		hasLiked = !hasLiked;
	}

	/*****************************************************************************************************
	 * 收藏
	 ****************************************************************************************************/

	public void favShop() {

		// The icon is chosen from the state before the tap. A favourited shop goes back to the
		// plain icon, and any other shop turns orange.
		if (hasFaved) {
			common_footer_details_fav_image_v2.setImageResource(R.drawable.ic_fav_v2);
		} else {
			common_footer_details_fav_image_v2.setImageResource(R.drawable.ic_fav_orange_v2);
		}

		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sid", shopID + ""));
		// As with likes, t is "1" to add and "-1" to remove, and the local flag flips without
		// waiting for the response.
		nameValuePairs.add(new BasicNameValuePair("t", hasFaved ? "-1" : "1"));
		WebAPI.getInstance(this).postData(FAVSHOP, handler,
				"http://api.shopapp.example/favorite/addshop", nameValuePairs);
		hasFaved = !hasFaved;
	}

	/*****************************************************************************************************
	 * 评论
	 ****************************************************************************************************/

	public void getCommentFragment() {
		// The fragment is put into the comment container under the tag "comment". replace removes
		// anything already in that container first.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (commentFragment == null) {
			commentFragment = CommentFragment.newInstanceForShop(shopID);
		}
		ft.replace(R.id.shopdetails_comment_v2, commentFragment, "comment");
		ft.commit();
	}

	/** 评论回调 */
	@Override
	public void CallBack(int iCount) {
		// The fragment reports its total comment count. Zero or a negative count leaves the footer
		// label blank, the same convention used for the like count.
		if (iCount > 0) {
			common_footer_details_comment_v2.setText(iCount + "");
		} else {
			common_footer_details_comment_v2.setText("");
		}
	}

	/*****************************************************************************************************
	 * 返回请求
	 ****************************************************************************************************/

	@Override
	public void getResult(Message msg) {

		// Each response body arrives under the bundle key "str". SHOPLOGO messages carry no bundle
		// data and read drawableShopLogo instead.
		Bundle bd = msg.getData();

		switch (msg.what) {
		case BASICINFO:
			setShopBaseInfo(bd.getString("str"));
			break;
		case NEWPRODUCTS:
			setNewProducts(bd.getString("str"));
			break;
		case SEATSINFO:
			setSeatsInfo(bd.getString("str"));
			break;
		case CARDANDPROMOTIONS:
			setCardAndPromotions(bd.getString("str"));
			break;
		case SHOPLOGO:
			// The download thread sends SHOPLOGO after getDrawableFromUrl returns. If that
			// returned null, the icon keeps whatever it already showed.
			if (drawableShopLogo != null) {
				shopdetails_shopicon_v2.setImageDrawable(drawableShopLogo);
			}
			break;

		case LIKESHOP:
			setLikeShop(bd.getString("str"));
			break;

		case FAVSHOP:
			setFavShop(bd.getString("str"));
			break;

		default:
			break;
		}

	}

	/*****************************************************************************************************
	 * 门店信息
	 ****************************************************************************************************/

	public void setShopBaseInfo(String str) {

		try {
			jsonObj = new JSONObject(str);
			// The check value decides the outcome. 1 renders the shop; -1 calls
			// setShowLoading(false); any other value shows the text that CheckCallback.getMessage
			// pulls from the response.
			int m = CheckCallback.checkHttpResult(this, jsonObj);

			if (m == 1) {
				loadingpage.setVisibility(View.GONE);
				
				// The flags "l" (liked) and "f" (favourited) count as true only when exactly 1.
				// Any other number leaves them false and shows the plain icons.
				hasLiked = (jsonObj.getInt("l") == 1);
				if (hasLiked) {
					common_footer_details_like_v2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_red_v2, 0, 0, 0);
				} else {
					common_footer_details_like_v2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_v2, 0, 0, 0);
				}

				hasFaved = (jsonObj.getInt("f") == 1);
				if (hasFaved) {
					common_footer_details_fav_image_v2.setImageResource(R.drawable.ic_fav_orange_v2);
				} else {
					common_footer_details_fav_image_v2.setImageResource(R.drawable.ic_fav_v2);
				}

				// "lc" seeds the like count that likeShop later reads back from the label. Zero or
				// less shows blank.
				iLikeCount = jsonObj.getInt("lc");
				if (iLikeCount > 0) {
					common_footer_details_like_v2.setText(iLikeCount + "");
				} else {
					common_footer_details_like_v2.setText("");
				}

				// Keys read with getString, getDouble or getInt are required. A missing one throws
				// JSONException and lands in the catch below, with whatever views were already
				// filled kept as they are. The share keys use optString, so if absent they become
				// empty strings rather than failing.
				model = jsonObj.getJSONObject("d");

				sina = model.optString("sr");
				tencent = model.optString("tr");
				weixin = model.optString("wr");

				dbAvgprice = model.getDouble("pct");
				dbScore = model.getDouble("score");
				strShopName = model.getString("n");
				final String strFloorID = model.getString("fid");
				final String strFloorName = model.getString("f");

				shopdetails_name_v2.setText(strShopName);
				shopdetails_category_v2.setText(model.getString("cn"));

				// Concatenating a double keeps its decimal form. For example, 58 from the server
				// shows as "人均:￥58.0". Zero or less shows dashes.
				if (dbAvgprice > 0) {
					shopdetails_avgprice_v2.setText("人均:￥" + dbAvgprice);
				} else {
					shopdetails_avgprice_v2.setText("人均:￥--");
				}

				// Only the numeric value decides whether to show a score. Common.getScore receives
				// the original "score" string together with a red colour value and two sizes.
				if (dbScore > 0) {
					shopdetails_score_v2.setText(Common.getScore(
							model.getString("score"), 0xffff0000, 14, 12));
				} else {
					shopdetails_score_v2.setText("--");
				}

				// Android's getString turns a JSON null into the text "null". So the check treats
				// null, empty and the literal "null" all as no telephone number.
				String strTelphoto = model.getString("tel");

				if (strTelphoto != null && !"".equals(strTelphoto)
						&& !"null".equals(strTelphoto)) {

					shopdetails_telephone_v2.setText(strTelphoto);
					shopdetails_telephone_v2
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Dials using the label's current text, which at this point is
									// the number just set above.
									new Common()
											.tel(shopdetails_telephone_v2
													.getText().toString(),
													ShopDetailsActivity_v2.this);

								}
							});

				} else {
					shopdetails_telephone_v2.setText("暂无");
				}

				// With a floor name, the address is the floor name plus "dn" joined by a slash, so
				// floor "F2" with "dn" "A12" shows "F2/A12". Only then is the address tappable,
				// opening the map with the shop id, floor id and floor name. "dn" alone sets text
				// without a listener, and neither value leaves the label unchanged.
				if (!TextUtils.isEmpty(strFloorName)) {
					if (!TextUtils.isEmpty(model.getString("dn"))) {
						shopdetails_address_v2.setText(String.format("%s/%s",
								strFloorName, model.getString("dn")));
					} else {
						shopdetails_address_v2.setText(String.format("%s",
								strFloorName));
					}
					shopdetails_address_v2
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {

									intent = new Intent(ShopDetailsActivity_v2.this,ShopListMapActivity.class);
									intent.putExtra("sid", shopID);
									intent.putExtra("floor", strFloorID);
									intent.putExtra("floorname", strFloorName);
									startActivity(intent);
								}
							});
				} else if (!TextUtils.isEmpty(model.getString("dn"))) {
					shopdetails_address_v2.setText(String.format("%s",
							model.getString("dn")));
				}

				// The same null, empty and "null" check decides whether the whole description
				// block is shown or removed from layout.
				strDescription = model.getString("desc");
				if (strDescription != null && !"".equals(strDescription)
						&& !"null".equals(strDescription)) {
					shopdetails_description_layout_v2.setVisibility(View.VISIBLE);

					shopdetails_description_v2.setText(strDescription);

					// Line count is only known after layout, so the check runs in a posted
					// Runnable. Text of four lines or fewer loses its arrow and stops being
					// clickable, so the toggle in onClick cannot fire for it.
					shopdetails_description_v2.post(new Runnable() {

						@Override
						public void run() {
							if (shopdetails_description_v2.getLineCount() <= 4) {
								shopdetails_description_v2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								shopdetails_description_v2.setClickable(false);
							}

						}
					});

				} else {
					shopdetails_description_layout_v2.setVisibility(View.GONE);
				}

				strShopLogoURL = model.getString("logo");

				if (strShopLogoURL != null && !"".equals(strShopLogoURL)
						&& !"null".equals(strShopLogoURL)) {
					// The stored logo path is expanded into a full URL for a 50dp by 50dp image,
					// converted to pixels for this screen.
					strShopLogoURL = Common.getFullImgURL(strShopLogoURL, Common.dip2px(50, this),Common.dip2px(50, this), 0);

					// The download runs on a new thread because Android does not allow network
					// access on the main thread. The drawable is passed back through the shared
					// field and a SHOPLOGO message.
					new Thread(new Runnable() {

						@Override
						public void run() {

							try {
								drawableShopLogo = ImageUtil
										.getDrawableFromUrl(strShopLogoURL);
								Message msg = new Message();
								msg.what = SHOPLOGO;
								handler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();

				} else {
					// Without a logo path, a bundled default head image is shown instead.
					shopdetails_shopicon_v2.setImageDrawable(getResources().getDrawable(R.drawable.ic_brinotra_head));
				}

				// "s" controls the action row. 0 removes the whole booking container from layout.
				// Any other value shows it, with each button enabled and red or disabled and grey
				// according to its own flag. The value 2 also removes the ordering button.
				iShow = model.getInt("s");
				canGetNo = (model.getInt("lu") == 1);
				canBook = (model.getInt("bk") == 1);
				canMenu = (model.getInt("hm") == 1);

				if (iShow == 0) {// 不显示菜单取号预定
					shopdetails_bookcon_v2.setVisibility(View.GONE);
				} else {
					/** 预订座位 */
					if (canBook) {
						shopdetails_btnbook_v2.setBackgroundResource(R.drawable.btn_radius_red_style);
						shopdetails_btnbook_v2.setEnabled(true);
						shopdetails_btnbook_v2.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								intent = new Intent(ShopDetailsActivity_v2.this,ScheduledActivity.class);
								intent.putExtra("id", shopID + "");
								intent.putExtra("name", strShopName);
								startActivity(intent);
							}
						});

					} else {
						shopdetails_btnbook_v2.setBackgroundResource(R.drawable.btn_grey_pressed);
						shopdetails_btnbook_v2.setEnabled(false);
					}
					// The tag keeps the capability flag on the button itself, next to its enabled
					// state.
					shopdetails_btnbook_v2.setTag(canBook);

					/** 候号取号 */
					if (canGetNo) {
						shopdetails_btngetno_v2.setBackgroundResource(R.drawable.btn_radius_red_style);
						shopdetails_btngetno_v2.setEnabled(true);
						shopdetails_btngetno_v2
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {

										// Queue-number and booking screens both get the shop id as
										// a string under "id" plus the shop name.
										intent = new Intent(ShopDetailsActivity_v2.this,CollarNumberActivity.class);
										intent.putExtra("id", shopID + "");
										intent.putExtra("name", strShopName);
										startActivity(intent);
									}
								});

					} else {
						shopdetails_btngetno_v2.setBackgroundResource(R.drawable.btn_grey_pressed);
						shopdetails_btngetno_v2.setEnabled(false);
					}
					shopdetails_btngetno_v2.setTag(canGetNo);

					/** 点餐 */
					if (canMenu) {
						shopdetails_ordering_v2.setBackgroundResource(R.drawable.btn_radius_red_style);
						shopdetails_ordering_v2.setEnabled(true);
						shopdetails_ordering_v2.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The menu screen takes the id under "sid" as a string, the name,
								// and the tag value "f".
								intent = new Intent(ShopDetailsActivity_v2.this,MenuActivity.class);
								intent.putExtra("sid", shopID + "");
								intent.putExtra("name",strShopName);
								intent.putExtra("tag", "f");
								startActivity(intent);
							}
						});

					} else {
						shopdetails_ordering_v2.setBackgroundResource(R.drawable.btn_grey_pressed);
						shopdetails_ordering_v2.setEnabled(false);
					}
					if (iShow == 2) {
						shopdetails_ordering_v2.setVisibility(View.GONE);
					}

					shopdetails_bookcon_v2.setVisibility(View.VISIBLE);
				}

			} else if (m == -1) {
				loadingpage.setShowLoading(false);

			} else {
				loadingpage.setMessage(CheckCallback.getMessage(this, jsonObj));

			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A body that cannot be parsed is handled like a network failure, with
			// setShowLoading(false).
			loadingpage.setShowLoading(false);
		}

	}

	/*****************************************************************************************************
	 * 最新商品
	 ****************************************************************************************************/

	public void setNewProducts(String str) {

		try {
			// Unlike the other handlers, this one makes no CheckCallback check. It reads the "d"
			// array of image strings directly.
			jsonObj = new JSONObject(str);
			// A new list is built on every response, so a retry does not add to the photos from
			// the previous attempt.
			arrPhoto = new ArrayList<String>();
			arr = jsonObj.getJSONArray("d");

			if (arr != null && arr.length() > 0) {

				for (int i = 0; i < arr.length(); i++) {
					arrPhoto.add(arr.getString(i));
				}
				shopdetails_shopimg_layout_v2.setVisibility(View.VISIBLE);
			} else {
				shopdetails_shopimg_layout_v2.setVisibility(View.GONE);
			}

			// The adapter is built even when the list is empty. In that case the section is
			// already removed from layout and iCount gives no dots.
			photoAdapter = new ShopDetailsPhotoAdapter_v2(
					getSupportFragmentManager(), arrPhoto, this);

			// Captured as final so the page listener can loop over the same count the dots were
			// built for.
			final int iCount = photoAdapter.getCount();

			shopdetails_shopimg_viewpager_v2.setAdapter(photoAdapter);
			shopdetails_shopimg_viewpager_v2
					.setOnPageChangeListener(new OnPageChangeListener() {
						@Override
						public void onPageSelected(int arg0) {

							// Each dot is found by the Integer tag set below. The selected page's
							// dot gets the selected image and every other found dot gets the
							// unselected one.
							for (int i = 0; i < iCount; i++) {
								ImageView imageView = (ImageView) shopdetails_shopimg_cursor_v2
										.findViewWithTag(i);
								if (imageView != null) {
									if (i == arg0) {
										imageView.setImageResource(R.drawable.ic_imagecursor_selected);
									} else {
										imageView.setImageResource(R.drawable.ic_imagecursor_unselect);
									}
								}
							}
						}

						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2) {
						}

						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});

			// Dots are drawn only when there are at least two pages. removeAllViews keeps a retry
			// from stacking a second row of dots.
			if (iCount > 1) {
				shopdetails_shopimg_cursor_v2.removeAllViews();
				shopdetails_shopimg_cursor_v2.setVisibility(View.VISIBLE);

				for (int i = 0; i < iCount; i++) {
					ImageView imageView = new ImageView(this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					// The 5 is a raw pixel margin, not dp, so dot spacing varies with screen
					// density.
					lp.setMargins(0, 0, 5, 0);
					// The tag is an autoboxed Integer. findViewWithTag compares with equals, so
					// Integer i in onPageSelected finds it.
					imageView.setTag(i);

					if (i == 0) {
						imageView.setImageResource(R.drawable.ic_imagecursor_selected);
					} else {
						imageView.setImageResource(R.drawable.ic_imagecursor_unselect);
					}
					shopdetails_shopimg_cursor_v2.addView(imageView, lp);
				}
			} else {
				shopdetails_shopimg_cursor_v2.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setSeatsInfo(String str) {

		try {
			jsonObj = new JSONObject(str);
			int m = CheckCallback.checkHttpResult(this, jsonObj);
			// Screen width is used to share the row among the seat cards.
			int width = Common.getWidth(this);
			int itemWith = 0;

			if (m == 1) {
				arr = jsonObj.getJSONArray("d");

				if (arr != null && arr.length() > 0) {
					shopdetails_ticketinfo_v2.setVisibility(View.VISIBLE);
					// Old cards are cleared so a retry replaces them rather than adding more.
					shopdetails_ticketlist_v2.removeAllViews();

					// With fewer than five seat types, each card gets an equal share of the width.
					// For example, on a 1080-pixel screen with three types, itemWith is 360, and
					// each card is 355 wide with a 5-pixel right margin.
					if (arr.length() < 5) {
						itemWith = width / arr.length();
					}

					for (int i = 0; i < arr.length(); i++) {

						// model is reassigned for each seat type, so nothing that runs later
						// should read it expecting this item.
						model = arr.getJSONObject(i);

						View view = LinearLayout.inflate(this,
								R.layout.shop_shopdetails_ticketitem_v2, null);
						LinearLayout.LayoutParams lp_View = new LinearLayout.LayoutParams(
								itemWith - 5, LayoutParams.WRAP_CONTENT);
						lp_View.setMargins(0, 0, 5, 0);

						TextView shopdetails_sittype_v2 = (TextView) view
								.findViewById(R.id.shopdetails_sittype_v2);

						TextView shopdetails_percapacity_v2 = (TextView) view
								.findViewById(R.id.shopdetails_percapacity_v2);

						TextView shopdetails_currentnumber_v2 = (TextView) view
								.findViewById(R.id.shopdetails_currentnumber_v2);
						TextView shopdetails_waitnumber_v2 = (TextView) view
								.findViewById(R.id.shopdetails_waitnumber_v2);
						TextView shopdetails_waittime_v2 = (TextView) view
								.findViewById(R.id.shopdetails_waittime_v2);
						TextView shopdetails_getno_v2 = (TextView) view
								.findViewById(R.id.shopdetails_getno_v2);

						shopdetails_sittype_v2
								.setText(model.getString("st"));

						// "pc" is the seat capacity shown in brackets. For example, 4 shows
						// "(4人位)".
						shopdetails_percapacity_v2.setText(String.format(
								"(%s人位)", model.getInt("pc")));

						// Same null, empty and "null" rule as in setShopBaseInfo. A missing
						// current number shows "--".
						String strCurrentnumber = model.getString("cn");
						if (strCurrentnumber != null
								&& !"".equals(strCurrentnumber)
								&& !"null".equals(strCurrentnumber)) {
							shopdetails_currentnumber_v2
									.setText(strCurrentnumber);
						} else {
							shopdetails_currentnumber_v2.setText("--");
						}

						// optInt with a default of 0 means a missing or zero "wc" shows the
						// no-wait text instead of a count.
						if (model.optInt("wc", 0) > 0) {
							shopdetails_waitnumber_v2.setText(String.format(
									"(%s桌在等待)", model.getInt("wc")));
						} else {
							shopdetails_waitnumber_v2.setText("无人等待");
						}

						shopdetails_waittime_v2.setVisibility(View.GONE);

						// Each card's button opens the same queue-number screen as the main
						// button, with the shop id and name but no seat type.
						shopdetails_getno_v2
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										intent = new Intent(ShopDetailsActivity_v2.this,CollarNumberActivity.class);
										intent.putExtra("id", shopID + "");
										intent.putExtra("name", strShopName);
										startActivity(intent);
									}
								});
						shopdetails_ticketlist_v2.addView(view, lp_View);
					}

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setCardAndPromotions(String str) {

		try {
			jsonObj = new JSONObject(str);
			int m = CheckCallback.checkHttpResult(this, jsonObj);
			// isNull stays true until any offer row is added. The section is shown only when at
			// least one row exists, and is never hidden here.
			boolean isNull = true;

			// The list is cleared before the result check, so a failed response leaves the offers
			// empty rather than stale.
			shopdetails_discountlist_v2.removeAllViews();

			if (m == 1) {

				// All four keys are required: a missing one throws and skips the whole list. For
				// the two strings, JSON null comes back as "null", which the checks below filter
				// out.
				String strCard = jsonObj.getString("v");
				JSONArray arrGroup = jsonObj.getJSONArray("g");
				JSONArray arrPromotions = jsonObj.getJSONArray("p");
				String strPark = jsonObj.getString("pt");
				View view;

				if (strCard != null && !"".equals(strCard)
						&& !"null".equals(strCard)) {
					isNull = false;
					view = LinearLayout.inflate(this,R.layout.shop_shopdetails_discountitem_v2,null);

					ImageView shopdetails_discounticon_v2 = (ImageView) view
							.findViewById(R.id.shopdetails_discounticon_v2);
					// Every row uses the same item layout. Only the icon, the text and the click
					// target change by offer kind.
					shopdetails_discounticon_v2.setBackgroundResource(R.drawable.ic_card);

					TextView shopdetails_discountcontent_v2 = (TextView) view
							.findViewById(R.id.shopdetails_discountcontent_v2);

					shopdetails_discountcontent_v2.setText(""+ strCard);

					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							intent = new Intent(ShopDetailsActivity_v2.this,ShopVipCardActivity.class);
							// The card screen receives the shop id as an int, unlike the string id
							// the booking buttons pass.
							intent.putExtra("sid", shopID);
							startActivity(intent);
						}
					});

					LinearLayout.LayoutParams lp_View = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					shopdetails_discountlist_v2.addView(view, lp_View);
				}

				if (arrGroup != null && arrGroup.length() > 0) {
					isNull = false;

					for (int i = 0; i < arrGroup.length(); i++) {
						model = arrGroup.getJSONObject(i);

						String strGroup = model.getString("n");

						view = LinearLayout.inflate(this,R.layout.shop_shopdetails_discountitem_v2,null);

						ImageView shopdetails_discounticon_v2 = (ImageView) view.findViewById(R.id.shopdetails_discounticon_v2);
						shopdetails_discounticon_v2.setBackgroundResource(R.drawable.ic_grouppurchase);

						TextView shopdetails_discountcontent_v2 = (TextView) view.findViewById(R.id.shopdetails_discountcontent_v2);
						shopdetails_discountcontent_v2.setText(strGroup);

						// The group id is stored on the row's tag and read back at click time.
						// model is a field reassigned on each pass, so reading it in the listener
						// would give the last group, not this row's.
						view.setTag(model.getInt("id"));

						view.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								intent = new Intent(ShopDetailsActivity_v2.this,DetailsActivity_v2.class);
								// The tag holds an Integer, which is converted to a string and
								// parsed back to an int for the "gid" extra.
								intent.putExtra("gid", Integer.parseInt(v.getTag().toString()));
								startActivity(intent);
							}
						});

						LinearLayout.LayoutParams lp_View = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								                                                          LayoutParams.WRAP_CONTENT);
						shopdetails_discountlist_v2.addView(view, lp_View);
					}
				}

				if (arrPromotions != null && arrPromotions.length() > 0) {
					isNull = false;

					for (int i = 0; i < arrPromotions.length(); i++) {
						model = arrPromotions.getJSONObject(i);
						String strPromotions = model.getString("n");
						view = LinearLayout.inflate(this,R.layout.shop_shopdetails_discountitem_v2,null);

						ImageView shopdetails_discounticon_v2 = (ImageView) view.findViewById(R.id.shopdetails_discounticon_v2);

						TextView shopdetails_discountcontent_v2 = (TextView) view .findViewById(R.id.shopdetails_discountcontent_v2);
						shopdetails_discountcontent_v2.setText(strPromotions);
						shopdetails_discounticon_v2.setBackgroundResource(R.drawable.ic_promotion);

						// Promotions pin their id on the tag the same way, for the same reason,
						// and pass it as "pid".
						view.setTag(model.getInt("id"));

						view.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								intent = new Intent(ShopDetailsActivity_v2.this,ShopCouponsDetailsActivityV2.class);
								intent.putExtra("pid", Integer.parseInt(v.getTag().toString()));
								startActivity(intent);
							}
						});

						LinearLayout.LayoutParams lp_View = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								                                                          LayoutParams.WRAP_CONTENT);
						shopdetails_discountlist_v2.addView(view, lp_View);
					}
				}

				if (strPark != null && !"".equals(strPark)
						&& !"null".equals(strPark)) {
					// A parking row is added when "pt" holds text, using the parking icon.
					isNull = false;

					view = LinearLayout.inflate(this,R.layout.shop_shopdetails_discountitem_v2,null);

					ImageView shopdetails_discounticon_v2 = (ImageView) view.findViewById(R.id.shopdetails_discounticon_v2);

					TextView shopdetails_discountcontent_v2 = (TextView) view.findViewById(R.id.shopdetails_discountcontent_v2);
					shopdetails_discountcontent_v2.setText(strPark);
					shopdetails_discounticon_v2.setBackgroundResource(R.drawable.ic_park_v2);
					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							intent = new Intent(ShopDetailsActivity_v2.this,CommentListActivity.class);
							intent.putExtra("rid", shopID);
							intent.putExtra("t", 1); // 1商家
							startActivityForResult(intent, CommentActivity.COMMENT);
						}
					});

					LinearLayout.LayoutParams lp_View = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT,
							                                                           LayoutParams.WRAP_CONTENT);
					shopdetails_discountlist_v2.addView(view, lp_View);
				}

				// Rows appear in a fixed order: card, group deals, promotions, then parking.
				if (!isNull) {
					shopdetails_discountlist_layout_v2.setVisibility(View.VISIBLE);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/*****************************************************************************************************
	 * 赞
	 ****************************************************************************************************/

	public void setLikeShop(String str) {

		try {
			jsonObj = new JSONObject(str);

			// "m" equal to 1 means the server accepted the toggle. Any other value leaves the
			// activity result unchanged.
			boolean m = (jsonObj.getInt("m") == 1);

			if (m) {
				Intent intent = new Intent();
				intent.putExtra("sid", shopID);
				// hasLiked was already flipped in likeShop, so this reports the state after the
				// tap. A later accepted toggle overwrites the result before finish.
				intent.putExtra("like", hasLiked);
				setResult(SHOP_DETAILS, intent);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/*****************************************************************************************************
	 * 收藏
	 ****************************************************************************************************/

	public void setFavShop(String str) {

		try {
			// The body is only parsed into jsonObj. The favourite icon and flag were already
			// switched in favShop before the request was sent.
			jsonObj = new JSONObject(str);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
