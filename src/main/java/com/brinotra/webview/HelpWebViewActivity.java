/*
 * Supplies WebPageActivity with the layout, title and fixed URL of the help page, which
 * WebPageActivity resolves through WebAPI and loads.
 */
package com.brinotra.webview;

import com.brinotra.activity.R;

/**
 * The app's help page.
 */
public class HelpWebViewActivity extends WebPageActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.help_web_view_activity;
	}

	@Override
	protected String getPageTitle() {
		return "帮助";
	}

	@Override
	protected String getUrl() {
		return "http://www.shopping.example/help/index.html";
	}
}
