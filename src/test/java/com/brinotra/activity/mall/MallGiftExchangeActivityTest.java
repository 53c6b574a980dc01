package com.brinotra.activity.mall;

import android.view.View;
import android.widget.ListView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Gift exchange from the membership hub: points buy gifts, the exchange is shown and listed, too few points refuse. */
@RunWith(RobolectricTestRunner.class)
public class MallGiftExchangeActivityTest {

	@Rule
	public final StubServer server = new StubServer();

	/** Presses the exchange button of the gift in row (after the header) and confirms. */
	private static void exchange(ListView list, int row) {
		list.getChildAt(row).findViewById(R.id.btnexchange).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
	}

	@Test
	public void giftsAreExchangedForEnoughPointsOnly() throws Exception {
		MallVipcardActivity hub = MallVipcardActivityTest.hub("1");
		hub.findViewById(R.id.giftexchange).performClick();
		MallGiftExchangeActivity gifts = Screens.next(hub);
		ListView list = (ListView) gifts.findViewById(R.id.giftexchange_list);
		Looping.until(() -> list.getAdapter().getCount() == 12);
		// The catalogue is one full page: the empty second page keeps it shown.
		Screens.scrollToEnd(list);
		View footer = list.getAdapter().getView(11, null, list);
		Looping.until(() -> footer.findViewById(R.id.listview_footer_nomoredata).getVisibility() == View.VISIBLE);
		assertEquals(2, server.count("/gift/getlist"));
		assertEquals(View.GONE, gifts.findViewById(R.id.loadingpage).getVisibility());

		// 500 points: the 800-point cup is refused on the phone, the 300-point coffee is exchanged.
		exchange(list, 2);
		assertEquals("抱歉，您的积分不足！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(gifts).getNextStartedActivity());
		exchange(list, 1);
		Looping.until(() -> shadowOf(gifts).peekNextStartedActivity() != null);
		assertEquals("恭喜你，兑换成功！", ShadowToast.getTextOfLatestToast());
		JSONObject card = server.data.getJSONArray("mallCards").getJSONObject(0);
		assertEquals(200, card.getInt("b"));
		MallExchangeDetailsActivity details = Screens.next(gifts);
		Looping.until(() -> texts(details.findViewById(R.id.exchange_name)).equals("星巴克中杯咖啡券|"));
		assertEquals("消耗积分：300|", texts(details.findViewById(R.id.exchange_score)));

		// The server refuses when its points are fewer than the phone believes.
		card.put("b", 50);
		ShadowToast.reset();
		exchange(list, 3);
		Looping.until(() -> "抱歉，您的积分不足！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(50, card.getInt("b"));

		gifts.findViewById(R.id.new_share).performClick();
		MallMyGiftExchangeActivity mine = Screens.next(gifts);
		ListView exchanges = (ListView) mine.findViewById(R.id.mygiftexchange_list);
		Looping.until(() -> texts(exchanges).startsWith("星巴克中杯咖啡券|"));
		exchanges.performItemClick(exchanges.getChildAt(0), 0, 0);
		assertEquals(1, shadowOf(mine).getNextStartedActivity().getIntExtra("peid", 0));
	}
}
