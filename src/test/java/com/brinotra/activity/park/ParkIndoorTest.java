/*
 * Robolectric tests for saving a parking space on the indoor map and finding the car again.
 * openSave takes the car-park list to the save screen, then waits for floor B1 and for the map.
 * The first test taps a space and saves it. It then follows the parked car through the car's map,
 * the list's pick button, a second save attempt and the pick-up, and checks each step against the
 * user's parkLogs in the StubServer data. The second test saves with no space chosen.
 */
package com.brinotra.activity.park;

import android.content.Intent;
import android.graphics.PointF;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.R;
import com.brinotra.activity.user.MyParkingListActivityV2;
import com.brinotra.stub.StubServer;
import com.brinotra.widget.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parking place in the mall's car park, on the indoor map: saving it, the parked car, leaving. */
@RunWith(RobolectricTestRunner.class)
public class ParkIndoorTest {

	@Rule
	public final StubServer server = new StubServer();

	/** The save screen from the car-park list's 记住车位, its map showing the default parking floor B1. */
	private static ParkSaveMyIndoorLocActivity openSave(ParkListActivityV2 list) throws Exception {
		list.findViewById(R.id.park_list_btn_save).performClick();
		ParkSaveMyIndoorLocActivity save = Screens.next(list);
		// The buttons work before the floors have come.
		save.findViewById(R.id.btn_zoomin).performClick();
		save.findViewById(R.id.btn_loc).performClick();
		MapView map = (MapView) save.findViewById(R.id.mapView);
		// The floor name is waited for first, then map readiness, because tests go on to convert
		// map points into screen positions.
		ParkTest.until(save, "B1停车场|");
		Looping.until(map::isMapReady);
		return save;
	}

	@Test
	public void aSpaceChosenOnTheMapIsSavedAndTheCarShowsThereUntilPickedUp() throws Exception {
		Screens.user("1");
		ParkSaveMyIndoorLocActivity save = openSave(ParkTest.openList());
		MapView map = (MapView) save.findViewById(R.id.mapView);
		// The map point is converted to screen coordinates before the click, so the tap lands on
		// A12 at whatever zoom the map shows.
		map.setClickPOIonScreen(map.mapPoint2Screen(new PointF(240, 445))); // parking space A12
		ParkTest.until(save, "当前车位 B1/A12|");
		save.findViewById(R.id.btnsaveloc).performClick();
		Looping.until(() -> shadowOf(save).peekNextStartedActivity() != null);
		JSONArray logs = server.data.getJSONObject("parkLogs").getJSONArray("1001");
		// The newest log is the last entry in the array, because this user starts with one earlier
		// log.
		JSONObject log = logs.getJSONObject(logs.length() - 1);
		assertEquals("B1/A12", log.getString("d"));
		assertEquals("-1", log.getString("f"));
		assertEquals("中心广场购物中心", log.getString("n"));

		ParkIndoorMapActivity car = ParkTest.until(Screens.next(save), "B1/A12|停车时长：|0天0小时0分|");
		MapView carMap = (MapView) car.findViewById(R.id.mapView);
		// The car's map highlights area P12, the area of space A12.
		Looping.until(() -> carMap.isMapReady() && "P12|".equals(ParkTest.highlighted(carMap)));

		// On the car-park list the car is now parked: 取车 opens it on the map, and saving again asks first.
		ParkListActivityV2 list = ParkTest.openList();
		list.findViewById(R.id.park_list_btn_pick).performClick();
		Intent pick = shadowOf(list).getNextStartedActivity();
		assertEquals(ParkIndoorMapActivity.class.getName(), pick.getComponent().getClassName());
		// The pick intent carries the saved log's id as the plid extra.
		assertEquals(log.getInt("id"), pick.getIntExtra("plid", 0));
		// With a car already parked, saving again shows an overwrite warning instead of saving
		// straight away.
		openSave(list).findViewById(R.id.btnsaveloc).performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("点击确定将覆盖之前的停车记录。|"));

		car.findViewById(R.id.btn_getmycar).performClick();
		Looping.until(() -> shadowOf(car).peekNextStartedActivity() != null);
		Intent records = shadowOf(car).getNextStartedActivity();
		assertEquals(MyParkingListActivityV2.class.getName(), records.getComponent().getClassName());
		// The mask checks only that CLEAR_TOP is set, whatever other flags are present.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, records.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Picking the car up fills the log's lt field.
		assertFalse(log.getString("lt").isEmpty());
	}

	@Test
	public void savingWithoutAChosenSpaceIsRefused() throws Exception {
		Screens.user("1");
		ParkSaveMyIndoorLocActivity save = openSave(ParkTest.openList());
		save.findViewById(R.id.btnsaveloc).performClick();
		Looping.until(() -> "车位保存失败，请重试!".equals(ShadowToast.getTextOfLatestToast()));
		// The refused save adds no log, so the user's single earlier log is still the only one.
		assertEquals(1, server.data.getJSONObject("parkLogs").getJSONArray("1001").length());
	}
}
