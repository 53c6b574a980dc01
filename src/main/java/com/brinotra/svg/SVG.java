package com.brinotra.svg;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.brinotra.util.MapInfo;

import java.util.ArrayList;

/**
 * A parsed floor plan: the drawing in map units, its areas (shapes with an id) and the road graph.
 */
public class SVG {
	Picture picture;
	Picture areaPicture;
	RectF bounds;
	ArrayList<Area> areas = new ArrayList<Area>();
	MapInfo mapInfo = new MapInfo();

	public Picture getPicture() {
		return picture;
	}

	/**
	 * Only the area shapes, without decoration.
	 */
	public Picture getAreaPicture() {
		return areaPicture;
	}

	public ArrayList<Area> getAreas() {
		return areas;
	}

	public RectF getBounds() {
		return bounds;
	}

	public MapInfo getMapInfo() {
		return mapInfo;
	}

	/**
	 * Highlights exactly the areas whose id is given and clears all others.
	 */
	public void highlightAreaByID(String... ids) {
		for (Area a : areas)
			a.highlight = contains(ids, a.ID);
	}

	/**
	 * Highlights exactly the areas of the given types; {null} clears every highlight.
	 */
	public void highlightAreaByType(String... types) {
		for (Area a : areas)
			a.highlight = contains(types, a.type);
	}

	public void clearHighlights() {
		for (Area a : areas)
			a.highlight = false;
	}

	private static boolean contains(String[] values, String value) {
		if (values != null && value != null)
			for (String v : values)
				if (value.equals(v))
					return true;
		return false;
	}

	/**
	 * One closed shape of the plan. The outline is kept as vertex rings, so bounds and hit tests
	 * do not depend on Path.
	 */
	public static class Area {
		public String ID;
		public String bizId;
		public String name;
		public String type = "";
		public Path path;
		public boolean highlight;
		public Bitmap logo;
		ArrayList<float[]> rings = new ArrayList<float[]>();
		RectF bounds;

		public RectF bounds() {
			return bounds;
		}

		/**
		 * The box the name and icon are placed in: the bounds.
		 */
		public RectF textBox() {
			return bounds;
		}

		/**
		 * Even-odd test over all rings.
		 */
		public boolean ExactContains(PointF pt) {
			if (bounds == null || !bounds.contains(pt.x, pt.y))
				return false;
			boolean inside = false;
			for (float[] r : rings) {
				int n = r.length / 2;
				for (int i = 0, j = n - 1; i < n; j = i++) {
					float xi = r[2 * i], yi = r[2 * i + 1], xj = r[2 * j], yj = r[2 * j + 1];
					if ((yi > pt.y) != (yj > pt.y) && pt.x < (xj - xi) * (pt.y - yi) / (yj - yi) + xi)
						inside = !inside;
				}
			}
			return inside;
		}
	}
}
