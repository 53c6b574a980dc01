/*
 * Stand-in for the backend's dining endpoints: the restaurant list (cuisine, sort, filter, favourites, paging), queue
 * numbers (Ticket/*), table bookings (Book/*), dishes and saved menus (menu/*). Restaurants are the shared shops of
 * stubserver.json that have an entry in "restaurants" of stubs/data/dining.json (cuisine, badges, seat types with
 * their queue counters, business hours, rooms, dishes); the queue numbers, bookings and menus of each user are kept
 * in "diners" by user id and changed by the user's own requests.
 */
package com.brinotra.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Serves the dining endpoints by having register seed the dining data and then map each path to a
 * handler over the request parameters p. The handlers read restaurants from s.data "restaurants"
 * by shop id, and read each user's records through diner, which finds the logged-in user and
 * creates empty queue, booking and menu arrays under the user's "u" on first use. Queue numbers
 * come from take, which raises the seat type's "last" counter; that counter lives in the shared
 * restaurant data, so all users draw from one sequence. Waiting counts compare a number with the
 * seat's "called" counter. New tickets, bookings and menus get nextId, one more than the largest
 * id in that user's own array. Failures go out through StubServer.fail with a code and message,
 * and the booking and menu lists reuse StubServer.page and then move its "d" array to "ol" or
 * "ml".
 */
public class DiningRoutes {

