/*
 * Splits a list of photo strings into pages for a ViewPager. The constructor reads the screen
 * width in pixels and converts the margin and minimum item width from dp to pixels. From these it
 * works out how many photos fit on one page, how wide each one is and how many pages are needed.
 * getItem passes those numbers, the full list and the page index to each page fragment, and the
 * fragment picks out its own slice. Fragments are cached in a list so each page is built once.
 */
package com.brinotra.activity.shop;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;

import com.brinotra.util.Common;

import java.util.ArrayList;
import java.util.List;

public class ShopDetailsPhotoAdapter_v2 extends FragmentPagerAdapter {

	private ShopDetailsPhotoFragment_v2 mFragment = null;
	private List<ShopDetailsPhotoFragment_v2> mFragmentList;
	private int iCount = 0;
	private int iMarginWidth = 12;
	private int iMinWidth = 74;//74dp
	private int iItem = 0;
	private int iWidth = 0;
	private int iItemWidth = 0;
	private ArrayList<String> mArr;
	private Activity activity = null;

	public ShopDetailsPhotoAdapter_v2(FragmentManager fm, ArrayList<String> arr, Context context){
		super(fm);
		this.mArr = arr;
		activity = (Activity) context;
		iMarginWidth = Common.dip2px(iMarginWidth, activity);
		iMinWidth = Common.dip2px(iMinWidth, activity);
		mFragmentList = new ArrayList<ShopDetailsPhotoFragment_v2>();
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		iWidth = metric.widthPixels;
		// Photos per page is how many minimum-width slots fit after one margin is taken off; for
		// example, a 1080 px screen with a 36 px margin and a 222 px minimum gives (1080-36)/222 =
		// 4.
		iItem = (iWidth-iMarginWidth)/iMinWidth;
		iItemWidth = (iWidth-iMarginWidth)/iItem;
		// This is a ceiling division: 10 photos at 4 per page give 3 pages, and 8 photos give
		// exactly 2.
		if(arr.size()%iItem == 0){
			iCount = arr.size()/iItem;
		}else{
			iCount = arr.size()/iItem+1;
		}
	}
	
	@Override
	public Fragment getItem(int arg0) {
		// pages are created once and reused from the list afterwards
		if(mFragmentList.size()>arg0){
			mFragment = mFragmentList.get(arg0);
		}else{
			// A new page gets the shared layout numbers and its own index, not a pre-cut sub-list.
			mFragment = ShopDetailsPhotoFragment_v2.newInstance(arg0, mArr, iMarginWidth, iCount, iItem, iItemWidth);
			mFragmentList.add(mFragment);
		}
		return mFragment;
	}
	
	@Override
	public int getCount() {

		return iCount;
	}

}
