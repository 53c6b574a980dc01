/*
 * Each parse builds a new SVGParser and walks the pull-parser events, calling start for every
 * opening tag and end for every closing one. Three kinds of state share the walk: styles holds one
 * inherited fill/stroke/width entry per open element, groups holds the open named groups with
 * their own recording canvases, and defsDepth/roadsDepth remember where defs and roads began. draw
 * sends each shape to the main picture, the area picture and every open group; closing a group
 * stores its picture in MapView.AreaPictures.
 */
package com.brinotra.svg;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Xml;

import com.brinotra.widget.MapView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the floor-plan subset of SVG: an {@code <svg>} whose viewBox (or width/height) starts at
 * 0,0 and gives the map size; {@code <rect>}, {@code <polygon>} and {@code <path>} (M, L, H, V, Z,
 * absolute or relative) shapes with fill, stroke and stroke-width as attributes or style,
 * inherited from {@code <g>}; {@code <line>}s drawn as strokes. Transforms, curves and text are
 * not read.
 * <ul>
 * <li>A shape with an id is an area: {@code id} is its map area id, {@code type} its type
 * (merchant, elevator, escalator, stair, toilet, ...).</li>
 * <li>The {@code <line>}s of {@code <g id="roads">} are the road graph (two-way unless
 * {@code oneway="1"}); they are not drawn.</li>
 * <li>Every other {@code <g id="X">} is also recorded on its own as MapView.AreaPictures[X]; this
 * is how the area icon file gives its icons (X = type, X_h = highlighted, drawn around 0,0).
 * Content inside {@code <defs>} is recorded only there.</li>
 * </ul>
 */
