/*
 * Supplies WebPageActivity with the layout, title and fixed URL of the registration agreement
 * page; like every page here, the URL still passes through WebAPI.resolve before loading.
 */
package com.brinotra.webview;

import com.brinotra.activity.R;

/**
 * The user registration agreement.
 */
public class RegisterPactWebViewActivity extends WebPageActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.register_pact_web_view_activity;
	}

	@Override
	protected String getPageTitle() {
		return "注册协议";
	}

	@Override
	protected String getUrl() {
		return "http://www.shopping.example/help/register-pact.html";
	}
}
