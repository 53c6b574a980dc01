/*
 * Builds a two-column grid of colored tiles inside an AbsoluteLayout, placing each tile at
 * computed pixel coordinates. The constructor stores the target layout, the click listener and two
 * flags whose four combinations pick the tile set. creatItem then sizes the container for that
 * layout, clears it and calls the per-tile methods in order. Every tile method derives its
 * position from three measures, the gap and the big and small tile sizes, all taken from the
 * screen width, and passes them to setItemLocation, which inflates, styles and adds the view. Two
 * small tiles plus one gap fill one big tile's height, so both columns end level.
 */
package com.brinotra.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;

public class HomeUtil {

	/**
	 * Tile IDs: setItemLocation sets one of these as the view id of each tile, so the shared click
	 * listener can tell tiles apart by getId.
	 */
	public static int shop = 1;
	public static int food = 2;
	public static int customers = 3;
	public static int park = 4;
	public static int vip = 5;
	public static int acvtivities = 6;
	public static int promotion = 7;// 优惠促销；
	public static int sale = 8;// 特卖；
	public static int movie = 9;// 电影；
	public static int navigation = 10;// 地图导航；

	/**
	 * Gap in pixels between tiles and at the screen edges; every position and size below is
	 * derived from it.
	 */
	private int size = 8;// 间距

	/**
	 * With isFood, selects one of four layouts; each creatItem method branches on the pair.
	 */
	private boolean isMovie;// 是否有电影这个选项
	private boolean isFood;// 是否有美食这个选项
	private Context context;
	/**
	 * Container that receives the tiles; creatItem resizes and refills it.
	 */
	private AbsoluteLayout abs;
	/**
	 * Attached to every tile view.
	 */
	private View.OnClickListener clickListener;

	public HomeUtil(Context context, boolean isMovie, boolean isFood,
			AbsoluteLayout abs, View.OnClickListener clickListener) {
		this.abs = abs;
		this.context = context;
		this.isMovie = isMovie;
		this.isFood = isFood;
		this.clickListener = clickListener;
		// Screens exactly 320 wide use half the gap, leaving more room for tiles: the big tile
		// becomes (320 - 12) / 2 = 154 instead of (320 - 24) / 2 = 148.
		if (Common.getWidth(context) == 320) {
			size = 4;
		}
	}

	/** 创建图标列表 */
	public void creatItem() {
		int width = Common.getWidth(context);
		int height = 0;
		// do-while(false) runs once and each break skips the remaining checks, so this acts as an
		// if-else chain; the four tests cover every flag combination, so height is always set.
		do {
			if (isFood && isMovie) {// 都有， 2个大的 3个小的 一个列
				// Because two small tiles plus a gap equal one big tile, this equals either
				// column's height plus the bottom gap. At width 720 (gap 8, big 348, small 170):
				// 696 + 510 + 48 = 1254.
				height = getBigItemHeight() * 2 + getSmallItemHeight() * 3
						+ size * 6;
				break;
			}
			if (!isFood && !isMovie) {// 都没有 3个整大
				// Neither flag: three big tiles stacked with four gaps.
				height = getBigItemHeight() * 3 + size * 4;
				break;
			}
			if (isFood && !isMovie) {// 有美食 2个大 2个小
				height = getBigItemHeight() * 2 + getSmallItemHeight() * 2
						+ size * 5;
				break;
			}
			if (!isFood && isMovie) {// 有电影
				height = getBigItemHeight() * 3 + getSmallItemHeight() + size
						* 5;
				break;
			}
		} while (false);
		// The container is sized exactly to the grid; this params type suits a LinearLayout
		// parent.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		abs.setLayoutParams(lp);
		// Clearing first keeps repeated calls from stacking duplicate tiles.
		abs.removeAllViews();

		// 从上到下依次建立9个选项
		creatItem1();
		// Each call adds at most one tile; a method with no tile for the current flags returns
		// without adding.
		creatItem2();
		creatItem3();
		creatItem4();
		creatItem5();
		creatItem6();
		creatItem7();
		creatItem8();
		creatItem9();
	}

	// 列1 行1 商户
	private void creatItem1() {
		// Left column x is always one gap; the top row starts one gap down.
		int x = size;
		int y = size;
		int width = getBigItemWidth();
		int height = getBigItemHeight();
		setItemLocation(shop, 0x1, "商户", "#F58074", -1,
				R.drawable.ic_home_big_shop_default, x, y, width, height);
	}

