package com.brinotra.activity.dining;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;
import com.brinotra.util.HomeUtil;
import com.brinotra.widget.pull.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

/** The food tile's restaurant list, queue numbers, table bookings and the menu cart (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class DiningTest {

	@Rule
	public final StubServer server = new StubServer();

	/** The restaurant list of mall 1, opened from the home tab's food tile; locating is cancelled. */
	private DiningSeatsListActivity restaurants() throws Exception {
		// The device hears no Wi-Fi access point here.
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setScanResults(new ArrayList<ScanResult>());
		Screens.user("1");
		MainActivityV2 main = Screens.main();
		Looping.until(() -> main.findViewById(HomeUtil.food) != null);
		main.findViewById(HomeUtil.food).performClick();
		DiningSeatsListActivity list = Screens.next(main);
		ShadowDialog.getLatestDialog().findViewById(R.id.exit_lin).performClick();
		return list;
	}

	/** Lets the app run until the rows show exactly these restaurants, in this order. */
	private static void lists(DiningSeatsListActivity list, String... names) throws Exception {
		View rows = list.findViewById(R.id.seats_list);
		Looping.until(() -> {
			String shown = texts(rows).replaceAll("[^|]*\\|", "$0").replaceAll("(?s).*?((小南国|海底捞)\\|)|.*", "$1");
			return shown.equals(String.join("|", names) + (names.length > 0 ? "|" : ""));
		});
	}

	/** Opens the pop-up behind header and picks its row at position; returns how many rows it had. */
	private static int pick(DiningSeatsListActivity list, int header, int position) {
		list.findViewById(header).performClick();
		ListView pop = (ListView) list.findViewById(R.id.pop_list);
		pop.performItemClick(pop.getAdapter().getView(position, null, pop), position, position);
		return pop.getAdapter().getCount();
	}

	@Test
	public void theFoodTileListsRestaurantsThatThePopUpsOrderAndNarrow() throws Exception {
		DiningSeatsListActivity list = restaurants();
		lists(list, "小南国", "海底捞");
		assertTrue(texts(list.findViewById(R.id.seats_list)).contains("人均:￥120|"));
		// The sort pop-up's last row orders restaurants with a member card first.
		assertEquals(8, pick(list, R.id.seats_sequence, 7));
		lists(list, "海底捞", "小南国");
		assertEquals("有会员卡的餐厅", ((android.widget.TextView) list.findViewById(R.id.seats_sequence_text)).getText().toString());
		// The filter pop-up's last row keeps those above 100 yuan a head; another keeps the ones with a member card.
		pick(list, R.id.seats_filter, 3);
		lists(list, "海底捞");
		assertEquals(7, pick(list, R.id.seats_filter, 6));
		lists(list, "海底捞", "小南国");
		pick(list, R.id.seats_cuisines, 1);
		lists(list, "小南国");
		// Pull to refresh shows the queue as it is now.
		server.data.getJSONObject("restaurants").getJSONObject("103").getJSONArray("seats").getJSONObject(0).put("called", 11);
		((PullToRefreshListView) list.findViewById(R.id.seats_list)).setRefreshing();
		Looping.until(() -> texts(list.findViewById(R.id.seats_list)).contains("A011|"));
	}
}
