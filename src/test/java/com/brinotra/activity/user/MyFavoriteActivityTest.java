/*
 * Walks the favourites screen opened from the user tab, using the coupon test's row helper,
 * against the StubServer rule. It opens on favourite malls, where a long press and a confirm
 * remove the mall from the stub's favouriteMalls list. The shop tab lists favourite brands;
 * tapping one opens that brand's shops, and a shop opens its details with its sid. Back on the
 * brand list, a long press and a confirm remove the brand from the first user's fav array and from
 * the list on screen.
 */
package com.brinotra.activity.user;

import android.app.Dialog;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.stub.StubServer;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The user tab's "我的收藏": the favourite malls and brands, a brand's shops, a shop's details, removing a favourite. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MyFavoriteActivityTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void aFavouriteBrandListsItsShopsAndALongPressRemovesIt() throws Exception {
		Screens.user("1");
		MainActivityV2 main = Screens.main();
		// The row helper selects the user tab and waits for the row to be built.
		MyCouponsActivityV2Test.row(main, R.id.my_fav_layout_v2).performClick();
		MyFavoriteActivity favourites = Screens.next(main);
		// It opens on the favourite malls; a long press removes one.
		Looping.until(() -> texts(favourites.mListView).contains("滨江购物中心|江南大道500号|"));
		// The listener is called directly at position 1 because a real long press cannot be
		// simulated here; it must open the confirm dialog.
		favourites.mListView.getOnItemLongClickListener().onItemLongClick(favourites.mListView, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		JSONArray malls = server.data.getJSONObject("favouriteMalls").getJSONArray("1001");
		// Removing the only favourite mall leaves user 1001's array on the server empty.
		Looping.until(() -> malls.length() == 0);
		favourites.findViewById(R.id.myfav_tab_shop).performClick();
		Looping.until(() -> texts(favourites.mListView).contains("星巴克|"));

		// Position 1 is the Starbucks brand, whose shop list opens next.
		favourites.mListView.performItemClick(null, 1, 1);
		MyFavoriteShopListActivity brand = Screens.next(favourites);
		Looping.until(() -> texts(brand.getWindow().getDecorView()).contains("1F 1F-101|"));
		android.widget.ListView shops = brand.findViewById(R.id.myfavoriteshoplist_list);
		shops.performItemClick(null, 1, 1);
		ShopDetailsActivity_v2 shop = Screens.next(brand);
		// The details screen receives the shop id as its sid extra, 101 here.
		assertEquals(101, shop.getIntent().getIntExtra("sid", 0));

		favourites.mListView.getOnItemLongClickListener().onItemLongClick(favourites.mListView, null, 1, 1);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("你确定要删除吗？|"));
		confirm.findViewById(R.id.ok).performClick();
		// The brand favourite lives in the first user's fav array, which must end empty while the
		// brand disappears from the list.
		JSONArray fav = server.data.getJSONArray("users").getJSONObject(0).getJSONArray("fav");
		Looping.until(() -> fav.length() == 0 && !texts(favourites.mListView).contains("星巴克|"));
	}
}
