/*
 * Stand-in for the indoor map server at the fixed IP (mapservice/api/buildings/{bid}, the floor plans and the area
 * icon file svg/common.xml) and for Mall/SupportNav. Buildings come from stubs/data/map.json, keyed by the mall's
 * "bid"; each floor's "svg" URL is served from the file of the same path under stubs/data/. A mall supports
 * navigation when its "nv" is 1.
 */
package com.brinotra.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.Iterator;

public class MapRoutes {

	public static void register(StubServer s) throws Exception {
		s.seed("/map.json");
		JSONObject buildings = s.data.getJSONObject("buildings");
		file(s, "/svg/common.xml");
		for (Iterator<String> ids = buildings.keys(); ids.hasNext();) {
			String bid = ids.next();
			s.route("/mapservice/api/buildings/" + bid, p -> s.data.getJSONObject("buildings").getJSONObject(bid));
			JSONArray floors = buildings.getJSONObject(bid).getJSONArray("floorList");
			for (int i = 0; i < floors.length(); i++) {
				file(s, new URL(floors.getJSONObject(i).getString("svg")).getPath());
			}
		}
		s.route("/mall/supportnav", p -> {
			JSONObject mall = s.mall(p.get("mid"));
			return mall == null ? StubServer.fail(1001, "未知的商场") : StubServer.ok().put("r", mall.optInt("nv"));
		});
	}

	/** Serves the data file at path. */
	private static void file(StubServer s, String path) {
		s.route(path, p -> StubServer.read(MapRoutes.class.getResourceAsStream(path)));
	}
}
