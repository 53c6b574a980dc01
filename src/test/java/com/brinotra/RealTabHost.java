package com.brinotra;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code: Robolectric's ShadowTabHost keeps the tabs in a list and never adds their indicator
 * views to the TabWidget, so the main screen's tab bar would stay empty. Set for every test in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Likewise for the tab specs, whose indicator and content the shadow kept to itself. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
