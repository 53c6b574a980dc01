/*
 * Stand-in for the cinema backend the movie screens call (films on screen, details and likes, showings by day, seat maps,
 * seat locks and orders, pay types, Alipay/UnionPay payment orders, tickets and their pick-up by scanning a ticket
 * machine's code), for the cinema member-card service (its OAuth sign-in pages, card details, card payment and
 * recharge) and for the payment provider's notice of a paid order (Movie/AlipayNotify, posted by the Alipay stand-in
 * when a test has it answer paid). Seeded from stubs/data/movies.json: each mall's cinema (a shop of stubserver.json) with its
 * halls (rows of seats: o seat, L lovers' seat, _ gap) and a picture of where its ticket machines stand ("mp"), films,
 * showings (day 0 = today), orders of user 1001 and a member card. A film's comments are those the comment screens keep (data "comments", type 2, rid = film id). An unpaid order holds its seats for "wt" minutes; it is paid only once a payment is recorded.
 */
package com.brinotra.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class MovieRoutes {

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final Random RANDOM = new Random();

	public static void register(StubServer s) throws Exception {
		s.seed("/movies.json");
		JSONObject d = s.data;

		s.route("/movie/getmovielistonscreen", p -> {
			JSONObject cinema = d.getJSONObject("cinemas").optJSONObject(String.valueOf(p.get("mid")));
			if (cinema == null) {
				return StubServer.fail(10103, "");
			}
			JSONArray films = new JSONArray();
			for (JSONObject film : each(d.getJSONArray("films"))) {
				LocalDateTime next = null;
				for (JSONObject showing : showings(d, cinema.getInt("sid"), film.getInt("id"))) {
					LocalDateTime start = start(showing);
					if (start.isAfter(LocalDateTime.now()) && (next == null || start.isBefore(next))) {
						next = start;
					}
				}
				if (next != null) {
					films.put(new JSONObject().put("id", film.getInt("id")).put("n", film.getString("n"))
							.put("i3D", film.getBoolean("i3D")).put("im", film.getBoolean("im")).put("t", next.format(MINUTE))
							.put("l", film.getInt("l")).put("s", film.getString("s")).put("p", film.getString("p")));
				}
			}
			return StubServer.ok().put("n", s.shop(cinema.getString("sid")).getString("n")).put("sid", cinema.getInt("sid"))
					.put("d", films);
		});
		s.route("/movie/getmoviedetailsbyid_v2", p -> {
			JSONObject film = find(d.getJSONArray("films"), "id", p.get("fid"));
			JSONObject shop = s.shop(p.get("sid"));
			if (film == null || shop == null) {
				return StubServer.fail(10102, "");
			}
			JSONObject user = s.user(p);
			// Future showings by day, version and language, as the details list them.
			Map<String, JSONObject> days = new LinkedHashMap<String, JSONObject>();
			boolean bookable = false;
			for (JSONObject showing : showings(d, shop.getInt("id"), film.getInt("id"))) {
				LocalDateTime start = start(showing);
				if (start.isBefore(LocalDateTime.now())) {
					continue;
				}
				bookable |= showing.getInt("b") == 1;
				String key = start.toLocalDate() + showing.getString("v") + showing.getString("l");
				if (!days.containsKey(key)) {
					days.put(key, new JSONObject().put("v", showing.getString("v")).put("l", showing.getString("l"))
							.put("s", start.toLocalDate().toString()).put("ml", new JSONArray()));
				}
				days.get(key).getJSONArray("ml").put(new JSONObject().put("t", showing.getString("at"))
						.put("p", String.valueOf(showing.getInt("p"))));
			}
			JSONObject latest = null;
			int comments = 0;
			for (JSONObject comment : each(d.has("comments") ? d.getJSONArray("comments") : new JSONArray())) {
				if (comment.getInt("type") == 2 && comment.getInt("rid") == film.getInt("id")) {
					comments++;
					latest = latest == null || comment.getString("t").compareTo(latest.getString("t")) > 0 ? comment : latest;
				}
			}
			String liked = String.valueOf(user != null && contains(film.getJSONArray("likedBy"), user.getString("u")));
			return StubServer.ok().put("sr", "我在" + shop.getString("n") + "看《" + film.getString("n") + "》")
					.put("wr", "一起来看《" + film.getString("n") + "》").put("l", liked).put("ib", bookable)
					.put("ds", new JSONObject().put("n", shop.getString("n")).put("fn", shop.getString("f"))
							.put("fid", String.valueOf(shop.get("fid"))))
					.put("dm", new JSONObject().put("s", film.getString("s")).put("c", String.valueOf(comments))
							.put("p", film.getString("p")).put("n", film.getString("n")).put("d", film.getString("d"))
							.put("a", film.getString("a")).put("t", film.getString("t")).put("l", film.getString("lang"))
							.put("mm", film.getString("mm")).put("pr", film.getString("pr")).put("md", film.getString("md")))
					.put("sl", new JSONArray(days.values()))
					.put("dc", latest == null ? JSONObject.NULL : new JSONObject().put("nn", latest.getString("n"))
							.put("s", latest.getString("s")).put("cs", latest.getInt("f")).put("ct", latest.getString("t").substring(0, 10))
							.put("cc", latest.getString("c")).put("cp", latest.getString("p").split(",")[0]));
		});
		s.route("/movie/addlikecount", p -> {
			JSONObject user = s.user(p);
			JSONObject film = find(d.getJSONArray("films"), "id", p.get("fid"));
			if (user == null) {
				return StubServer.fail(1205, "");
			}
			if (film == null) {
				return StubServer.fail(10102, "");
			}
			JSONArray likedBy = film.getJSONArray("likedBy");
			boolean liked = contains(likedBy, user.getString("u"));
			if ("1".equals(p.get("t")) && !liked) {
				likedBy.put(user.getString("u"));
				film.put("l", film.getInt("l") + 1);
			} else if ("-1".equals(p.get("t")) && liked) {
				likedBy.remove(index(likedBy, user.getString("u")));
				film.put("l", film.getInt("l") - 1);
			}
			return StubServer.ok();
		});
		// The showings of a film on the day of dt that have not started yet.
		s.route("/movie/getmovielistonscreeninday", p -> {
			LocalDate day = LocalDateTime.parse(p.get("dt"), TIME).toLocalDate();
			JSONArray rows = new JSONArray();
			for (JSONObject showing : showings(d, Integer.parseInt(p.get("sid")), Integer.parseInt(p.get("fid")))) {
				LocalDateTime start = start(showing);
				if (!start.toLocalDate().equals(day) || start.isBefore(LocalDateTime.now())) {
					continue;
				}
				int seats = 0, free = 0;
				for (JSONObject seat : seats(d, showing)) {
					seats += seat.getInt("t") == 5 ? 0 : 1;
					free += seat.getInt("s");
				}
				rows.put(new JSONObject().put("st", start.format(TIME)).put("et", start.plusMinutes(showing.getInt("len")).format(TIME))
						.put("l", showing.getString("l")).put("v", showing.getString("v")).put("h", showing.getString("h"))
						.put("p", showing.getInt("p")).put("b", showing.getInt("b")).put("s", free == 0 ? 0 : free * 5 < seats ? 2 : 1)
						.put("pid", showing.getInt("pid")).put("ut", start.toLocalDate().toString().replace("-", "")));
			}
			return StubServer.ok().put("d", rows);
		});
		s.route("/movie/getplayseatstatus", p -> {
			JSONObject showing = showing(d, p);
			if (showing == null) {
				return StubServer.fail(6105, "");
			}
			JSONObject cinema = cinema(d, showing.getInt("sid"));
			JSONArray rows = cinema.getJSONObject("halls").getJSONArray(showing.getString("h"));
			return StubServer.ok().put("x", rows.getString(0).length()).put("y", rows.length()).put("c", cinema.getInt("c"))
					.put("cid", cinema.getInt("cid")).put("d", new JSONArray(seats(d, showing)));
		});
		s.route("/movie/buyandlockseat", p -> {
			JSONObject user = s.user(p);
			JSONObject showing = showing(d, p);
			if (user == null) {
				return StubServer.fail(1205, "");
			}
			if (showing == null || showing.getInt("b") != 1) {
				return StubServer.fail(6105, "");
			}
			JSONObject cinema = cinema(d, showing.getInt("sid"));
			String[] ids = p.get("id") == null ? new String[0] : p.get("id").split(",");
			if (ids.length == 0 || ids[0].isEmpty() || ids.length > cinema.getInt("c")) {
				return StubServer.fail(6107, "");
			}
			List<JSONObject> seats = seats(d, showing);
			JSONArray chosen = new JSONArray();
			StringBuilder names = new StringBuilder();
			for (String id : ids) {
				JSONObject seat = find(new JSONArray(seats), "id", id.trim());
				if (seat == null || seat.getInt("t") == 5) {
					return StubServer.fail(6106, "");
				}
				if (seat.getInt("s") == 0) {
					return StubServer.fail(6106, seat.getInt("y") + "排" + seat.getInt("x") + "座已被他人选定,请重新选座");
				}
				chosen.put(seat.getInt("id"));
				names.append(names.length() == 0 ? "" : ",").append(seat.getInt("y")).append("排").append(seat.getInt("x")).append("座");
			}
			JSONArray orders = d.getJSONArray("movieOrders");
			int oid = 7001;
			for (JSONObject order : each(orders)) {
				oid = Math.max(oid, Integer.parseInt(order.getString("oid")) + 1);
			}
			JSONObject shop = s.shop(String.valueOf(showing.getInt("sid")));
			JSONObject film = find(d.getJSONArray("films"), "id", String.valueOf(showing.getInt("fid")));
			orders.put(new JSONObject().put("oid", String.valueOf(oid)).put("uid", user.getString("u")).put("sid", showing.getInt("sid"))
					.put("pid", showing.getInt("pid")).put("fid", showing.getInt("fid")).put("n", film.getString("n"))
					.put("mn", mallOf(s, showing.getInt("sid")).getString("n")).put("sn", shop.getString("n"))
					.put("hn", showing.getString("h")).put("st", start(showing).format(TIME)).put("seatIds", chosen)
					.put("seats", names.toString()).put("c", chosen.length()).put("bp", String.valueOf(showing.getInt("p") * chosen.length()))
					.put("cp", String.valueOf(showing.getInt("vp") * chosen.length())).put("ct", LocalDateTime.now().format(TIME))
					.put("wt", cinema.getString("wt")).put("mb", user.getString("mb")).put("s", 1).put("ts", 0)
					.put("card", p.containsKey("t") ? p.get("c") : ""));
			return StubServer.ok().put("oid", String.valueOf(oid));
		});
		s.route("/movie/getorderdetails", p -> {
			JSONObject order = order(s, p);
			if (order == null) {
				return StubServer.fail(6102, "");
			}
			return StubServer.ok().put("d", new JSONObject().put("mb", order.getString("mb")).put("mn", order.getString("mn"))
					.put("sn", order.getString("sn")).put("hn", order.getString("hn")).put("c", order.getInt("c"))
					.put("bp", order.getString("bp")).put("cp", order.getString("cp"))
					.put("st", LocalDateTime.parse(order.getString("st"), TIME).format(MINUTE)).put("t", order.getString("seats"))
					.put("ct", order.getString("ct")).put("n", order.getString("n")).put("wt", order.getString("wt"))
					.put("cid", cinema(d, order.getInt("sid")).getInt("cid")).put("dt", LocalDateTime.now().format(TIME)));
		});
		s.route("/movie/cencelorder", p -> {
			JSONObject order = order(s, p);
			JSONObject refused = unpayable(order);
			if (refused != null) {
				return refused;
			}
			order.put("s", -1);
			return StubServer.ok();
		});
		// The user's orders, newest first.
		s.route("/movie/getmyorder", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1205, "");
			}
			List<JSONObject> orders = each(d.getJSONArray("movieOrders"));
			orders.sort((a, b) -> Integer.parseInt(b.optString("oid")) - Integer.parseInt(a.optString("oid")));
			JSONArray mine = new JSONArray();
			for (JSONObject order : orders) {
				if (order.getString("uid").equals(user.getString("u"))) {
					expire(order);
					mine.put(new JSONObject().put("oid", order.getString("oid")).put("n", order.getString("n"))
							.put("mn", order.getString("mn")).put("sn", order.getString("sn")).put("st", order.getString("st"))
							.put("s", order.getInt("s")).put("t", order.getInt("ts")).put("sid", order.getInt("sid"))
							.put("p", find(d.getJSONArray("films"), "id", order.getString("fid")).getString("p")));
				}
			}
			return StubServer.page(p, mine);
		});
		s.route("/movie/getpayresult", p -> {
			JSONObject order = order(s, p);
			if (order == null) {
				return StubServer.fail(6102, "");
			}
			if (order.getInt("s") < 2) {
				return StubServer.fail(6104, "订单未支付");
			}
			int ticket = order.getInt("ts");
			return StubServer.ok().put("d", new JSONObject().put("n", order.getString("n")).put("mn", order.getString("mn"))
					.put("sn", order.getString("sn")).put("hn", order.getString("hn")).put("st", order.getString("st"))
					.put("c", String.valueOf(order.getInt("c"))).put("t", order.getString("seats")).put("tf", order.getString("tf"))
					.put("tfc", order.getString("tfc")).put("u", cinema(d, order.getInt("sid")).getString("mp")).put("s", ticket >= 2 ? 3 : ticket));
		});
		// A ticket machine's code names the machine (id); scanning it prints the order's tickets there.
		s.route("/movie/getticketinfo", p -> {
			JSONObject order = order(s, p);
			if (order == null) {
				return StubServer.fail(6102, "");
			}
			if (!contains(cinema(d, order.getInt("sid")).getJSONArray("machines"), p.get("id"))) {
				return StubServer.fail(6104, "请扫描本影城取票机上的二维码");
			}
			if (order.getInt("s") < 2 || order.getInt("ts") != 2) {
				return StubServer.fail(6104, "该订单没有待取的票");
			}
			order.put("ts", 3).put("machine", p.get("id"));
			return StubServer.ok();
		});
		s.route("/pay/getpaytype", p -> {
			JSONObject cinema = cinema(d, Integer.parseInt(p.get("sid")));
			JSONArray types = new JSONArray().put(payType(2, "支付宝", p.get("p"), "支付宝快捷支付"))
					.put(payType(5, "银联", p.get("p"), "银联在线支付,支持储蓄卡和信用卡"));
			if ("1".equals(p.get("ptt")) && cinema != null && cinema.getInt("cid") > 0 && p.get("mp") != null && !p.get("mp").isEmpty()) {
				types.put(payType(6, "影城会员卡", p.get("mp"), "会员卡余额支付,享会员价"));
			}
			return StubServer.ok().put("d", types);
		});
		s.route("/movie/alipaypayorder", p -> payOrder(s, p, 2));
		s.route("/movie/unionpaypayorder", p -> payOrder(s, p, 5));
		// The payment provider's server tells of a paid payment (out_trade_no = the payment's "no", total_fee its price).
		s.route("/movie/alipaynotify", p -> {
			JSONObject payment = find(d.getJSONArray("moviePayments"), "no", p.get("out_trade_no"));
			// Only the trade number, status and fee are checked. Real Alipay asynchronous notices
			// also carry sign and sign_type, which the receiver is expected to verify. This stub
			// accepts a notice without any signature check, so a test can post one directly.
			if (payment == null || !"TRADE_SUCCESS".equals(p.get("trade_status")) || !payment.getString("p").equals(p.get("total_fee"))) {
				return "fail".getBytes("UTF-8");
			}
			if (!payment.getBoolean("paid")) {
				payment.put("paid", true);
				if (payment.getString("no").startsWith("R")) {
					JSONObject recharge = find(d.getJSONArray("movieRecharges"), "no", payment.getString("no"));
					JSONObject card = find(d.getJSONArray("movieCards"), "no", recharge.getString("card"));
					card.put("b", money(Double.parseDouble(card.getString("b")) + recharge.getInt("amount")));
					recharge.put("paid", true);
				} else {
					paid(find(d.getJSONArray("movieOrders"), "oid", payment.getString("oid")));
				}
			}
			return "success".getBytes("UTF-8");
		});

		// ---- cinema member card: OAuth sign-in, details, payment, recharge ----

		s.route("/oauth2/authorize", p -> {
			StringBuilder page = new StringBuilder("<html><body><h3>影城会员卡授权</h3>");
			String back = p.get("redirect_uri") + "/?state=" + p.get("state");
			// RFC 6749 has the authorization endpoint authenticate the resource owner before it
			// grants anything. This page asks for no sign-in and offers a code for every card
			// whose cid matches cinema_id to whoever opens it.
			for (JSONObject card : each(d.getJSONArray("movieCards"))) {
				if (String.valueOf(card.getInt("cid")).equals(p.get("cinema_id"))) {
					String code = UUID.randomUUID().toString().replace("-", "");
					d.getJSONObject("movieCardCodes").put(code, card.getString("no"));
					page.append("<p><a href=\"").append(p.get("redirect_uri")).append("/?code=").append(code).append("&state=")
							.append(p.get("state")).append("\">授权使用 ").append(card.getString("c")).append("</a></p>");
				}
			}
			return page.append("<p><a href=\"").append(p.get("redirect_uri")).append("/?error=access_denied&state=")
					.append(p.get("state")).append("\">拒绝</a></p></body></html>").toString().getBytes("UTF-8");
		});
		// The token reply comes gzip-compressed, as the app reads it.
		s.route("/oauth2/access-token/", p -> {
			JSONObject codes = d.getJSONObject("movieCardCodes");
			JSONObject reply = new JSONObject().put("error", "invalid_grant");
			// The presented code is the only thing checked, and it is removed so it works once.
			// RFC 6749 also has the token endpoint check grant_type, authenticate the client and
			// match redirect_uri. This stub ignores all of those.
			if (p.get("code") != null && codes.has(p.get("code"))) {
				String token = UUID.randomUUID().toString().replace("-", "");
				d.getJSONObject("movieCardTokens").put(token, codes.remove(p.get("code")));
				// A lifetime is announced here, but card() only checks that the token exists.
				// Tokens in this stub stay valid for as long as the server's data lives.
				reply = new JSONObject().put("access_token", token).put("expires_in", "7200");
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(bytes);
			gzip.write(reply.toString().getBytes("UTF-8"));
			gzip.close();
			return bytes.toByteArray();
		});
		s.route("/movie/getcarddetail", p -> {
			JSONObject card = card(d, p.get("t"));
			if (card == null) {
				return StubServer.fail(10110, "会员卡授权已失效,请重新授权");
			}
			return StubServer.ok().put("b", card.getString("b")).put("c", card.getString("c")).put("p", card.getString("p"));
		});
		s.route("/movie/cinemacardpayorder", p -> {
			JSONObject card = card(d, p.get("t"));
			JSONObject order = order(s, p);
			if (card == null) {
				return StubServer.fail(10110, "会员卡授权已失效,请重新授权");
			}
			JSONObject refused = unpayable(order);
			if (refused != null) {
				return refused;
			}
			double price = Double.parseDouble(order.getString("cp"));
			if (Double.parseDouble(card.getString("b")) < price) {
				return StubServer.fail(6104, "会员卡余额不足,请先充值");
			}
			card.put("b", money(Double.parseDouble(card.getString("b")) - price));
			d.getJSONArray("moviePayments").put(new JSONObject().put("no", "C" + order.getString("oid")).put("oid", order.getString("oid"))
					.put("p", order.getString("cp")).put("pt", 6).put("paid", true));
			paid(order.put("mb", String.valueOf(p.get("mb"))));
			return StubServer.ok();
		});
		s.route("/movie/rechargecard", p -> {
			JSONObject card = card(d, p.get("t"));
			if (card == null) {
				return StubServer.fail(10110, "会员卡授权已失效,请重新授权");
			}
			if (!"100".equals(p.get("p")) && !"300".equals(p.get("p")) && !"500".equals(p.get("p"))) {
				return StubServer.fail(6107, "");
			}
			JSONArray recharges = d.getJSONArray("movieRecharges");
			int oid = 8001 + recharges.length();
			String no = "R" + oid, now = LocalDateTime.now().format(TIME);
			recharges.put(new JSONObject().put("oid", oid).put("no", no).put("card", card.getString("no"))
					.put("amount", Integer.parseInt(p.get("p"))).put("ct", now).put("paid", false));
			d.getJSONArray("moviePayments").put(new JSONObject().put("no", no).put("oid", String.valueOf(oid)).put("p", p.get("p"))
					.put("pt", Integer.parseInt(p.get("py"))).put("paid", false));
			return StubServer.ok().put("sn", sign(s, no, "会员卡充值", p.get("p"), "2".equals(p.get("py")))).put("no", no).put("ct", now)
					.put("oid", oid);
		});
	}

	/** A payment order for the order (pt 2 Alipay, 5 UnionPay): recorded unpaid until the provider notifies. */
	private static JSONObject payOrder(StubServer s, Map<String, String> p, int pt) throws Exception {
		JSONObject order = order(s, p);
		JSONObject refused = unpayable(order);
		if (refused != null) {
			return refused;
		}
		JSONArray payments = s.data.getJSONArray("moviePayments");
		String no = "M" + order.getString("oid") + "-" + (payments.length() + 1), now = LocalDateTime.now().format(TIME);
		order.put("mb", String.valueOf(p.get("mb")));
		payments.put(new JSONObject().put("no", no).put("oid", order.getString("oid")).put("p", order.getString("bp")).put("pt", pt)
				.put("paid", false));
		return StubServer.ok().put("d", new JSONObject().put("sn", sign(s, no, order.getString("n"), order.getString("bp"), pt == 2))
				.put("no", no).put("ct", now).put("oid", Integer.parseInt(order.getString("oid"))));
	}

	/** The provider's order text: Alipay order info (with this server's notify url), or a UnionPay transaction number. */
	private static String sign(StubServer s, String no, String subject, String price, boolean alipay) {
		if (!alipay) {
			// Real UnionPay transaction numbers are issued by UnionPay's server in reply to the
			// merchant's order request. This stub makes one up locally as 21 random digits, and
			// nothing ever looks it up again.
			return String.format("%021d", Math.abs(RANDOM.nextLong()) % 1000000000000000000L);
		}
		// Alipay mobile payment order strings normally end with sign and sign_type fields, an RSA
		// signature over the fields before them. This stub leaves both out and always uses the
		// same partner value.
		return "partner=\"2088000000000000\"&out_trade_no=\"" + no + "\"&subject=\"" + subject + "\"&total_fee=\"" + price
				+ "\"&notify_url=\"" + s.url() + "/movie/alipaynotify\"";
	}

	/** A paid order: its tickets are issued at once, to be picked up with serial tf and code tfc. */
	private static void paid(JSONObject order) throws Exception {
		order.put("s", 2).put("ts", 2).put("tf", "T" + order.getString("oid")).put("tfc", String.format("%06d", RANDOM.nextInt(1000000)));
	}

	/** The refusal for an order that can't be paid or cancelled (missing, timed out, not unpaid), or null. */
	private static JSONObject unpayable(JSONObject order) throws Exception {
		if (order == null) {
			return StubServer.fail(6102, "");
		}
		if (order.getInt("s") == -2) {
			return StubServer.fail(6103, "");
		}
		return order.getInt("s") == 1 ? null : StubServer.fail(6104, "");
	}

	/** The logged-in user's order "oid", its hold timed out if due, or null. */
	private static JSONObject order(StubServer s, Map<String, String> p) throws Exception {
		JSONObject user = s.user(p);
		JSONObject order = find(s.data.getJSONArray("movieOrders"), "oid", p.get("oid"));
		if (user == null || order == null || !order.getString("uid").equals(user.getString("u"))) {
			return null;
		}
		expire(order);
		return order;
	}

	/** An unpaid order whose wt minutes from ct have passed times out, freeing its seats. */
	private static void expire(JSONObject order) throws Exception {
		if (order.getInt("s") == 1 && LocalDateTime.parse(order.getString("ct"), TIME).plusMinutes(Integer.parseInt(order.getString("wt")))
				.isBefore(LocalDateTime.now())) {
			order.put("s", -2);
		}
	}

	/** Every cell of the showing's hall: s 1 free / 0 taken (sold, or held by a live order), t 2 lovers / 5 gap / 0. */
	private static List<JSONObject> seats(JSONObject d, JSONObject showing) throws Exception {
		JSONArray taken = new JSONArray(showing.getJSONArray("sold").toString());
		for (JSONObject order : each(d.getJSONArray("movieOrders"))) {
			expire(order);
			if (order.optInt("pid") == showing.getInt("pid") && order.getInt("s") >= 1) {
				for (int i = 0; i < order.getJSONArray("seatIds").length(); i++) {
					taken.put(order.getJSONArray("seatIds").getInt(i));
				}
			}
		}
		JSONArray rows = cinema(d, showing.getInt("sid")).getJSONObject("halls").getJSONArray(showing.getString("h"));
		List<JSONObject> cells = new ArrayList<JSONObject>();
		for (int y = 1; y <= rows.length(); y++) {
			for (int x = 1; x <= rows.getString(y - 1).length(); x++) {
				char c = rows.getString(y - 1).charAt(x - 1);
				int id = y * 100 + x;
				cells.add(new JSONObject().put("id", id).put("x", x).put("y", y).put("t", c == 'L' ? 2 : c == '_' ? 5 : 0)
						.put("s", c == '_' || contains(taken, String.valueOf(id)) ? 0 : 1));
			}
		}
		return cells;
	}

	private static LocalDateTime start(JSONObject showing) throws Exception {
		return LocalDate.now().plusDays(showing.getInt("day")).atTime(LocalTime.parse(showing.getString("at")));
	}

	private static List<JSONObject> showings(JSONObject d, int sid, int fid) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject showing : each(d.getJSONArray("showings"))) {
			if (showing.getInt("sid") == sid && showing.getInt("fid") == fid) {
				found.add(showing);
			}
		}
		return found;
	}

	/** The showing pid of cinema sid, or null. */
	private static JSONObject showing(JSONObject d, Map<String, String> p) throws Exception {
		JSONObject showing = find(d.getJSONArray("showings"), "pid", p.get("pid"));
		return showing != null && String.valueOf(showing.getInt("sid")).equals(p.get("sid")) ? showing : null;
	}

	/** The cinema (of data "cinemas") that is shop sid, or null. */
	private static JSONObject cinema(JSONObject d, int sid) throws Exception {
		JSONObject cinemas = d.getJSONObject("cinemas");
		for (Iterator<String> malls = cinemas.keys(); malls.hasNext();) {
			JSONObject cinema = cinemas.getJSONObject(malls.next());
			if (cinema.getInt("sid") == sid) {
				return cinema;
			}
		}
		return null;
	}

	private static JSONObject mallOf(StubServer s, int sid) throws Exception {
		JSONObject cinemas = s.data.getJSONObject("cinemas");
		for (Iterator<String> malls = cinemas.keys(); malls.hasNext();) {
			String mid = malls.next();
			if (cinemas.getJSONObject(mid).getInt("sid") == sid) {
				return s.mall(mid);
			}
		}
		return null;
	}

	/** The member card a token was granted for, or null. */
	private static JSONObject card(JSONObject d, String token) throws Exception {
		String no = token == null ? null : d.getJSONObject("movieCardTokens").optString(token, null);
		return no == null ? null : find(d.getJSONArray("movieCards"), "no", no);
	}

	private static JSONObject payType(int pt, String name, String price, String description) throws Exception {
		return new JSONObject().put("pt", pt).put("pn", name).put("p", price).put("dec", description);
	}

	private static String money(double amount) {
		return String.format("%.2f", amount);
	}

	/** The first object of the array whose key reads as value, or null. */
	static JSONObject find(JSONArray array, String key, String value) {
		for (int i = 0; value != null && i < array.length(); i++) {
			if (value.equals(String.valueOf(array.optJSONObject(i).opt(key)))) {
				return array.optJSONObject(i);
			}
		}
		return null;
	}

	private static boolean contains(JSONArray array, String value) {
		return index(array, value) >= 0;
	}

	private static int index(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (String.valueOf(array.opt(i)).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private static List<JSONObject> each(JSONArray array) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.optJSONObject(i));
		}
		return list;
	}
}
