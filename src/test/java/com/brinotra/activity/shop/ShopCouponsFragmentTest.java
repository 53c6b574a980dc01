/*
 * Tests the coupon list on the main screen's second tab for mall 2, which couponsTab opens and
 * waits on. From there it covers the coupon details screen, the category filter with
 * pull-to-refresh, and the coupon search that ends in PromotionListSearchActivity. Tests change
 * the stub server's data mid-test (a mall card's owner) and read it back (the user's coupon
 * array). A new details activity is then built from the same Intent to see what the app reads
 * after the change. The last test recreates the search result screen to check it keeps one
 * fragment and its results.
 */
package com.brinotra.activity.shop;

import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.search.PromotionListSearchActivity;
import com.brinotra.activity.search.SearchActivity;
import com.brinotra.activity.user.MyCouponsDetailsActivityV2;
import com.brinotra.stub.StubServer;
import com.brinotra.widget.pull.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promotion tab's coupons: filters, a coupon's details, taking it, and the coupon search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ShopCouponsFragmentTest {

	/**
	 * Tests read and change this server's data JSON directly, to set up cases and to check what
	 * the app's requests did.
	 */
	@Rule
	public final StubServer server = new StubServer();

	/** The promotion tab of mall 2 (no indoor fix to wait for), with its first page shown. */
	private View couponsTab(MainActivityV2 main) throws Exception {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		View page = main.findViewById(R.id.promotion);
		// This promotion title is in the first page the stub returns, so seeing it means the list
		// has loaded.
		Looping.until(() -> texts(page).contains("工作日午市套餐8折|"));
		return page;
	}

	@Test
	public void aCouponOpensAndTakingItMakesItTheUsersOnce() throws Exception {
		Screens.user("2");
		MainActivityV2 main = Screens.main();
		View page = couponsTab(main);
		ListView list = ((PullToRefreshListView) page.findViewById(R.id.list)).getRefreshableView();
		// A null view at position 0 opens the first coupon.
		list.performItemClick(null, 0, 0);
		ShopCouponsDetailsActivityV2 details = Screens.next(main);
		View shown = details.getWindow().getDecorView();
		Looping.until(() -> texts(shown).contains("外婆家(滨江购物中心)|"));
		// Members only: without the mall's card the coupon can't be taken; once the user holds it, it can.
		assertTrue(texts(shown), texts(shown).contains("只限会员领取|") && texts(shown).contains("有效期:2026/10/01~2027/03/31|"));
		// Makes the signed-in user, whose coupons sit under key 1001, the holder of this mall
		// card. Screens already open keep what they loaded, so the member screen is built afresh
		// from the same Intent.
		server.data.getJSONArray("mallCards").getJSONObject(1).put("u", "1001");
		ShopCouponsDetailsActivityV2 member = Robolectric.buildActivity(ShopCouponsDetailsActivityV2.class, details.getIntent()).setup().visible().get();
		Looping.until(() -> texts(member.getWindow().getDecorView()).contains("外婆家(滨江购物中心)|"));
		assertTrue(texts(member.getWindow().getDecorView()).contains("立即领取|"));

		// Taking the coupon is a server request, so the test waits for the screen the app starts
		// afterwards before reading the server's data.
		member.findViewById(R.id.join).performClick();
		JSONArray mine = server.data.getJSONObject("coupons").getJSONArray("1001");
		Looping.until(() -> shadowOf(member).peekNextStartedActivity() != null);
		// The taken coupon is appended as the user's third entry, for promotion 3.
		assertEquals(3, mine.getJSONObject(2).getInt("pid"));
		MyCouponsDetailsActivityV2 ticket = Screens.next(member);
		// The ticket screen opens with the new entry's id as "tid".
		assertEquals(mine.getJSONObject(2).getInt("id"), ticket.getIntent().getIntExtra("tid", 0));

		// A third screen for the same coupon now shows it as taken, with one taker and 49 left.
		ShopCouponsDetailsActivityV2 again = Robolectric.buildActivity(ShopCouponsDetailsActivityV2.class, details.getIntent()).setup().visible().get();
		Looping.until(() -> texts(again.getWindow().getDecorView()).contains("外婆家(滨江购物中心)|"));
		assertTrue(texts(again.getWindow().getDecorView()).contains("已领取|"));
		assertTrue(texts(again.getWindow().getDecorView()).contains("已有1人领取，还剩49张|"));
	}

	@Test
	public void aCategoryWithoutCouponsShowsNoDataAndTheSearchListsMatches() throws Exception {
		Screens.guest("2");
		MainActivityV2 main = Screens.main();
		View page = couponsTab(main);
		ListView panel = (ListView) page.findViewById(R.id.pop_list);
		// The click sits inside the condition, so it is repeated on each pass until the panel is
		// shown.
		Looping.until(() -> {
			page.findViewById(R.id.preferential_lin).performClick();
			return panel.isShown();
		});
		// The chosen category has no coupons in the stub, so the no-data view appears while the
		// header keeps the chosen name.
		ShopListActivityTest.pick(panel, "服饰鞋包");
		Looping.until(() -> page.findViewById(R.id.common_nodata).isShown());
		assertEquals("服饰鞋包", ((TextView) page.findViewById(R.id.preferential_txt)).getText().toString());
		// Pulled down again, the list reloads and the header closes though the page is empty.
		PullToRefreshListView pull = (PullToRefreshListView) page.findViewById(R.id.list);
		// setRefreshing shows the loading header at once. After the reload it returns to the
		// pull-down text, even though the page is still empty.
		pull.setRefreshing();
		assertTrue(texts(pull).contains("正在加载...|"));
		Looping.until(() -> texts(pull).contains("下拉刷新|"));

		page.findViewById(R.id.new_text).performClick();
		// The tab is a fragment inside the main screen, so the main activity is the one that
		// starts the search.
		SearchActivity search = Screens.next(main);
		((TextView) search.findViewById(R.id.new_edit)).setText("外婆");
		search.findViewById(R.id.search_right_text).performClick();
		PromotionListSearchActivity found = Screens.next(search);
		View results = found.findViewById(R.id.promotion);
		Looping.until(() -> texts(results).contains("工作日午市套餐8折|"));
		// Besides the match, the result page shows the query text.
		assertTrue(texts(results).contains("外婆|"));
	}

	@Test
	public void theCouponSearchStaysASearchWhenItsScreenIsMadeAfresh() throws Exception {
		Screens.guest("2");
		MainActivityV2 main = Screens.main();
		couponsTab(main).findViewById(R.id.new_text).performClick();
		SearchActivity search = Screens.next(main);
		((TextView) search.findViewById(R.id.new_edit)).setText("外婆");
		search.findViewById(R.id.search_right_text).performClick();
		// Built from the Intent the search screen started, rather than through Screens.next, so
		// the test keeps the controller it needs to recreate the screen.
		ActivityController<PromotionListSearchActivity> found = Robolectric
				.buildActivity(PromotionListSearchActivity.class, shadowOf(search).getNextStartedActivity()).setup().visible();
		// Turned, the screen is made afresh with the coupon list it saved.
		found.recreate();
		// After recreate, get returns the new instance, so views are looked up again.
		View results = found.get().findViewById(R.id.promotion);
		Looping.until(() -> texts(results).contains("工作日午市套餐8折|"));
		// The recreated screen must reuse its restored fragment, not add a second list.
		assertEquals(1, found.get().getSupportFragmentManager().getFragments().size());
		assertTrue(texts(results).contains("外婆|"));
		found.get().findViewById(R.id.new_back).performClick();
		// The back button finishes the screen.
		assertTrue(found.get().isFinishing());
	}
}
