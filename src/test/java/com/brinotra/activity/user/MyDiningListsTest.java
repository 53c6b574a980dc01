/*
 * Covers the user tab's saved menus, queue numbers and bookings, each opened through row for user
 * 1001 against the StubServer rule. mine returns that user's bucket inside the stub's data, so
 * tests add or change entries there before a screen loads and read server-side changes back from
 * it afterwards. The menu test shakes a registered accelerometer to trigger a reload, then prints
 * a menu through the code scanner. The queue tests check the waiting texts, cancelling a number,
 * and a main screen opened from a push. The booking tests cover cancelling, paging and reloading
 * after a cancel, and the last test covers empty and logged-out screens. The noWifi step runs
 * before each test, so no Wi-Fi access point is ever visible.
 */
package com.brinotra.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.qr.CaptureActivity;
import com.brinotra.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

/** Saved menus, queue numbers and bookings on the user tab. */
@RunWith(RobolectricTestRunner.class)
public class MyDiningListsTest {

	@Rule
	public final StubServer server = new StubServer();

	/** The screen that the user tab's row opens, for user 1001 (in mall 2, which needs no indoor fix). */
	private static <T extends android.app.Activity> T row(int id) throws Exception {
		// User 2 is the login that the assertions below expect as user 1001.
		Screens.user("2");
		MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(3).performClick();
		Looping.until(() -> main.findViewById(id) != null);
		main.findViewById(id).performClick();
		return Screens.next(main);
	}

	/**
	 * Replacing the scan results with an empty list means no access point is seen, whatever the
	 * shadow would report otherwise.
	 */
	@Before
	public void noWifi() {
		// The device hears no Wi-Fi access point here.
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setScanResults(new ArrayList<ScanResult>());
	}

	private JSONObject mine() throws Exception {
		// org.json returns the nested object itself rather than a copy, so edits made through this
		// object change the data the stub serves.
		return server.data.getJSONObject("diners").getJSONObject("1001");
	}