	public static void register(StubServer s) throws Exception {
		s.seed("/dining.json");
		s.route("/mall/getdinningcategory_v2", p -> StubServer.ok().put("d", s.data.getJSONArray("diningCategories")));
		s.route("/book/getrestaurantlist", p -> StubServer.page(p, restaurants(s, p)));

		// ---- queue numbers ----
		s.route("/ticket/getsitinfoforqueue", p -> {
			JSONObject r = restaurant(s, p.get("sid"));
			if (r == null || !r.getBoolean("hq")) {
				return StubServer.fail(13110, "所排队商家不存在");
			}
			JSONArray d = new JSONArray();
			JSONArray seats = r.getJSONArray("seats");
			for (int i = 0; i < seats.length(); i++) {
				d.put(new JSONObject().put("st", seats.getJSONObject(i).get("st")).put("pc", seats.getJSONObject(i).get("pc")));
			}
			return StubServer.ok().put("d", d);
		});
		// The restaurant's own position and the distance (meters) within which a number may be taken.
		s.route("/ticket/checkdistance", p -> {
			JSONObject r = restaurant(s, p.get("sid"));
			if (r == null) {
				return StubServer.fail(13110, "所排队商家不存在").put("d", 0).put("lat", 0).put("lng", 0);
			}
			return StubServer.ok().put("d", r.getInt("d")).put("lat", r.getDouble("lat")).put("lng", r.getDouble("lng"));
		});
		s.route("/ticket/getticketbymobile", p -> {
			JSONObject diner = diner(s, p);
			JSONObject r = restaurant(s, p.get("sid"));
			if (diner == null) {
				return StubServer.fail(1205, "未找到授权信息，请重新登录");
			}
			if (empty(p.get("b"))) {
				return StubServer.fail(1101, "手机号不能为空");
			}
			if (r == null || !r.getBoolean("hq")) {
				return StubServer.fail(13110, "所排队商家不存在");
			}
			JSONObject seat = find(r.getJSONArray("seats"), "pc", p.get("pn"));
			if (seat == null) {
				return StubServer.fail(6106, "未找到对应的座位信息");
			}
			JSONArray queues = diner.getJSONArray("queues");
			for (int i = 0; i < queues.length(); i++) {
				JSONObject q = queues.getJSONObject(i);
				if (q.getString("sid").equals(p.get("sid")) && q.getInt("ts") == 1) {
					return StubServer.fail(13109, "已在此商家存在正在排队的票号");
				}
			}
			JSONObject ticket = new JSONObject().put("tid", nextId(queues, "tid")).put("sid", Integer.parseInt(p.get("sid")))
					.put("st", seat.get("st")).put("pc", seat.get("pc")).put("n", p.get("n")).put("b", p.get("b"));
			queues.put(take(ticket, seat));
			return StubServer.ok();
		});
		s.route("/ticket/getlist", p -> {
			JSONObject diner = diner(s, p);
			if (diner == null) {
				return StubServer.fail(1205, "未找到授权信息，请重新登录");
			}
			JSONArray d = new JSONArray();
			for (JSONObject q : newestFirst(diner.getJSONArray("queues"), "tid")) {
				JSONObject seat = seat(s, q);
				int called = seat == null ? 0 : seat.getInt("called");
				d.put(new JSONObject().put("sid", q.getInt("sid")).put("tid", q.getInt("tid")).put("sn", shopName(s, q))
						.put("mn", mallName(s, q)).put("pc", q.getInt("pc")).put("st", q.get("st")).put("td", q.get("td"))
						.put("ts", q.getInt("ts")).put("ct", called > 0 ? number(seat, called) : "null")
						.put("wc", Math.max(0, q.getInt("no") - called - 1)));
			}
			return StubServer.ok().put("d", d);
		});
		s.route("/ticket/cancel", p -> {
			JSONObject q = ticket(s, p);
			if (q == null) {
				return StubServer.fail(13108, "所取消的票不存在");
			}
			if (q.getInt("ts") != 1) {
				return StubServer.fail(13104, "未找到对应的号");
			}
			q.put("ts", -1);
			return StubServer.ok().put("s", -1);
		});
		// A missed number (ts 0) is taken again: the next number of its seat type.
		s.route("/ticket/getticketagain", p -> {
			JSONObject q = ticket(s, p);
			if (q == null) {
				return StubServer.fail(13104, "未找到对应的号");
			}
			JSONObject seat = seat(s, q);
			if (q.getInt("ts") != 0 || seat == null) {
				return StubServer.fail(13105, "只有当已过号时，才能重新领号");
			}
			take(q, seat);
			return StubServer.ok();
		});

		// ---- table bookings ----
		s.route("/book/getrestaurantbusinesshours", p -> {
			JSONObject r = restaurant(s, p.get("sid"));
			if (r == null) {
				return StubServer.fail(3101, "商户不存在");
			}
			JSONObject hours = r.getJSONObject("hours");
			return StubServer.ok().put("ib", r.getBoolean("hb") ? hours.get("ib") : "false").put("bl", hours.get("bl"))
					.put("bd", hours.get("bd"));
		});
		s.route("/services/getbookroomitem", p -> {
			JSONObject r = restaurant(s, p.get("sid"));
			return r == null ? StubServer.fail(3101, "商户不存在") : StubServer.ok().put("d", r.getJSONArray("rooms"));
		});
		s.route("/book/bookrestaurant", p -> {
			JSONObject diner = diner(s, p);
			JSONObject r = restaurant(s, p.get("sid"));
			if (diner == null) {
				return StubServer.fail(1205, "未找到授权信息，请重新登录");
			}
			if (empty(p.get("mb"))) {
				return StubServer.fail(1101, "手机号不能为空");
			}
			if (r == null || !r.getBoolean("hb") || !"true".equals(r.getJSONObject("hours").getString("ib"))) {
				return StubServer.fail(6104, "该商户暂不能预订");
			}
			if (past(p.get("ot"))) {
				return StubServer.fail(6101, "订餐时间应大于当前时间");
			}
			if (room(r, p.get("st")) == null || "0".equals(p.get("st")) && !"true".equals(p.get("it"))) {
				return StubServer.fail(6108, "请选择包厢类型");
			}
			JSONArray bookings = diner.getJSONArray("bookings");
			bookings.put(new JSONObject().put("i", nextId(bookings, "i")).put("sid", Integer.parseInt(p.get("sid")))
					.put("n", p.get("n")).put("mb", p.get("mb")).put("pc", p.get("pc")).put("st", p.get("st"))
					.put("it", p.get("it")).put("o", p.get("ot")).put("g", p.get("g")).put("s", "0").put("v", ""));
			return StubServer.ok();
		});
		s.route("/book/getmyorder", p -> {
			JSONObject diner = diner(s, p);
			if (diner == null) {
				return StubServer.fail(1205, "未找到授权信息，请重新登录");
			}
			JSONArray rows = new JSONArray();
			for (JSONObject b : newestFirst(diner.getJSONArray("bookings"), "i")) {
				JSONObject shop = s.shop(b.getString("sid"));
				JSONObject room = room(restaurant(s, b.getString("sid")), b.getString("st"));
				rows.put(new JSONObject().put("i", b.getString("i")).put("sid", b.getString("sid")).put("sn", shopName(s, b))
						.put("sm", mallName(s, b)).put("n", b.get("n")).put("o", b.get("o")).put("p", b.get("pc"))
						.put("t", "0".equals(b.getString("st")) || room == null ? "散台" : room.getString("sn"))
						.put("s", b.get("s")).put("v", b.get("v")).put("sf", shop.optString("f")).put("sd", shop.optString("dn"))
						.put("st", shop.optString("tel")));
			}
			JSONObject page = StubServer.page(p, rows);
			return page.put("ol", page.remove("d"));
		});
		s.route("/book/cencelorder", p -> {
			JSONObject diner = diner(s, p);
			JSONObject b = diner == null ? null : find(diner.getJSONArray("bookings"), "i", p.get("oid"));
			if (b == null) {
				return StubServer.fail(6102, "订单不存在");
			}
			if (past(b.getString("o"))) {
				return StubServer.fail(6103, "此订单已过期");
			}
			if (!b.getString("s").equals("0") && !b.getString("s").equals("1")) {
				return StubServer.fail(6104, "该订单无法进行此操作");
			}
			b.put("s", "-1");
			return StubServer.ok();
		});

		// ---- dishes and menus ----
		s.route("/menu/getcategorylist", p -> {
			JSONObject r = restaurant(s, p.get("sid"));
			return StubServer.ok().put("cl", r == null || !r.getBoolean("hm") ? new JSONArray() : r.getJSONArray("menu"));
		});
		s.route("/menu/getmenulist", p -> {
			JSONObject r = restaurant(s, p.get("sid"));
			JSONArray ml = new JSONArray();
			JSONArray dishes = r == null ? new JSONArray() : r.getJSONArray("dishes");
			for (int i = 0; i < dishes.length(); i++) {
				JSONObject dish = dishes.getJSONObject(i);
				if (dish.getString("cid").equals(p.get("cid"))) {
					ml.put(new JSONObject(dish.toString()));
				}
			}
			return StubServer.ok().put("ml", ml);
		});
		// Saves the dishes (ml: [{mc, id, n, s spec id, c count}]) as a new menu with the restaurant's prices.
		s.route("/menu/postusermenu", p -> {
			JSONObject diner = diner(s, p);
			JSONObject r = restaurant(s, p.get("sid"));
			if (diner == null) {
				return StubServer.fail(1205, "未找到授权信息，请重新登录");
			}
			JSONArray ml = new JSONArray(empty(p.get("ml")) ? "[]" : p.get("ml"));
			if (r == null || ml.length() == 0) {
				return StubServer.fail(20102, "菜单中没有菜品");
			}
			JSONArray l = new JSONArray();
			double total = 0;
			for (int i = 0; i < ml.length(); i++) {
				JSONObject item = ml.getJSONObject(i);
				JSONObject spec = spec(r, item.getString("id"), item.getString("s"));
				if (spec == null) {
					return StubServer.fail(20102, "菜品不存在");
				}
				total += Double.parseDouble(spec.getString("p")) * item.getInt("c");
				l.put(new JSONObject().put("mc", item.getString("mc")).put("id", item.getString("id")).put("n", item.getString("n"))
						.put("s", item.getString("s")).put("sn", spec.getString("n")).put("p", spec.getString("p"))
						.put("c", item.getString("c")));
			}
			JSONArray menus = diner.getJSONArray("menus");
			int id = nextId(menus, "id");
			menus.put(new JSONObject().put("id", id).put("sid", Integer.parseInt(p.get("sid"))).put("l", l)
					.put("ut", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())).put("p", String.valueOf(80000 + id))
					.put("tp", String.valueOf(total)));
			return StubServer.ok();
		});
		s.route("/menu/getmymenu", p -> {
			JSONObject diner = diner(s, p);
			if (diner == null) {
				return StubServer.fail(1205, "未找到授权信息，请重新登录");
			}
			JSONArray rows = new JSONArray();
			for (JSONObject menu : newestFirst(diner.getJSONArray("menus"), "id")) {
				JSONObject r = restaurant(s, menu.getString("sid"));
				JSONArray names = new JSONArray();
				for (int i = 0; i < menu.getJSONArray("l").length(); i++) {
					names.put(menu.getJSONArray("l").getJSONObject(i).getString("n"));
				}
				rows.put(new JSONObject().put("id", menu.getString("id")).put("sid", menu.getString("sid"))
						.put("sn", shopName(s, menu)).put("n", shopName(s, menu)).put("ut", menu.get("ut")).put("tp", menu.get("tp"))
						.put("p", menu.get("p")).put("mn", names).put("hq", r.getBoolean("hq")).put("hb", r.getBoolean("hb")));
			}
			JSONObject page = StubServer.page(p, rows);
			return page.put("ml", page.remove("d"));
		});
		s.route("/menu/getmenumyid", p -> {
			JSONObject menu = menu(s, p, "id", p.get("id"));
			return menu == null ? StubServer.fail(20102, "菜单不存在") : StubServer.ok().put("l", menu.getJSONArray("l"));
		});
		// The restaurant's printer (its code gives sid and sn) prints the menu with print number pn.
		s.route("/menu/printmenu", p -> {
			JSONObject menu = menu(s, p, "p", p.get("pn"));
			if (menu == null || !menu.getString("sid").equals(p.get("sid"))) {
				return StubServer.fail(20102, "菜单不存在");
			}
			menu.put("printed", menu.optInt("printed") + 1).put("printer", p.get("sn"));
			return StubServer.ok();
		});
	}

	/** The restaurants of the request's mall, narrowed by n, t, srt and f and ordered by st, as list rows. */
	private static JSONArray restaurants(StubServer s, Map<String, String> p) throws Exception {
		JSONArray shops = s.list(p, "shops");
		JSONObject user = s.user(p);
		List<String> fav = new ArrayList<String>();
		for (int i = 0; user != null && i < user.getJSONArray("fav").length(); i++) {
			fav.add(user.getJSONArray("fav").getString(i));
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < shops.length(); i++) {
			JSONObject shop = shops.getJSONObject(i);
			JSONObject r = restaurant(s, shop.getString("id"));
			if (r == null) {
				continue;
			}
			JSONObject row = row(shop, r, p);
			String n = p.get("n"), t = p.get("t");
			boolean keep = (empty(n) || (row.getString("n") + row.getString("t")).contains(n))
					&& (empty(t) || t.equals("0") || t.equals(r.getString("scid")))
					&& (!"1".equals(p.get("f")) || fav.contains(shop.getString("id")));
			int price = row.getInt("p");
			String[] filters = { "", "hd", "hg", "hv" };
			int srt = empty(p.get("srt")) ? 0 : Integer.parseInt(p.get("srt"));
			if (srt >= 1 && srt <= 3) {
				keep &= row.getBoolean(filters[srt]);
			} else if (srt == 4) {
				keep &= price < 50;
			} else if (srt == 5) {
				keep &= price >= 50 && price <= 100;
			} else if (srt == 6) {
				keep &= price > 100;
			}
			if (keep) {
				found.add(row);
			}
		}
		final int st = empty(p.get("st")) ? 0 : Integer.parseInt(p.get("st"));
		final String[] badges = { "hd", "hg", "hv" };
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				switch (st) {
				case 1:
					return Integer.compare(a.optInt("dis"), b.optInt("dis"));
				case 2:
					return Double.compare(b.optDouble("s"), a.optDouble("s"));
				case 3:
					return Integer.compare(a.optInt("p"), b.optInt("p"));
				case 4:
					return Integer.compare(b.optInt("p"), a.optInt("p"));
				case 5:
				case 6:
				case 7:
					return Boolean.compare(b.optBoolean(badges[st - 5]), a.optBoolean(badges[st - 5]));
				default:
					return 0;
				}
			}
		});
		return new JSONArray(found);
	}

	/** A list row: the shop's name, floor, door, score and average price with the restaurant's own attributes. */
	private static JSONObject row(JSONObject shop, JSONObject r, Map<String, String> p) throws Exception {
		JSONObject row = new JSONObject().put("id", shop.getInt("id")).put("n", shop.getString("n")).put("fn", shop.getString("f"))
				.put("dn", shop.getString("dn")).put("s", Double.parseDouble(shop.getString("s"))).put("p", (int) shop.getDouble("pct"));
		for (String key : new String[] { "t", "hb", "hm", "hq", "hd", "hl", "hg", "he", "hv", "qlt", "qdt" }) {
			row.put(key, r.get(key));
		}
		// Indoors (im 1) the distance from the user's x, y; otherwise the shop's own.
		row.put("dis", "1".equals(p.get("im"))
				? (int) Math.round(Math.hypot(Double.parseDouble(p.get("x")) - r.getDouble("x"), Double.parseDouble(p.get("y")) - r.getDouble("y")))
				: shop.getInt("dis"));
		JSONArray ll = new JSONArray();
		JSONArray seats = r.getJSONArray("seats");
		for (int i = 0; i < seats.length(); i++) {
			JSONObject seat = seats.getJSONObject(i);
			int called = seat.getInt("called");
			ll.put(new JSONObject().put("st", seat.get("st")).put("pc", seat.get("pc"))
					.put("cn", called > 0 ? number(seat, called) : JSONObject.NULL).put("wc", seat.getInt("last") - called));
		}
		return row.put("ll", ll);
	}

	/** Gives the ticket the next number of its seat type, waiting. */
	private static JSONObject take(JSONObject ticket, JSONObject seat) throws Exception {
		int no = seat.getInt("last") + 1;
		seat.put("last", no);
		return ticket.put("no", no).put("td", number(seat, no)).put("ts", 1);
	}

	private static String number(JSONObject seat, int no) throws Exception {
		return seat.getString("code") + String.format("%03d", no);
	}

	private static JSONObject restaurant(StubServer s, String sid) throws Exception {
		return sid == null ? null : s.data.getJSONObject("restaurants").optJSONObject(sid);
	}

	/** The seat type of the restaurant a ticket was taken for. */
	private static JSONObject seat(StubServer s, JSONObject ticket) throws Exception {
		JSONObject r = restaurant(s, ticket.getString("sid"));
		return r == null ? null : find(r.getJSONArray("seats"), "st", ticket.getString("st"));
	}

	private static JSONObject room(JSONObject r, String st) throws Exception {
		return r == null ? null : find(r.getJSONArray("rooms"), "st", st);
	}

	private static JSONObject spec(JSONObject r, String did, String sid) throws Exception {
		JSONObject dish = find(r.getJSONArray("dishes"), "id", did);
		return dish == null ? null : find(dish.getJSONArray("s"), "id", sid);
	}

	/** The dining records (queues, bookings, menus) of the logged-in user, made empty on first use; null when none. */
	private static JSONObject diner(StubServer s, Map<String, String> p) throws Exception {
		JSONObject user = s.user(p);
		if (user == null) {
			return null;
		}
		JSONObject diners = s.data.getJSONObject("diners");
		if (!diners.has(user.getString("u"))) {
			diners.put(user.getString("u"), new JSONObject().put("queues", new JSONArray()).put("bookings", new JSONArray())
					.put("menus", new JSONArray()));
		}
		return diners.getJSONObject(user.getString("u"));
	}

	private static JSONObject ticket(StubServer s, Map<String, String> p) throws Exception {
		JSONObject diner = diner(s, p);
		JSONObject q = diner == null ? null : find(diner.getJSONArray("queues"), "tid", p.get("tid"));
		return q != null && q.getString("sid").equals(p.get("sid")) ? q : null;
	}

	private static JSONObject menu(StubServer s, Map<String, String> p, String key, String value) throws Exception {
		JSONObject diner = diner(s, p);
		return diner == null ? null : find(diner.getJSONArray("menus"), key, value);
	}

	private static List<JSONObject> newestFirst(JSONArray records, final String key) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < records.length(); i++) {
			list.add(records.getJSONObject(i));
		}
		Collections.sort(list, (a, b) -> Integer.compare(b.optInt(key), a.optInt(key)));
		return list;
	}

	private static int nextId(JSONArray records, String key) throws Exception {
		int max = 0;
		for (int i = 0; i < records.length(); i++) {
			max = Math.max(max, records.getJSONObject(i).getInt(key));
		}
		return max + 1;
	}

	private static String shopName(StubServer s, JSONObject record) throws Exception {
		JSONObject shop = s.shop(record.getString("sid"));
		return shop == null ? "null" : shop.getString("n");
	}

	/** The name of the mall whose shops hold the record's shop. */
	private static String mallName(StubServer s, JSONObject record) throws Exception {
		JSONArray malls = s.data.getJSONArray("malls");
		for (int i = 0; i < malls.length(); i++) {
			if (find(malls.getJSONObject(i).getJSONArray("shops"), "id", record.getString("sid")) != null) {
				return malls.getJSONObject(i).getString("n");
			}
		}
		return "null";
	}

	/** True when a booking time ("yyyy/M/d HH:mm") is not later than now. */
	private static boolean past(String time) {
		try {
			return !new SimpleDateFormat("yyyy/M/d HH:mm").parse(time.replace('-', '/')).after(new Date());
		} catch (Exception e) {
			return true;
		}
	}

	/** The first record whose value under key (as text) is value, or null. */
	private static JSONObject find(JSONArray records, String key, String value) throws Exception {
		for (int i = 0; records != null && i < records.length(); i++) {
			if (records.getJSONObject(i).getString(key).equals(value)) {
				return records.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean empty(String value) {
		return value == null || value.isEmpty();
	}
}
