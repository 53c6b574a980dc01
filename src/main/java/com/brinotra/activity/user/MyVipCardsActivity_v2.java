/*
 * Screen with two tabs that switches between a mall card list and a shop card list. Each list sits
 * in its own FrameLayout, and switching tabs toggles which container is visible. Each fragment is
 * created and placed on the first switch to its tab, and later switches attach the instance
 * already held. A header fragment is placed once during setup, and the mall tab is shown by
 * default.
 */
package com.brinotra.activity.user;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerFragmentActivity;
import com.brinotra.activity.R;
import com.brinotra.fragment.HeaderFragment;
import com.brinotra.fragment.MyMallVipCardFragment;
import com.brinotra.fragment.MyShopVipCardFragment;

/**
 * 我的会员卡管理界面
 */
public class MyVipCardsActivity_v2 extends HandlerFragmentActivity implements
		View.OnClickListener {

	private HeaderFragment headerFragment;
	private FrameLayout my_shopvipcard_content_v2;
	private FrameLayout my_mallvipcard_content_v2;
	/**
	 * Overwritten by each tab switch; each transaction is committed within the same call that
	 * begins it.
	 */
	private FragmentTransaction ft;
	/**
	 * Created lazily on the first switch to its tab and kept for later switches.
	 */
	private MyShopVipCardFragment shopCardFragment;
	private MyMallVipCardFragment mallCardFragment;
	private TextView text_new;
	private TextView text_old;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView calls findViewById, so it must run after setContentView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_vipcard_v2);
		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		// text_new selects the mall list and text_old selects the shop list; the tab colors are
		// updated before the switch.
		if (v.getId() == R.id.text_new) {
			setTextInfo(R.id.text_new);
			getMallFragment();
		} else if (v.getId() == R.id.text_old) {
			setTextInfo(R.id.text_old);
			getShopFragment();
		}
	}

	/**
	 * Shows the mall list by default without calling setTextInfo, so the starting tab colors come
	 * from the layout.
	 */
	public void initView() {
		text_new = (TextView) findViewById(R.id.text_new);
		text_old = (TextView) findViewById(R.id.text_old);
		my_shopvipcard_content_v2 = (FrameLayout) findViewById(R.id.my_shopvipcard_content_v2);
		my_mallvipcard_content_v2 = (FrameLayout) findViewById(R.id.my_mallvipcard_content_v2);

		text_new.setOnClickListener(this);
		text_old.setOnClickListener(this);
		getHeaderFragment();
		getMallFragment();

	}

	/**
	 * The header is built once and kept, though every call replaces it into the title container
	 * again.
	 */
	public void getHeaderFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (headerFragment == null) {
			headerFragment = HeaderFragment.newInstance("会员卡");
		}

		ft.replace(R.id.my_vipcard_title_v2, headerFragment, "header");
		ft.commit();
	}

	/**
	 * The first call places the fragment with replace; later calls attach the kept instance. Each
	 * list keeps its own container, so switching tabs only changes which container is visible.
	 */
	public void getShopFragment() {
		my_shopvipcard_content_v2.setVisibility(View.VISIBLE);// 店铺会员卡显示
		my_mallvipcard_content_v2.setVisibility(View.GONE);// 商场会员卡隐藏
		ft = getSupportFragmentManager().beginTransaction();
		if (shopCardFragment == null) {
			shopCardFragment = new MyShopVipCardFragment();
			ft.replace(R.id.my_shopvipcard_content_v2, shopCardFragment, "shop");
		} else {
			ft.attach(shopCardFragment);
		}
		ft.commit();
	}

	public void getMallFragment() {
		my_shopvipcard_content_v2.setVisibility(View.GONE);// 店铺会员卡隐藏
		my_mallvipcard_content_v2.setVisibility(View.VISIBLE);// 商场会员卡显示
		ft = getSupportFragmentManager().beginTransaction();
		if (mallCardFragment == null) {
			mallCardFragment = new MyMallVipCardFragment();
			ft.replace(R.id.my_mallvipcard_content_v2, mallCardFragment, "mall");
		} else {
			ft.attach(mallCardFragment);
		}
		ft.commit();
	}

	/**
	 * Empty; onCreate calls it after initView.
	 */
	public void initData() {
	}

	/**
	 * Overrides the HandlerFragmentActivity callback and does nothing here.
	 */
	@Override
	public void getResult(Message paramMessage) {
	}

	/**
	 * The selected tab gets white text on a red rounded half, and the other tab gets #DF380F text
	 * on the plain background; any other id changes neither tab.
	 */
	private void setTextInfo(int id) {
		if (id == R.id.text_new) {
			text_new.setTextColor(Color.parseColor("#ffffff"));
			text_new.setBackgroundResource(R.drawable.ic_red_left_radius);
			text_old.setTextColor(Color.parseColor("#DF380F"));
			text_old.setBackgroundResource(R.drawable.ic_app_bg_right_radius);

		}
		if (id == R.id.text_old) {

			text_old.setTextColor(Color.parseColor("#ffffff"));
			text_old.setBackgroundResource(R.drawable.ic_red_right_radius);
			text_new.setTextColor(Color.parseColor("#DF380F"));
			text_new.setBackgroundResource(R.drawable.ic_app_bg_left_radius);

		}
	}

}
