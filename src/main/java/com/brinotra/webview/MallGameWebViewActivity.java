/*
 * Hosts a web game in a WebView. The target URL and game id arrive as intent extras "url" and
 * "gid". onCreate POSTs the user token, type 1, the mid and that gid to the URL, and a cancellable
 * loading dialog stays up until a page finishes. Page script reports back through a bridge named
 * "game": gameOver opens the prize details screen for the returned id, and gameQuit closes this
 * screen.
 */
package com.brinotra.webview;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.mall.MallGamePrizeDetailsActivity;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

import org.apache.http.util.EncodingUtils;

public class MallGameWebViewActivity extends BaseActivity {
	private WebView webView;
	private LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_game_webview);

		// Both extras are read as strings; a missing one is null, and a null gid enters the form
		// body as the text "null".
		String url = getIntent().getStringExtra("url");
		String gid = getIntent().getStringExtra("gid");

		webView = (WebView) findViewById(R.id.game_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);

		// Page script reaches GameJavaScriptInterface as window.game.
		webView.addJavascriptInterface(new GameJavaScriptInterface(), "game");

		dialog = new LoadingDialog(this);
		dialog.progressDialogShow("加载中请耐心等待...",
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});

		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// Keeps every followed link inside this WebView by loading it here and returning true.
		webView.setWebViewClient(new WebViewClient() {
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
				dialog.progressDialogClose();
				super.onPageFinished(view, url);
			}
		});

		// Builds the form body, e.g. token=T&type=1&mid=M&gid=G, from the stored user token,
		// Common.getMid and the gid extra.
		String postData = "token=" + new LocalData(this).getUserToken()
				+ "&type=1" + "&mid=" + Common.getMid(this) + "&gid=" + gid;

		// Sends the body with postUrl, so the first page arrives as the reply to a POST rather
		// than a GET.
		webView.postUrl(WebAPI.resolve(url), EncodingUtils.getBytes(postData, "BASE64"));
	}

	@Override
	protected void onDestroy() {
		// Destroys the WebView before super.onDestroy so its resources are released with the
		// activity.
		webView.destroy();
		super.onDestroy();
	}

	class GameJavaScriptInterface {
		@JavascriptInterface
		public void gameOver(String aid) {
			final String pid = aid;
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					Intent data = new Intent(MallGameWebViewActivity.this,
							MallGamePrizeDetailsActivity.class);
					data.putExtra("aid", Integer.parseInt(pid));
					startActivity(data);
				}
			});
		}

		@JavascriptInterface
		public void gameQuit() {
			// Posts finish() so the activity closes after the bridge call returns.
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					finish();
				}
			});
		}
	}

}
