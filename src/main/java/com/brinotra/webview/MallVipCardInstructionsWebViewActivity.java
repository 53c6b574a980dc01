/*
 * Supplies WebPageActivity with the layout, title and URL of the VIP card instructions for the
 * current mall.
 */
package com.brinotra.webview;

import com.brinotra.activity.R;
import com.brinotra.util.Common;

/**
 * The current mall's VIP card instructions.
 */
public class MallVipCardInstructionsWebViewActivity extends WebPageActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.mall_vip_card_instructions_web_view_activity;
	}

	@Override
	protected String getPageTitle() {
		return "会员卡说明";
	}

	@Override
	protected String getUrl() {
		// Whatever Common.getMid returns for this activity is appended unchanged as the mid query
		// parameter.
		return "http://www.shopping.example/help/vipcard.html?mid=" + Common.getMid(this);
	}
}
