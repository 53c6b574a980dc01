/*
 * Stand-in for the backend's mall endpoints: mall and city lists, activity details and joining, games and prizes, the
 * mall membership card (register, bind, unbind, refresh, QR), points (gifts, exchanges, point log, receipt check-in),
 * the mall introduction, notifications, feedback Q&A, and the shop membership cards. Works on the malls of
 * stubserver.json and on stubs/data/mall.json; every action changes that data in place.
 */
package com.brinotra.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class MallRoutes {

	private static final String TIME = "yyyy-MM-dd HH:mm:ss";

	public static void register(StubServer s) throws Exception {
		s.seed("/mall.json");
		mallRoutes(s);
		cardRoutes(s);
		pointRoutes(s);
		serviceRoutes(s);
		shopCardRoutes(s);
	}

	// ---- malls, cities, activities, games ----

	private static void mallRoutes(StubServer s) throws Exception {
		// Malls of city c (without "市"), nearest to lng/lat first when both are given.
		s.route("/mall/getlist_v2", p -> {
			String city = p.get("c") == null ? "" : p.get("c");
			JSONArray malls = s.data.getJSONArray("malls");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (int i = 0; i < malls.length(); i++) {
				JSONObject mall = malls.getJSONObject(i);
				if (mall.optString("c").replace("市", "").equals(city) || city.isEmpty()) {
					found.add(new JSONObject().put("id", mall.get("id")).put("n", mall.get("n")).put("adr", mall.get("adr"))
							.put("p", mall.get("p")).put("lng", mall.get("lng")).put("lat", mall.get("lat")));
				}
			}
			if (p.get("lng") != null && p.get("lat") != null) {
				double lng = Double.parseDouble(p.get("lng")), lat = Double.parseDouble(p.get("lat"));
				found.sort((a, b) -> Double.compare(Math.hypot(a.optDouble("lng") - lng, a.optDouble("lat") - lat),
						Math.hypot(b.optDouble("lng") - lng, b.optDouble("lat") - lat)));
			}
			return StubServer.page(p, new JSONArray(found));
		});
		s.route("/mall/getcitylist_v2", p -> {
			TreeSet<String> cities = new TreeSet<String>();
			for (JSONObject mall : each(s.data.getJSONArray("malls"))) {
				cities.add(mall.getString("c"));
			}
			return StubServer.ok().put("d", new JSONArray(cities));
		});
		// Activities and promotions are one id space; other ids go on to the route registered before this one.
		StubServer.Route coupons = s.route("/promotion/details_v2");
		s.route("/promotion/details_v2", p -> {
			JSONObject activity = activity(s, p.get("pid"));
			if (activity == null) {
				return coupons != null ? coupons.handle(p) : StubServer.fail(4101, "活动不存在");
			}
			JSONObject user = s.user(p);
			JSONObject join = join(s, user, p.get("pid"));
			JSONObject d = new JSONObject(activity.toString());
			JSONObject details = s.data.getJSONObject("activityDetails").getJSONObject(p.get("pid"));
			for (Iterator<String> keys = details.keys(); keys.hasNext();) {
				String key = keys.next();
				d.put(key, details.get(key));
			}
			return StubServer.ok().put("d", d).put("j", join == null ? 0 : 1).put("rj", details.getInt("ra"))
					.put("tid", join == null ? 0 : join.getInt("id")).put("v", user != null && card(s, p.get("mid"), user) != null ? 1 : 0);
		});
		StubServer.Route couponJoin = s.route("/promotion/joinpromotion_v2");
		s.route("/promotion/joinpromotion_v2", p -> {
			JSONObject activity = activity(s, p.get("pid"));
			if (activity == null) {
				return couponJoin != null ? couponJoin.handle(p) : StubServer.fail(4101, "活动不存在");
			}
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "请先登录");
			}
			JSONObject details = s.data.getJSONObject("activityDetails").getJSONObject(p.get("pid"));
			if (details.getInt("cl") >= 0 && details.getInt("jc") >= details.getInt("cl")) {
				return StubServer.fail(4104, "活动参加人数已满");
			}
			if (join(s, user, p.get("pid")) != null && details.getInt("ra") != 1) {
				return StubServer.fail(4105, "您已参加过该活动");
			}
			details.put("jc", details.getInt("jc") + 1);
			return StubServer.ok().put("tid", ShopRoutes.take(s, user, p.get("pid")));
		});
		// Games need the mall's card; each play uses one chance and wins the game's prize.
		s.route("/mall/gamelist", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "请先登录");
			}
			if (card(s, p.get("mid"), user) == null) {
				return StubServer.fail(14108, "请先开通会员卡或绑定实体卡");
			}
			JSONArray d = new JSONArray();
			for (JSONObject o : each(s.data.getJSONArray("games"))) {
				JSONObject game = o;
				if (game.getString("mid").equals(p.get("mid"))) {
					d.put(new JSONObject().put("id", game.get("id")).put("n", game.get("n")).put("t", game.get("t")).put("u", game.get("u"))
							.put("c", String.valueOf(game.getJSONObject("chances").optInt(user.getString("u")))));
				}
			}
			return StubServer.ok().put("d", d);
		});
		for (String page : new String[] { "/game/wheel.html", "/game/scratch.html" }) {
			s.route(page, p -> {
				JSONObject user = token(s, p.get("token"));
				JSONObject game = null;
				for (JSONObject o : each(s.data.getJSONArray("games"))) {
					if (o.getString("id").equals(p.get("gid"))) {
						game = o;
					}
				}
				int left = user == null || game == null ? 0 : game.getJSONObject("chances").optInt(user.getString("u"));
				if (left <= 0) {
					return "<html><body>没有游戏机会了<script>game.gameQuit();</script></body></html>";
				}
				game.getJSONObject("chances").put(user.getString("u"), left - 1);
				JSONArray awards = s.data.getJSONArray("awards");
				int aid = awards.length() + 1;
				awards.put(new JSONObject().put("id", aid).put("mid", game.getInt("mid")).put("u", user.getString("u"))
						.put("gid", game.get("id")).put("n", game.get("prize")).put("d", game.get("d")).put("s", 0)
						.put("v", String.valueOf(602173948800L + aid * 7919L)));
				return "<html><body>恭喜您获得" + game.getString("prize") + "<script>game.gameOver('" + aid + "');</script></body></html>";
			});
		}
		s.route("/mall/gameawardslist", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "请先登录");
			}
			JSONArray d = new JSONArray();
			for (JSONObject o : each(s.data.getJSONArray("awards"))) {
				JSONObject award = o;
				if (award.getString("u").equals(user.getString("u")) && award.getString("mid").equals(p.get("mid"))) {
					String game = "";
					for (JSONObject g : each(s.data.getJSONArray("games"))) {
						game = g.get("id").equals(award.get("gid")) ? g.getString("n") : game;
					}
					d.put(new JSONObject().put("id", award.getString("id")).put("n", award.get("n")).put("an", game).put("t", "1")
							.put("s", award.getInt("s")));
				}
			}
			return StubServer.ok().put("d", d);
		});
		s.route("/mall/gameawardsdetails", p -> {
			JSONObject user = s.user(p);
			for (JSONObject o : each(s.data.getJSONArray("awards"))) {
				JSONObject award = o;
				if (user != null && award.getString("id").equals(p.get("aid")) && award.getString("u").equals(user.getString("u"))) {
					return StubServer.ok().put("v", award.get("v")).put("n", award.get("n")).put("d", award.get("d")).put("s", award.get("s"));
				}
			}
			return StubServer.fail(14201, "奖品不存在");
		});
	}

	// ---- the mall card ----

	private static void cardRoutes(StubServer s) throws Exception {
		s.route("/mallcard/mymallcard_v2", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "请先登录");
			}
			JSONObject program = s.data.getJSONObject("cardPrograms").optJSONObject(p.get("mid"));
			if (program == null) {
				return StubServer.fail(14110, "该商场暂无会员卡");
			}
			JSONObject reply = StubServer.ok().put("mcn", program.get("mcn")).put("wfj", s.mall(p.get("mid")).optInt("iswfj"));
			for (String flag : new String[] { "oc", "bc", "pc", "pe", "pq" }) {
				reply.put(flag, program.get(flag));
			}
			JSONObject card = card(s, p.get("mid"), user);
			JSONObject d = new JSONObject();
			if (card != null) {
				d.put("mn", s.mall(p.get("mid")).get("n")).put("g", program.get("g")).put("cn", card.get("cn"))
						.put("b", String.valueOf(card.get("b"))).put("n", card.get("n")).put("bg", program.get("bg"))
						.put("bp", program.get("bp")).put("fc", program.get("fc"));
			}
			return reply.put("d", d);
		});
		// The hub paints fc as the card's background when bgi is empty: the program's card colour.
		s.route("/refresh", p -> {
			JSONObject card = userCard(s, p);
			if (card == null) {
				return StubServer.fail(14103, "未开通商场会员卡");
			}
			JSONObject program = s.data.getJSONObject("cardPrograms").getJSONObject(p.get("mid"));
			return StubServer.ok().put("cn", card.get("cn")).put("n", card.get("n")).put("p", String.valueOf(card.get("b")))
					.put("cg", program.get("g")).put("bgi", program.get("bp")).put("fc", program.get("bg"));
		});
		s.route("/mallcard/unbindmallcard", p -> {
			JSONObject card = userCard(s, p);
			if (card == null) {
				return StubServer.fail(14103, "未开通商场会员卡");
			}
			card.put("u", "");
			return StubServer.ok();
		});
		s.route("/mallcard/getmallcardqrcode", p -> {
			JSONObject card = userCard(s, p);
			return card == null ? StubServer.fail(14103, "未开通商场会员卡") : StubServer.ok().put("r", "MC" + p.get("mid") + "-" + card.get("cn"));
		});
		s.route("/user/getuserinfofromcache", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "请先登录");
			}
			JSONObject profile = s.data.getJSONObject("profiles").optJSONObject(user.getString("u"));
			return StubServer.ok().put("n", user.get("n")).put("mb", user.get("mb")).put("g", user.get("g"))
					.put("b", profile == null ? "" : profile.get("b")).put("id", profile == null ? "" : profile.get("id"));
		});
		// A new card of the request's mall, with its number the next free one.
		s.route("/register", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "请先登录");
			}
			JSONObject program = s.data.getJSONObject("cardPrograms").optJSONObject(p.get("mid"));
			if (program == null || program.getInt("oc") != 1) {
				return StubServer.fail(14110, "商场不支持开卡功能");
			}
			if (card(s, p.get("mid"), user) != null) {
				return StubServer.fail(14101, "已开通过商场会员卡");
			}
			JSONArray cards = s.data.getJSONArray("mallCards");
			for (JSONObject o : each(cards)) {
				JSONObject other = o;
				if (other.get("mid").toString().equals(p.get("mid")) && !other.getString("u").isEmpty()
						&& other.getString("t").equals(p.get("t"))) {
					return StubServer.fail(14307, "已经用这个手机号注册过");
				}
			}
			String cn = p.get("mid") + String.format("%07d", cards.length() + 1);
			cards.put(new JSONObject().put("mid", Integer.parseInt(p.get("mid"))).put("cn", cn).put("u", user.getString("u"))
					.put("n", p.get("n")).put("t", p.get("t")).put("c", p.get("c")).put("g", p.get("g")).put("bd", p.get("b"))
					.put("ct", p.get("ct")).put("b", 0).put("log", new JSONArray()));
			return StubServer.ok().put("sr", "我在" + s.mall(p.get("mid")).getString("n") + "开通了会员卡").put("wr", "会员卡开通成功");
		});
		// Attaches a card of the mall that is not yet bound, when name, phone and ID match it.
		s.route("/bind", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "请先登录");
			}
			if (card(s, p.get("mid"), user) != null) {
				return StubServer.fail(14101, "已开通过商场会员卡");
			}
			for (JSONObject o : each(s.data.getJSONArray("mallCards"))) {
				JSONObject card = o;
				if (card.get("mid").toString().equals(p.get("mid")) && card.getString("cn").equals(p.get("cn")) && card.getString("u").isEmpty()) {
					if (!card.getString("n").equals(p.get("n"))) {
						return StubServer.fail(14304, "姓名与会员卡卡号不匹配");
					}
					if (!card.getString("t").equals(p.get("t"))) {
						return StubServer.fail(14305, "手机号与会员卡卡号不匹配");
					}
					if (!card.getString("c").equals(p.get("c"))) {
						return StubServer.fail(14306, "证件号与会员卡卡号不匹配");
					}
					card.put("u", user.getString("u"));
					return StubServer.ok().put("sr", "我绑定了" + s.mall(p.get("mid")).getString("n") + "会员卡").put("wr", "会员卡绑定成功");
				}
			}
			return StubServer.fail(14109, "会员卡绑定失败");
		});
	}

	// ---- points: gifts, exchanges, log, receipts ----

	private static void pointRoutes(StubServer s) throws Exception {
		s.route("/gift/getlist", p -> {
			JSONArray gifts = s.data.getJSONObject("gifts").optJSONArray(p.get("mid"));
			return StubServer.page(p, gifts == null ? new JSONArray() : gifts);
		});
		s.route("/gift/exchangegift", p -> {
			JSONObject card = userCard(s, p);
			if (card == null) {
				return StubServer.fail(14103, "未开通商场会员卡");
			}
			JSONObject gift = null;
			for (JSONObject o : each(s.data.getJSONObject("gifts").optJSONArray(p.get("mid")))) {
				gift = String.valueOf(o.get("id")).equals(p.get("gid")) ? o : gift;
			}
			if (gift == null || gift.getInt("stock") <= 0) {
				return StubServer.fail(15102, "礼品缺货");
			}
			if (card.getInt("b") < gift.getInt("pi")) {
				return StubServer.fail(15103, "积分不足");
			}
			gift.put("stock", gift.getInt("stock") - 1);
			card.put("b", card.getInt("b") - gift.getInt("pi"));
			String now = new SimpleDateFormat(TIME).format(new Date());
			card.getJSONArray("log").put(new JSONObject().put("t", "兑换").put("n", "兑换" + gift.getString("n")).put("d", now)
					.put("p", -gift.getInt("pi")));
			JSONArray exchanges = s.data.getJSONArray("exchanges");
			int id = exchanges.length() + 1;
			exchanges.put(new JSONObject().put("id", id).put("u", card.get("u")).put("mid", p.get("mid")).put("n", gift.get("n"))
					.put("pi", gift.get("pi")).put("c", String.valueOf(880012340000L + id * 7L)).put("t", now).put("s", 0));
			return StubServer.ok().put("r", id);
		});
		s.route("/gift/exchangedetials", p -> {
			JSONObject exchange = exchange(s, p, p.get("peid"));
			return exchange == null ? StubServer.fail(15101, "兑换记录不存在") : StubServer.ok().put("d", exchange);
		});
		s.route("/gift/myexchangelist", p -> {
			JSONArray mine = new JSONArray();
			JSONArray all = s.data.getJSONArray("exchanges");
			for (int i = all.length() - 1; i >= 0; i--) {
				JSONObject exchange = exchange(s, p, all.getJSONObject(i).get("id").toString());
				if (exchange != null) {
					mine.put(exchange);
				}
			}
			return StubServer.page(p, mine);
		});
		// The card's entries from bd to ed (both yyyy-MM-dd), newest first.
		s.route("/querypoint", p -> {
			JSONObject card = userCard(s, p);
			if (card == null) {
				return StubServer.fail(14103, "未开通商场会员卡");
			}
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			day.setLenient(false);
			Date from = day.parse(p.get("bd")), to = day.parse(p.get("ed"));
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject o : each(card.getJSONArray("log"))) {
				Date date = day.parse(date(o));
				if (!date.before(from) && !date.after(to)) {
					found.add(o);
				}
			}
			found.sort((a, b) -> b.optString("d").compareTo(a.optString("d")));
			return StubServer.page(p, new JSONArray(found));
		});
		// A receipt waits for the mall's review before it earns points.
		s.route("/point/checkin", p -> {
			JSONObject card = userCard(s, p);
			if (card == null) {
				return StubServer.fail(14103, "未开通商场会员卡");
			}
			if (p.get("p") == null || p.get("p").isEmpty()) {
				return StubServer.fail(14111, "请上传票据照片");
			}
			s.data.getJSONArray("receipts").put(new JSONObject().put("cn", card.get("cn")).put("mid", p.get("mid")).put("f", p.get("f"))
					.put("p", p.get("p")).put("s", "待审核"));
			return StubServer.ok();
		});
	}

	// ---- introduction, notifications, Q&A, card rules ----

	private static void serviceRoutes(StubServer s) throws Exception {
		s.route("/mall/getmalldesc", p -> {
			JSONObject mall = s.mall(p.get("mid"));
			JSONObject intro = s.data.getJSONObject("intro").optJSONObject(p.get("mid"));
			if (mall == null || intro == null) {
				return StubServer.fail(1301, "商场不存在").put("d", new JSONObject());
			}
			JSONObject d = new JSONObject(intro.toString()).put("n", mall.get("n")).put("a", mall.get("adr")).put("lat", mall.get("lat"))
					.put("lng", mall.get("lng"));
			return StubServer.ok().put("d", d);
		});
		s.route("/notification/getlist", p -> StubServer.page(p, s.list(p, "notices")));
		s.route("/notification/getdetails", p -> {
			for (JSONObject o : each(s.list(p, "notices"))) {
				if (String.valueOf(o.get("id")).equals(p.get("ntid"))) {
					return StubServer.ok().put("d", o);
				}
			}
			return StubServer.fail(1302, "通知不存在");
		});
		// The user's questions to the mall (a), each with the mall's answer (q) once given; newest first.
		s.route("/mall/mallcommentlist", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "请先登录");
			}
			JSONArray mine = new JSONArray();
			JSONArray all = s.data.getJSONArray("qa");
			for (int i = all.length() - 1; i >= 0; i--) {
				JSONObject qa = all.getJSONObject(i);
				if (qa.get("mid").toString().equals(p.get("mid")) && qa.getString("u").equals(user.getString("u"))) {
					mine.put(qa);
				}
			}
			JSONObject reply = mine.length() == 0 ? StubServer.ok().put("c", 0).put("d",
					new JSONArray().put(new JSONObject().put("qt", new SimpleDateFormat(TIME).format(new Date())))) : StubServer.page(p, mine);
			return reply.put("mp", s.mall(p.get("mid")).get("p")).put("up", user.get("a"));
		});
		s.route("/mall/addcomment", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "请先登录");
			}
			if (p.get("c") == null || p.get("c").trim().isEmpty()) {
				return StubServer.fail(1303, "内容不能为空");
			}
			s.data.getJSONArray("qa").put(new JSONObject().put("mid", p.get("mid")).put("u", user.get("u")).put("a", p.get("c"))
					.put("at", new SimpleDateFormat(TIME).format(new Date())).put("q", "").put("qt", ""));
			return StubServer.ok();
		});
		s.route("/help/vipcard.html", p -> {
			JSONObject program = s.data.getJSONObject("cardPrograms").optJSONObject(p.get("mid"));
			return "<html><body><h3>会员卡说明</h3><p>" + (program == null ? "该商场暂无会员卡" : program.getString("rules"))
					+ "</p></body></html>";
		});
	}

	// ---- shop cards and the user's cards ----

	private static void shopCardRoutes(StubServer s) throws Exception {
		// t=1 the user's shop cards, t=2 the user's mall cards.
		s.route("/userscard/mycards_v2", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "请先登录");
			}
			JSONArray d = new JSONArray();
			boolean shops = "1".equals(p.get("t"));
			for (JSONObject o : each(s.data.getJSONArray(shops ? "shopCards" : "mallCards"))) {
				JSONObject card = o;
				if (card.getString("u").equals(user.getString("u"))) {
					if (shops) {
						JSONObject shop = s.shop(card.get("sid").toString());
						d.put(new JSONObject().put("sid", card.get("sid")).put("sn", shop.get("n")).put("mn", mallOf(s, card.get("sid")).get("n"))
								.put("cn", card.get("cn")).put("n", card.get("n")).put("bg", shopProgram(s, card.get("sid")).get("bc")));
					} else {
						JSONObject mall = s.mall(card.get("mid").toString());
						d.put(new JSONObject().put("mid", card.get("mid")).put("sn", "").put("mn", mall.get("n")).put("cn", card.get("cn"))
								.put("n", card.get("n"))
								.put("bg", s.data.getJSONObject("cardPrograms").getJSONObject(card.get("mid").toString()).get("bg")));
					}
				}
			}
			return StubServer.page(p, d);
		});
		s.route("/userscard/shopcarddetails_v2", p -> {
			JSONObject shop = s.shop(p.get("sid"));
			if (shop == null) {
				return StubServer.fail(2101, "商户不存在");
			}
			JSONObject program = shopProgram(s, p.get("sid"));
			JSONObject card = shopCard(s, s.user(p), p.get("sid"));
			JSONObject d = new JSONObject().put("sn", shop.get("n")).put("mn", mallOf(s, p.get("sid")).get("n"))
					.put("cn", card == null ? "" : card.get("cn")).put("n", card == null ? "" : card.get("n")).put("bc", program.get("bc"))
					.put("dc", program.get("dc")).put("d", program.get("d"));
			JSONArray promotions = new JSONArray();
			for (JSONObject o : each(mallOf(s, p.get("sid")).optJSONArray("promotions"))) {
				if (o.optString("sn").equals(shop.getString("n"))) {
					promotions.put(new JSONObject().put("pid", o.get("id")).put("pn", o.get("n")));
				}
			}
			return StubServer.ok().put("d", d).put("p", promotions);
		});
		s.route("/userscard/getshopcard_v2", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "请先登录");
			}
			if (s.shop(p.get("sid")) == null || !s.data.getJSONObject("shopCardPrograms").has(p.get("sid"))) {
				return StubServer.fail(2102, "该商户暂无会员卡");
			}
			if (shopCard(s, user, p.get("sid")) != null) {
				return StubServer.fail(2103, "已领取过该商户会员卡");
			}
			JSONArray cards = s.data.getJSONArray("shopCards");
			cards.put(new JSONObject().put("sid", Integer.parseInt(p.get("sid"))).put("u", user.get("u"))
					.put("cn", String.valueOf(30000000 + Integer.parseInt(p.get("sid")) * 100 + cards.length() + 1)).put("n", p.get("n"))
					.put("g", p.get("g")).put("t", p.get("t")).put("b", p.get("b")).put("c", p.get("c")));
			return StubServer.ok();
		});
	}

	// ---- helpers ----

	/** A point log entry's date; entries seeded or added by age in days ("ago") are dated from now when first read. */
	private static String date(JSONObject entry) throws Exception {
		if (!entry.has("d")) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DAY_OF_MONTH, -entry.getInt("ago"));
			entry.put("d", new SimpleDateFormat(TIME).format(day.getTime()));
		}
		return entry.getString("d");
	}

	/** The objects of an array (null: none). */
	private static List<JSONObject> each(JSONArray array) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optJSONObject(i));
		}
		return list;
	}

	private static JSONObject activity(StubServer s, String pid) throws Exception {
		for (JSONObject mall : each(s.data.getJSONArray("malls"))) {
			for (JSONObject o : each(mall.optJSONArray("activities"))) {
				if (String.valueOf(o.get("id")).equals(pid)) {
					return o;
				}
			}
		}
		return null;
	}

	/** The user's ticket of a joined activity: a coupon in ShopRoutes' "coupons", or null. */
	private static JSONObject join(StubServer s, JSONObject user, String pid) throws Exception {
		return user == null ? null : ShopRoutes.coupon(s, user, pid);
	}

	/** A joined activity's texts as the coupon screens read them (ShopRoutes lists and details its tickets). */
	static JSONObject ticket(StubServer s, String pid) throws Exception {
		JSONObject activity = activity(s, pid);
		JSONObject details = s.data.getJSONObject("activityDetails").getJSONObject(pid);
		return new JSONObject().put("sn", activity.get("a")).put("mn", ShopRoutes.mallOf(s, "activities", activity.getInt("id")).get("n"))
				.put("n", activity.get("n")).put("st", activity.get("st")).put("et", activity.get("et")).put("c", details.get("c"))
				.put("d", details.get("d")).put("p", activity.get("p")).put("sr", details.get("sr")).put("tr", details.get("sr"))
				.put("wr", details.get("wr"));
	}

	/** The More tab's feedback count: the logged-in user's questions to the request's mall that have an answer. */
	static int answered(StubServer s, Map<String, String> p) throws Exception {
		JSONObject user = s.user(p);
		int n = 0;
		for (JSONObject qa : each(s.data.getJSONArray("qa"))) {
			if (user != null && qa.get("mid").toString().equals(p.get("mid")) && qa.getString("u").equals(user.getString("u"))
					&& !qa.getString("q").isEmpty()) {
				n++;
			}
		}
		return n;
	}

	/** The user's card of mall mid, or null. */
	static JSONObject card(StubServer s, String mid, JSONObject user) throws Exception {
		for (JSONObject o : each(s.data.getJSONArray("mallCards"))) {
			JSONObject card = o;
			if (card.get("mid").toString().equals(mid) && card.getString("u").equals(user.getString("u"))) {
				return card;
			}
		}
		return null;
	}

	/** The logged-in user's card of the request's mall, or null. */
	private static JSONObject userCard(StubServer s, Map<String, String> p) throws Exception {
		JSONObject user = s.user(p);
		return user == null ? null : card(s, p.get("mid"), user);
	}

	/** The user's exchange with this id (as the screens read it), or null. */
	private static JSONObject exchange(StubServer s, Map<String, String> p, String id) throws Exception {
		JSONObject user = s.user(p);
		for (JSONObject o : each(s.data.getJSONArray("exchanges"))) {
			JSONObject exchange = o;
			if (user != null && exchange.get("id").toString().equals(id) && exchange.getString("u").equals(user.getString("u"))
					&& exchange.getString("mid").equals(p.get("mid"))) {
				return new JSONObject().put("id", exchange.get("id")).put("n", exchange.get("n")).put("pi", String.valueOf(exchange.get("pi")))
						.put("c", exchange.get("c")).put("t", exchange.get("t")).put("s", exchange.get("s"));
			}
		}
		return null;
	}

	/** The user whose token this is (the game page gets the token only), or null. */
	private static JSONObject token(StubServer s, String token) throws Exception {
		for (JSONObject o : each(s.data.getJSONArray("users"))) {
			if (o.getString("token").equals(token)) {
				return o;
			}
		}
		return null;
	}

	private static JSONObject mallOf(StubServer s, Object sid) throws Exception {
		for (JSONObject mall : each(s.data.getJSONArray("malls"))) {
			for (JSONObject shop : each(mall.getJSONArray("shops"))) {
				if (String.valueOf(shop.get("id")).equals(sid.toString())) {
					return mall;
				}
			}
		}
		return new JSONObject();
	}

	private static JSONObject shopProgram(StubServer s, Object sid) throws Exception {
		JSONObject program = s.data.getJSONObject("shopCardPrograms").optJSONObject(sid.toString());
		return program != null ? program : new JSONObject().put("bc", "").put("dc", "").put("d", "该商户暂无会员卡");
	}

	private static JSONObject shopCard(StubServer s, JSONObject user, String sid) throws Exception {
		for (JSONObject o : each(s.data.getJSONArray("shopCards"))) {
			JSONObject card = o;
			if (user != null && card.get("sid").toString().equals(sid) && card.getString("u").equals(user.getString("u"))) {
				return card;
			}
		}
		return null;
	}
}
