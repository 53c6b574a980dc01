package com.brinotra.mcalipaylib.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an Alipay result string such as resultStatus={9000};memo={};result={...&success="true"&...}.
 * string2JSON splits it by the given separator and turns every key=value part into a string
 * entry, with the surrounding {} or "" taken off the value. A null src parses the string given
 * to the constructor.
 */
public class Result {
	private String mResult;

	public Result(String result) {
		mResult = result;
	}

	public JSONObject string2JSON(String src, String split) {
		JSONObject json = new JSONObject();
		if (src == null) {
			src = mResult;
		}
		if (src == null) {
			return json;
		}
		for (String part : src.split(java.util.regex.Pattern.quote(split))) {
			int i = part.indexOf('=');
			if (i <= 0) {
				continue;
			}
			String key = part.substring(0, i).trim();
			String value = part.substring(i + 1).trim();
			if (value.length() >= 2 && (value.startsWith("{") && value.endsWith("}")
					|| value.startsWith("\"") && value.endsWith("\""))) {
				value = value.substring(1, value.length() - 1);
			}
			try {
				json.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}
