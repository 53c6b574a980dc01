/*
 * Checks mall 1's shop list. open reaches it from the home tile and waits for its first page, and
 * pick selects a filter-panel row by its JSON text; both helpers are used by the other test
 * classes. The tests narrow the list by category and then floor, check that the map button carries
 * the chosen floor, sort by likes, and check the favourites filter's empty state and its way back
 * to all shops.
 */
package com.brinotra.activity.shop;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;
import com.brinotra.util.HomeUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop list from the home tab's "商户" tile: category, floor, sort and favourites filters. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ShopListActivityTest {

	@Rule
	public final StubServer server = new StubServer();

	/** Opens the shop list of mall 1 from its home tile, with its first page shown. */
	public static ShopListActivity open() throws Exception {
		MainActivityV2 main = Screens.main();
		Looping.until(() -> main.findViewById(HomeUtil.shop) != null);
		main.findViewById(HomeUtil.shop).performClick();
		ShopListActivity list = Screens.next(main);
		// If the wait fails, the window's texts and the list data are printed before the error is
		// rethrown.
		try { Looping.until(() -> texts(list.mList).contains("海底捞|")); } catch (Throwable e) { System.out.println("DBG "  + " " + texts(list.getWindow().getDecorView()) + " data=" + list.mData); throw e; }
		return list;
	}

	static void pick(ListView panel, String text) throws Exception {
		// Waits until the panel has an adapter and at least one laid-out row; before that
		// getChildAt gives null.
		Looping.until(() -> panel.getAdapter() != null && panel.getChildCount() > 0);
		for (int i = 0; i < panel.getAdapter().getCount(); i++) {
			// Matches the row whose item, as a string, holds the name in quotes. For example "1F"
			// picks the row whose value is exactly 1F, not one containing 1F-101.
			if (String.valueOf(panel.getAdapter().getItem(i)).contains("\"" + text + "\"")) {
				// getChildAt counts from the first visible row, so the position is shifted by
				// getFirstVisiblePosition.
				panel.performItemClick(panel.getChildAt(i - panel.getFirstVisiblePosition()), i, i);
				return;
			}
		}
		// Fails the test when no row holds the name.
		throw new AssertionError("no " + text);
	}

	@Test
	public void theShopTileListsTheShopsAndTheFiltersNarrowThem() throws Exception {
		Screens.user("1");
		ShopListActivity list = open();
		String shown = texts(list.mList);
		// Rows show the shop's floor and unit number together.
		assertTrue(shown, shown.contains("星巴克|") && shown.contains("耐克|") && shown.contains("1F 1F-101|"));

		list.findViewById(R.id.shoplist_btncategory).performClick();
		pick((ListView) list.findViewById(R.id.shopcategory), "服饰鞋包");
		// Waits for a shop outside the category to drop out, then checks that two clothing shops
		// remain.
		Looping.until(() -> !texts(list.mList).contains("星巴克|"));
		assertTrue(texts(list.mList).contains("优衣库|"));
		assertTrue(texts(list.mList).contains("耐克|"));

		list.findViewById(R.id.shoplist_searchfloorcon).performClick();
		pick((ListView) list.findViewById(R.id.shopfloor), "1F");
		// The floor filter applies on top of the category, removing the shop on the other floor.
		Looping.until(() -> !texts(list.mList).contains("耐克|"));
		assertTrue(texts(list.mList).contains("优衣库|"));

		list.findViewById(R.id.search_right).performClick();
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(ShopListMapActivity.class.getName(), map.getComponent().getClassName());
		// The map Intent carries floor code "0" for the chosen 1F.
		assertEquals("0", map.getStringExtra("floor"));
	}

	@Test
	public void theSortOrdersTheShopsAndFavouritesWithoutAMatchOfferAllShops() throws Exception {
		Screens.user("1");
		ShopListActivity list = open();
		((RadioGroup) list.findViewById(R.id.rdSequenceGroup)).check(R.id.sq_like_desc);
		// Sorting by likes descending puts the shop scored 9.5 first.
		Looping.until(() -> texts(list.mList).startsWith("9.5|海底捞|"));
		assertTrue(texts(list.mList).indexOf("星光影城|") < texts(list.mList).indexOf("优衣库|"));

		// User 1001's only favourite is 星巴克, which is no clothes shop.
		list.findViewById(R.id.shoplist_btncategory).performClick();
		pick((ListView) list.findViewById(R.id.shopcategory), "服饰鞋包");
		Looping.until(() -> !texts(list.mList).contains("海底捞|"));
		// The user's only favourite is outside the chosen category, so the favourites filter shows
		// the no-data view.
		list.findViewById(R.id.shoplist_btnFav_lin).performClick();
		View none = list.findViewById(R.id.star_no_data);
		Looping.until(none::isShown);
		// The "all" button leaves favourites and shows the category's shops again.
		list.findViewById(R.id.star_all).performClick();
		Looping.until(() -> texts(list.mList).contains("优衣库|") && !none.isShown());
	}
}