	// 列1 行2 美食/团购
	private void creatItem2() {
		if (isFood && isMovie) {// 美食
			int x = size;
			// Second left slot, below the first big tile and two gaps: 16 + 348 = 364 at width
			// 720.
			int y = size * 2 + getBigItemHeight();
			int width = getSmallItemWidth();
			int height = getSmallItemHeight();
			setItemLocation(food, -0x1, "美食", "#FCA514", -1,
					R.drawable.ic_home_small_food_default, x, y, width, height);
			return;
		}
		if (isFood && !isMovie) {// 美食
			int x = size;
			int y = size * 2 + getBigItemHeight();
			int width = getSmallItemWidth();
			int height = getSmallItemHeight();
			setItemLocation(food, -0x1, "美食", "#FCA514", -1,
					R.drawable.ic_home_small_food_default, x, y, width, height);
			return;
		}
		if (!isFood && isMovie) {// 团购
			int x = size;
			// Without food, customers takes the second slot as a big tile instead.
			int y = size * 2 + getBigItemHeight();
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(customers, 0x1, "团购", "#73A5F7",
					R.drawable.ic_home_new_default,
					R.drawable.ic_home_big_customers, x, y, width, height);
			return;
		}
		if (!isFood && !isMovie) {// 团购
			int x = size;
			int y = size * 2 + getBigItemHeight();
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(customers, 0x1, "团购", "#73A5F7",
					R.drawable.ic_home_new_default,
					R.drawable.ic_home_big_customers, x, y, width, height);
			return;
		}
	}

	// 列1 行3 团购/停车场
	private void creatItem3() {
		if (isFood && isMovie) {// 团购
			int x = size;
			// Third left slot, below a big and a small tile with three gaps: 24 + 348 + 170 = 542
			// at width 720.
			int y = size * 3 + getBigItemHeight() + getSmallItemHeight();
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(customers, 0x1, "团购", "#73A5F7",
					R.drawable.ic_home_new_default,
					R.drawable.ic_home_big_customers, x, y, width, height);
			return;
		}
		if (isFood && !isMovie) {// 团购
			int x = size;
			int y = size * 3 + getBigItemHeight() + getSmallItemHeight();
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(customers, 0x1, "团购", "#73A5F7",
					R.drawable.ic_home_new_default,
					R.drawable.ic_home_big_customers, x, y, width, height);
			return;
		}
		if (!isFood && isMovie) {// 停车场
			int x = size;
			// Without food the slot sits below two big tiles: 24 + 696 = 720 at width 720.
			int y = size * 3 + getBigItemHeight() * 2;
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(park, 0x1, "停车场", "#98C283", -1,
					R.drawable.ic_home_big_park_default, x, y, width, height);
			return;
		}
		if (!isFood && !isMovie) {// 停车场
			int x = size;
			int y = size * 3 + getBigItemHeight() * 2;
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(park, 0x1, "停车场", "#98C283", -1,
					R.drawable.ic_home_big_park_default, x, y, width, height);
			return;
		}
	}

	// 列1 行4 停车场/会员卡
	private void creatItem4() {
		if (isFood && isMovie) {// 停车场
			int x = size;
			// Fourth left slot, below two big tiles and one small tile.
			int y = size * 4 + getBigItemHeight() * 2 + getSmallItemHeight();
			int width = getSmallItemWidth();
			// Park and vip split one big tile's height: each is (348 - 8) / 2 = 170, and 170 + 8 +
			// 170 = 348.
			int height = (getBigItemHeight() - size) / 2;
			setItemLocation(park, -0x1, "停车场", "#98C283", -1,
					R.drawable.ic_home_small_park_default, x, y, width, height);
			return;
		}
		if (isFood && !isMovie) {// 停车场
			int x = size;
			int y = size * 4 + getBigItemHeight() * 2 + getSmallItemHeight();
			int width = getSmallItemWidth();
			int height = getSmallItemHeight();
			setItemLocation(park, -0x1, "停车场", "#98C283", -1,
					R.drawable.ic_home_small_park_default, x, y, width, height);
			return;
		}
		if (!isFood && isMovie) {// 会员卡
			int x = size;
			// With movie but no food, vip sits under three big tiles.
			int y = size * 4 + getBigItemHeight() * 3;
			int width = getSmallItemWidth();
			int height = getSmallItemHeight();
			System.out.println("会员卡：" + height);
			setItemLocation(vip, -0x1, "会员卡", "#7AC55F", -1,
					R.drawable.ic_home_small_vip_default, x, y, width, height);
			return;
		}
		// The three-big-tile layout has nothing in the fourth left slot.
		if (!isFood && !isMovie) {

			return;
		}
	}

