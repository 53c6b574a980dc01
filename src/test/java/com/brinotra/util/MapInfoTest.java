/*
 * Robolectric tests of MapInfo's road graph. addRoad takes two end points and a flag; false makes
 * the road one-way from the first point to the second, as the third test shows. calcProjectedPoint
 * snaps a point to the nearest point on any road. calcRoute returns null when no legal path
 * exists, and otherwise gives a TotalDistance.
 */
package com.brinotra.util;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The road graph of a floor plan: where the position marker goes and which ways a route may take. */
@RunWith(RobolectricTestRunner.class)
public class MapInfoTest {

	@Test
	public void theMarkerSnapsToTheNearestPointOfTheRoads() {
		MapInfo roads = new MapInfo();
		roads.addRoad(60, 300, 940, 300, true);
		roads.addRoad(200, 230, 200, 300, true);
		// (300,320) drops straight onto the horizontal road at (300,300), and (180,250) moves
		// across to the vertical road at x=200. (0,310) lies past the left end and clamps to the
		// endpoint (60,300).
		assertEquals(new PointF(300, 300), roads.calcProjectedPoint(300, 320));
		assertEquals(new PointF(200, 250), roads.calcProjectedPoint(180, 250));
		assertEquals(new PointF(60, 300), roads.calcProjectedPoint(0, 310));
	}

	@Test
	public void aRoadLaidAcrossAVerticalOneJoinsIt() {
		MapInfo roads = new MapInfo();
		roads.addRoad(200, 100, 200, 500, true);
		roads.addRoad(0, 300, 400, 300, true);
		// The route runs 200 down to the crossing at (200,300) and then 200 left, which gives 400.
		// Such a route exists only if the crossing joins the two roads.
		assertEquals(400, roads.calcRoute(200, 100, 0, 300).TotalDistance, 0.01f);
	}

	@Test
	public void aOneWayRoadIsTakenOnlyItsWayAndLeavesTheRoadItLeavesTwoWay() {
		MapInfo roads = new MapInfo();
		roads.addRoad(0, 300, 400, 300, true);
		roads.addRoad(200, 300, 200, 100, false);
		// Going up the one-way road from (200,300) is allowed, and coming down it returns null.
		// The horizontal road still carries (400,300) to (0,300) directly, a distance of 400.
		assertNotNull(roads.calcRoute(0, 300, 200, 100));
		assertNull(roads.calcRoute(200, 100, 0, 300));
		assertEquals(400, roads.calcRoute(400, 300, 0, 300).TotalDistance, 0.01f);
	}

	@Test
	public void aRouteFromPartWayAlongAOneWayRoadDoesNotGoBackAgainstIt() {
		MapInfo roads = new MapInfo();
		roads.addRoad(0, 300, 400, 300, false);
		roads.addRoad(0, 300, 0, 100, true);
		// From (300,300) the only way to (0,200) leads left against the one-way road, so the
		// result is null. The reverse goes 100 down the two-way road to (0,300) and 300 right,
		// which gives 400.
		assertNull(roads.calcRoute(300, 300, 0, 200));
		assertEquals(400, roads.calcRoute(0, 200, 300, 300).TotalDistance, 0.01f);
	}
}
