/*
 * Checks that the mall chosen from the home title becomes the app's mall, even when it is in
 * another city. The test taps the home title to open the mall list, switches city through the city
 * list under a faked location, and picks a mall there. It then checks that the choice is written
 * to LocalData and rebuilds the home tab. The StubServer rule serves the mall and city data.
 */
package com.brinotra.activity.mall;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.city.CityListActivity;
import com.brinotra.stub.StubServer;
import com.brinotra.util.LocalData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Choosing a mall from the home title, by city: the chosen mall becomes the app's mall. */
@RunWith(RobolectricTestRunner.class)
public class MallListActivityV2Test {

	@Rule
	public final StubServer server = new StubServer();

	/**
	 * Runs after every test, passed or failed, so a location set in one test does not carry into
	 * the next test's location lookups.
	 */
	@After
	public void noFix() {
		LocationClient.setTestLocation(null);
	}

	@Test
	public void aMallOfAnotherCityBecomesTheAppsMall() throws Exception {
		// The app data returned for the guest at mall 1 is kept so the city and mall id written
		// later by the screens can be read back.
		LocalData local = Screens.guest("1");
		MainActivityV2 main = Screens.main();
		View home = main.findViewById(R.id.main_home);
		TextView title = (TextView) home.findViewById(R.id.text);
		// Waiting for mall 1's name in the home title means the main screen has loaded before its
		// title button is tapped.
		Looping.until(() -> "中心广场购物中心".equals(title.getText().toString()));
		home.findViewById(R.id.new_text).performClick();

		MallListActivityV2 malls = Screens.next(main);
		ListView list = (ListView) malls.findViewById(R.id.list);
		Looping.until(() -> texts(list).contains("中心广场购物中心|世纪大道100号|"));
		assertFalse(texts(list).contains("滨江"));
		assertEquals("上海商场选择", ((TextView) malls.findViewById(R.id.text)).getText().toString());

		// The fake location must be set before the city list opens, because that screen's
		// current-city field is expected to show 杭州市.
		LocationClient.setTestLocation(new BDLocation(30.21, 120.21, "杭州市"));
		malls.findViewById(R.id.new_share).performClick();
		CityListActivity cities = Screens.next(malls);
		GridView grid = (GridView) cities.findViewById(R.id.grid);
		Looping.until(() -> texts(grid).equals("上海市|杭州市|") && texts(cities.findViewById(R.id.city)).contains("杭州市"));
		// Position 1 of the grid is 杭州市; picking it stores the city name without its 市 suffix.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("杭州", local.getCity());
		// Handing the city list's result back to the mall list makes it reload for the new city,
		// which the next wait checks.
		Screens.result(malls, cities);

		Looping.until(() -> texts(list).contains("滨江购物中心|江南大道500号|") && !texts(list).contains("中心广场"));
		// Row 0 is now 滨江购物中心; tapping it finishes the list, and its result, handed to main, makes
		// mall 2 the stored mall.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(malls.isFinishing());
		Screens.result(main, malls);
		// The home tab is built anew for the chosen mall.
		Looping.until(() -> texts(main.findViewById(R.id.main_home)).startsWith("滨江购物中心|"));
		assertEquals("2", local.getMid());
	}
}
