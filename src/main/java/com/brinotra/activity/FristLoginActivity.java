/*
 * Shows a three-page first-run guide, one PAGES text at a time with an "n/3" counter. The next
 * button moves forward and is relabelled on the last page. The skip button, or next on the last
 * page, opens MainActivityV2 with extra first=true and finishes this screen, so back does not
 * return to the guide.
 */
package com.brinotra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 首次启动引导:逐页显示简短说明,最后一页进入主界面(first=true,主界面再显示引导浮层)。
 */
public class FristLoginActivity extends BaseActivity implements View.OnClickListener {

	private static final String[] PAGES = { "逛商场,先看优惠\n商场活动、优惠券一手掌握",
			"扫一扫,积分兑礼\n会员卡、积分、停车随身带",
			"找店铺,一键导航\n室内地图带你到店" };

	private TextView pageText;
	private TextView pageIndex;
	private Button nextButton;
	private int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frist_login_activity);
		pageText = (TextView) findViewById(R.id.frist_login_text);
		pageIndex = (TextView) findViewById(R.id.frist_login_index);
		nextButton = (Button) findViewById(R.id.frist_login_next);
		nextButton.setOnClickListener(this);
		findViewById(R.id.frist_login_skip).setOnClickListener(this);
		showPage();
	}

	private void showPage() {
		pageText.setText(PAGES[page]);
		pageIndex.setText((page + 1) + "/" + PAGES.length);
		// page counts from 0, so with three pages the last index is 2: it shows "3/3" and the
		// final label.
		nextButton.setText(page == PAGES.length - 1 ? "立即体验" : "下一步");
	}

	@Override
	public void onClick(View v) {
		// Next on page 0 or 1 moves forward; skip, or next on page 2, falls to the else branch.
		if (v.getId() == R.id.frist_login_next && page < PAGES.length - 1) {
			page++;
			showPage();
		} else {
			Intent intent = new Intent(this, MainActivityV2.class);
			intent.putExtra("first", true);
			startActivity(intent);
			finish();
		}
	}
}
