/*
 * Lets a host activity set up the header's right-hand button itself.
 */
package com.brinotra.fragment;

import android.widget.LinearLayout;

public interface IChangeHeadRightButton {

	/**
	 * 更改头部右边的分享按钮
	 * @param button
	 */
	public void SetButton(LinearLayout button);
	
}
