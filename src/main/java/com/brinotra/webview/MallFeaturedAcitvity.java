/*
 * Shows a daily-picks web page inside a WebView and lets that page drive native navigation.
 * onCreate configures the WebView and registers a JavaScript bridge under the name "dailyPick". It
 * shows a cancellable loading dialog, which a finished page load closes, and loads the list for
 * the current user's mid. Page script calls the bridge either to close this screen or to open a
 * native details screen chosen by a type code and an id. Taps on the back bar also close the
 * screen through onClick.
 */
package com.brinotra.webview;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.groupon.DetailsActivity_v2;
import com.brinotra.activity.mall.MallActivitiesDetailsActivity;
import com.brinotra.activity.shop.ShopCouponsDetailsActivityV2;
import com.brinotra.util.Common;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

public class MallFeaturedAcitvity extends BaseActivity implements View.OnClickListener {

	private WebView webView;
	private LoadingDialog dialog;

	private LinearLayout back;
	private TextView text;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_featured_push);
		webView = (WebView) findViewById(R.id.push_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Exposes NotificationJavaScriptInterface to page script as window.dailyPick; on API 17
		// and later only its @JavascriptInterface methods are callable from JavaScript.
		webView.addJavascriptInterface(new NotificationJavaScriptInterface(),
				"dailyPick");
		// Cancelling the loading dialog finishes the activity, so backing out while the page loads
		// leaves the screen, not just the dialog.
		dialog = new LoadingDialog(this);
		dialog.progressDialogShow("加载中请耐心等待...",
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});

		// Consumes every long press so the WebView's default long-press handling, such as text
		// selection, never starts.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			// Loads every followed link inside this same WebView and returns true, so navigation
			// never hands the URL to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every page load, not only the first, so later navigations close the
				// dialog again.
				dialog.progressDialogClose();

				super.onPageFinished(view, url);
			}
		});

		// Asks for the list with type 1 and the mid from Common.getMid as query parameters; the
		// string goes through WebAPI.resolve before the WebView loads it.
		String url = "http://m.shopping-portal.example/selected/list?type=1&mid="
				+ Common.getMid(MallFeaturedAcitvity.this);

		Common.println("url::::::::" + url);
		webView.loadUrl(WebAPI.resolve(url));

		back = (LinearLayout) findViewById(R.id.new_back);
		text = (TextView) findViewById(R.id.text);
		text.setText("每日精选");
		back.setOnClickListener(this);
	}

	/**
	 * Bridge object whose methods page script calls; each one queues its work through a Handler
	 * instead of acting inside the call.
	 */
	class NotificationJavaScriptInterface {
		@JavascriptInterface
		public void NotificationQuit() {
			// Posts finish() so the screen closes after the bridge call has returned.
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					finish();
				}
			});
		}

		@JavascriptInterface
		public void gotoActivity(final String type, final String id) {
			Common.println("gotoActivity:type:" + type + ":id:" + id);
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					// A missing or empty type or id closes this screen instead of opening
					// anything.
					if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
						finish();
						return;
					}
					if (type.equals("1")) {
						Intent intent = new Intent(MallFeaturedAcitvity.this,
								MallActivitiesDetailsActivity.class);
						intent.putExtra("pid", Integer.parseInt(id));
						startActivity(intent);
					} else if (type.equals("2")) {
						Intent intent = new Intent(MallFeaturedAcitvity.this,
								ShopCouponsDetailsActivityV2.class);
						intent.putExtra("pid", Integer.parseInt(id));
						startActivity(intent);
					} else if (type.equals("3")) {
						Intent intent = new Intent(MallFeaturedAcitvity.this,
								DetailsActivity_v2.class);
						intent.putExtra("gid", Integer.parseInt(id));
						startActivity(intent);
					} else if (type.equals("4")) {
						Intent intent = new Intent(MallFeaturedAcitvity.this,
								DetailsActivity_v2.class);
						intent.putExtra("gid", Integer.parseInt(id));
						startActivity(intent);
					} else if (type.equals("5")) {

					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back bar is registered with this listener; any other id falls through without
		// action.
		int id = v.getId();
		switch (id) {
		case R.id.new_back:
			finish();
			break;
		}
	}

}
