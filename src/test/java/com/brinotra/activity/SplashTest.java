/*
 * Checks the splash screen. start builds it, waits until the API token is stored or an error
 * reaches the StubServer, then advances the main looper 2 s so the delayed next screen starts, and
 * returns that screen's intent. A first launch opens the guide and reports the install channel
 * once. A second start opens the main screen without another report. A refused token is reported
 * and leaves nothing stored.
 */
package com.brinotra.activity;

import android.content.Intent;
import android.os.Looper;

import com.brinotra.Looping;
import com.brinotra.stub.StubServer;
import com.brinotra.util.LocalData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: API token, install channel, and the next screen after the 2-second wait. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Rule
	public final StubServer server = new StubServer();
	private LocalData local;

	@Before
	public void startServer() throws Exception {
		local = new LocalData(RuntimeEnvironment.getApplication());
	}

	private Intent start() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Either outcome ends the wait, so start also returns when the token is refused; only then
		// is the 2 s delay run.
		Looping.until(() -> server.requests.contains("/app/logsystemerror") || local.getSharedPreferences("API_Token") != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstLaunchStoresTheTokenReportsTheChannelOnceAndOpensTheGuide() throws Exception {
		Intent next = start();
		assertTrue(server.apiTokens.contains(local.getSharedPreferences("API_Token")));
		// The channel report finishes on its own, so the test waits for the statistics flag before
		// counting downloads.
		Looping.until(() -> "true".equals(local.getStatistics()));
		assertEquals(Integer.valueOf(1), server.downloads.get("brinotra"));
		assertEquals(FristLoginActivity.class.getName(), next.getComponent().getClassName());

		next = start();
		assertEquals(MainActivityV2.class.getName(), next.getComponent().getClassName());
		// The count staying at 1 shows the second start did not report the channel again.
		assertEquals(Integer.valueOf(1), server.downloads.get("brinotra"));
	}

	@Test
	public void aRefusedTokenIsReportedAndNothingStored() throws Exception {
		// Mall 99 makes the StubServer refuse the token.
		local.setMid("99");
		start();
		Looping.until(() -> !server.errors.isEmpty());
		assertEquals("该手机没有获取到APIToken", server.errors.get(0));
		assertNull(local.getSharedPreferences("API_Token"));
	}
}
