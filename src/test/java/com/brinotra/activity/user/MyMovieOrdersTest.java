/*
 * Checks the movie order screens reached from the main screen's fourth tab, with a StubServer rule
 * whose movieOrders data the tests read and change. tapMovieOrders opens the list screen. From
 * there the tests page the list by scrolling and open an order's ticket screen with
 * MoviesTest.tapRow. A scan is fed in by typing its text into CaptureActivity's field. Results are
 * checked in the server's order objects, held directly, and in the server's log of request paths.
 * The ticket screen's repeated queries are timed by idling the main looper.
 */
package com.brinotra.activity.user;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.LookImgActivity;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.qr.CaptureActivity;
import com.brinotra.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.brinotra.Screens.texts;
import static com.brinotra.activity.movie.MoviesTest.order;
import static com.brinotra.activity.movie.MoviesTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user tab's movie orders: the list by pages, a ticket, and fetching it at a ticket machine by scanning. */
@RunWith(RobolectricTestRunner.class)
public class MyMovieOrdersTest {

	@Rule
	public final StubServer server = new StubServer();

	/** The user tab's 电影订单 row, tapped; the screen it opened. */
	private static Activity tapMovieOrders() throws Exception {
		final MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(3).performClick();
		// The row must be both present and shown before it is tapped.
		Looping.until(() -> main.findViewById(R.id.my_movie_layout_v2) != null && main.findViewById(R.id.my_movie_layout_v2).isShown());
		main.findViewById(R.id.my_movie_layout_v2).performClick();
		// Returns whatever screen opened: the order list for a user, LoginActivity for a guest, as
		// the last test checks.
		return Screens.next(main);
	}

	@Test
	public void ordersComeByPagesAndAScannedTicketMachineHandsOutTheTicket() throws Exception {
		Screens.user("1");
		MyMovieOrderListActivity orders = (MyMovieOrderListActivity) tapMovieOrders();
		final ListView list = (ListView) orders.findViewById(R.id.list);
		// Page one gives 11 adapter rows. Scrolling down to position 10 makes page two load, and
		// the count then reaches 13.
		Looping.until(() -> list.getAdapter().getCount() == 11);
		Looping.until(() -> list.getChildCount() > 0);
		// Each order shows its film's poster from the stand-in server (64 px wide).
		ImageView poster = (ImageView) list.findViewById(R.id.myorderlist_movieimg);
		Looping.until(() -> poster.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth() == 64);
		// At the end of the first page the second one loads.
		Screens.scrollDownTo(list, 10);
		Looping.until(() -> list.getAdapter().getCount() == 13);
		// Each poll scrolls up half a list height until row 0 is the first one visible, so the
		// rows near the top are on screen for tapRow.
		Looping.until(() -> {
			list.scrollListBy(-list.getHeight() / 2);
			return list.getFirstVisiblePosition() == 0;
		});
		// A cancelled order shows the toast checked next.
		tapRow(list, "已取消");
		assertEquals("您的订单已经取消！", ShadowToast.getTextOfLatestToast());

		tapRow(list, "已支付-已出票等待取票");
		final MyMovieTicketsActivity ticket = Screens.next(orders);
		Looping.until(() -> texts(ticket.getWindow().getDecorView()).contains("长安十二时|"));
		assertTrue(texts(ticket.getWindow().getDecorView()).contains("2张（4排5座,4排6座）|"));
		// The text on where the ticket machines stand opens their picture.
		ticket.findViewById(R.id.myticket_wheremachine).performClick();
		assertEquals(LookImgActivity.class.getName(), shadowOf(ticket).getNextStartedActivity().getComponent().getClassName());
		// Finds the server's order 7012 by oid, keeping the last match. The live JSONObject is
		// kept, so later reads see what the server wrote into it.
		JSONObject order = null;
		JSONArray all = server.data.getJSONArray("movieOrders");
		for (int i = 0; i < all.length(); i++) {
			order = "7012".equals(all.getJSONObject(i).getString("oid")) ? all.getJSONObject(i) : order;
		}

		// A code of another cinema's machine is refused; this cinema's machine hands the tickets out.
		ticket.findViewById(R.id.myticket_btnqrcode).performClick();
		CaptureActivity scan = Screens.next(ticket);
		((EditText) scan.findViewById(R.id.capture_text)).setText("http://api.plaza-app.example/qr?id=202-A");
		// The scan text is typed into the capture screen's field and confirmed with its OK button.
		scan.findViewById(R.id.capture_ok).performClick();
		// The capture screen finishes in both cases. The difference shows in the toast and in the
		// order's data.
		Looping.until(scan::isFinishing);
		assertEquals("请扫描本影城取票机上的二维码", ShadowToast.getTextOfLatestToast());
		// The other cinema's code leaves ts at 2.
		assertEquals(2, order.getInt("ts"));
		ticket.findViewById(R.id.myticket_btnqrcode).performClick();
		final CaptureActivity rescan = Screens.next(ticket);
		((EditText) rescan.findViewById(R.id.capture_text)).setText("http://api.plaza-app.example/qr?id=104-A");
		rescan.findViewById(R.id.capture_ok).performClick();
		Looping.until(rescan::isFinishing);
		// An accepted code finishes with MY_TICKETS as the result. The order moves to ts 3 and
		// records the machine id from the code's id parameter.
		assertEquals(MyMovieTicketsActivity.MY_TICKETS, shadowOf(rescan).getResultCode());
		assertEquals(3, order.getInt("ts"));
		assertEquals("104-A", order.getString("machine"));
		// Requests logged before this index are skipped, so only a query sent after the result is
		// delivered counts.
		final int loads = server.requests.size();
		// The test hands the result to the ticket screen itself, with the code the capture screen
		// set.
		ticket.onActivityResult(MyMovieTicketsActivity.MY_TICKETS, shadowOf(rescan).getResultCode(), null);
		Looping.until(() -> server.requests.subList(loads, server.requests.size()).contains("/movie/getpayresult"));
	}

