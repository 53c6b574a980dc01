/*
 * Shows one mall notice. onCreate reads the notice id from the launching intent, builds the views
 * and posts a details request whose reply comes back through mHandler to getResult. getResult
 * fills the title, time and body from the reply and, when a picture path is present, starts a
 * background download. The worker thread stores the picture in mDrawable and then sends
 * DOWNLOAD_ACTIVITIES, so the handler sets it on the image view. Tapping the picture opens a full
 * viewer with a URL rebuilt from the path kept in the view's tag.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.LookImgActivity;
import com.brinotra.activity.R;
import com.brinotra.util.Common;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MallNotificationDetailsActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout btnBack;

	private LoadingView mLoadingView;

	private TextView txtHeader;

	private TextView txtTitle;

	private TextView txtTime;

	private TextView txtContent;

	private ImageView imageView;

	/**
	 * Notice id from the launching intent; it is 0 when the extra is absent and is sent unchanged.
	 */
	private int nid = 0;
	// 缓存Drawable对象
	public Drawable mDrawable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_notificationdetails);
		nid = getIntent().getIntExtra("nid", 0);
		setupViews();
		getNotificationDetails();
	}

	/**
	 * Message codes that mHandler switches on; each request or worker must send the matching what
	 * value to be handled.
	 */
	private final int GET_DETAILS = 1;

	public final int DOWNLOAD_ACTIVITIES = 2;

	protected void setupViews() {
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		// Tapping the loading view in its failure state sends the same request again with the same
		// id.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNotificationDetails();
			}
		});
		btnBack = (LinearLayout) findViewById(R.id.new_back);
		txtHeader = (TextView) findViewById(R.id.text);
		txtHeader.setText("商场通知");
		txtTitle = (TextView) findViewById(R.id.mall_notifucationdetails_title);
		txtTime = (TextView) findViewById(R.id.mall_notifucationdetails_time);
		txtContent = (TextView) findViewById(R.id.mall_notifucationdetails_content);
		imageView = (ImageView) findViewById(R.id.mall_notifucationdetails_photo);
		btnBack.setOnClickListener(this);
	}

	protected void getNotificationDetails() {
		mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		// The id goes out under the key "ntid" as text, so id 42 is sent as "42".
		list.add(new BasicNameValuePair("ntid", nid + ""));
		WebAPI api = new WebAPI(this);
		// mHandler handles the reply under GET_DETAILS and reads the body from the "str" entry of
		// the message data.
		api.postData(GET_DETAILS, mHandler,
				"http://api.notice-service.example/Notification/GetDetails", list);
	}

	protected void getResult(String str) {
		try {
			JSONObject jObj = new JSONObject(str);
			// Status 1 means success; any other value puts the loading view into its failure
			// state, where a tap retries.
			int status = jObj.getInt("m");
			if (status == 1) {
				JSONObject model = jObj.getJSONObject("d");
				txtTitle.setText(model.getString("n"));
				txtTime.setText(model.getString("t"));
				txtContent.setText(model.getString("c"));
				String imgURL = model.getString("p");
				// An empty path or the literal text "null" both mean no picture, so the image view
				// keeps its layout state and no download starts.
				if (!"".equals(imgURL) && !"null".equals(imgURL)) {
					imageView.setVisibility(View.VISIBLE);
					// The raw path is kept in the tag so the click handler can rebuild the
					// full-size URL, while the download uses a thumbnail URL sized 100 by 100 dp,
					// converted to pixels.
					imageView.setTag(imgURL);
					downLoadImg(Common.getFullImgURL(imgURL,
							Common.dip2px(100, this), Common.dip2px(100, this),
							1));
					imageView
							.setOnClickListener(new android.view.View.OnClickListener() {
								public void onClick(View v) {
									String imgUrl = String.valueOf(v.getTag());
									imgUrl = Common.getNormalImgURL(imgUrl,
											MallNotificationDetailsActivity.this);
									Intent intent = new Intent(
											MallNotificationDetailsActivity.this,
											LookImgActivity.class);
									intent.putExtra("url", imgUrl);
									startActivity(intent);
								}
							});
				}
				// The loading view is hidden only after the fields are filled, so the page appears
				// complete.
				mLoadingView.setVisibility(View.GONE);
			} else {
				mLoadingView.setShowLoading(false);
			}
		} catch (JSONException e) {
			// A malformed reply is logged and the loading view shows its failure state.
			e.printStackTrace();
			mLoadingView.setShowLoading(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_back:
			finish();
			break;
		}
	}

	// 处理详情数据和图片下载结果
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			super.handleMessage(msg);
			boolean ok = false;
			switch (msg.what) {
			case GET_DETAILS:
				getResult(bd.getString("str"));
				break;
			case DOWNLOAD_ACTIVITIES:
				ok = bd.getBoolean("ok");
				if (ok) {
					// The worker thread wrote mDrawable before it sent this message, so the
					// drawable is set on the view here, on the handler's thread.
					imageView.setImageDrawable(mDrawable);
				}
				break;
			}
		}
	};

	protected void downLoadImg(final String imgURL) {
		// The fetch runs on a new thread; if it throws, the trace is printed and no message is
		// sent, so the image view keeps what it showed.
		new Thread(new Runnable() {
			public void run() {
				try {
					mDrawable = ImageUtil.getDrawableFromUrl(imgURL);
					Message msg = new Message();
					msg.what = DOWNLOAD_ACTIVITIES;// 标志是哪个线程传数据
					Bundle bd = new Bundle();
					bd.putBoolean("ok", true);
					msg.setData(bd);
					mHandler.sendMessage(msg);// 发送信息
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
