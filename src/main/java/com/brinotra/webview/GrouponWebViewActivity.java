/*
 * Supplies WebPageActivity with the layout, title and URL of the refund terms page for one
 * groupon.
 */
package com.brinotra.webview;

import com.brinotra.activity.R;

/**
 * The groupon refund terms for the "gid" extra.
 */
public class GrouponWebViewActivity extends WebPageActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.groupon_web_view_activity;
	}

	@Override
	protected String getPageTitle() {
		return "退款说明";
	}

	@Override
	protected String getUrl() {
		// Without a "gid" extra the id defaults to 0, so the URL ends in gid=0.
		return "http://www.shopping.example/groupon/refund?gid=" + getIntent().getIntExtra("gid", 0);
	}
}
