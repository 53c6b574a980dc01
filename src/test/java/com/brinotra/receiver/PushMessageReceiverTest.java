/*
 * Robolectric tests that send push broadcasts through the application and rely on the manifest to
 * register PushMessageReceiver. bind() sends a bind result whose content is JSON encoded as UTF-8
 * bytes. A failed bind stores nothing. A successful bind stores user_id in LocalData and reports
 * the channel and app id to the server's pushConfigs. A message extra becomes a toast, and a
 * notification click starts MainActivityV2 with the push extras.
 */
package com.brinotra.receiver;

import android.app.Application;
import android.content.Intent;

import com.brinotra.Looping;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.stub.StubServer;
import com.brinotra.util.LocalData;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push broadcasts reach the manifest's PushMessageReceiver (the test registers nothing). */
@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiverTest {

	/**
	 * The tests append RECEIVE, MESSAGE or notification.CLICK to this action prefix.
	 */
	private static final String PUSH = "com.baidu.android.pushservice.action.";
	@Rule
	public final StubServer server = new StubServer();
	private final Application app = RuntimeEnvironment.getApplication();

	private void bind(int error, String user) throws Exception {
		// response_params carries appid, channel_id ("ch-" plus the user) and user_id. For "u-42"
		// the server should therefore record channel "ch-u-42" and app "6001".
		String content = new JSONObject().put("response_params",
				new JSONObject().put("appid", "6001").put("channel_id", "ch-" + user).put("user_id", user)).toString();
		app.sendBroadcast(new Intent(PUSH + "RECEIVE").putExtra("method", "method_bind")
				.putExtra("error_msg", error).putExtra("content", content.getBytes("UTF-8")));
		// Broadcasts are delivered on the main looper, so idling it runs onReceive before the
		// assertions.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aBindStoresTheUserAndReportsTheBinding() throws Exception {
		// A non-zero error_msg counts as a failed bind, so no user id is stored.
		bind(30607, "u-fail");
		assertNull(new LocalData(app).getSharedPreferences("user_id"));
		bind(0, "u-42");
		assertEquals("u-42", new LocalData(app).getSharedPreferences("user_id"));
		// The binding is reported asynchronously. Once it arrives, length 1 shows that only the
		// successful bind was reported.
		Looping.until(() -> server.data.has("pushConfigs"));
		JSONObject configs = server.data.getJSONObject("pushConfigs");
		assertEquals(1, configs.length());
		assertEquals("ch-u-42", configs.getJSONObject("u-42").getString("c"));
		assertEquals("6001", configs.getJSONObject("u-42").getString("a"));
	}

	@Test
	public void aMessageIsShownAsAToast() {
		app.sendBroadcast(new Intent(PUSH + "MESSAGE").putExtra("message_string", "周末全场八折"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("周末全场八折", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNotificationClickOpensTheMainScreenWithThePush() {
		app.sendBroadcast(new Intent(PUSH + "notification.CLICK").putExtra("notification_title", "活动")
				.putExtra("ActivityID", "5").putExtra("mid", "1").putExtra("DetailID", "7"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The receiver starts the activity from the application context. The flag check masks
		// FLAG_ACTIVITY_NEW_TASK alone, because starting an activity outside an activity context
		// needs that bit.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivityV2.class.getName(), started.getComponent().getClassName());
		assertEquals("5", started.getStringExtra("ActivityID"));
		assertEquals("7", started.getStringExtra("DetailID"));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
