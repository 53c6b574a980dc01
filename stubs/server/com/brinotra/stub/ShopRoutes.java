/*
 * Stand-in for the backend's shop, coupon, search, comment, favourite and check-in endpoints. Shops and promotions are
 * the malls' records in stubserver.json, restaurants and their queues the dining area's (dining.json), group-buy deals
 * the group-buy area's (groupon.json), mall cards the mall area's (mall.json); the rest (promotion terms, users' coupons,
 * new products, comments, likes, shops' parking offers, favourite malls, check-in days and check-in coupons) is seeded
 * from stubs/data/shops.json and changed by the users' own actions.
 */
package com.brinotra.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class ShopRoutes {

	private static final String[] SHOP_ORDER = { null, null, "dis", "-s", "-lc", "-hp", "-hg", "-vip", "n", "-n" };

	public static void register(StubServer s) throws Exception {
		s.seed("/shops.json");
		JSONObject data = s.data;

		// Shops of the request's mall by favourites (gf), keyword (n), floor (f), category (c) and order (o).
		s.route("/shop/getlist_v2", p -> {
			JSONArray fav = "1".equals(p.get("gf")) ? favourites(s, p) : null;
			String n = p.get("n") == null ? "" : p.get("n");
			JSONArray found = new JSONArray();
			JSONArray shops = s.list(p, "shops");
			for (int i = 0; i < shops.length(); i++) {
				JSONObject shop = shops.getJSONObject(i);
				if ((fav == null || contains(fav, shop.getInt("id"))) && (shop.getString("n") + shop.getString("cn")).contains(n)
						&& (p.get("f") == null || p.get("f").equals(shop.optString("fid")))
						&& (p.get("c") == null || p.get("c").equals(shop.optString("cid")))) {
					found.put(shop);
				}
			}
			return StubServer.page(p, sort(found, p.get("o"), SHOP_ORDER));
		});
		s.route("/shop/basicinfo", p -> {
			JSONObject shop = s.shop(p.get("sid"));
			if (shop == null) {
				return StubServer.fail(1301, "商户不存在");
			}
			JSONObject user = s.user(p);
			int sid = shop.getInt("id");
			// Restaurants (the dining area's "restaurants") show the booking bar: queue number, booking and menu.
			JSONObject r = restaurant(s, p.get("sid"));
			int restaurant = r == null ? 0 : 1;
			String share = "我在" + mallOf(s, "shops", sid).getString("n") + "发现了" + shop.getString("n") + "，" + shop.getString("desc");
			JSONObject d = new JSONObject().put("sr", share).put("tr", share).put("wr", share).put("pct", shop.getDouble("pct"))
					.put("score", shop.getString("s")).put("s", restaurant).put("lu", r != null && r.optBoolean("hq") ? 1 : 0)
					.put("bk", r != null && r.optBoolean("hb") ? 1 : 0).put("hm", r != null && r.optBoolean("hm") ? 1 : 0);
			for (String key : new String[] { "n", "fid", "f", "cn", "tel", "dn", "desc", "logo" }) {
				d.put(key, shop.optString(key));
			}
			return StubServer.ok().put("l", user != null && contains(userList(s, "likes", user), sid) ? 1 : 0)
					.put("f", user != null && contains(user.getJSONArray("fav"), sid) ? 1 : 0).put("lc", shop.getInt("lc"))
					.put("d", d);
		});
		s.route("/shop/newproducts", p -> StubServer.ok().put("d", orEmpty(data.getJSONObject("products").optJSONArray(p.get("sid")))));
		// A restaurant's queue by seat type: the number last called and the tables still waiting.
		s.route("/shop/seatsinfo", p -> {
			JSONObject r = restaurant(s, p.get("sid"));
			JSONArray seats = r == null ? new JSONArray() : r.getJSONArray("seats");
			JSONArray d = new JSONArray();
			for (int i = 0; i < seats.length(); i++) {
				JSONObject seat = seats.getJSONObject(i);
				int called = seat.getInt("called");
				d.put(new JSONObject().put("st", seat.getString("st")).put("pc", seat.getInt("pc"))
						.put("cn", called > 0 ? seat.getString("code") + String.format("%03d", called) : "").put("wc", seat.getInt("last") - called));
			}
			return StubServer.ok().put("d", d);
		});
		// The shop's card text, its group-buy deals (GrouponRoutes' deals of this shop), the mall's promotions of this shop
		// and its parking offer (data "parking" by shop id).
		s.route("/shop/cardandpromotions", p -> {
			JSONObject shop = s.shop(p.get("sid"));
			JSONArray promotions = new JSONArray();
			JSONArray all = shop == null ? new JSONArray() : mallOf(s, "shops", shop.getInt("id")).getJSONArray("promotions");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("sn").equals(shop.getString("n"))) {
					promotions.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id")).put("n", all.getJSONObject(i).getString("n")));
				}
			}
			JSONArray deals = new JSONArray();
			JSONObject groupons = data.getJSONObject("groupons");
			for (Iterator<String> malls = groupons.keys(); shop != null && malls.hasNext();) {
				JSONArray rows = groupons.getJSONArray(malls.next());
				for (int i = 0; i < rows.length(); i++) {
					if (contains(rows.getJSONObject(i).getJSONArray("sids"), shop.getInt("id"))) {
						deals.put(new JSONObject().put("id", rows.getJSONObject(i).getInt("id")).put("n", rows.getJSONObject(i).getString("n")));
					}
				}
			}
			String card = shop != null && shop.optInt("vip") == 1 ? shop.getString("n") + "会员卡，持卡享会员价" : "";
			return StubServer.ok().put("v", card).put("g", deals).put("p", promotions)
					.put("pt", data.getJSONObject("parking").optString(p.get("sid")));
		});
		s.route("/shop/addlikecount", p -> {
			JSONObject user = s.user(p);
			JSONObject shop = s.shop(p.get("sid"));
			if (user == null || shop == null) {
				return StubServer.fail(user == null ? 1116 : 1301, "");
			}
			JSONArray likes = userList(s, "likes", user);
			boolean like = "1".equals(p.get("t"));
			if (like != contains(likes, shop.getInt("id"))) {
				toggle(likes, shop.getInt("id"), like);
				shop.put("lc", shop.getInt("lc") + (like ? 1 : -1));
			}
			return StubServer.ok();
		});

		// Favourites: user's "fav" holds shop ids; the brand list shows one brand per favourite shop. Favourite malls are
		// records of their own id (data "favouriteMalls" by user).
		s.route("/favorite/addshop", p -> {
			JSONObject user = s.user(p);
			if (user == null || s.shop(p.get("sid")) == null) {
				return StubServer.fail(user == null ? 1116 : 1301, "");
			}
			toggle(user.getJSONArray("fav"), Integer.parseInt(p.get("sid")), "1".equals(p.get("t")));
			return StubServer.ok();
		});
		s.route("/favorite/getlist", p -> {
			JSONArray fav = favourites(s, p);
			if (fav == null) {
				return StubServer.fail(1116, "");
			}
			JSONArray d = new JSONArray();
			JSONArray malls = userList(s, "favouriteMalls", s.user(p));
			for (int i = 0; "1".equals(p.get("t")) && i < malls.length(); i++) {
				JSONObject mall = s.mall(malls.getJSONObject(i).getString("mid"));
				d.put(new JSONObject().put("id", malls.getJSONObject(i).getInt("id")).put("mn", mall.getString("n")).put("a", mall.getString("adr")));
			}
			for (int i = 0; "2".equals(p.get("t")) && i < fav.length(); i++) {
				JSONObject shop = s.shop(fav.getString(i));
				d.put(new JSONObject().put("id", shop.getInt("id")).put("bid", shop.getInt("id")).put("bn", shop.getString("n"))
						.put("bl", shop.optString("logo")));
			}
			return StubServer.ok().put("d", d);
		});
		s.route("/favorite/delete", p -> {
			JSONArray fav = favourites(s, p);
			if (fav == null) {
				return StubServer.fail(1116, "");
			}
			// fid: a favourite mall's record id, or a favourite shop's id.
			JSONArray malls = userList(s, "favouriteMalls", s.user(p));
			for (int i = malls.length() - 1; i >= 0; i--) {
				if (malls.getJSONObject(i).getString("id").equals(p.get("fid"))) {
					malls.remove(i);
				}
			}
			toggle(fav, Integer.parseInt(p.get("fid")), false);
			return StubServer.ok();
		});
		// The brand's shops: shops named as the favourite shop bid, in the malls of city c (all cities when c is empty).
		s.route("/shop/getfavbrandshoplist", p -> {
			JSONObject brand = s.shop(p.get("bid"));
			String city = p.get("c") == null ? "" : p.get("c");
			JSONArray found = new JSONArray();
			JSONArray malls = data.getJSONArray("malls");
			for (int i = 0; brand != null && i < malls.length(); i++) {
				JSONArray shops = malls.getJSONObject(i).getJSONArray("shops");
				for (int j = 0; malls.getJSONObject(i).getString("c").contains(city) && j < shops.length(); j++) {
					if (shops.getJSONObject(j).getString("n").equals(brand.getString("n"))) {
						found.put(shops.getJSONObject(j));
					}
				}
			}
			return StubServer.page(p, found);
		});

		// Search suggestions: restaurants as the text "l", shops under "d".
		s.route("/book/getrestaurantsuggest", p -> {
			JSONArray l = new JSONArray();
			for (JSONObject shop : suggest(s, p)) {
				if (restaurant(s, shop.getString("id")) != null) {
					l.put(new JSONObject().put("name", shop.getString("n")).put("id", shop.getInt("id")));
				}
			}
			return StubServer.ok().put("l", l.toString());
		});
		s.route("/shop/getshopsuggest", p -> {
			JSONArray d = new JSONArray();
			for (JSONObject shop : suggest(s, p)) {
				d.put(new JSONObject().put("id", shop.getString("id")).put("n", shop.getString("n")).put("f", shop.getString("f"))
						.put("fid", shop.getString("fid")));
			}
			return StubServer.ok().put("d", d);
		});

		// Comments by type (1 shop, 2 movie) and rid, newest first.
		s.route("/shop/commentinfo", p -> {
			List<JSONObject> list = comments(data, "1", p.get("sid"));
			return StubServer.ok().put("c", list.size()).put("d", list.isEmpty() ? new JSONObject() : list.get(0));
		});
		s.route("/comment/getlist_v2", p -> {
			JSONArray found = new JSONArray();
			for (JSONObject comment : comments(data, p.get("t") == null ? "1" : p.get("t"), p.get("rid"))) {
				found.put(comment);
			}
			return StubServer.page(p, found);
		});
		s.route("/comment/addshopcomment_v2", p -> addComment(s, p, 1, p.get("sid")));
		s.route("/comment/addmoviecomment_v2", p -> addComment(s, p, 2, p.get("fid")));

		// Coupons: a promotion's terms, taking it (the user gets a coupon, once unless it may be taken again), the user's.
		// v: whether the user holds a card of the promotion's mall (MallRoutes' "mallCards"), for members-only coupons.
		s.route("/promotion/details_v2", p -> {
			JSONObject promotion = promotion(s, p.get("pid"));
			if (promotion == null) {
				return StubServer.fail(4101, "");
			}
			JSONObject user = s.user(p);
			JSONObject coupon = user == null ? null : coupon(s, user, p.get("pid"));
			String mid = mallOf(s, "promotions", promotion.getInt("id")).get("id").toString();
			JSONObject d = details(s, promotion).put("ra", terms(s, p.get("pid")).getInt("ra"))
					.put("at", terms(s, p.get("pid")).getInt("at")).put("cl", terms(s, p.get("pid")).getInt("cl"))
					.put("jc", taken(s, p.get("pid"))).put("ie", expired(details(s, promotion)) ? 1 : 0).put("a", promotion.getString("f"));
			return StubServer.ok().put("j", coupon == null ? 0 : 1).put("rj", coupon != null && coupon.getInt("st") == -1 ? 1 : 0)
					.put("v", user != null && MallRoutes.card(s, mid, user) != null ? 1 : 0)
					.put("tid", coupon == null ? 0 : coupon.getInt("id")).put("d", d);
		});
		s.route("/promotion/joinpromotion_v2", p -> {
			JSONObject user = s.user(p);
			JSONObject promotion = promotion(s, p.get("pid"));
			if (user == null || promotion == null) {
				return StubServer.fail(user == null ? 1116 : 4101, "");
			}
			JSONObject terms = terms(s, p.get("pid"));
			JSONObject coupon = coupon(s, user, p.get("pid"));
			if (expired(details(s, promotion))) {
				return StubServer.fail(4103, "");
			} else if (terms.getInt("cl") != -1 && taken(s, p.get("pid")) >= terms.getInt("cl")) {
				return StubServer.fail(4104, "");
			} else if (coupon != null && (terms.getInt("ra") != 1 || coupon.getInt("st") != -1)) {
				return StubServer.fail(coupon.getInt("st") == 1 ? 4107 : 4106, "");
			}
			return StubServer.ok().put("tid", take(s, user, p.get("pid")));
		});
		// t 1: valid coupons; t 2: used or expired ones.
		s.route("/promotion/getmypromotions_v2", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1116, "");
			}
			JSONArray found = new JSONArray();
			JSONArray mine = userList(s, "coupons", user);
			for (int i = mine.length() - 1; i >= 0; i--) {
				JSONObject row = ticket(s, mine.getJSONObject(i)).put("id", mine.getJSONObject(i).getInt("id"));
				if ((row.getInt("st") == 1) == "1".equals(p.get("t"))) {
					found.put(row);
				}
			}
			return StubServer.page(p, found);
		});
		s.route("/promotion/ticketdetails_v2", p -> {
			JSONObject user = s.user(p);
			for (int i = 0; user != null && i < userList(s, "coupons", user).length(); i++) {
				JSONObject coupon = userList(s, "coupons", user).getJSONObject(i);
				if (String.valueOf(coupon.getInt("id")).equals(p.get("tid"))) {
					JSONObject d = ticket(s, coupon);
					JSONObject shared = texts(s, coupon.getString("pid"));
					return StubServer.ok().put("sr", shared.getString("sr")).put("tr", shared.getString("tr"))
							.put("wr", shared.getString("wr")).put("d", d);
				}
			}
			return StubServer.fail(user == null ? 1116 : 4101, "");
		});

		// Daily check-in in the request's mall: once a day, and an outdoor fix must be within 3 km of the mall. A mall in data
		// "checkinCoupons" (mall id: promotion id) gives the user a coupon of that promotion, its id answered as tid.
		s.route("/mall/checkin", p -> {
			JSONObject user = s.user(p);
			JSONObject mall = s.mall(p.get("mid"));
			if (user == null || mall == null) {
				return StubServer.fail(user == null ? 1116 : 21103, "");
			}
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			if (!"1".equals(p.get("im")) && kilometres(mall.getDouble("lat"), mall.getDouble("lng"), Double.parseDouble(p.get("lat")),
					Double.parseDouble(p.get("lng"))) > 3) {
				return StubServer.fail(21101, "");
			} else if (today.equals(data.getJSONObject("checkins").optString(user.getString("u")))) {
				return StubServer.fail(21102, "");
			}
			data.getJSONObject("checkins").put(user.getString("u"), today);
			String pid = data.getJSONObject("checkinCoupons").optString(p.get("mid"), null);
			String gift = pid == null ? "" : "，送您一张优惠券：" + promotion(s, pid).getString("n");
			return StubServer.ok().put("tid", pid == null ? 0 : take(s, user, pid)).put("r", "签到成功，欢迎光临" + mall.getString("n") + gift);
		});
		s.route("/mall/getshareappdocs", p -> {
			JSONObject mall = s.mall(p.get("mid"));
			String text = "我在用手机逛" + (mall == null ? "商场" : mall.getString("n")) + "，查商户、领优惠、排队订座，一起来试试吧！";
			return StubServer.ok().put("sr", text).put("tr", text).put("wr", text);
		});
	}

	/** Rows ordered by the o-th key of orders ("-" before it: descending; numbers by value, text by pinyin). */
	public static JSONArray sort(JSONArray rows, String o, String[] orders) throws Exception {
		int index = o == null || !o.matches("\\d+") ? 0 : Integer.parseInt(o);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++) {
			list.add(rows.getJSONObject(i));
		}
		if (index > 0 && index < orders.length && orders[index] != null) {
			final String key = orders[index].replace("-", "");
			final int sign = orders[index].startsWith("-") ? -1 : 1;
			final Collator pinyin = Collator.getInstance(Locale.CHINA);
			list.sort((a, b) -> {
				String x = a.optString(key), y = b.optString(key);
				boolean numbers = x.matches("-?[\\d.]+") && y.matches("-?[\\d.]+");
				return sign * (numbers ? Double.compare(Double.parseDouble(x), Double.parseDouble(y)) : pinyin.compare(x, y));
			});
		}
		return new JSONArray(list);
	}

	/** The logged-in user's favourite shop ids, or null. */
	public static JSONArray favourites(StubServer s, Map<String, String> p) throws Exception {
		JSONObject user = s.user(p);
		return user == null ? null : user.getJSONArray("fav");
	}

	/** The dining area's record of the restaurant with this shop id, or null. */
	private static JSONObject restaurant(StubServer s, String sid) {
		JSONObject restaurants = s.data.optJSONObject("restaurants");
		return restaurants == null || sid == null ? null : restaurants.optJSONObject(sid);
	}

	/** The names of the logged-in user's favourite shops, each followed by '|', after a leading '|'. */
	public static String favouriteShopNames(StubServer s, Map<String, String> p) throws Exception {
		StringBuilder names = new StringBuilder("|");
		JSONArray fav = favourites(s, p);
		for (int i = 0; fav != null && i < fav.length(); i++) {
			names.append(s.shop(fav.getString(i)).getString("n")).append('|');
		}
		return names.toString();
	}

	/** The mall holding the record with this id in its array key. */
	static JSONObject mallOf(StubServer s, String key, int id) throws Exception {
		JSONArray malls = s.data.getJSONArray("malls");
		for (int i = 0; i < malls.length(); i++) {
			JSONArray rows = malls.getJSONObject(i).optJSONArray(key);
			for (int j = 0; rows != null && j < rows.length(); j++) {
				if (rows.getJSONObject(j).getInt("id") == id) {
					return malls.getJSONObject(i);
				}
			}
		}
		return null;
	}

	private static JSONObject promotion(StubServer s, String pid) throws Exception {
		JSONObject mall = pid == null || !pid.matches("\\d+") ? null : mallOf(s, "promotions", Integer.parseInt(pid));
		JSONArray promotions = mall == null ? new JSONArray() : mall.getJSONArray("promotions");
		for (int i = 0; i < promotions.length(); i++) {
			if (String.valueOf(promotions.getJSONObject(i).getInt("id")).equals(pid)) {
				return promotions.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject terms(StubServer s, String pid) throws Exception {
		return s.data.getJSONObject("promotionDetails").getJSONObject(pid);
	}

	/** A promotion's texts as the coupon screens read them. */
	private static JSONObject details(StubServer s, JSONObject promotion) throws Exception {
		JSONObject terms = terms(s, promotion.getString("id"));
		String share = promotion.getString("sn") + "：" + promotion.getString("n");
		return new JSONObject().put("sn", promotion.getString("sn")).put("mn", mallOf(s, "promotions", promotion.getInt("id")).getString("n"))
				.put("n", promotion.getString("n")).put("st", terms.getString("st")).put("et", terms.getString("et"))
				.put("c", terms.getString("c")).put("d", terms.getString("d")).put("p", promotion.getString("p")).put("sr", share)
				.put("tr", share).put("wr", share);
	}

	/** The texts of a coupon's promotion, or of the mall activity it was joined for (MallRoutes). */
	private static JSONObject texts(StubServer s, String pid) throws Exception {
		JSONObject promotion = promotion(s, pid);
		return promotion == null ? MallRoutes.ticket(s, pid) : details(s, promotion);
	}

	private static boolean expired(JSONObject details) throws Exception {
		return details.getString("et").compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) < 0;
	}

	/** A coupon with its promotion's texts; st -1 used, 0 expired, 1 valid. */
	private static JSONObject ticket(StubServer s, JSONObject coupon) throws Exception {
		JSONObject d = texts(s, coupon.getString("pid"));
		int st = coupon.getInt("st") == 1 && expired(d) ? 0 : coupon.getInt("st");
		return d.put("v", coupon.getString("v")).put("st", st);
	}

	/** Gives the user a new valid coupon of promotion (or joined mall activity, MallRoutes) pid; ids run from 6001. */
	static int take(StubServer s, JSONObject user, String pid) throws Exception {
		int tid = 6001;
		for (JSONObject c : all(s.data.getJSONObject("coupons"))) {
			tid = Math.max(tid, c.getInt("id") + 1);
		}
		String code = String.valueOf(100000000000L + (long) (new Random().nextDouble() * 899999999999L));
		userList(s, "coupons", user).put(new JSONObject().put("id", tid).put("pid", Integer.parseInt(pid)).put("v", code).put("st", 1));
		return tid;
	}

	/** The user's latest coupon of promotion (or mall activity) pid, or null. */
	static JSONObject coupon(StubServer s, JSONObject user, String pid) throws Exception {
		JSONObject found = null;
		JSONArray mine = userList(s, "coupons", user);
		for (int i = 0; i < mine.length(); i++) {
			if (mine.getJSONObject(i).getString("pid").equals(pid)) {
				found = mine.getJSONObject(i);
			}
		}
		return found;
	}

	/** How many coupons of promotion pid all users have taken. */
	private static int taken(StubServer s, String pid) throws Exception {
		int count = 0;
		for (JSONObject coupon : all(s.data.getJSONObject("coupons"))) {
			count += coupon.getString("pid").equals(pid) ? 1 : 0;
		}
		return count;
	}

	private static List<JSONObject> all(JSONObject byUser) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Iterator<String> users = byUser.keys(); users.hasNext();) {
			JSONArray coupons = byUser.getJSONArray(users.next());
			for (int i = 0; i < coupons.length(); i++) {
				list.add(coupons.getJSONObject(i));
			}
		}
		return list;
	}

	/** The user's array under data key (an object by user id), made empty when absent. */
	private static JSONArray userList(StubServer s, String key, JSONObject user) throws Exception {
		JSONObject byUser = s.data.getJSONObject(key);
		if (!byUser.has(user.getString("u"))) {
			byUser.put(user.getString("u"), new JSONArray());
		}
		return byUser.getJSONArray(user.getString("u"));
	}

	/** Shops of the request's mall whose name holds the text n, at most ps. */
	private static List<JSONObject> suggest(StubServer s, Map<String, String> p) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray shops = s.list(p, "shops");
		int size = p.containsKey("ps") ? Integer.parseInt(p.get("ps")) : 10;
		for (int i = 0; i < shops.length() && found.size() < size; i++) {
			if (shops.getJSONObject(i).getString("n").contains(p.get("n") == null ? "" : p.get("n"))) {
				found.add(shops.getJSONObject(i));
			}
		}
		return found;
	}

	private static List<JSONObject> comments(JSONObject data, String type, String rid) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray("comments");
		for (int i = 0; i < all.length(); i++) {
			JSONObject comment = all.getJSONObject(i);
			if (String.valueOf(comment.getInt("type")).equals(type) && String.valueOf(comment.getInt("rid")).equals(rid)) {
				found.add(comment);
			}
		}
		found.sort((a, b) -> b.optString("t").compareTo(a.optString("t")));
		return found;
	}

	/** Stores a comment by the user: score s, text c, pictures p (JSON [{"Url",...}]) kept as comma-separated urls. */
	private static JSONObject addComment(StubServer s, Map<String, String> p, int type, String rid) throws Exception {
		JSONObject user = s.user(p);
		if (user == null) {
			return StubServer.fail(1116, "");
		}
		String c = p.get("c") == null ? "" : p.get("c").trim();
		JSONArray pictures = new JSONArray(p.get("p") == null || p.get("p").isEmpty() ? "[]" : p.get("p"));
		if (c.isEmpty() && pictures.length() == 0 || rid == null || !rid.matches("\\d+")) {
			return StubServer.fail(1501, "评论内容不能为空");
		}
		StringBuilder urls = new StringBuilder();
		for (int i = 0; i < pictures.length(); i++) {
			urls.append(i > 0 ? "," : "").append(pictures.getJSONObject(i).getString("Url"));
		}
		s.data.getJSONArray("comments").put(new JSONObject().put("type", type).put("rid", Integer.parseInt(rid))
				.put("n", user.getString("nn")).put("t", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("f", 1)
				.put("s", p.get("s")).put("c", c).put("p", urls.toString()));
		return StubServer.ok();
	}

	private static JSONArray orEmpty(JSONArray array) {
		return array == null ? new JSONArray() : array;
	}

	private static boolean contains(JSONArray ids, int id) {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.optInt(i) == id) {
				return true;
			}
		}
		return false;
	}

	/** Adds id to ids (once) or removes it. */
	private static void toggle(JSONArray ids, int id, boolean add) {
		for (int i = ids.length() - 1; i >= 0; i--) {
			if (ids.optInt(i) == id) {
				ids.remove(i);
			}
		}
		if (add) {
			ids.put(id);
		}
	}

	private static double kilometres(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}
}