	@Test
	public void aTicketNotYetIssuedIsAskedForEvery3SecondsOnlyWhileItsScreenIsOpen() throws Exception {
		Screens.user("1");
		// Order 7012 gets ts 1, which its ticket screen shows as waiting for issue.
		order(server, "7012").put("ts", 1);
		MyMovieOrderListActivity orders = (MyMovieOrderListActivity) tapMovieOrders();
		tapRow((ListView) orders.findViewById(R.id.list), "等待出票");
		final MyMovieTicketsActivity ticket = Screens.next(orders);
		Looping.until(() -> texts(ticket.getWindow().getDecorView()).contains("待出票，请您稍等...|"));
		// asked counts the queries so far. 3 s of looper time must bring exactly one more, for
		// example 4 after 3.
		final int asked = server.count("/movie/getpayresult");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Looping.until(() -> server.count("/movie/getpayresult") == asked + 1);

		ticket.onBackPressed();
		// Three more 3-second periods, each followed by 300 ms of real time for work off the main
		// thread.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Thread.sleep(300);
		}
		// One query beyond asked + 1 is allowed, for one already under way when the screen closed.
		// Querying on every period would reach asked + 4.
		assertTrue(server.count("/movie/getpayresult") <= asked + 2);
	}

	@Test
	public void theFooterSaysThereIsNoMoreOnlyAfterTheLastPage() throws Exception {
		Screens.user("1");
		MyMovieOrderListActivity orders = (MyMovieOrderListActivity) tapMovieOrders();
		final ListView list = (ListView) orders.findViewById(R.id.list);
		Looping.until(() -> list.getAdapter().getCount() == 11);
		// listview_footer_nodata is read as a field of the activity. It stays GONE after page one.
		assertEquals(View.GONE, orders.listview_footer_nodata.getVisibility());
		Screens.scrollDownTo(list, 10);
		Looping.until(() -> list.getAdapter().getCount() == 13);
		// After page two's rows (count 13), the no-more footer shows.
		assertEquals(View.VISIBLE, orders.listview_footer_nodata.getVisibility());
	}

	@Test
	public void aGuestIsAskedToLogInAndAUserWithoutOrdersIsToldSo() throws Exception {
		Screens.guest("1");
		Activity login = tapMovieOrders();
		// A guest's tap opens LoginActivity instead of the list.
		assertEquals(LoginActivity.class, login.getClass());

		Screens.user("1");
		// The server's orders are emptied before opening, so the list loads with no rows.
		server.data.put("movieOrders", new JSONArray());
		final View page = tapMovieOrders().getWindow().getDecorView();
		Looping.until(() -> texts(page).contains("没有电影订单|"));
	}
}
