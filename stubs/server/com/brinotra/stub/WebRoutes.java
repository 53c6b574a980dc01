/*
 * Stand-in for the web servers behind the app's plain web-page screens (help, the registration agreement, the daily
 * picks, group-buy notes, movie and pushed pages): each path in data "pages" answers with its small HTML page; a page's
 * text may name the request's parameters as {name}. The game and card-instruction pages are MallRoutes'.
 */
package com.brinotra.stub;

import org.json.JSONObject;

import java.util.Iterator;

public class WebRoutes {

	public static void register(StubServer s) throws Exception {
		s.seed("/pages.json");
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
}
