/*
 * Stand-in for the update server's endpoints (app/GetAPKVers and the package download on the download host) and for
 * Mall/StartApp. Releases are seeded from stubs/data/updates.json into data "releases"; a real APK can't be made here,
 * so a download serves a release's "size" bytes of text naming it.
 */
package com.brinotra.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class UpdateRoutes {

	public static void register(StubServer s) throws Exception {
		InputStream in = UpdateRoutes.class.getResourceAsStream("/updates.json");
		ByteArrayOutputStream seed = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			seed.write(b);
		}
		in.close();
		s.data.put("releases", new JSONObject(seed.toString("UTF-8")).getJSONArray("releases"));
		s.data.put("starts", new JSONObject());

		// The newest release (highest v), with the keys UpdateAPP reads.
		s.route("/app/getapkvers", p -> {
			JSONObject newest = null;
			JSONArray releases = s.data.getJSONArray("releases");
			for (int i = 0; i < releases.length(); i++) {
				JSONObject r = releases.getJSONObject(i);
				if (newest == null || Double.parseDouble(r.getString("v")) > Double.parseDouble(newest.getString("v"))) {
					newest = r;
				}
			}
			if (newest == null) {
				return StubServer.fail(1101, "没有版本");
			}
			JSONObject reply = StubServer.ok();
			for (String key : new String[] {"v", "mv", "vn", "c", "mc", "u", "n"}) {
				reply.put(key, newest.optString(key));
			}
			return reply;
		});
		s.route("/app/downloadapk", p -> {
			JSONObject release = release(s, p.get("v"));
			if (release == null) {
				throw new Exception("no release " + p.get("v"));
			}
			return apk(release);
		});
		// Counts starts by mall.
		s.route("/mall/startapp", p -> {
			JSONObject starts = s.data.getJSONObject("starts");
			String mid = String.valueOf(p.get("mid"));
			starts.put(mid, starts.optInt(mid) + 1);
			return StubServer.ok();
		});
	}

	private static JSONObject release(StubServer s, String v) throws Exception {
		JSONArray releases = s.data.getJSONArray("releases");
		for (int i = 0; i < releases.length(); i++) {
			if (releases.getJSONObject(i).getString("v").equals(v)) {
				return releases.getJSONObject(i);
			}
		}
		return null;
	}

	/** The stand-in package of a release: its "size" bytes, lines naming the file and version. */
	public static byte[] apk(JSONObject release) throws Exception {
		String line = release.getString("n") + " versionCode " + release.getString("v") + "\n";
		StringBuilder sb = new StringBuilder();
		while (sb.length() < release.getInt("size")) {
			sb.append(line);
		}
		return sb.substring(0, release.getInt("size")).getBytes("UTF-8");
	}
}
