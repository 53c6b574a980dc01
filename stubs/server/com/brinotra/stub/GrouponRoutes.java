/*
 * Stand-in for the backend's group-buy endpoints (deal list and details, orders, their payment and tickets) and the
 * member points queries of the department-store malls (QueryYearPoint, QueryDayPoint, QueryPointDetail). Seeded from stubs/data/groupon.json: "groupons" by mall id, "grouponOrders" (each the user's,
 * with its tickets once paid), "memberPoints" (the user's point records by mall code c, time t, points p, amount m).
 * An order is paid only when a payment is recorded: the Alipay stand-in posts the payment notice to the notify_url
 * of the signed order that groupon/pay hands out, as Alipay's servers do; nothing here ever pays by UnionPay.
 */
package com.brinotra.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GrouponRoutes {

	private static final Random RANDOM = new Random();

	public static void register(StubServer s) throws Exception {
		s.seed("/groupon.json");

		s.route("/groupon/list", p -> {
			JSONArray deals = s.data.getJSONObject("groupons").optJSONArray(String.valueOf(p.get("mid")));
			return StubServer.page(p, deals == null ? new JSONArray() : deals);
		});
		s.route("/groupon/details", p -> {
			JSONObject deal = deal(s, p.get("gid"));
			if (deal == null) {
				return StubServer.fail(9101, "该团购不存在");
			}
			String mall = s.mall(deal.getString("mid")).getString("n");
			JSONArray shops = new JSONArray();
			for (int i = 0; i < deal.getJSONArray("sids").length(); i++) {
				JSONObject shop = s.shop(deal.getJSONArray("sids").getString(i));
				shops.put(new JSONObject().put("id", shop.getInt("id")).put("sn", shop.getString("n")).put("mn", mall)
						.put("sc", shop.getString("cn")).put("f", shop.getString("f")).put("s", shop.getString("s"))
						.put("p", shop.optString("logo")));
			}
			JSONObject d = new JSONObject(deal, new String[] { "n", "gp", "op", "bc", "rc", "p", "c", "d" });
			d.put("et", deal.getString("end").compareTo(now()) < 0 ? 1 : 0).put("sl", shops);
			String text = "【" + mall + "团购】" + deal.getString("n") + ",仅售" + deal.getString("gp") + "元";
			return StubServer.ok().put("sr", text).put("tr", text).put("wr", text).put("d", d);
		});

		// A new order (no oid) or a waiting one of the user's, with count, phone and pay type checked; the reply is the
		// signed order that the pay type's SDK takes.
		s.route("/groupon/pay", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1202, "");
			}
			JSONObject deal = deal(s, p.get("gid"));
			if (deal == null) {
				return StubServer.fail(9101, "该团购不存在");
			}
			int count = String.valueOf(p.get("c")).matches("\\d{1,4}") ? Integer.parseInt(p.get("c")) : 0;
			if (count < 1) {
				return StubServer.fail(6107, "");
			}
			if (!String.valueOf(p.get("mb")).matches("1\\d{10}")) {
				return StubServer.fail(1107, "");
			}
			if (!"2".equals(p.get("pt")) && !"5".equals(p.get("pt"))) {
				return StubServer.fail(9102, "请选择一种支付方式");
			}
			if (deal.getString("end").compareTo(now()) < 0) {
				return StubServer.fail(9103, "该团购已结束");
			}
			if (deal.getInt("rc") < count) {
				return StubServer.fail(9104, "库存不足");
			}
			synchronized (s.data) {
				JSONObject order;
				if (p.containsKey("oid")) {
					order = order(s, user, p.get("oid"));
					if (order == null || !"wait".equals(state(s, order))) {
						return StubServer.fail(6104, "");
					}
				} else {
					JSONArray orders = s.data.getJSONArray("grouponOrders");
					int oid = 500;
					for (int i = 0; i < orders.length(); i++) {
						oid = Math.max(oid, orders.getJSONObject(i).getInt("oid"));
					}
					order = new JSONObject().put("oid", oid + 1).put("u", user.getString("u")).put("gid", deal.getInt("id"))
							.put("ct", now()).put("gs", 0);
					orders.put(order);
				}
				order.put("c", count).put("mb", p.get("mb")).put("pt", Integer.parseInt(p.get("pt")));
				return payOrder(s, order);
			}
		});
		// Paying a waiting order again, by the pay type the list's pay button names.
		for (final String type : new String[] { "alipay", "unionpay" }) {
			s.route("/groupon/" + type, p -> {
				JSONObject order = order(s, s.user(p), p.get("oid"));
				if (order == null || !"wait".equals(state(s, order))) {
					return StubServer.fail(6104, "");
				}
				return payOrder(s, order.put("pt", "alipay".equals(type) ? 2 : 5));
			});
		}
		// Alipay's asynchronous payment notice: records the payment and issues the order's tickets.
		s.route("/groupon/alipaynotify", p -> {
			synchronized (s.data) {
				JSONArray orders = s.data.getJSONArray("grouponOrders");
				for (int i = 0; i < orders.length(); i++) {
					JSONObject order = orders.getJSONObject(i);
					// A real Alipay notice carries a sign and a notify_id that the receiver checks
					// with Alipay. Here a notice is accepted on out_trade_no, trade_status and
					// total_fee alone. total_fee must equal total()'s text exactly, so "176.00"
					// does not match "176".
					if (("G" + order.getInt("oid")).equals(p.get("out_trade_no")) && "TRADE_SUCCESS".equals(p.get("trade_status"))
							&& "wait".equals(state(s, order)) && total(s, order).equals(p.get("total_fee"))) {
						JSONObject deal = deal(s, order.getString("gid"));
						JSONArray tickets = new JSONArray();
						for (int t = 1; t <= order.getInt("c"); t++) {
							tickets.put(new JSONObject().put("cid", order.getInt("oid") * 10 + t).put("ut", "")
									.put("v", String.valueOf(100000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 900000000000L)));
						}
						order.put("gs", 1).put("paid", now()).put("tickets", tickets);
						deal.put("bc", deal.getInt("bc") + order.getInt("c")).put("rc", deal.getInt("rc") - order.getInt("c"));
						return "success".getBytes("UTF-8");
					}
				}
			}
			return "fail".getBytes("UTF-8");
		});
		s.route("/groupon/dealpayingorder", p -> {
			JSONObject order = order(s, s.user(p), p.get("oid"));
			return order == null ? StubServer.fail(6102, "") : StubServer.ok().put("gs", order.getInt("gs"));
		});
		s.route("/groupon/confirmpay", p -> {
			JSONObject order = order(s, s.user(p), p.get("oid"));
			if (order == null || !"wait".equals(state(s, order))) {
				return StubServer.fail(6104, "");
			}
			JSONObject deal = deal(s, order.getString("gid"));
			return StubServer.ok().put("d", new JSONObject().put("oid", order.getInt("oid")).put("bc", order.getInt("c"))
					.put("gc", deal.getDouble("gp")).put("pt", order.getInt("pt")).put("gn", deal.getString("n"))
					.put("mb", order.getString("mb")));
		});
		s.route("/groupon/cancel", p -> {
			JSONObject order = order(s, s.user(p), p.get("oid"));
			if (order == null || !"wait".equals(state(s, order))) {
				return StubServer.fail(6104, "");
			}
			order.put("cancelled", now());
			return StubServer.ok();
		});
		// t: 1 waiting for payment, 2 paid with a ticket still to use, 3 paid with every ticket used or expired.
		s.route("/groupon/orderlist", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1202, "");
			}
			String wanted = new String[] { "", "wait", "already", "last" }[Integer.parseInt(p.get("t"))];
			JSONArray rows = new JSONArray();
			JSONArray orders = s.data.getJSONArray("grouponOrders");
			for (int i = orders.length() - 1; i >= 0; i--) {
				JSONObject order = orders.getJSONObject(i);
				if (!order.getString("u").equals(user.getString("u")) || !wanted.equals(state(s, order))) {
					continue;
				}
				JSONObject deal = deal(s, order.getString("gid"));
				int t = wanted.equals("wait") ? 1 : wanted.equals("already") ? 2 : used(order) ? -3 : 3;
				rows.put(new JSONObject().put("oid", order.getInt("oid")).put("gid", order.getInt("gid")).put("n", deal.getString("n"))
						.put("c", order.getInt("c")).put("tp", total(s, order)).put("ept", deal.getString("ept")).put("t", t)
						.put("pay", 0).put("pt", order.getInt("pt")).put("p", deal.getString("p")));
			}
			return StubServer.page(p, rows);
		});
		s.route("/groupon/getmyorder", p -> {
			JSONObject order = order(s, s.user(p), p.get("oid"));
			if (order == null) {
				return StubServer.fail(6102, "");
			}
			JSONObject deal = deal(s, order.getString("gid"));
			JSONArray tickets = order.optJSONArray("tickets") == null ? new JSONArray() : order.getJSONArray("tickets");
			JSONArray cl = new JSONArray();
			for (int i = 0; i < tickets.length(); i++) {
				int status = status(deal, tickets.getJSONObject(i));
				cl.put(new JSONObject().put("cid", tickets.getJSONObject(i).getInt("cid")).put("n", deal.getString("n"))
						.put("s", status).put("sn", status == 1 ? "未使用" : status == 2 ? "已使用" : "已过期")
						.put("et", deal.getString("ept")).put("ut", tickets.getJSONObject(i).getString("ut")).put("p", deal.getString("p")));
			}
			String text = "我在" + s.mall(deal.getString("mid")).getString("n") + "团购了" + deal.getString("n");
			return StubServer.ok().put("sr", text).put("tr", text).put("wr", text).put("d", new JSONObject()
					.put("no", "G" + order.getInt("oid")).put("c", order.getInt("c")).put("gn", deal.getString("n"))
					.put("p", total(s, order)).put("pt", order.optString("paid")).put("cl", cl));
		});
		s.route("/groupon/getmycoupon", p -> {
			JSONObject user = s.user(p);
			JSONArray orders = s.data.getJSONArray("grouponOrders");
			for (int i = 0; user != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				JSONArray tickets = order.optJSONArray("tickets");
				for (int j = 0; order.getString("u").equals(user.getString("u")) && tickets != null && j < tickets.length(); j++) {
					JSONObject ticket = tickets.getJSONObject(j);
					if (String.valueOf(ticket.getInt("cid")).equals(p.get("cid"))) {
						JSONObject deal = deal(s, order.getString("gid"));
						JSONArray shops = new JSONArray();
						for (int k = 0; k < deal.getJSONArray("sids").length(); k++) {
							JSONObject shop = s.shop(deal.getJSONArray("sids").getString(k));
							shops.put(new JSONObject().put("sid", shop.getInt("id")).put("n", shop.getString("n"))
									.put("sc", shop.getString("cn")).put("f", shop.getString("f")).put("p", shop.optString("logo")));
						}
						int status = status(deal, ticket);
						return StubServer.ok().put("d", new JSONObject().put("gid", deal.getInt("id")).put("t", deal.getString("n"))
								.put("v", ticket.getString("v")).put("c", deal.getString("c")).put("d", deal.getString("d"))
								.put("s", status == -1 ? 3 : status).put("l", shops));
					}
				}
			}
			return StubServer.fail(9105, "团购券不存在");
		});

		// Points: totals by mall (the request's mall first, c = 1 when it has points), by day and mall up to a date
		// within its month, and the records of one mall and day.
		s.route("/queryyearpoint", p -> {
			JSONArray records = points(s, p);
			if (records == null) {
				return StubServer.fail(1202, "").put("c", 0);
			}
			Map<String, Integer> totals = new LinkedHashMap<String, Integer>();
			totals.put(String.valueOf(p.get("mid")), 0);
			for (int i = 0; i < records.length(); i++) {
				String mall = records.getJSONObject(i).getString("c");
				totals.put(mall, (totals.containsKey(mall) ? totals.get(mall) : 0) + records.getJSONObject(i).getInt("p"));
			}
			JSONArray d = new JSONArray();
			for (Map.Entry<String, Integer> total : totals.entrySet()) {
				if (total.getValue() > 0) {
					d.put(new JSONObject().put("n", s.mall(total.getKey()).getString("n")).put("p", String.valueOf(total.getValue())));
				}
			}
			return StubServer.ok().put("c", totals.values().iterator().next() > 0 ? 1 : 0).put("d", d);
		});
		s.route("/querydaypoint", p -> {
			JSONArray records = points(s, p);
			String end = p.get("endDate");
			if (records == null || !date(end)) {
				return StubServer.fail(records == null ? 1202 : 17101, "");
			}
			Map<String, Integer> days = new LinkedHashMap<String, Integer>();
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				String day = record.getString("t").substring(0, 10);
				if (day.compareTo(end.substring(0, 8) + "01") >= 0 && day.compareTo(end) <= 0) {
					String key = day + " " + record.getString("c");
					days.put(key, (days.containsKey(key) ? days.get(key) : 0) + record.getInt("p"));
				}
			}
			List<String> keys = new ArrayList<String>(days.keySet());
			keys.sort((a, b) -> a.substring(0, 10).equals(b.substring(0, 10)) ? a.compareTo(b) : b.compareTo(a));
			JSONArray d = new JSONArray();
			for (String key : keys) {
				String mall = key.substring(11);
				d.put(new JSONObject().put("n", s.mall(mall).getString("n")).put("p", String.valueOf(days.get(key)))
						.put("d", key.substring(0, 10)).put("c", Integer.parseInt(mall)));
			}
			return StubServer.ok().put("d", d);
		});
		s.route("/querypointdetail", p -> {
			JSONArray records = points(s, p);
			if (records == null || !date(p.get("date"))) {
				return StubServer.fail(records == null ? 1202 : 17101, "");
			}
			JSONArray d = new JSONArray();
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				if (record.getString("t").startsWith(p.get("date")) && record.getString("c").equals(p.get("mc"))) {
					d.put(new JSONObject().put("g", s.mall(record.getString("c")).getString("n")).put("p", record.getString("p"))
							.put("d", record.getString("t")).put("m", record.getString("m")));
				}
			}
			return StubServer.ok().put("d", d);
		});
	}

	/** The deal with this id in any mall, with its mall id added as "mid"; null if none. */
	private static JSONObject deal(StubServer s, String gid) throws Exception {
		JSONObject groupons = s.data.getJSONObject("groupons");
		for (Iterator<String> malls = groupons.keys(); malls.hasNext();) {
			String mall = malls.next();
			JSONArray deals = groupons.getJSONArray(mall);
			for (int i = 0; i < deals.length(); i++) {
				if (String.valueOf(deals.getJSONObject(i).getInt("id")).equals(gid)) {
					return deals.getJSONObject(i).put("mid", mall);
				}
			}
		}
		return null;
	}

	/** The user's order with this id, or null. */
	private static JSONObject order(StubServer s, JSONObject user, String oid) throws Exception {
		JSONArray orders = s.data.getJSONArray("grouponOrders");
		for (int i = 0; user != null && i < orders.length(); i++) {
			JSONObject order = orders.getJSONObject(i);
			if (String.valueOf(order.getInt("oid")).equals(oid) && order.getString("u").equals(user.getString("u"))) {
				return order;
			}
		}
		return null;
	}

	/** "wait" (unpaid), "cancelled", "already" (paid, a ticket still usable) or "last" (paid, every ticket used or expired). */
	private static String state(StubServer s, JSONObject order) throws Exception {
		if (order.getInt("gs") != 1) {
			return order.has("cancelled") ? "cancelled" : "wait";
		}
		JSONArray tickets = order.getJSONArray("tickets");
		for (int i = 0; i < tickets.length(); i++) {
			if (status(deal(s, order.getString("gid")), tickets.getJSONObject(i)) == 1) {
				return "already";
			}
		}
		return "last";
	}

	private static boolean used(JSONObject order) throws Exception {
		JSONArray tickets = order.getJSONArray("tickets");
		for (int i = 0; i < tickets.length(); i++) {
			if (tickets.getJSONObject(i).getString("ut").isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** A ticket's status: 1 usable, 2 used, -1 expired unused. */
	private static int status(JSONObject deal, JSONObject ticket) throws Exception {
		return !ticket.getString("ut").isEmpty() ? 2 : deal.getString("ept").compareTo(now()) < 0 ? -1 : 1;
	}

	/** Count times the deal's price, e.g. "176". */
	private static String total(StubServer s, JSONObject order) throws Exception {
		return new BigDecimal(deal(s, order.getString("gid")).getString("gp")).multiply(new BigDecimal(order.getInt("c")))
				.stripTrailingZeros().toPlainString();
	}

	/**
	 * The order for the pay type's SDK: for Alipay (pt 2) the order text with the address its payment notice goes to;
	 * for UnionPay (pt 5) a transaction number.
	 */
	private static JSONObject payOrder(StubServer s, JSONObject order) throws Exception {
		// Unlike a real Alipay mobile.securitypay.pay order string, this one has no partner,
		// seller_id, sign or sign_type fields. It carries only out_trade_no, subject, total_fee,
		// notify_url and service.
		String no = "G" + order.getInt("oid");
		// For pt 5 the number is built here, not obtained from UnionPay's servers as the UnionPay
		// SDK expects. It is the digits of the creation time followed by the order id padded to
		// seven digits, e.g. ct 2015-03-02 10:20:30 and oid 501 give 201503021020300000501. No
		// UnionPay result ever reaches this stub, so an order put to UnionPay stays waiting.
		String sn = order.getInt("pt") == 5 ? order.getString("ct").replaceAll("\\D", "") + String.format("%07d", order.getInt("oid"))
				: "out_trade_no=\"" + no + "\"&subject=\"" + deal(s, order.getString("gid")).getString("n") + "\"&total_fee=\""
						+ total(s, order) + "\"&notify_url=\"" + s.url() + "/groupon/alipaynotify\"&service=\"mobile.securitypay.pay\"";
		return StubServer.ok().put("d", new JSONObject().put("sn", sn).put("oid", order.getInt("oid")).put("no", no)
				.put("ct", order.getString("ct")));
	}

	/** The logged-in user's point records, or null without a user. */
	private static JSONArray points(StubServer s, Map<String, String> p) throws Exception {
		JSONObject user = s.user(p);
		if (user == null) {
			return null;
		}
		JSONArray records = s.data.getJSONObject("memberPoints").optJSONArray(user.getString("u"));
		return records == null ? new JSONArray() : records;
	}

	private static boolean date(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		try {
			return text != null && text.length() == 10 && format.parse(text) != null;
		} catch (ParseException e) {
			return false;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
