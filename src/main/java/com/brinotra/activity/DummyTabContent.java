package com.brinotra.activity;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Tab content placeholder: the tabs' real screens are fragments in their own containers, so each
 * tab gets an empty view.
 */
public class DummyTabContent implements TabHost.TabContentFactory {

	private Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		View v = new View(mContext);
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
}
