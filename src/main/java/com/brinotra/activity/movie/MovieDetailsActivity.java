/*
 * Shows one film's details for one shop. onCreate reads the sid and fid extras, binds the views
 * and posts a details request, and the JSON reply comes back through getResult as
 * GET_MOVIE_DETAILS. getResult fills the shop line, the film fields, the intro, the screening
 * schedule and the latest review. It also starts two worker threads to fetch the poster and the
 * review image, and each thread signals back with MOIVE or COMMENT. Clicks go through onClick:
 * they open the comment, comment-list, booking and map screens, toggle the like, or expand the
 * intro. They read fields that the details reply stored, such as sr, wr, fn, floorId, url,
 * cinemaName, str and str1.
 */
package com.brinotra.activity.movie;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.activity.comment.CommentActivity;
import com.brinotra.activity.comment.CommentListActivity;
import com.brinotra.activity.shop.ShopListMapActivity;
import com.brinotra.sns.SNSActivity;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.MallNavUtil;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电影详情
 * 
 */
public class MovieDetailsActivity extends SNSActivity implements
		View.OnClickListener {
	private TextView text;
	private TextView textTime;
	private TextView director;
	private TextView starring;
	private ImageView head;
	private TextView type;
	private TextView language;
	private TextView duration;
	private TextView release;
	private TextView floor;
	private TextView preferential;
	private TextView introduction;
	private ImageView commentImg;
	private ImageButton forward;

	private LinearLayout mLin_m;
	private LinearLayout mLin;
	private TextView name;
	private TextView source;
	private TextView score;
	private TextView scoreImg;
	private TextView review;
	private TextView comment;
	private RatingBar ratingbar;
	private TextView commentList;
	private FrameLayout fra;

	private ScrollView scrollView;

	/**
	 * Both ids must be present in the launching intent; when either is missing (-1), onCreate
	 * returns before binding views or requesting data.
	 */
	private int sid;// 商铺id
	private int fid;// 电影id

	/**
	 * Values of msg.what handled by getResult. GET_MOVIE_DETAILS and ADD_LIKE_COUNT carry the
	 * server reply under the bundle key "str". MOIVE and COMMENT are sent empty and only signal
	 * that the matching bitmap field has been written.
	 */
	private static final int GET_MOVIE_DETAILS = 1;
	private static final int MOIVE = 2;
	private static final int COMMENT = 3;
	private static final int ADD_LIKE_COUNT = 4;
	/**
	 * Result code set after the server accepts a like change; the caller receives fid and the new
	 * like flag.
	 */
	public static final int MOVIE_DETAILS = 5;
	/**
	 * Written by the download threads and applied to the views when getResult handles MOIVE or
	 * COMMENT; if a download throws, the field keeps its earlier value and that is what gets
	 * shown.
	 */
	Bitmap moiveBitmap;
	Bitmap commentBitmap;

	private LoadingView mLoadingView;
	private String movieName;
	private ImageButton like;
	private View commonLike;
	private TextView commonLikeText;

	private LinearLayout back;
	private LinearLayout commentLin;

	private boolean isBooking = false;
	private TextView textBooking;
	/**
	 * Loaded from the reply's "l" field and flipped by likeMovie right after each like request is
	 * posted.
	 */
	private boolean hasLiked = false;
	/**
	 * str holds the full intro from "md". str1 holds the collapsed text: the first 90 characters
	 * when the intro is longer than 90, otherwise the whole intro.
	 */
	private String str;
	private String str1;
	/**
	 * Expand state of the intro: 0 means collapsed and 1 means expanded. isOpen toggles it and a
	 * reload of a long intro resets it to 0.
	 */
	int k = 0;
	private String cinemaName;

	@Override
	public void getResult(Message msg) {
		// 加载数据
		boolean issuccess = false;
		Bundle bundle = msg.getData();
		switch (msg.what) {
		// 加载电影详情
		case GET_MOVIE_DETAILS:
			try {
				JSONObject jsonObject = new JSONObject(bundle.getString("str"));
				// 数据加载成功，更新界面
				if (jsonObject.getInt("m") == 1) {
					issuccess = true;
				}
				if (issuccess) {
					mLoadingView.setVisibility(android.view.View.GONE);
					// sr and wr are kept for share() when the forward button is tapped.
					sr = jsonObject.optString("sr");
					wr = jsonObject.optString("wr");
					// The flag is compared as a string, so only the exact text "true" marks the
					// film as liked.
					hasLiked = jsonObject.getString("l").equals("true");
					if (hasLiked) {
						like.setImageResource(R.drawable.btn_like_pressed);
					} else {
						like.setImageResource(R.drawable.btn_like_bg);
					}
					isBooking = jsonObject.optBoolean("ib");
					if (isBooking) {
						textBooking.setVisibility(View.VISIBLE);
					}else{
						textBooking.setVisibility(View.GONE);
					}
					
					jsonObject = jsonObject.getJSONObject("ds");
					cinemaName = jsonObject.getString("n");
					// Joins the mall name directly to the floor name, then a space and the shop
					// name; for example, mall "M", floor "2F" and shop "C" give "M2F C".
					floor.setText(((BrinotraApplication)getApplication()).mallInfo.getName()+jsonObject.getString("fn") + " "
							+ jsonObject.getString("n"));
					fn = jsonObject.getString("fn").toString();
					floorId = jsonObject.optString("fid");
					// jsonObject now points at the "ds" object, so the root is parsed again from
					// the bundle string before reading the film object "dm".
					jsonObject = new JSONObject(bundle.getString("str"));
					jsonObject = jsonObject.getJSONObject("dm");
					Spanned s = Common.getScore(jsonObject.optString("s"), -1,
							14, 10);
					scoreImg.setText(s);
					commentList.setText("共有"
							+ jsonObject.getString("c").toString() + "条酷评");
					// Kept so that tapping the poster can open this image in the photo viewer.
					url = jsonObject.getString("p");
					downMoiveImage(url);
					movieName = jsonObject.getString("n");
					text.setText(movieName);
					director.setText("导演:"
							+ jsonObject.getString("d").toString());// 导演
					starring.setText("主演:"
							+ jsonObject.getString("a").toString());// 主演
					type.setText("类型:" + jsonObject.getString("t").toString());
					language.setText("语言:"
							+ jsonObject.getString("l").toString());
					duration.setText("片长:"
							+ jsonObject.getString("mm").toString());
					release.setText("首映:"
							+ jsonObject.getString("pr").toString());
					str = jsonObject.getString("md");
					introduction.setLineSpacing((float) 1.5, (float) 1.5);
					// An intro longer than 90 characters starts collapsed: its first 90 characters
					// are shown with the bottom_style drawable below, and k is reset to 0. A
					// 120-character intro therefore shows characters 0–89 until it is tapped.
					if (str.length() > 0) {
						if (str.length() > 90) {
							str1 = str.substring(0, 90);
							k = 0;
							Drawable drawable = getResources().getDrawable(
									R.drawable.bottom_style);
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
									drawable.getIntrinsicHeight());
							introduction.setCompoundDrawables(null, null, null, drawable);
						} else {
							introduction.setCompoundDrawables(null, null, null,
									null);
							str1 = str;
						}
						introduction.setVisibility(View.VISIBLE);
					} else {
						introduction.setVisibility(View.GONE);
					}
					introduction.setText(str1);

					JSONObject jsonObject2 = new JSONObject(bundle
							.getString("str"));
					// "sl" is the screening list. mLin is cleared first, so a reload after
					// commenting does not duplicate the blocks. An empty list hides the whole
					// section.
					JSONArray jsonArray = jsonObject2.getJSONArray("sl");
					mLin.removeAllViews();
					if (jsonArray.length() == 0) {
						mLin_m.setVisibility(View.GONE);
					} else {
						mLin_m.setVisibility(View.VISIBLE);
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						LinearLayout lin1 = new LinearLayout(this);
						lin1.setOrientation(LinearLayout.VERTICAL);
						JSONObject jo = jsonArray.getJSONObject(i);
						TextView text = new TextView(this);
						text.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						text.setTextColor(Color.WHITE);
						text.setTextSize(10);
						text.setBackgroundResource(R.drawable.tag_discountlist_item_discountinfo_green);
						text.setText(jo.getString("v") + " "
								+ jo.getString("l"));
						// A date info of "1" gives the today label and "2" the tomorrow label; any
						// other value is shown as is with the schedule suffix. textTime is
						// rewritten on every pass, so the last entry's date is the one shown.
						String time = jo.getString("s");
						String timeInfo=null;
						if(Common.getDateInfo(time).equals("1")){
							timeInfo="今日排片";
						}else if(Common.getDateInfo(time).equals("2")){
							timeInfo="明日排片";
						}else{
							timeInfo=Common.getDateInfo(time)+"排片";
						}
						textTime.setText(timeInfo);
						lin1.addView(text);

						JSONArray ja = jo.getJSONArray("ml");
						TextView text2 = new TextView(this);
						StringBuffer sb = new StringBuffer();
						// Showtimes are laid out three per line as "t (￥p)". Entry j ends its line
						// when j % 3 == 2, so five times give t0 t1 t2 on one line and t3 t4 on
						// the next.
						for (int j = 0; j < ja.length(); j++) {
							JSONObject joo = ja.getJSONObject(j);
							if (j % 3 == 2) {
								sb.append(joo.getString("t") + " (￥"
										+ joo.getString("p") + ")" + "\n");
							} else {
								sb.append(joo.getString("t") + " (￥"
										+ joo.getString("p") + ")" + "     ");
							}
						}
						text2.setText(sb.toString());
						text2.setTextColor(Color.BLACK);
						text2.setTextSize(11);
						text2.setGravity(Gravity.LEFT | Gravity.TOP);
						text2.setLineSpacing((float) 1.5, (float) 1.5);
						LinearLayout lin2 = new LinearLayout(this);

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// These margins are raw pixel values, not dp.
						lp.setMargins(20, 5, 0, 5);
						lin2.setOrientation(LinearLayout.VERTICAL);
						lin2.setLayoutParams(lp);
						lin2.addView(text2);
						lin1.addView(lin2);
						mLin.addView(lin1);
					}

				} else {
					mLoadingView.setShowLoading(false);
				}
				JSONObject jsonObject1;

				// 获取评论赋值
				jsonObject1 = new JSONObject(bundle.getString("str"));
				// "dc" holds the latest review. An empty value or the literal text "null" hides
				// the review frame. If "dc" is not an object, the frame is hidden and jsonObject1
				// stays the root, so the reads below look up their keys in the root. A missing key
				// then throws into the outer catch.
				if (TextUtils.isEmpty(jsonObject1.getString("dc"))
						|| jsonObject1.getString("dc").equals("null")) {
					fra.setVisibility(View.GONE);
				} else {
					try {
						jsonObject1 = jsonObject1.getJSONObject("dc");
						fra.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						fra.setVisibility(View.GONE);
						e.printStackTrace();
					}
				}

				name.setText(jsonObject1.getString("nn").toString());
				ratingbar
						.setRating(Float.parseFloat(jsonObject1.getString("s")) / 2);
				String cs = "";
				// A client code of 1 is labelled android; any other value gets the IPhone label.
				if (jsonObject1.getInt("cs") == 1) {
					cs = "android";
				} else {
					cs = "IPhone";
				}
				source.setText(jsonObject1.getString("ct").toString() + " 发表于"
						+ cs + "客户端");
				review.setText(jsonObject1.getString("cc").toString());
				score.setText(""
						+ Float.parseFloat(jsonObject1.getString("s")));
				String cp = jsonObject1.getString("cp").toString();
				// An empty "cp" hides the review image; otherwise it is fetched in the background
				// and set when COMMENT arrives.
				if (cp == null || "".equals(cp)) {
					commentImg.setVisibility(View.GONE);
				} else {
					commentImg.setVisibility(View.VISIBLE);
					downCommentImage(cp);
				}

			} catch (JSONException e) {
				// On a parse failure the loading animation is stopped only if the loading view is
				// still showing.
				if (mLoadingView.getVisibility() == View.VISIBLE) {
					mLoadingView.setShowLoading(false);
				}
				e.printStackTrace();
			}

			break;

		case MOIVE:
			head.setImageBitmap(moiveBitmap);
			break;

		case COMMENT:
			commentImg.setImageBitmap(commentBitmap);
			break;
		case ADD_LIKE_COUNT:
			try {
				JSONObject jsonObject = new JSONObject(bundle.getString("str"));
				// likeMovie has already flipped hasLiked, so the result carries the new state.
				// When "m" is not 1, no result is set, and the icon keeps its flipped look.
				boolean mm = jsonObject.getInt("m") == 1;
				if (mm) {
					Intent intent = new Intent();
					intent.putExtra("fid", fid);
					intent.putExtra("like", hasLiked);
					setResult(MOVIE_DETAILS, intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_details);
		sid = getIntent().getIntExtra("sid", -1);
		fid = getIntent().getIntExtra("fid", -1);
		// When an id is missing, the screen keeps its bare layout, and no request or listener is
		// set up.
		if (sid == -1 || fid == -1)
			return;
		getViews();
		setOnClickListener();
		getData();
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mLoadingView.setShowLoading(true);
		// The retry tap posts the same details request again.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getData();
			}
		});

	}

	@SuppressLint("NewApi")
	private void getViews() {
		fra = (FrameLayout) findViewById(R.id.movie_review_fra);
		back = (LinearLayout) findViewById(R.id.new_back);
		text = (TextView) findViewById(R.id.text);
		textBooking = (TextView) findViewById(R.id.movie_booking);
		scrollView = (ScrollView) findViewById(R.id.telecine_scrollView);
		textTime=(TextView) findViewById(R.id.move_text_time);
		director = (TextView) findViewById(R.id.movie_director);// 导演
		starring = (TextView) findViewById(R.id.movie_starring);// 主演
		type = (TextView) findViewById(R.id.movie_type);// 类型
		language = (TextView) findViewById(R.id.movie_language);// 语言
		duration = (TextView) findViewById(R.id.movie_duration);// 片长
		release = (TextView) findViewById(R.id.movie_release);// 首映

		floor = (TextView) findViewById(R.id.movie_floor);
		preferential = (TextView) findViewById(R.id.movie_preferential);
		introduction = (TextView) findViewById(R.id.movie_introduction);// 简介
		name = (TextView) findViewById(R.id.movie_name);// 评论人
		source = (TextView) findViewById(R.id.movie_source);// 来源
		score = (TextView) findViewById(R.id.movie_score);
		scoreImg = (TextView) findViewById(R.id.movie_score_img);
		review = (TextView) findViewById(R.id.movie_review);// 评论内容
		mLin = (LinearLayout) findViewById(R.id.movie_m_lin);
		mLin_m = (LinearLayout) findViewById(R.id.movie_m);

		comment = (TextView) findViewById(R.id.movie_comment);
		commentImg = (ImageView) findViewById(R.id.movie_comment_img);
		ratingbar = (RatingBar) findViewById(R.id.movie_ratingbar);
		like = (ImageButton) findViewById(R.id.movie_like);
		forward = (ImageButton) findViewById(R.id.movie_forward);
		commonLikeText = (TextView) findViewById(R.id.common_like_text);
		commonLike = findViewById(R.id.common_like);
		commentList = (TextView) findViewById(R.id.movie_comment_list);
		commentLin = (LinearLayout) findViewById(R.id.movie_commentLin);
		// 海报按 350x500 的比例占屏宽的 2/7
		float wdith=350f,height=500f,w,h;
		// The poster width is 2/7 of the screen width and its height follows the 350:500 ratio; a
		// width of 700 gives w = 200 and h ≈ 285.7, which is cast to 285.
		w=Common.getWidth(this)/7*2;
		h=w*(height/wdith);
		head=(ImageView) findViewById(R.id.movie_img_head);
		head.setLayoutParams(new LinearLayout.LayoutParams((int)w,(int)h));
	}

	private void setOnClickListener() {
		introduction.setOnClickListener(this);
		comment.setOnClickListener(this);
		like.setOnClickListener(this);
		forward.setOnClickListener(this);
		commentLin.setOnClickListener(this);
		back.setOnClickListener(this);
		floor.setOnClickListener(this);
		head.setOnClickListener(this);
		textBooking.setOnClickListener(this);
	}

	private void getData() {
		// Posts sid and fid, and the reply is handled as GET_MOVIE_DETAILS. This runs at start, on
		// retry, and after returning from a comment screen.
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("sid", "" + sid));
		list.add(new BasicNameValuePair("fid", "" + fid));
		WebAPI.getInstance(this).postData(GET_MOVIE_DETAILS, handler,
				"http://api.cinema-service.example/Movie/GetMovieDetailsByID_V2", list);
	}

	/**
	 * 获取图片
	 * 
	 * @param uri
	 */
	public void downMoiveImage(final String uri) {
		// 如果uri为空，不执行下载
		if (TextUtils.isEmpty(uri)) {
			return;
		}
		// The image is requested through Common.getFullImgURL at 100dp by 100dp in pixels. MOIVE
		// is sent even when the download throws.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					moiveBitmap = ImageUtil
							.getBitmapFromUrl(Common.getFullImgURL(
									uri,Common.dip2px(100, MovieDetailsActivity.this),
									Common.dip2px(100, MovieDetailsActivity.this),
									0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MOIVE);
			}
		}).start();
	}

	/**
	 * 获取评论图片
	 * 
	 * @param uri
	 */
	public void downCommentImage(final String uri) {
		// 如果uri为空，不执行下载
		if (TextUtils.isEmpty(uri)) {
			return;
		}
		// Works like the poster download but fills commentBitmap and signals COMMENT; it also
		// signals when the download throws.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					commentBitmap = ImageUtil
							.getBitmapFromUrl(Common
									.getFullImgURL(uri,Common.dip2px(100, MovieDetailsActivity.this),
											Common.dip2px(100, MovieDetailsActivity.this),
											0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(COMMENT);
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The compose screen and the comment list are both started with CommentActivity.COMMENT as
		// request code, so returning from either reloads the details. The result code is not
		// checked.
		switch (requestCode) {
		case CommentActivity.COMMENT:
			// 刷新评论
			getData();
			break;
		}
	}

	/**
	 * Set from the details reply and passed to share() by the forward button.
	 */
	String sr;
	String wr;
	private String fn;
	private String url;
	private String floorId;

	@Override
	public void onClick(View v) {
		// Each branch matches a view id. The comment and like actions run only when
		// UserUtil.isLogin returns true.
		if (v.getId() == R.id.movie_introduction) {
			isOpen();
		} else if (v.getId() == R.id.movie_comment) {
			if (UserUtil.isLogin(this)) {
				Intent intent = new Intent(this, CommentActivity.class);
				intent.putExtra("sid", sid);
				intent.putExtra("fid", fid);
				intent.putExtra("shopName", movieName);
				intent.putExtra("tag", 2);
				startActivityForResult(intent, CommentActivity.COMMENT);
			}
		} else if (v.getId() == R.id.movie_like) {
			if (UserUtil.isLogin(this)) {
				likeMovie();
			}
		} else if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.movie_commentLin) {

			Intent intent = new Intent(this, CommentListActivity.class);
			intent.putExtra("rid", fid);
			intent.putExtra("t", 2);
			startActivityForResult(intent, CommentActivity.COMMENT);
		} else if (v.getId() == R.id.movie_forward) {
			share(sr, wr);
		} else if (v.getId() == R.id.movie_floor) {
			// Indoor navigation reports 1 when it is supported; the map then opens with the floor
			// name and floor id from the details reply. Otherwise a toast says indoor positioning
			// is not supported.
			MallNavUtil mallNavUtil = new MallNavUtil();
			mallNavUtil.getMallNav(this, new MallNavUtil.MallNavListener() {

				@Override
				public void getResult(int mm) {
					if (mm == 1) {
						Intent intent = new Intent(MovieDetailsActivity.this,
								ShopListMapActivity.class);
						intent.putExtra("sid", sid);
						intent.putExtra("floorname", fn);
						intent.putExtra("floor", floorId);
						startActivity(intent);
					} else {
						Toast.makeText(MovieDetailsActivity.this, "不支持室内定位", 1)
								.show();
					}
				}
			});
		} else if (v.getId() == R.id.movie_img_head) {
			ImageProcessing.getInstance(this).viewPhotos(url);
		}else if(v.getId() == R.id.movie_booking){
			// Booking passes the displayed title, both ids and the shop name taken from the reply.
			Intent intent=new Intent(this,MovieSubprimeList.class);
			intent.putExtra("name", text.getText().toString());
			intent.putExtra("fid", fid);
			intent.putExtra("sid", sid);
			intent.putExtra("cinemaName", cinemaName);
			startActivity(intent);
		}
	}

	/**
	 * 喜欢或取消喜欢
	 */
	private void likeMovie() {
		// The floating text shows "-1" when the film is already liked and "+1" otherwise; the view
		// is visible only while the animation runs.
		commonLikeText.setText(hasLiked ? "-1" : "+1");
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.like_downtoup_alpha);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				commonLike.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				commonLike.setVisibility(View.GONE);
			}
		});
		commonLike.startAnimation(animation);

		// The icon changes at once, before the server answers.
		if (!hasLiked) {
			like.setImageResource(R.drawable.btn_like_pressed);
		} else {
			like.setImageResource(R.drawable.btn_like_bg);
		}

		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("fid", "" + fid));
		// The request uses the state before the toggle: "1" to like and "-1" to unlike.
		list.add(new BasicNameValuePair("t", hasLiked ? "-1" : "1"));

		WebAPI.getInstance(this).postData(ADD_LIKE_COUNT, handler,
				"http://api.cinema-service.example/Movie/AddLikeCount", list);

		// The flip comes after the request is built; for example, hasLiked false sends t=1 and
		// then becomes true.
		hasLiked = !hasLiked;
	}

	/**
	 * 展开或收起简介
	 */
	private void isOpen() {
		// Only intros longer than 90 characters toggle. When k is 0, the full str is shown with
		// the top_style drawable. When k is 1, the view goes back to str1 with bottom_style.
		if (str.length() > 90) {

			if (k == 0) {
				introduction.setText(str);
				Drawable drawable = getResources().getDrawable(
						R.drawable.top_style);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				introduction.setCompoundDrawables(null, null, null, drawable);
				k++;
			} else {
				introduction.setText(str1);
				Drawable drawable = getResources().getDrawable(
						R.drawable.bottom_style);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				introduction.setCompoundDrawables(null, null, null, drawable);
				k--;
			}

		}
	}
}
