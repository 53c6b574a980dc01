/*
 * Stand-in for the backend's push endpoint (Push/AddPushConfig), which records the push binding (user u, channel c,
 * app a) that the push SDK handed to the app, so the backend can address that device later.
 */
package com.brinotra.stub;

import org.json.JSONObject;

public class PushRoutes {

	public static void register(StubServer s) {
		// Bindings go to data "pushConfigs", by push user id: {"c", "a", "uid" (app user), "mid"}.
		s.route("/push/addpushconfig", p -> {
			String u = p.get("u"), c = p.get("c");
			if (u == null || u.isEmpty() || c == null || c.isEmpty()) {
				return StubServer.fail(1101, "推送绑定信息不全");
			}
			synchronized (s.data) {
				JSONObject configs = s.data.optJSONObject("pushConfigs");
				if (configs == null) {
					s.data.put("pushConfigs", configs = new JSONObject());
				}
				configs.put(u, new JSONObject().put("c", c).put("a", p.get("a")).put("uid", p.get("uid")).put("mid", p.get("mid")));
			}
			return StubServer.ok();
		});
	}
}
