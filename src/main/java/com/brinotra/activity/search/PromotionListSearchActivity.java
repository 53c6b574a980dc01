/*
 * Hosts the coupon fragment in search mode for the query passed in the "keywords" extra. In
 * onCreate the fragment is looked up by the tag "promotion", so a copy the fragment manager still
 * holds is re-attached instead of a second one being added. Both paths set the search state before
 * the transaction is committed. Clicks read the query back from the fragment's searchText and
 * return to SearchActivity in promotion mode (type 5).
 */
package com.brinotra.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopCouponsFragment;
import com.brinotra.util.SystemInfoUtil;

public class PromotionListSearchActivity extends FragmentActivity implements OnClickListener {

	public LinearLayout pop;
	public LinearLayout back;
	public LinearLayout filterLin;
	private ShopCouponsFragment promotionFragment;
	private FragmentTransaction ft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_promotion);
		String keywords = getIntent().getStringExtra("keywords");

		FragmentManager fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		promotionFragment = (ShopCouponsFragment) fm.findFragmentByTag("promotion");
		if (promotionFragment == null) {
			promotionFragment = new ShopCouponsFragment();
			promotionFragment.isSearch(true, keywords);
			ft.add(R.id.promotion, promotionFragment, "promotion");
		} else {
			promotionFragment.isSearch(true, keywords);
			ft.attach(promotionFragment);
		}
		ft.commit();

	}

	@Override
	public void onClick(View v) {
		// The keyboard is closed before every branch, including back.
		SystemInfoUtil.closeBoard(this);
		if (v.getId() == R.id.new_text) {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("type", 5);
			// promotionFragment must already be set by onCreate; the text now shown in the
			// fragment, not the original extra, becomes the next query.
			intent.putExtra("keywords", promotionFragment.searchText.getText().toString());
			intent.putExtra("hint", "输入商户名称、优惠信息搜索");
			startActivity(intent);
			finish();
		} else if (v.getId() == R.id.new_voice) {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("keywords", promotionFragment.searchText.getText().toString());
			intent.putExtra("type", 5);
			intent.putExtra("speak", "open");
			intent.putExtra("hint", "输入商户名称、优惠信息搜索");
			startActivity(intent);
			finish();
		} else if (v.getId() == R.id.new_back) {
			finish();
		}
	}
}
