/*
 * Checks that the filter, given ten Wi-Fi readings that share x 725 but differ in y, floor and
 * access point, returns a fix with x 725 whose floor, building and access-point address are the
 * newest reading's.
 */
package com.garvotro.api.filters;

import com.garvotro.api.entity.WPLocationEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedList;

import static org.junit.Assert.assertEquals;

/** The default filter of the Wi-Fi fixes (the application's location manager, its default options: 10 a window). */
@RunWith(RobolectricTestRunner.class)
public class GarvoTroJiaQuanFilterTest {

	@Test
	public void theFixTakesFloorBuildingAndAccessPointFromTheNewestReading() {
		LinkedList<WPLocationEntity> window = new LinkedList<WPLocationEntity>();
		for (int i = 0; i < 10; i++) {
			// Readings 0 to 6 say floor 0 and only 7 to 9 say -1, so expecting -1 rules out a
			// floor taken from most readings.
			WPLocationEntity reading = new WPLocationEntity(725, 300 + i, i < 7 ? 0 : -1, 10);
			reading.macAddress = "02:00:00:00:00:0" + i;
			window.add(reading);
		}
		WPLocationEntity fix = new GarvoTroJiaQuanFilter().onFilter(window);
		assertEquals(725, fix.x, 0.001);
		assertEquals(-1, fix.floor);
		assertEquals(10, fix.build);
		assertEquals("02:00:00:00:00:09", fix.macAddress);
	}
}