	// 列1 行5 会员卡
	private void creatItem5() {
		if (isFood && isMovie) {// 会员卡
			int x = size;
			// Stacked one gap below the half-height park tile from creatItem4.
			int y = size * 5 + getBigItemHeight() * 2 + getSmallItemHeight()
					+ (getBigItemHeight() - size) / 2;
			int width = getSmallItemWidth();
			int height = (getBigItemHeight() - size) / 2;
			setItemLocation(vip, -0x1, "会员卡", "#7AC55F", -1,
					R.drawable.ic_home_small_vip_default, x, y, width, height);
			return;
		}
		// Only the both-flags layout fills a fifth left slot.
		if (isFood && !isMovie) {

			return;
		}
		if (!isFood && isMovie) {

			return;
		}
		if (!isFood && !isMovie) {

			return;
		}
	}

	// 列2 行1 活动
	private void creatItem6() {
		// Right column x measured from the right edge: 720 - 8 - 348 = 364, equal to gap + big +
		// gap from the left.
		int x = Common.getWidth(context) - size - getSmallItemWidth();
		int y = size;
		int width = getSmallItemWidth();
		int height = getSmallItemHeight();
		setItemLocation(acvtivities, -0x1, "商场活动", "#FFA06B", -1,
				R.drawable.ic_home_small_activities_default, x, y, width,
				height);
	}

	// 列2 行2 优惠促销
	private void creatItem7() {
		int x = Common.getWidth(context) - size - getSmallItemWidth();
		// Below the small activities tile: 16 + 170 = 186 at width 720.
		int y = size * 2 + getSmallItemHeight();
		int width = getBigItemWidth();
		int height = getBigItemHeight();
		setItemLocation(promotion, 1, "优惠促销", "#FF6A6A", -1,
				R.drawable.ic_home_big_promotion_default, x, y, width, height);
	}

	// 列2 行3 电影/地图导航
	private void creatItem8() {
		// Movie takes this slot whenever isMovie is set, whatever isFood is; otherwise navigation
		// does.
		if (isFood && isMovie) {// 电影
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			// Third right slot, below a small and a big tile: 24 + 170 + 348 = 542 at width 720,
			// level with the third left slot in the both-flags layout.
			int y = size * 3 + getSmallItemHeight() + getBigItemHeight();
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(movie, 1, "电影", "#7ED2EB", -1,
					R.drawable.ic_home_big_movie_default, x, y, width, height);
			return;
		}
		if (isFood && !isMovie) {
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			int y = size * 3 + getSmallItemHeight() + getBigItemHeight();
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(navigation, 1, "地图导航", "#C4D053", -1,
					R.drawable.ic_home_big_navigation_default, x, y, width,
					height);
			return;
		}
		if (!isFood && isMovie) {
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			int y = size * 3 + getSmallItemHeight() + getBigItemHeight();
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(movie, 1, "电影", "#7ED2EB", -1,
					R.drawable.ic_home_big_movie_default, x, y, width, height);
			return;
		}
		if (!isFood && !isMovie) {
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			int y = size * 3 + getSmallItemHeight() + getBigItemHeight();
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(navigation, 1, "地图导航", "#C4D053", -1,
					R.drawable.ic_home_big_navigation_default, x, y, width,
					height);
			return;
		}
	}

	// 列2 行4 地图导航/会员卡
	private void creatItem9() {
		// With movie, navigation moves down to this fourth slot as a big tile; without movie, vip
		// takes it as a small tile.
		if (isFood && isMovie) {// 地图导航
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			// 32 + 696 + 170 = 898 at width 720.
			int y = size * 4 + getBigItemHeight() * 2 + getSmallItemHeight();
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(navigation, 1, "地图导航", "#C4D053", -1,
					R.drawable.ic_home_big_navigation_default, x, y, width,
					height);
			return;
		}
		if (isFood && !isMovie) {
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			int y = size * 4 + getBigItemHeight() * 2 + getSmallItemHeight();
			int width = getSmallItemWidth();
			int height = getSmallItemHeight();
			setItemLocation(vip, -0x1, "会员卡", "#7AC55F", -1,
					R.drawable.ic_home_small_vip_default, x, y, width, height);
			return;
		}
		if (!isFood && isMovie) {
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			int y = size * 4 + getBigItemHeight() * 2 + getSmallItemHeight();
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(navigation, 1, "地图导航", "#C4D053", -1,
					R.drawable.ic_home_big_navigation_default, x, y, width,
					height);
			return;
		}
		if (!isFood && !isMovie) {
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			int y = size * 4 + getBigItemHeight() * 2 + getSmallItemHeight();
			int width = getSmallItemWidth();
			int height = getSmallItemHeight();
			setItemLocation(vip, -0x1, "会员卡", "#7AC55F", -1,
					R.drawable.ic_home_small_vip_default, x, y, width, height);
			return;
		}
	}

