/*
 * Checks the card list screen reached from the main screen's fourth tab. The screen has a
 * mall-card and a shop-card container, each holding a list loaded page by page from the StubServer
 * data. The first test grows the server's mallCards and shopCards arrays with copies before
 * calling open(), so the first load already sees them. It then pages both lists by scrolling to
 * their ends and checks what a tapped card row starts. list() waits until a container's list is in
 * the hierarchy before handing it out.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.mall.MallVipcardActivity;
import com.brinotra.activity.shop.ShopVipCardActivity;
import com.brinotra.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** "我的" tab → 会员卡: the user's mall and shop cards page by page; a card opens its own screen. */
@RunWith(RobolectricTestRunner.class)
public class MyVipCardsActivity_v2Test {

	@Rule
	public final StubServer server = new StubServer();

	private static MyVipCardsActivity_v2 open() throws Exception {
		MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(3).performClick();
		// The row is tapped only once the tab's layout holds it.
		Looping.until(() -> main.findViewById(R.id.my_card_layout_v2) != null);
		main.findViewById(R.id.my_card_layout_v2).performClick();
		return Screens.next(main);
	}

	private static ListView list(MyVipCardsActivity_v2 cards, int container) throws Exception {
		View tab = cards.findViewById(container);
		// A container's list exists only after its layout is in place, so it is looked up after
		// the wait.
		Looping.until(() -> tab.findViewById(R.id.my_vipcards_list_v2) != null);
		return (ListView) tab.findViewById(R.id.my_vipcards_list_v2);
	}

	@Test
	public void mallAndShopCardsPageAndOpenTheirScreens() throws Exception {
		Screens.user("1");
		JSONArray mallCards = server.data.getJSONArray("mallCards");
		// The second mall card gets owner "1001".
		mallCards.getJSONObject(1).put("u", "1001");
		for (int i = 0; i < 9; i++) {
			// Each copy goes through toString and a new JSONObject, so every clone is a separate
			// object with its own cn, 10090000 to 10090008.
			mallCards.put(new JSONObject(mallCards.getJSONObject(0).toString()).put("cn", "1009000" + i));
		}
		JSONArray shopCards = server.data.getJSONArray("shopCards");
		for (int i = 0; i < 11; i++) {
			// Eleven shop-card clones, each set to sid 101 with cn 31000000 to 31000010.
			shopCards.put(new JSONObject(shopCards.getJSONObject(0).toString()).put("sid", 101).put("cn", "3100000" + i));
		}
		MyVipCardsActivity_v2 cards = open();
		ListView malls = list(cards, R.id.my_mallvipcard_content_v2);
		// Eleven mall cards: ten and the footer, then the second page's one.
		Looping.until(() -> malls.getAdapter().getCount() == 11);
		// Scrolling to the end requests page two, which brings the count from 11 to 12.
		Screens.scrollToEnd(malls);
		Looping.until(() -> malls.getAdapter().getCount() == 12);
		// Row 1 is card 20020001, and its tap starts the mall card screen with mid 2.
		assertEquals("20020001", ((JSONObject) malls.getAdapter().getItem(1)).getString("cn"));
		malls.performItemClick(malls.getChildAt(1), 1, 0);
		// The intent is only peeked here, so Screens.next can still take it.
		assertEquals(2, shadowOf(cards).peekNextStartedActivity().getIntExtra("mid", -1));
		MallVipcardActivity opened = Screens.next(cards);
		Looping.until(() -> texts(opened.findViewById(R.id.mall_vipcard_id)).equals("No.20020001|"));

		// text_old switches to the shop cards.
		cards.findViewById(R.id.text_old).performClick();
		ListView shops = list(cards, R.id.my_shopvipcard_content_v2);
		Looping.until(() -> shops.getAdapter().getCount() == 11);
		Screens.scrollToEnd(shops);
		// The shop list starts at 11 rows and reaches 13 after page two.
		Looping.until(() -> shops.getAdapter().getCount() == 13);
		Looping.until(() -> texts(shops).contains("优衣库|"));
		shops.performItemClick(shops.getChildAt(0), 0, 0);
		Intent shop = shadowOf(cards).getNextStartedActivity();
		assertEquals(ShopVipCardActivity.class.getName(), shop.getComponent().getClassName());
		// The first row is a card of sid 102, not one of the sid 101 clones.
		assertEquals(102, shop.getIntExtra("sid", 0));
	}

	@Test
	public void withoutCardsTheListSaysSo() throws Exception {
		Screens.user("1");
		// With the first mall card's owner blanked, the user has no mall card, so the empty text
		// shows.
		server.data.getJSONArray("mallCards").getJSONObject(0).put("u", "");
		MyVipCardsActivity_v2 cards = open();
		View tab = cards.findViewById(R.id.my_mallvipcard_content_v2);
		Looping.until(() -> texts(tab).contains("暂无会员卡数据|"));
	}
}
