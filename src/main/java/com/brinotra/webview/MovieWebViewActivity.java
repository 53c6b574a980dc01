package com.brinotra.webview;

import com.brinotra.activity.R;

/**
 * The mall's cinema page, from the "url" extra.
 */
public class MovieWebViewActivity extends WebPageActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.movie_web_view_activity;
	}

	@Override
	protected String getPageTitle() {
		return "电影";
	}

	@Override
	protected String getUrl() {
		return getIntent().getStringExtra("url");
	}
}
