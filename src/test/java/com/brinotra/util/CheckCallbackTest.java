/*
 * Robolectric tests of CheckCallback's static helpers: checkHttpResult turns a reply's "m" code
 * into a result, and getMessage prefers the server's "_e" text.
 */
package com.brinotra.util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CheckCallbackTest {

	private int check(String json) throws Exception {
		return CheckCallback.checkHttpResult(RuntimeEnvironment.getApplication(), new JSONObject(json));
	}

	@Test
	public void mapsServerAndClientCodes() throws Exception {
		// m 1 and a missing m both give 1, -3 gives -1, and -4 and 1101 both give -2, so several
		// codes share one result.
		assertEquals(1, check("{\"m\":1}"));
		assertEquals(1, check("{}"));
		assertEquals(-1, check("{\"m\":-3}"));
		assertEquals(-2, check("{\"m\":-4}"));
		assertEquals(-2, check("{\"m\":1101}"));
	}

	@Test
	public void serverTextReplacesTheCodesMessage() throws Exception {
		// Code 1101 has an "_e" text, and getMessage returns that text instead of the code's own
		// message.
		assertEquals("渠道为空", CheckCallback.getMessage(RuntimeEnvironment.getApplication(), new JSONObject("{\"m\":1101,\"_e\":\"渠道为空\"}")));
	}
}
