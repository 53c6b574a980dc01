/*
 * Stand-in for the Wi-Fi location server (GarvoTroLocationService.svc at the fixed IP) and for the mall lookup by
 * building (mall/GetMallIDAndName). A device is located at the surveyed point of stubs/data/wifi-fingerprints.json
 * nearest to its scan in signal space; a scan that hears none of the surveyed access points is in no building
 * (Building 0), which no mall has.
 */
package com.brinotra.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class LocationRoutes {

	/** The level taken for an access point that one side of a comparison doesn't hear. */
	static final int MISSING = -100;

	public static void register(StubServer s) throws Exception {
		JSONArray points = new JSONObject(new Scanner(LocationRoutes.class.getResourceAsStream("/wifi-fingerprints.json"),
				"UTF-8").useDelimiter("\\A").next()).getJSONArray("points");
		// The last fix of each device (RequestDeviceId), for the request without scan data.
		Map<String, JSONObject> fixes = new HashMap<String, JSONObject>();
		s.route("/GarvoTroLocationService.svc/GetGarvoTroLocation", p -> {
			JSONObject request = new JSONObject(p.get("json"));
			JSONObject fix = nearest(points, request.optJSONArray("BssList"));
			fix.put("MacAddress", request.optString("RequestDeviceId"));
			synchronized (fixes) {
				fixes.put(request.optString("RequestDeviceId"), fix);
			}
			return fix;
		});
		s.route("/GarvoTroLocationService.svc/GetGarvoTroLocationFromAPSide", p -> {
			String device = new JSONObject(p.get("json")).optString("RequestDeviceId");
			synchronized (fixes) {
				return fixes.containsKey(device) ? fixes.get(device) : fix(0, 0, 0, 0).put("MacAddress", device);
			}
		});
		s.route("/mall/GetMallIDAndName", p -> {
			JSONArray malls = s.data.optJSONArray("malls");
			for (int i = 0; malls != null && i < malls.length(); i++) {
				JSONObject mall = malls.getJSONObject(i);
				if (mall.optString("bid").length() > 0 && mall.optString("bid").equals(p.get("bid"))) {
					return StubServer.ok().put("mid", mall.getInt("id")).put("mn", mall.optString("n"));
				}
			}
			return StubServer.fail(1301, "该位置不在任何商场");
		});
	}

	/**
	 * The point whose levels are nearest to the scan's (sum of squared differences over the access points either
	 * hears); points sharing no access point with the scan don't count.
	 */
	static JSONObject nearest(JSONArray points, JSONArray scan) throws Exception {
		Map<String, Integer> heard = levels(scan);
		JSONObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < points.length(); i++) {
			JSONObject point = points.getJSONObject(i);
			Map<String, Integer> surveyed = levels(point.getJSONArray("BssList"));
			Map<String, Integer> all = new HashMap<String, Integer>(surveyed);
			all.putAll(heard);
			if (all.size() == surveyed.size() + heard.size()) {
				continue;
			}
			double distance = 0;
			for (String bssid : all.keySet()) {
				int d = level(heard, bssid) - level(surveyed, bssid);
				distance += d * d;
			}
			if (distance < bestDistance) {
				bestDistance = distance;
				best = point;
			}
		}
		if (best == null) {
			return fix(0, 0, 0, 0);
		}
		return fix(best.getDouble("X"), best.getDouble("Y"), best.getInt("Floor"), best.getInt("Building"));
	}

	private static JSONObject fix(double x, double y, int floor, int building) throws Exception {
		return new JSONObject().put("X", x).put("Y", y).put("Floor", floor).put("Building", building);
	}

	private static Map<String, Integer> levels(JSONArray bssList) {
		Map<String, Integer> levels = new HashMap<String, Integer>();
		for (int i = 0; bssList != null && i < bssList.length(); i++) {
			levels.put(bssList.optJSONObject(i).optString("Bssid").toLowerCase(), bssList.optJSONObject(i).optInt("Rss"));
		}
		return levels;
	}

	private static int level(Map<String, Integer> levels, String bssid) {
		return levels.containsKey(bssid) ? levels.get(bssid) : MISSING;
	}
}
