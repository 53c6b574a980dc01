/*
 * Robolectric tests of WebAPI. postData sends a request and delivers the reply to a Handler on the
 * main looper: the Message carries the caller's what and the reply JSON under "str", and failures
 * become client codes in "m". resolve() swaps a URL's scheme, host and port for the WebAPI.SERVER
 * setting and keeps the rest.
 */
package com.brinotra.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brinotra.Looping;
import com.brinotra.stub.StubServer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebAPITest {

	@Rule
	public final StubServer server = new StubServer();
	private final Message[] reply = new Message[1];
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) copies the message, because the looper recycles the original
			// once handleMessage returns.
			reply[0] = Message.obtain(msg);
		}
	};

	private JSONObject post(String url) throws Exception {
		reply[0] = null;
		// 7 is an arbitrary request code that must come back as the Message's what.
		new WebAPI(RuntimeEnvironment.getApplication()).postData(7, handler, url, new ArrayList<BasicNameValuePair>());
		Looping.until(() -> reply[0] != null);
		assertEquals(7, reply[0].what);
		return new JSONObject(reply[0].getData().getString("str"));
	}

	@Test
	public void deliversTheServersReplyUnderStr() throws Exception {
		JSONObject json = post("https://api.shopping-service.example/APIToken/GetAPIAuthorization");
		assertEquals(1, json.getInt("m"));
		// The "at" token must be one that the server handed out.
		assertTrue(server.apiTokens.contains(json.getString("at")));
	}

	@Test
	public void failuresDeliverClientCodes() throws Exception {
		// An unknown path yields -4, and after the server stops, a request yields -2.
		assertEquals(-4, post("http://api.shopping.example/no/SuchPath").getInt("m"));
		server.stop();
		assertEquals(-2, post("http://api.shopping.example/Mall/StartApp").getInt("m"));
	}

	@Test
	public void theSettingReplacesSchemeHostAndPortOnly() {
		// With the property set, only scheme, host and port change, while path and query stay.
		// With the property cleared, the URL comes back unchanged.
		assertEquals(server.url() + "/svg/common.xml?x=1", WebAPI.resolve("http://203.0.113.10:8080/svg/common.xml?x=1"));
		System.clearProperty(WebAPI.SERVER);
		assertEquals("https://api.shop.example/a", WebAPI.resolve("https://api.shop.example/a"));
	}
}