	@Test
	public void savedMenusReloadOnAShakeAndOneIsPrintedByScanningTheRestaurantsCode() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The shake detection needs an accelerometer to listen to, so one is added to the shadow
		// sensor manager before the screen opens.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MyMenuActivity menus = row(R.id.my_menu_layout_v2);
		View list = menus.findViewById(R.id.user_menu_list);
		Looping.until(() -> texts(list).contains("小南国|2014-05-01 12:10|已点:红烧肉、白斩鸡|￥86.0|打印号:80001|"));
		// A menu saved elsewhere shows after a shake, which also vibrates.
		mine().getJSONArray("menus").put(new JSONObject(mine().getJSONArray("menus").getJSONObject(0).toString()).put("id", 2).put("p", "80002"));
		// Shakes only until the reload is asked for: each further shake would empty the list again.
		float[] x = { 0 };
		// The request count is taken now, so only a getmymenu request logged from this index on
		// counts as the reload the shake asked for.
		int asked = server.requests.size();
		Looping.until(() -> {
			// x alternates between 60 and 0, so each event swings 60 along x from the previous one
			// while z stays at gravity, 9.8.
			x[0] = 60 - x[0];
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x[0], 0, 9.8f }).build());
			// The real-time pause spaces the events apart in time, as a detector that reads event
			// timing would need.
			Thread.sleep(80);
			return server.requests.lastIndexOf("/menu/getmymenu") >= asked;
		});
		Looping.until(() -> texts(list).contains("打印号:80002|"));
		// The shadow vibrator records the last duration requested, which must be 300 ms.
		assertEquals(300, shadowOf((Vibrator) menus.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The print button scans the restaurant's code, which gives its id and printer.
		list.findViewWithTag("80001").performClick();
		CaptureActivity scan = Screens.next(menus);
		((EditText) scan.findViewById(R.id.capture_text)).setText("http://api.plaza-app.example/qr?sid=103&sn=T01");
		// The scanned text carries sid=103 and sn=T01; the stub records T01 as the printer and
		// marks the menu as printed once.
		scan.findViewById(R.id.capture_ok).performClick();
		Looping.until(scan::isFinishing);
		assertEquals("已经成功打印菜单", ShadowToast.getTextOfLatestToast());
		JSONObject printed = mine().getJSONArray("menus").getJSONObject(0);
		assertEquals("1 T01", printed.getInt("printed") + " " + printed.getString("printer"));
	}

	@Test
	public void myQueueNumbersComeFromTheUserTabAndAPushAndOneCanBeCancelled() throws Exception {
		MyQueueActivity queue = row(R.id.my_ticket_layout_v2);
		View list = queue.findViewById(R.id.myqueue_list);
		// Both waiting texts fit number minus called minus one: A030 with A021 called leaves
		// 30-21-1=8 tables, and A008 is behind the called A009, so that number counts as passed.
		Looping.until(() -> texts(list).startsWith("海底捞(中心广场购物中心)|点菜|A030|小桌(4人)|已叫到：A021|还需要等待8桌|取消|"
				+ "小南国(中心广场购物中心)|点菜|A008|小桌(2人)|已叫到：A009|已过号,重新领号|"));
		// findViewById returns the first matching button, which belongs to the first row, the A030
		// number.
		list.findViewById(R.id.myqueuelist_item_cencelbutton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Looping.until(() -> texts(list).startsWith("海底捞(中心广场购物中心)|点菜|A030|小桌(4人)|已取消|"));
		// The cancel sets ts to -1 in the stub's data for that queue entry.
		assertEquals(-1, mine().getJSONArray("queues").getJSONObject(0).getInt("ts"));

		// The ActivityID and mid extras start the main screen as a push would; it should then open
		// the queue screen.
		MainActivityV2 main = Robolectric.buildActivity(MainActivityV2.class,
				new Intent().putExtra("ActivityID", "1").putExtra("mid", "2")).setup().get();
		Intent started;
		// Intents are drained until the queue screen's; once none are left, getNextStartedActivity
		// returns null and the getComponent call fails the test.
		do {
			started = shadowOf(main).getNextStartedActivity();
		} while (!started.getComponent().getClassName().equals(MyQueueActivity.class.getName()));
	}

	@Test
	public void aNumberWhoseSeatTypeIsNotCalledYetWaitsForTheFirstCall() throws Exception {
		// With called at 0, no number of this seat type has been called yet, so A030 waits behind
		// 30-0-1=29 tables.
		server.data.getJSONObject("restaurants").getJSONObject("105").getJSONArray("seats").getJSONObject(0).put("called", 0);
		MyQueueActivity queue = row(R.id.my_ticket_layout_v2);
		View list = queue.findViewById(R.id.myqueue_list);
		Looping.until(() -> texts(list).contains("A030|"));
		assertTrue(texts(list), texts(list).startsWith("海底捞(中心广场购物中心)|点菜|A030|小桌(4人)|等待叫号|还未叫号,需等待29桌|取消|"));
	}

	@Test
	public void myBookingsCancelOnlyWhatIsNotPast() throws Exception {
		MyScheduledActivity bookings = row(R.id.my_book_layout_v2);
		View list = bookings.findViewById(R.id.scheduled_list);
		Looping.until(() -> texts(list).contains("2099/06/01 18:30|桌型人数：|散台/4位|商家确认中,请耐心等待|"));
		assertTrue(texts(list).contains("2014/05/01 18:00|桌型人数：|牡丹厅/2位|已过期|"));
		// The tagged view belongs to the expired booking, and tapping it must open no confirmation
		// dialog.
		TextView past = (TextView) list.findViewWithTag("1:-3");
		past.performClick();
		assertEquals(null, ShadowDialog.getLatestDialog());
		list.findViewWithTag("2:0").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Looping.until(() -> texts(list).contains("散台/4位|已撤销|"));
		// Only the first booking moves to -1; the expired one keeps its value of 1.
		assertEquals("-1 1", mine().getJSONArray("bookings").getJSONObject(0).getString("s") + " "
				+ mine().getJSONArray("bookings").getJSONObject(1).getString("s"));
	}

	@Test
	public void aBookingCancelledOnTheSecondPageReloadsTheListFromTheFirst() throws Exception {
		// Ten copies of the first booking, with i from 3 to 12, make the list long enough to need
		// a second page.
		for (int i = 3; i <= 12; i++) {
			mine().getJSONArray("bookings").put(new JSONObject(mine().getJSONArray("bookings").getJSONObject(0).toString()).put("i", i));
		}
		MyScheduledActivity bookings = row(R.id.my_book_layout_v2);
		final ListView list = (ListView) bookings.findViewById(R.id.scheduled_list);
		// 11 is the adapter count after the first load, and 13 after the second page has been
		// appended.
		Looping.until(() -> list.getAdapter().getCount() == 11);
		Screens.scrollDownTo(list, 10);
		Looping.until(() -> list.getAdapter().getCount() == 13);
		// A ListView builds only the rows on screen, so the list scrolls in half-screen steps
		// until the tagged row has a view to click.
		Looping.until(() -> {
			list.scrollListBy(list.getHeight() / 2);
			return list.findViewWithTag("2:0") != null;
		});
		list.findViewWithTag("2:0").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait covers both the server-side cancel and a reload that has put entries back in
		// the list.
		Looping.until(() -> "-1".equals(mine().getJSONArray("bookings").getJSONObject(0).getString("s")) && list.getAdapter().getCount() > 1);
		// The reload restarts from the first page, so item 0 is again the copy with i 12 and not a
		// row from the second page.
		assertEquals("12", ((JSONObject) list.getAdapter().getItem(0)).getString("i"));
	}

	@Test
	public void anEmptyListSaysSoAndARowTappedLoggedOutAsksForLogin() throws Exception {
		// A guest tapping the queue row gets the login screen started for a result, not the queue
		// list.
		Screens.guest("2");
		MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(3).performClick();
		Looping.until(() -> main.findViewById(R.id.my_ticket_layout_v2) != null);
		main.findViewById(R.id.my_ticket_layout_v2).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// With no saved menus the menu screen shows its no-data footer; row logs user 1001 back in
		// first.
		mine().put("menus", new org.json.JSONArray());
		MyMenuActivity menus = row(R.id.my_menu_layout_v2);
		Looping.until(() -> menus.findViewById(R.id.listview_footer_nodata).isShown());
		// The requests log covers the whole test, so the logged-out tap on the queue row must not
		// have fetched the queue list either.
		assertFalse(server.requests.contains("/ticket/getlist"));
	}
}