	// 列2 行5 地图导航
	private void creatItem10() {
		if (isFood && isMovie) {// 地图导航
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			// Fifth right slot, below two small and two big tiles with five gaps.
			int y = size * 5 + getSmallItemHeight() * 2 + getBigItemHeight()
					* 2;
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(navigation, 1, "地图导航", "#C4D053", -1,
					R.drawable.ic_home_big_navigation_default, x, y, width,
					height);
			return;
		}
		if (isFood && !isMovie) {
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			int y = size * 5 + getSmallItemHeight() * 2 + getBigItemHeight()
					* 2;
			int width = getSmallItemWidth();
			int height = getSmallItemHeight();
			setItemLocation(navigation, -0x1, "地图导航", "#C4D053", -1,
					R.drawable.ic_home_big_navigation_default, x, y, width,
					height);
			return;
		}
		if (!isFood && isMovie) {
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			int y = size * 5 + getSmallItemHeight() * 2 + getBigItemHeight()
					* 2;
			int width = getSmallItemWidth();
			int height = getSmallItemHeight();
			setItemLocation(navigation, -0x1, "地图导航", "#C4D053", -1,
					R.drawable.ic_home_big_navigation_default, x, y, width,
					height);
			return;
		}
		if (!isFood && !isMovie) {
			int x = Common.getWidth(context) - size - getSmallItemWidth();
			int y = size * 5 + getSmallItemHeight() * 2 + getBigItemHeight()
					* 2;
			int width = getBigItemWidth();
			int height = getBigItemHeight();
			setItemLocation(navigation, 1, "地图导航", "#C4D053", -1,
					R.drawable.ic_home_big_navigation_default, x, y, width,
					height);
			return;
		}
	}

	/** 设置item的显示形体 */
	private void setItemLocation(int itemId, int tag, String strText,
			String bgColor, int textRightImg, int resId, int x, int y,
			int width, int height) {
		View view = null;
		// tag picks the layout, 1 for big and -1 for small; any other value leaves view null and
		// setId throws NullPointerException.
		if (tag == 1) {
			view = LayoutInflater.from(context).inflate(R.layout.home_big_item,
					null);
		} else if (tag == -0x1) {
			view = LayoutInflater.from(context).inflate(
					R.layout.home_small_item, null);
		}
		// The id is the tile constant, which the click listener reads back.
		view.setId(itemId);
		TextView text = (TextView) view.findViewById(R.id.item_text);
		ImageView img = (ImageView) view.findViewById(R.id.item_img);
		text.setText(strText);
		// -1 means no icon beside the label; in this class only the customers tile passes one.
		if (textRightImg != -1) {
			text.setCompoundDrawablePadding(5);
			Drawable drawable = context.getResources()
					.getDrawable(textRightImg);
			// setCompoundDrawables draws with the bounds already on the drawable, so they are set
			// to its intrinsic size first.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			text.setCompoundDrawables(null, null, drawable, null);
		}
		img.setImageResource(resId);
		// parseColor accepts the #RRGGBB strings passed here; an unparsable string would throw
		// IllegalArgumentException.
		view.setBackgroundColor(Color.parseColor(bgColor));
		// Absolute position and size in pixels within abs.
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(width, height, x, y);
		view.setLayoutParams(lp);
		view.setOnClickListener(clickListener);
		abs.addView(view);

	}

	/** 获取大的Item的宽 */
	private int getBigItemWidth() {
		// Two columns share the width left after three gaps (left, middle, right): (720 - 24) / 2
		// = 348 at width 720.
		return (Common.getWidth(context) - (size * 2 + size)) / 2;
	}

	/** 获取大的Item的高 */
	private int getBigItemHeight() {
		// Big tiles are square.
		return getBigItemWidth();
	}

	/** 获取小的Item的宽 */
	private int getSmallItemWidth() {
		// Small tiles are as wide as big ones, so both fit the same column width.
		return getBigItemWidth();
	}

	/** 获取小的Item的高 */
	private int getSmallItemHeight() {
		// Small tiles are half height less half a gap: 348 / 2 - 4 = 170. At width 320 with gap 4
		// it is 154 / 2 - 2 = 75.
		return getSmallItemWidth() / 2 - size / 2;
	}

}
