package com.brinotra.webview;

import com.brinotra.activity.R;

/**
 * The page a push message links to, from the "url" extra.
 */
public class PushWebViewActivity extends WebPageActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.push_web_view_activity;
	}

	@Override
	protected String getPageTitle() {
		return "消息详情";
	}

	@Override
	protected String getUrl() {
		return getIntent().getStringExtra("url");
	}
}
