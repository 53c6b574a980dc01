package com.brinotra.activity.park;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Car parks from the home tab's 停车场 tile: the list, a car park's details and its route. */
@RunWith(RobolectricTestRunner.class)
public class ParkTest {

	@Rule
	public final StubServer server = new StubServer();

	/** The car-park list, opened from the home tile of mall 1 once its parks have loaded. */
	static ParkListActivityV2 openList() throws Exception {
		MainActivityV2 main = Screens.main();
		Looping.until(() -> main.findViewById(R.id.fra).findViewById(HomeUtil.park) != null);
		main.findViewById(R.id.fra).findViewById(HomeUtil.park).performClick();
		ParkListActivityV2 list = Screens.next(main);
		ListView parks = (ListView) list.findViewById(R.id.park_list_list);
		Looping.until(() -> parks.getAdapter() != null && list.findViewById(R.id.park_list_mall).isShown());
		return list;
	}

	static <T extends Activity> T until(Activity screen, String text) throws Exception {
		View root = screen.getWindow().getDecorView();
		Looping.until(() -> texts(root).contains(text));
		@SuppressWarnings("unchecked")
		T t = (T) screen;
		return t;
	}

	@Test
	public void theListShowsTheMallParkAndNearbyParksAndAParkItsDetailsAndRoute() throws Exception {
		Screens.user("1");
		ParkListActivityV2 list = openList();
		until(list, "中心广场购物中心|剩余车位 86/320    5元/小时|B1停车场，入口在世纪大道一侧|");
		ListView parks = (ListView) list.findViewById(R.id.park_list_list);
		until(list, "世纪大道公共停车场|剩余 56/200 个车位    世纪大道88号|东方路路边停车位|");
		parks.performItemClick(parks.getChildAt(0), 0, 0);

		ParkDetailsV2Activity details = until(Screens.next(list), "世纪大道公共停车场|");
		String shown = texts(details.getWindow().getDecorView());
		assertTrue(shown, shown.contains("10元/小时|") && shown.contains("200个车位|") && shown.contains("世纪大道88号|")
				&& shown.contains("夜间22点后8元/小时封顶|"));
		assertFalse(details.findViewById(R.id.parkdetails_btn_pick).isEnabled());
		details.findViewById(R.id.parkdetails_address_layout).performClick();

		ParkNavActivity nav = until(Screens.next(details), "31.232");
		nav.findViewById(R.id.park_nav_go).performClick();
		Intent geo = shadowOf(nav).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertEquals("geo:31.232,121.514?q=31.232,121.514", geo.getDataString());
	}
}
