/*
 * Stand-in for the web servers behind the app's plain web-page screens (help, the registration agreement, the daily
 * picks, group-buy notes, movie and pushed pages): each path in data "pages" answers with its small HTML page; a page's
 * text may name the request's parameters as {name}. The game and card-instruction pages are MallRoutes'. Also the
 * backend's Point/DealPosQRCode: a shop's till code (data "posCodes", by its number "i") adds its points to the
 * scanning user's card in that mall (MallRoutes' "mallCards"), once.
 */
package com.brinotra.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class UiRoutes {

	public static void register(StubServer s) throws Exception {
		s.seed("/ui.json");
		s.route("/point/dealposqrcode", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1116, "");
			}
			JSONObject code = find(s.data.getJSONArray("posCodes"), "i", p.get("i"));
			if (code == null) {
				return StubServer.fail(2101, "无效的二维码");
			}
			synchronized (s.data) {
				if (code.has("uid")) {
					return StubServer.fail(2102, "该二维码已使用");
				}
				JSONObject card = null;
				JSONArray cards = s.data.getJSONArray("mallCards");
				for (int i = 0; i < cards.length(); i++) {
					JSONObject c = cards.getJSONObject(i);
					if (c.getInt("mid") == code.getInt("mid") && c.getString("u").equals(user.getString("u"))) {
						card = c;
					}
				}
				if (card == null) {
					return StubServer.fail(2103, "您还没有该商场的会员卡");
				}
				int points = code.getInt("p");
				card.put("b", card.getInt("b") + points);
				card.getJSONArray("log").put(new JSONObject().put("t", "消费").put("n", code.getString("sn") + "消费积分")
						.put("ago", 0).put("p", points));
				code.put("uid", user.getString("u"));
			}
			return StubServer.ok().put("mn", s.mall(code.getString("mid")).getString("n")).put("sn", code.getString("sn"))
					.put("p", String.valueOf(code.getInt("p"))).put("mo", code.getString("mo"));
		});
		JSONObject pages = s.data.getJSONObject("pages");
		for (Iterator<String> paths = pages.keys(); paths.hasNext();) {
			String path = paths.next();
			s.route(path, p -> {
				JSONObject page = pages.getJSONObject(path);
				String body = page.getString("body");
				for (String key : p.keySet()) {
					body = body.replace("{" + key + "}", p.get(key));
				}
				return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.getString("title")
						+ "</title></head><body>" + body + "</body></html>";
			});
		}
	}

	private static JSONObject find(JSONArray list, String key, String value) {
		for (int i = 0; value != null && i < list.length(); i++) {
			if (value.equals(list.optJSONObject(i).optString(key))) {
				return list.optJSONObject(i);
			}
		}
		return null;
	}
}
