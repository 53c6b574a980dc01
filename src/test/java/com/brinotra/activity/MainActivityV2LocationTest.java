/*
 * Checks which mall the main screen offers at start. When the scanned access points get an indoor
 * fix from the StubServer's location request, it offers that mall. When they do not, it falls back
 * to the outdoor test fix and offers that city's mall list. setUp rebuilds the Wi-Fi location
 * manager and seeds LocalData with mall 1 and a city. tearDown clears the static manager and test
 * location so they cannot reach the next test. Each test sets scan results, builds the activity,
 * and polls for the dialog.
 */
package com.brinotra.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.mall.MallListActivityV2;
import com.brinotra.stub.StubServer;
import com.brinotra.util.LocalData;
import com.garvotro.api.GarvoTroManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mall switch at start: indoor fix by Wi-Fi, else the city of the outdoor fix. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityV2LocationTest {

	@Rule
	public final StubServer server = new StubServer();
	private BrinotraApplication app;

	@Before
	public void setUp() throws Exception {
		app = BrinotraApplication.getInstance();
		// With no arguments, Screens.wifi replaces the manager and leaves an empty scan list, so
		// no results carry over from the test before.
		Screens.wifi();
		LocalData local = new LocalData(app);
		local.setFrist("false");
		local.setMid("1");
		local.setCity("上海");
	}

	@After
	public void tearDown() {
		GarvoTroManager.getManager().stopService();
		GarvoTroManager.pManager = null;
		LocationClient.setTestLocation(null);
	}

	/**
	 * Each call replaces the whole scan list the shadow WifiManager reports.
	 */
	private void scan(ScanResult... results) {
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
	}

	/** Runs the app (scans, fixes, replies, the fix ticks) until a dialog asks this; returns it. */
	private Dialog dialogAsking(String question) throws Exception {
		// A one-element array lets the lambda store the dialog it finds, since a lambda may only
		// capture effectively final locals.
		Dialog[] found = new Dialog[1];
		Looping.until(() -> {
			// Each poll also advances the main looper's clock by 500 ms, so scheduled fix ticks
			// and delayed posts fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				TextView msg = d.findViewById(R.id.msg);
				// A dialog counts only if it is still showing and has exactly this message. If
				// several match, the last one listed wins.
				if (d.isShowing() && msg != null && msg.getText().toString().equals(question)) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void indoorFixInAnotherMallOffersItAndOkStoresIt() throws Exception {
		// Near the first-floor point of mall 2's building; mall 1's strongest access point is heard faintly.
		scan(ShadowScanResult.newInstance("SSID", "c4:ca:d9:f1:0b:20", "", -68, 2437),
				ShadowScanResult.newInstance("SSID", "c4:ca:d9:f1:0b:30", "", -52, 2462),
				ShadowScanResult.newInstance("SSID", "c4:ca:d9:f1:0b:40", "", -45, 2412),
				ShadowScanResult.newInstance("SSID", "c4:ca:d9:e9:99:a0", "", -79, 2437));
		Robolectric.buildActivity(MainActivityV2.class).setup();

		Dialog dialog = dialogAsking("系统定位您在滨江购物中心，是否切换？");
		// The offer must rest on the indoor fix, so the location request must have reached the
		// server.
		assertTrue(server.requests.contains("/garvotrolocationservice.svc/getgarvotrolocation"));
		// This is the home load count before OK; the count rising afterwards shows that the home
		// reloaded for mall 2.
		int homeLoads = server.count("/mall/getmall_v2");
		dialog.findViewById(R.id.ok).performClick();

		assertEquals("2", new LocalData(app).getMid());
		Looping.until(() -> server.count("/mall/getmall_v2") > homeLoads);
	}

	@Test
	public void noIndoorFixFallsBackToTheCityAndYesOpensTheMallList() throws Exception {
		// Access points that no surveyed building has: the fix is in no mall.
		scan(ShadowScanResult.newInstance("SSID", "00:1a:2b:3c:4d:5e", "", -50, 2437));
		// Sets the outdoor fix the location client reports, used because the scanned access point
		// gives no indoor fix.
		LocationClient.setTestLocation(new BDLocation(30.27, 120.15, "杭州市"));
		MainActivityV2 activity = Robolectric.buildActivity(MainActivityV2.class).setup().get();

		dialogAsking("系统定位到您在杭州,是否切换?").findViewById(R.id.ok).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MallListActivityV2.class.getName(), intent.getComponent().getClassName());
		// The city passed on is the fix's city without its trailing character. Latitude and
		// longitude go as strings, and the stored mall stays 1 until a mall is chosen from the
		// list.
		assertEquals("杭州", intent.getStringExtra("city"));
		assertEquals("30.27", intent.getStringExtra("lat"));
		assertEquals("120.15", intent.getStringExtra("lng"));
		assertEquals("1", new LocalData(app).getMid());
	}
}
