/*
 * Stand-in for the backend's parking endpoints: the mall's own car park (Mall/GetMallParkInfo), the car parks near the
 * user (Park/GetList, Park/Details), a car found by its plate (Park/GetMyCardLoc) and each user's parking records
 * (ParkLog/Add, GetList_V2, Details_V2, LeavePark). Seeded from stubs/data/parking.json ("mallParks" and "parks" and
 * "plates" by mall id, "parkLogs" by user id); the records change in place.
 */
package com.brinotra.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParkRoutes {

	public static void register(StubServer s) throws Exception {
		s.seed("/parking.json");
		s.route("/mall/getmallparkinfo", p -> {
			JSONObject mall = s.mall(p.get("mid"));
			JSONObject park = s.data.getJSONObject("mallParks").optJSONObject(String.valueOf(p.get("mid")));
			if (mall == null || park == null) {
				return StubServer.fail(2101, "商场不存在");
			}
			JSONObject log = parked(s, p, 1, p.get("mid"));
			return StubServer.ok().put("d", new JSONObject(park.toString()).put("n", mall.optString("n"))
					.put("nv", mall.optInt("nv")).put("plid", log == null ? 0 : log.getInt("id")));
		});
		// Nearest first, from the user's position, or from the mall when the user's is unknown (0, 0).
		s.route("/park/getlist", p -> {
			JSONObject mall = s.mall(p.get("mid"));
			JSONArray parks = s.data.getJSONObject("parks").optJSONArray(String.valueOf(p.get("mid")));
			double lat = p.get("lat") == null ? 0 : Double.parseDouble(p.get("lat"));
			double lng = p.get("lng") == null ? 0 : Double.parseDouble(p.get("lng"));
			if (lat == 0 && lng == 0 && mall != null) {
				lat = mall.optDouble("lat");
				lng = mall.optDouble("lng");
			}
			List<JSONObject> near = new ArrayList<JSONObject>();
			for (int i = 0; parks != null && i < parks.length(); i++) {
				JSONObject park = new JSONObject(parks.getJSONObject(i).toString());
				near.add(park.put("dis", distance(lat, lng, park.getDouble("lat"), park.getDouble("lng"))));
			}
			near.sort(Comparator.comparingInt(park -> park.optInt("dis")));
			return StubServer.ok().put("d", new JSONArray(near));
		});
		s.route("/park/details", p -> {
			JSONObject park = park(s, p.get("id"));
			if (park == null) {
				return StubServer.fail(3001, "找不到该停车场");
			}
			JSONObject log = parked(s, p, 2, p.get("id"));
			return StubServer.ok().put("d", park).put("plid", log == null ? 0 : log.getInt("id"));
		});
		s.route("/park/getmycardloc", p -> {
			JSONObject plates = s.data.getJSONObject("plates").optJSONObject(String.valueOf(p.get("mid")));
			String plate = p.get("cph") == null ? "" : p.get("cph").trim().toUpperCase();
			JSONObject car = plates == null ? null : plates.optJSONObject(plate);
			if (car == null) {
				return StubServer.fail(3002, "没有找到该车牌的停车记录");
			}
			return StubServer.ok().put("d", car);
		});
		s.route("/parklog/add", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1202, "");
			}
			JSONObject in = new JSONObject(p.get("d"));
			int type = in.optInt("Type");
			String desc = in.optString("Desc");
			String space = desc.substring(desc.indexOf('/') + 1);
			if (type == 1 && (space.isEmpty() || "null".equals(space))) {
				return StubServer.fail(3003, "请先在地图上选择车位");
			}
			JSONObject inner = in.optJSONObject("InnerLoc") == null ? new JSONObject() : in.optJSONObject("InnerLoc");
			JSONObject outer = in.optJSONObject("Location") == null ? new JSONObject() : in.optJSONObject("Location");
			JSONObject log = new JSONObject().put("t", type).put("n", in.optString("ParkName")).put("a", in.optString("Address"))
					.put("mid", in.optString("MallID")).put("pid", in.optInt("ParkID")).put("f", in.optString("FloorID"))
					.put("d", desc).put("p", in.optString("Photo")).put("x", inner.optDouble("X", 0))
					.put("y", inner.optDouble("Y", 0)).put("lat", outer.optDouble("latitude", 0))
					.put("lng", outer.optDouble("longitude", 0)).put("pt", in.optString("ParkTime")).put("lt", "");
			synchronized (s.data) {
				// A new record of the same place (the mall indoors, the car park outdoors) replaces a car still parked there.
				JSONObject old = parked(s, p, type, type == 1 ? log.getString("mid") : log.getString("pid"));
				JSONArray logs = logs(s, user);
				for (int i = 0; old != null && i < logs.length(); i++) {
					if (logs.getJSONObject(i) == old) {
						logs.remove(i);
					}
				}
				int id = 0;
				JSONObject all = s.data.getJSONObject("parkLogs");
				for (Iterator<String> users = all.keys(); users.hasNext();) {
					JSONArray some = all.getJSONArray(users.next());
					for (int i = 0; i < some.length(); i++) {
						id = Math.max(id, some.getJSONObject(i).getInt("id"));
					}
				}
				logs.put(log.put("id", id + 1));
			}
			return StubServer.ok().put("plid", log.getInt("id"));
		});
		s.route("/parklog/getlist_v2", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1202, "");
			}
			JSONArray logs = logs(s, user), newest = new JSONArray();
			for (int i = logs.length() - 1; i >= 0; i--) {
				newest.put(logs.get(i));
			}
			return StubServer.ok().put("d", newest);
		});
		s.route("/parklog/details_v2", p -> {
			JSONObject log = log(s, p);
			return log == null ? notFound(s, p) : StubServer.ok().put("d", log);
		});
		s.route("/parklog/leavepark", p -> {
			JSONObject log = log(s, p);
			if (log == null) {
				return notFound(s, p);
			}
			synchronized (s.data) {
				if (!log.optString("lt").isEmpty()) {
					return StubServer.fail(3005, "已经取过车了");
				}
				log.put("lt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			}
			return StubServer.ok();
		});
	}

	/** The answer for a record not found: the login error for a guest. */
	static JSONObject notFound(StubServer s, Map<String, String> p) throws Exception {
		return s.user(p) == null ? StubServer.fail(1202, "") : StubServer.fail(3004, "找不到该停车记录");
	}

	/** The user's records, oldest first (created empty for a user with none). */
	static JSONArray logs(StubServer s, JSONObject user) throws Exception {
		JSONObject all = s.data.getJSONObject("parkLogs");
		if (!all.has(user.getString("u"))) {
			all.put(user.getString("u"), new JSONArray());
		}
		return all.getJSONArray(user.getString("u"));
	}

	/** The logged-in user's record of id "plid", or null. */
	static JSONObject log(StubServer s, Map<String, String> p) throws Exception {
		JSONObject user = s.user(p);
		JSONArray logs = user == null ? new JSONArray() : logs(s, user);
		for (int i = 0; i < logs.length(); i++) {
			if (String.valueOf(logs.getJSONObject(i).getInt("id")).equals(p.get("plid"))) {
				return logs.getJSONObject(i);
			}
		}
		return null;
	}

	/** The logged-in user's car still parked indoors in mall place (type 1) or outdoors in car park place (type 2). */
	static JSONObject parked(StubServer s, Map<String, String> p, int type, String place) throws Exception {
		JSONObject user = s.user(p);
		JSONArray logs = user == null ? new JSONArray() : logs(s, user);
		for (int i = 0; i < logs.length(); i++) {
			JSONObject log = logs.getJSONObject(i);
			if (log.getInt("t") == type && log.optString("lt").isEmpty()
					&& log.optString(type == 1 ? "mid" : "pid").equals(place)) {
				return log;
			}
		}
		return null;
	}

	/** The car park with this id in any mall's list, or null. */
	static JSONObject park(StubServer s, String id) throws Exception {
		JSONObject all = s.data.getJSONObject("parks");
		for (Iterator<String> malls = all.keys(); malls.hasNext();) {
			JSONArray parks = all.getJSONArray(malls.next());
			for (int i = 0; i < parks.length(); i++) {
				if (String.valueOf(parks.getJSONObject(i).getInt("id")).equals(id)) {
					return parks.getJSONObject(i);
				}
			}
		}
		return null;
	}

	/** Metres between two points (equirectangular, fine at a city's scale). */
	static int distance(double lat1, double lng1, double lat2, double lng2) {
		double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return (int) Math.round(Math.sqrt(x * x + y * y) * 6371000);
	}
}
