/*
 * Robolectric tests of SVGParser. The first parses a floor-plan resource and checks its bounds,
 * the areas with their IDs and types, point containment, road projection through getMapInfo, and
 * highlighting. The second parses inline SVG with a path that has a hole and a defs icon group
 * stored in MapView.AreaPictures. It also checks two inputs that must throw SVGParseException.
 */
package com.brinotra.svg;

import android.graphics.PointF;
import android.graphics.RectF;

import com.brinotra.widget.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Floor plans and the area icon file as the map server serves them. */
@RunWith(RobolectricTestRunner.class)
public class SVGParserTest {

	@Test
	public void aFloorPlanGivesItsSizeAreasAndRoads() {
		SVG svg = SVGParser.getSVGFromInputStream(getClass().getResourceAsStream("/svg/10_F0.svg"));
		assertEquals(new RectF(0, 0, 1000, 600), svg.getBounds());
		StringBuilder areas = new StringBuilder();
		// The joined string fixes the area order, and the later get(3), get(0) and get(6) calls
		// rely on it.
		for (SVG.Area a : svg.getAreas()) {
			areas.append(a.ID).append(':').append(a.type).append(' ');
		}
		assertEquals("A101:merchant A102:merchant A103:merchant A104:merchant E101:elevator S101:escalator T101:toilet "
				+ "ST101:stair ", areas.toString());
		SVG.Area cinema = svg.getAreas().get(3);
		// Area 3 (A104) spans 600..900 by 370..520, so (750,450) lies inside it and (750,300) lies
		// above it.
		assertEquals(new RectF(600, 370, 900, 520), cinema.bounds());
		assertTrue(cinema.ExactContains(new PointF(750, 450)));
		assertFalse(cinema.ExactContains(new PointF(750, 300)));
		// The plan's roads snap (722,200) two units across to (720,200).
		assertEquals(new PointF(720, 200), svg.getMapInfo().calcProjectedPoint(722, 200));

		// Highlighting by type marks the toilet at index 6. Highlighting by ID then clears it, so
		// a new highlight replaces the earlier one.
		svg.highlightAreaByType("toilet");
		assertTrue(svg.getAreas().get(6).highlight);
		svg.highlightAreaByID("A101");
		assertTrue(svg.getAreas().get(0).highlight);
		assertFalse(svg.getAreas().get(6).highlight);
	}

	@Test
	public void pathsMayHaveHolesAndIconsAreKeptByGroup() {
		// The path's second subpath cuts a 20-by-20 hole from (40,10) to (60,30). Bounds come from
		// the outer 100-by-50 rectangle, and (50,20) in the hole counts as outside.
		SVG svg = SVGParser.getSVGFromString("<svg width=\"100\" height=\"50\"><path id=\"P1\" type=\"merchant\" "
				+ "d=\"M0 0 h100 v50 h-100 z M40 10 l20 0 l0 20 l-20 0 z\"/><defs><g id=\"kiosk_h\"><rect x=\"-5\" y=\"-5\" "
				+ "width=\"10\" height=\"10\"/></g></defs></svg>");
		assertEquals(1, svg.getAreas().size());
		SVG.Area ring = svg.getAreas().get(0);
		assertEquals(new RectF(0, 0, 100, 50), ring.bounds());
		assertTrue(ring.ExactContains(new PointF(10, 10)));
		assertFalse(ring.ExactContains(new PointF(50, 20)));
		// The defs group is not counted as an area, since the size stays 1, but it is stored under
		// its id in the static AreaPictures map.
		assertTrue(MapView.AreaPictures.containsKey("kiosk_h"));

		// A root element other than svg throws. A path using the C (cubic) command throws as well.
		assertThrows(SVGParseException.class, () -> SVGParser.getSVGFromString("<g/>"));
		assertThrows(SVGParseException.class, () -> SVGParser.getSVGFromString(
				"<svg width=\"10\" height=\"10\"><path id=\"C\" d=\"M0 0 C1 1 2 2 3 3 z\"/></svg>"));
	}
}