public class SVGParser {
	/**
	 * A token is one letter or one number with optional sign, fraction and exponent, so
	 * "M10-5.5L3e2,4" gives M, 10, -5.5, L, 3e2, 4; a minus sign also separates numbers.
	 */
	private static final Pattern TOKEN = Pattern.compile("[A-Za-z]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

	private SVG svg = new SVG();
	private Canvas canvas, areaCanvas;
	private int width, height;
	// fill, stroke, stroke-width per open element
	private ArrayList<String[]> styles = new ArrayList<String[]>();
	/**
	 * depth is the styles size when the group opened; end closes the group when that depth ends.
	 */
	private ArrayList<Object[]> groups = new ArrayList<Object[]>(); // {id, Picture, Canvas, depth}
	/**
	 * 0 means outside; otherwise the depth of the outermost defs or of the roads group.
	 */
	private int defsDepth = 0, roadsDepth = 0;

	public static SVG getSVGFromString(String text) throws SVGParseException {
		return parse(new StringReader(text));
	}

	public static SVG getSVGFromInputStream(InputStream in) throws SVGParseException {
		try {
			return parse(new InputStreamReader(in, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new SVGParseException(e);
		}
	}

	public static SVG getSVGFromResource(AssetManager assets, String assetName) throws SVGParseException {
		try {
			// The asset stream is closed after parsing, whether it succeeds or throws.
			InputStream in = assets.open(assetName);
			try {
				return getSVGFromInputStream(in);
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {
			throw new SVGParseException(e);
		}
	}

	private static SVG parse(Reader reader) {
		try {
			XmlPullParser xp = Xml.newPullParser();
			xp.setInput(reader);
			return new SVGParser().read(xp);
		} catch (SVGParseException e) {
			// SVGParseException passes through as is; XML errors and bad numbers are wrapped into
			// one.
			throw e;
		} catch (Exception e) {
			throw new SVGParseException(e);
		}
	}

	private SVG read(XmlPullParser xp) throws Exception {
		for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
			if (ev == XmlPullParser.START_TAG)
				start(xp);
			else if (ev == XmlPullParser.END_TAG)
				end();
		}
		// Without an <svg> element no canvas was made, so there is nothing to return.
		if (canvas == null)
			throw new SVGParseException("no <svg> element");
		svg.picture.endRecording();
		svg.areaPicture.endRecording();
		return svg;
	}

	private void start(XmlPullParser xp) {
		String tag = xp.getName();
		// The root starts from SVG's defaults: black fill, no stroke, width 1.
		String[] parent = styles.isEmpty() ? new String[] {"#000000", "none", "1"} : styles.get(styles.size() - 1);
		String[] style = parent.clone();
		String[] names = {"fill", "stroke", "stroke-width"};
		for (int i = 0; i < 3; i++)
			if (attr(xp, names[i]) != null)
				style[i] = attr(xp, names[i]);
		// style is read after the attributes and wins: fill="red" style="fill:blue" gives blue;
		// declarations without exactly one ':' are ignored.
		if (attr(xp, "style") != null)
			for (String decl : attr(xp, "style").split(";")) {
				String[] kv = decl.split(":");
				for (int i = 0; i < 3 && kv.length == 2; i++)
					if (kv[0].trim().equals(names[i]))
						style[i] = kv[1].trim();
			}
		// Pushed for every element, even shapes that return early, so end can always pop one
		// entry.
		styles.add(style);
		int depth = styles.size();
		String id = attr(xp, "id");

		// Only the first <svg> sets the map size; a nested one just acts as a container.
		if (tag.equals("svg") && canvas == null) {
			String vb = attr(xp, "viewBox");
			if (vb != null) {
				// The viewBox origin is ignored: "0 0 800.5 600" gives 801 x 600.
				String[] v = vb.trim().split("[\\s,]+");
				width = (int) Math.ceil(num(v[2]));
				height = (int) Math.ceil(num(v[3]));
			} else {
				width = (int) Math.ceil(num(attr(xp, "width")));
				height = (int) Math.ceil(num(attr(xp, "height")));
			}
			svg.bounds = new RectF(0, 0, width, height);
			svg.picture = new Picture();
			canvas = svg.picture.beginRecording(width, height);
			svg.areaPicture = new Picture();
			areaCanvas = svg.areaPicture.beginRecording(width, height);
		} else if (canvas == null) {
			throw new SVGParseException("<" + tag + "> outside <svg>");
		} else if (tag.equals("defs")) {
			if (defsDepth == 0)
				defsDepth = depth;
		} else if (tag.equals("g") && id != null) {
			if (id.equals("roads")) {
				roadsDepth = depth;
			} else {
				Picture p = new Picture();
				groups.add(new Object[] {id, p, p.beginRecording(width, height), depth});
			}
		} else if (tag.equals("line")) {
			float x1 = num(attr(xp, "x1")), y1 = num(attr(xp, "y1")), x2 = num(attr(xp, "x2")), y2 = num(attr(xp, "y2"));
			if (roadsDepth > 0) {
				// Road lines are added to the graph and not drawn; the flag is false only when
				// oneway is exactly "1".
				svg.mapInfo.addRoad(x1, y1, x2, y2, !"1".equals(attr(xp, "oneway")));
			} else {
				Path path = new Path();
				path.moveTo(x1, y1);
				path.lineTo(x2, y2);
				// Other lines are stroked only, never filled, with the inherited stroke.
				draw(path, new String[] {"none", style[1], style[2]}, false);
			}
		} else if (tag.equals("rect") || tag.equals("polygon") || tag.equals("path")) {
			ArrayList<float[]> rings = new ArrayList<float[]>();
			if (tag.equals("rect")) {
				float x = num(attr(xp, "x")), y = num(attr(xp, "y"));
				float r = x + num(attr(xp, "width")), b = y + num(attr(xp, "height"));
				rings.add(new float[] {x, y, r, y, r, b, x, b});
			} else if (tag.equals("polygon")) {
				String[] v = attr(xp, "points").trim().split("[\\s,]+");
				// An odd count drops the last number: five numbers make a two-point ring.
				float[] ring = new float[v.length / 2 * 2];
				for (int i = 0; i < ring.length; i++)
					ring[i] = num(v[i]);
				rings.add(ring);
			} else {
				rings = parsePath(attr(xp, "d"));
			}
			// A path whose rings all have fewer than three points is neither drawn nor an area.
			if (rings.isEmpty())
				return;
			Path path = new Path();
			RectF bounds = null;
			for (float[] ring : rings) {
				for (int i = 0; i < ring.length; i += 2) {
					if (i == 0)
						path.moveTo(ring[0], ring[1]);
					else
						path.lineTo(ring[i], ring[i + 1]);
					// The bounds grow over every point of every ring, starting from the first
					// point.
					if (bounds == null)
						bounds = new RectF(ring[i], ring[i + 1], ring[i], ring[i + 1]);
					else
						bounds.union(ring[i], ring[i + 1]);
				}
				path.close();
			}
			// A shape with an id inside defs is not an area and reaches only the open group
			// canvases.
			boolean isArea = id != null && defsDepth == 0;
			draw(path, style, isArea);
			if (isArea) {
				SVG.Area area = new SVG.Area();
				area.ID = id;
				if (attr(xp, "type") != null)
					area.type = attr(xp, "type");
				area.path = path;
				area.rings = rings;
				area.bounds = bounds;
				svg.areas.add(area);
			}
		}
	}

	private void end() {
		int depth = styles.size();
		// An end tag whose depth equals the top group's depth is that group's own end, since its
		// children end deeper.
		if (!groups.isEmpty() && (Integer) groups.get(groups.size() - 1)[3] == depth) {
			Object[] g = groups.remove(groups.size() - 1);
			((Picture) g[1]).endRecording();
			MapView.AreaPictures.put(g[0], g[1]);
		}
		if (roadsDepth == depth)
			roadsDepth = 0;
		if (defsDepth == depth)
			defsDepth = 0;
		styles.remove(depth - 1);
	}

	private void draw(Path path, String[] style, boolean isArea) {
		// A colour that cannot be read acts like none for that part.
		Integer fill = color(style[0]), stroke = color(style[1]);
		Paint fillPaint = null, strokePaint = null;
		if (fill != null) {
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(fill);
		}
		if (stroke != null) {
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(stroke);
			strokePaint.setStrokeWidth(num(style[2]));
		}
		ArrayList<Canvas> targets = new ArrayList<Canvas>();
		// The main picture skips defs and roads content; open groups receive everything, which is
		// how defs content is recorded only in them.
		if (defsDepth == 0 && roadsDepth == 0)
			targets.add(canvas);
		if (isArea)
			targets.add(areaCanvas);
		for (Object[] g : groups)
			targets.add((Canvas) g[2]);
		for (Canvas c : targets) {
			// Fill first, then stroke, so the outline sits on top.
			if (fillPaint != null)
				c.drawPath(path, fillPaint);
			if (strokePaint != null)
				c.drawPath(path, strokePaint);
		}
	}

	/**
	 * Outline rings of a path made of M, L, H, V and Z commands; every ring is taken as closed.
	 */
	static ArrayList<float[]> parsePath(String d) {
		ArrayList<float[]> rings = new ArrayList<float[]>();
		ArrayList<String> t = new ArrayList<String>();
		Matcher m = TOKEN.matcher(d == null ? "" : d);
		while (m.find())
			t.add(m.group());
		ArrayList<Float> ring = new ArrayList<Float>();
		// Starting as 'M' makes numbers before any letter a moveto.
		char cmd = 'M';
		float x = 0, y = 0;
		int i = 0;
		while (i < t.size()) {
			String s = t.get(i);
			// A letter sets the command; numbers without a new letter repeat the last one.
			if (Character.isLetter(s.charAt(0))) {
				cmd = s.charAt(0);
				i++;
				// Z ends the ring and moves the current point back to its start, which relative
				// moves after it need.
				if (cmd == 'Z' || cmd == 'z') {
					if (!ring.isEmpty()) {
						x = ring.get(0);
						y = ring.get(1);
					}
					addRing(rings, ring);
					continue;
				}
			}
			if (i >= t.size())
				break;
			boolean rel = Character.isLowerCase(cmd);
			switch (Character.toUpperCase(cmd)) {
			case 'M':
				addRing(rings, ring);
				x = num(t.get(i)) + (rel ? x : 0);
				y = num(t.get(i + 1)) + (rel ? y : 0);
				i += 2;
				// Extra pairs after M are lines: "M0 0 10 0 10 10" gives one ring (0,0), (10,0),
				// (10,10).
				cmd = rel ? 'l' : 'L';
				break;
			case 'L':
				x = num(t.get(i)) + (rel ? x : 0);
				y = num(t.get(i + 1)) + (rel ? y : 0);
				i += 2;
				break;
			case 'H':
				x = num(t.get(i++)) + (rel ? x : 0);
				break;
			case 'V':
				y = num(t.get(i++)) + (rel ? y : 0);
				break;
			default:
				// Curves and arcs (C, Q, A and the like) end the whole parse with an error.
				throw new SVGParseException("unsupported path command " + cmd);
			}
			ring.add(x);
			ring.add(y);
		}
		addRing(rings, ring);
		return rings;
	}

	private static void addRing(ArrayList<float[]> rings, ArrayList<Float> ring) {
		// Fewer than three points (six numbers) cannot enclose anything and are dropped.
		if (ring.size() >= 6) {
			float[] r = new float[ring.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = ring.get(i);
			rings.add(r);
		}
		ring.clear();
	}

	private static String attr(XmlPullParser xp, String name) {
		return xp.getAttributeValue(null, name);
	}

	private static float num(String s) {
		// A missing attribute reads as 0; "12px" reads as 12, and any other unit throws.
		if (s == null)
			return 0;
		s = s.trim();
		if (s.endsWith("px"))
			s = s.substring(0, s.length() - 2);
		return Float.parseFloat(s);
	}

	/**
	 * #rgb, #rrggbb or a colour name; null for "none" or a value that is not a colour.
	 */
	private static Integer color(String s) {
		if (s == null || s.equals("none"))
			return null;
		// "#abc" is widened to "#aabbcc" before parsing.
		if (s.length() == 4 && s.charAt(0) == '#')
			s = new String(new char[] {'#', s.charAt(1), s.charAt(1), s.charAt(2), s.charAt(2), s.charAt(3), s.charAt(3)});
		try {
			return Color.parseColor(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
