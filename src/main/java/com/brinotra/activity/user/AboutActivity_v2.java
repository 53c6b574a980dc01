/*
 * Builds the About screen. initView binds the views, installs a HeaderFragment titled 关于 and
 * registers the click targets; initData then fills in the rounded app icon, the version string,
 * the tagline and the app name. Clicks open either the feedback screen or one of two external web
 * pages through ACTION_VIEW intents. When Common.checkMall returns 15, the second web-link row is
 * shown and the app name gets a smaller-sized suffix; otherwise the plain app name is shown.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.fragment.HeaderFragment;
import com.brinotra.util.Common;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.SystemInfoUtil;

public class AboutActivity_v2 extends FragmentActivity implements
		View.OnClickListener {
	private TextView about_visit_v2, about_feedback_v2;
	private ImageView about_icon_v2;
	private TextView about_appname_v2, about_version_v2, about_visit_other_v2,about_desc_v2;
	private LinearLayout about_visit_other_layout_v2;
	private HeaderFragment headerFragment;
	Intent intent;
	String sAppName;
	String strVersion;
	final int SHARE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_v2);

		initView();
		initData();

	}

	private void initView() {
		about_visit_v2 = (TextView) findViewById(R.id.about_visit_v2);
		about_feedback_v2 = (TextView) findViewById(R.id.about_feedback_v2);
		about_icon_v2 = (ImageView) findViewById(R.id.about_icon_v2);
		about_appname_v2 = (TextView) findViewById(R.id.about_appname_v2);
		about_version_v2 = (TextView) findViewById(R.id.about_version_v2);
		about_visit_other_v2 = (TextView) findViewById(R.id.about_visit_other_v2);
		about_desc_v2 = (TextView) findViewById(R.id.about_desc_v2);
		about_visit_other_layout_v2 = (LinearLayout) findViewById(R.id.about_visit_other_layout_v2);

		getHeaderFragment();
		
		about_feedback_v2.setOnClickListener(this);
		about_visit_v2.setOnClickListener(this);
		about_visit_other_layout_v2.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Each matched view starts a new intent held in the shared intent field; clicks on
		// unmatched ids do nothing.
		if (v.getId() == R.id.about_feedback_v2) {

			intent = new Intent(this, FeedBackActivity_v2.class);
			startActivity(intent);
		}

		else if (v.getId() == R.id.about_visit_v2) {
			intent = new Intent("android.intent.action.VIEW",
					Uri.parse("http://www.shopapp.example"));
			startActivity(intent);
		}

		else if (v.getId() == R.id.about_visit_other_layout_v2) {
			intent = new Intent("android.intent.action.VIEW",
					Uri.parse("http://www.storefront.example"));
			startActivity(intent);
		}
	}

	/**
	 * Reuses headerFragment once it exists, and replace with the tag "header" keeps a single
	 * header in about_title_v2 if this is called again.
	 */
	public void getHeaderFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (headerFragment == null) {
			headerFragment = HeaderFragment.newInstance("关于");
		}

		ft.replace(R.id.about_title_v2, headerFragment, "header");
		ft.commit();
	}

	public void initData() {
		// Assumes the icon resource is a BitmapDrawable; its bitmap goes to
		// ImageUtil.toRoundCorner with 10 as the rounding argument.
		about_icon_v2.setImageBitmap(ImageUtil.toRoundCorner(((BitmapDrawable) getResources()
				.getDrawable(R.drawable.icon)).getBitmap(), 10));

		strVersion = "Version " + SystemInfoUtil.getVersionName(this);
		about_version_v2.setText(strVersion);
		about_desc_v2.setText("\"手机上的商场,指尖上的生活\"");
		
		sAppName = Common.getAppName(this);
		// about_visit_other_layout_v2 is made visible only in this branch; otherwise it keeps the
		// visibility set in the layout.
		if (Common.checkMall(this) == 15) {
			about_visit_other_v2.setText(String.format("访问%s官网", sAppName));
			about_visit_other_layout_v2.setVisibility(View.VISIBLE);

			SpannableString ss = new SpannableString(String.format(
					"%s  @%s", sAppName, "示例商城"));
			// The spans split at sAppName.length(). For an app name "ABC" the text is "ABC
			// @示例商城": characters 0 to 3 are drawn at 18dp, and the rest, including the two spaces,
			// at 14dp.
			ss.setSpan(new AbsoluteSizeSpan(18, true), 0, sAppName.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ss.setSpan(new AbsoluteSizeSpan(14, true), sAppName.length(),
					ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			about_appname_v2.setText(ss);
		} else {
			about_appname_v2.setText(sAppName);
		}
	}

}
