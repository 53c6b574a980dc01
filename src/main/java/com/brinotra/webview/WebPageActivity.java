/*
 * Runs one web page screen from three subclass hooks. onCreate binds the layout, shows the dialog,
 * installs the client and loads the resolved URL, in that order. The dialog must exist before the
 * client can close it. The back area's clicks reach onClick.
 */
package com.brinotra.webview;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

/**
 * A title bar over one web page (layout ids new_back, text, webView). Links open in the same view;
 * a loading dialog shows until the first page has loaded, and cancelling it closes the screen.
 */
abstract class WebPageActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created in onCreate before the client is installed; onPageFinished reads this field, while
	 * onCancel's own parameter of the same name shadows it.
	 */
	private LoadingDialog dialog;

	protected abstract int getLayoutId();

	protected abstract String getPageTitle();

	protected abstract String getUrl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain new_back as a LinearLayout, plus text and webView, or the casts
		// and lookups below fail.
		setContentView(getLayoutId());
		LinearLayout back = (LinearLayout) findViewById(R.id.new_back);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.text)).setText(getPageTitle());

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		dialog = new LoadingDialog(this);
		dialog.progressDialogShow("加载中请耐心等待...", new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			// Returning true after loadUrl keeps every followed link inside this WebView instead
			// of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs for each finished page, including links followed later, not only the first
				// one.
				dialog.progressDialogClose();
				super.onPageFinished(view, url);
			}
		});
		webView.loadUrl(WebAPI.resolve(getUrl()));
	}

	@Override
	public void onClick(View v) {
		// Only the back area registers this listener, yet the id check keeps any other view from
		// closing the screen.
		if (v.getId() == R.id.new_back) {
			finish();
		}
	}
}
