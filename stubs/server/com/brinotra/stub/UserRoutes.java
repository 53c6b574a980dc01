/*
 * Stand-in for the backend's account endpoints (user/Login, V2/User/*, user/Update*, user/UpdateAvatar,
 * Mall/AddAppFeedBack). Users live in data "users": a user's password is kept
 * as the app sends it (Common.md5shot of the text; the seed's plain "pwd" is turned into that form at start), log in
 * hands out a fresh token, register appends a user. Each SMS code sent is a fresh random one kept in data "smsCodes"
 * by phone number (the test reads it there, as the phone would receive it); feedback goes to data "feedbacks". The
 * registration setting (V2/User/GetConfig "ic": 1 = an SMS code is asked for) is seeded from stubs/data/user.json.
 */
package com.brinotra.stub;

import com.brinotra.util.Common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class UserRoutes {

	private static final Random RANDOM = new Random();

	public static void register(StubServer s) throws Exception {
		s.seed("/user.json");
		JSONArray users = s.data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.has("pwd")) {
				user.put("p", Common.md5shot((String) user.remove("pwd")));
			}
		}

		s.route("/user/login", p -> {
			JSONObject user = find(s, "mb", p.get("a"));
			if (user == null) {
				user = find(s, "nn", p.get("a"));
			}
			if (user == null || !user.getString("p").equals(p.get("p"))) {
				return StubServer.fail(1114, "登录的用户名和密码错误,请重试");
			}
			return loggedIn(user);
		});
		s.route("/v2/user/getconfig", p -> StubServer.ok().put("ic", s.data.getJSONObject("userConfig").getInt("ic")));
		// t: "1" register and "3" rebind need a new number, "2" reset needs a registered one.
		s.route("/v2/user/checkmobileexist", p -> {
			boolean registered = find(s, "mb", p.get("b")) != null;
			String err = "";
			if ("2".equals(p.get("t")) && !registered) {
				err = "该手机号未注册";
			} else if (!"2".equals(p.get("t")) && registered) {
				err = "该手机号已注册";
			}
			return StubServer.ok().put("err", err);
		});
		for (String path : new String[] { "/user/sendcheckcode", "/user/findpwd", "/user/sendcodeforupdate" }) {
			s.route(path, p -> {
				if (p.get("b") == null || !p.get("b").matches("1\\d{10}")) {
					return StubServer.fail(1107, "请输入正确的手机号码");
				}
				synchronized (s.data) {
					s.data.getJSONObject("smsCodes").put(p.get("b"), String.format("%06d", RANDOM.nextInt(1000000)));
				}
				return StubServer.ok();
			});
		}
		s.route("/v2/user/checkcode", p -> StubServer.ok().put("err", code(s, p) ? "" : "验证码错误"));
		s.route("/v2/user/register", p -> {
			if (find(s, "mb", p.get("b")) != null) {
				return StubServer.fail(1103, "存在有相同的手机号");
			}
			if (s.data.getJSONObject("userConfig").getInt("ic") == 1 && !code(s, p)) {
				return StubServer.fail(1111, "");
			}
			synchronized (s.data) {
				int id = 1000;
				JSONArray all = s.data.getJSONArray("users");
				for (int i = 0; i < all.length(); i++) {
					id = Math.max(id, all.getJSONObject(i).getInt("u"));
				}
				JSONObject user = new JSONObject().put("u", String.valueOf(id + 1)).put("p", p.get("p")).put("nn", p.get("b"))
						.put("g", 0).put("n", "").put("mb", p.get("b")).put("a", "");
				all.put(user);
				s.data.getJSONObject("smsCodes").remove(p.get("b"));
				return loggedIn(user);
			}
		});
		// The new password comes as typed; it is kept in the form log in sends.
		s.route("/v2/user/resetpassword", p -> {
			JSONObject user = find(s, "mb", p.get("b"));
			if (user == null) {
				return StubServer.fail(1123, "");
			}
			if (!code(s, p)) {
				return StubServer.fail(1111, "");
			}
			s.data.getJSONObject("smsCodes").remove(p.get("b"));
			user.put("p", Common.md5shot(p.get("p")));
			return loggedIn(user);
		});
		s.route("/user/updatepassword", p -> {
			JSONObject user = s.user(p);
			if (user == null) {
				return StubServer.fail(1116, "");
			}
			if (!user.getString("p").equals(p.get("o"))) {
				return StubServer.fail(1122, "");
			}
			user.put("p", p.get("n"));
			return StubServer.ok();
		});
		edit(s, "/user/updatename", "n");
		s.route("/user/updatenickname", p -> {
			JSONObject same = find(s, "nn", p.get("n"));
			return same != null && same != s.user(p) ? StubServer.fail(1105, "") : update(s, p, "nn", p.get("n"));
		});
		s.route("/user/updategender", p -> update(s, p, "g", Integer.parseInt(p.get("g"))));
		s.route("/v2/user/updatemobile", p -> {
			if (find(s, "mb", p.get("b")) != null) {
				return StubServer.fail(1103, "");
			}
			if (!code(s, p)) {
				return StubServer.fail(1111, "");
			}
			s.data.getJSONObject("smsCodes").remove(p.get("b"));
			return update(s, p, "mb", p.get("b"));
		});
		edit(s, "/user/updateavatar", "a");
		s.route("/mall/addappfeedback", p -> {
			if (p.get("c") == null || p.get("c").trim().isEmpty()) {
				return StubServer.fail(4105, "");
			}
			synchronized (s.data) {
				s.data.getJSONArray("feedbacks").put(new JSONObject().put("c", p.get("c")).put("uid", p.get("uid")).put("mid", p.get("mid")));
			}
			return StubServer.ok();
		});
	}

	/** A route that sets the logged-in user's key to the request's param of that name (refused when empty). */
	private static void edit(StubServer s, String path, String key) {
		s.route(path, p -> p.get(key) == null || p.get(key).isEmpty() ? StubServer.fail(4105, "") : update(s, p, key, p.get(key)));
	}

	private static JSONObject update(StubServer s, Map<String, String> p, String key, Object value) throws Exception {
		JSONObject user = s.user(p);
		if (user == null) {
			return StubServer.fail(1116, "");
		}
		user.put(key, value);
		return StubServer.ok();
	}

	/** Whether co is the code last sent to phone b. */
	private static boolean code(StubServer s, Map<String, String> p) throws Exception {
		return p.get("co") != null && p.get("co").equals(s.data.getJSONObject("smsCodes").optString(p.get("b"), null));
	}

	private static JSONObject find(StubServer s, String key, String value) throws Exception {
		JSONArray users = s.data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).optString(key).equals(value)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** A fresh token for the user: the reply of log in, register and reset. */
	private static JSONObject loggedIn(JSONObject user) throws Exception {
		user.put("token", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
		return StubServer.ok().put("u", user.getString("u")).put("t2", user.getString("token"));
	}
}
