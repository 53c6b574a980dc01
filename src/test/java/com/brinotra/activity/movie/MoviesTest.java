/*
 * Robolectric tests that drive the movie screens with real clicks and touches. They go from the
 * home tab's movie tile through the film list, film details, showtimes, seat map, order and
 * payment. The static helpers build that path one step at a time: tapMovieTile opens the first
 * screen, seatMap reaches a laid-out seat map, tapSeat and newOrder choose seats and lock them
 * into an order, and payType finds a payment row. Each step uses Screens.next to take the activity
 * the previous screen started, and waits with Looping.until for replies before clicking further.
 * Tests set up cases by editing the StubServer rule's data, and check its data and recorded
 * request paths.
 */
package com.brinotra.activity.movie;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;
import com.brinotra.activity.user.MyMovieTicketsActivity;
import com.brinotra.util.HomeUtil;
import com.brinotra.webview.MovieWebViewActivity;
import com.brinotra.webview.VipPaymentWebViewActivity;
import com.brinotra.widget.AbsoluteLayoutZoom;
import com.brinotra.widget.CleanEditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Movies from the home tab's movie tile: the films on screen, details, showtimes and seat choice. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {

	/**
	 * Tests edit server.data to set up cases, read it back to check what the app wrote, search
	 * server.requests for the paths the app called, and use url() as the base address.
	 */
	@Rule
	public final StubServer server = new StubServer();

	/** The home tab of mall 1 (user 1001 logged in) after a tap on its movie tile. */
	static Activity tapMovieTile() throws Exception {
		// Mall 1 gets the native film list; tests of mall 2 get a web page instead.
		return tapMovieTile("1");
	}

	/** The home tab of mall mid (user 1001 logged in) after a tap on its movie tile. */
	static Activity tapMovieTile(String mid) throws Exception {
		Screens.user(mid);
		final MainActivityV2 main = Screens.main();
		// The tile appears only after the home tab has loaded, so clicking any earlier would find
		// a null view.
		Looping.until(() -> main.findViewById(HomeUtil.movie) != null);
		main.findViewById(HomeUtil.movie).performClick();
		// The screen is returned as a plain Activity because mall 2 starts a web page rather than
		// MovieListActivity.
		return Screens.next(main);
	}

	/** Taps the shown row of the list whose texts contain text. */
	public static void tapRow(final ListView list, final String text) throws Exception {
		// Rows come in after the server replies, so the row is waited for first. Only children
		// that are currently laid out are searched, so a row scrolled out of view never matches.
		Looping.until(() -> row(list, text) != null);
		View row = row(list, text);
		// performItemClick needs the adapter position and id, not the child index, because child 0
		// is the first visible row and not necessarily position 0.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/**
	 * Scans the visible children in order and returns the first whose texts contain text. It
	 * returns null when none does, including on an empty list.
	 */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** From the movie tile to the seat map of 星河远征 tomorrow at 14:00 in 1号厅. */
	static ChoiceMovieActivity seatMap() throws Exception {
		// Each step waits for the view it needs before clicking, because every screen fills in
		// from server replies.
		final MovieListActivity films = (MovieListActivity) tapMovieTile();
		tapRow((ListView) films.findViewById(R.id.list), "星河远征");
		final MovieDetailsActivity details = Screens.next(films);
		Looping.until(() -> details.findViewById(R.id.movie_booking).isShown());
		details.findViewById(R.id.movie_booking).performClick();
		MovieSubprimeList days = Screens.next(details);
		// The tomorrow tab holds the 14:00 showing that the seat tests use.
		days.findViewById(R.id.tomorrow).performClick();
		tapRow((ListView) days.findViewById(R.id.movie_list), "14:00");
		final ChoiceMovieActivity seats = Screens.next(days);
		// A width on seat 101 shows that the map is laid out. tapSeat builds its touch point from
		// widths and offsets, so before layout every tap would land at 0,0.
		Looping.until(() -> seats.findViewById(101) != null && seats.findViewById(101).getWidth() > 0);
		return seats;
	}

	/** A tap on the seat id (row × 100 + column) of the seat map. */
	static void tapSeat(ChoiceMovieActivity seats, int id) {
		// The seat view's parent box is what gets touched, and the centre of that box is the
		// target.
		View box = (View) seats.findViewById(id).getParent();
		float x = box.getWidth() / 2f, y = box.getHeight() / 2f;
		View view = box;
		// Climbing to the AbsoluteLayoutZoom adds each view's left and top, which turns the box
		// centre into that layout's coordinates. For example, a 40-pixel box at left 100 inside a
		// row at left 20 gives x = 20 + 100 + 20 = 140.
		while (!(view instanceof AbsoluteLayoutZoom)) {
			x += view.getLeft();
			y += view.getTop();
			view = (View) view.getParent();
		}
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, are dispatched to the zooming layout as
		// one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Walks every entry of movieOrders and keeps the last one whose oid matches, or null when none
	 * does. An entry without an oid makes getString throw JSONException.
	 */
	public static JSONObject order(StubServer server, String oid) throws Exception {
		JSONObject order = null;
		for (int i = 0; i < server.data.getJSONArray("movieOrders").length(); i++) {
			JSONObject o = server.data.getJSONArray("movieOrders").getJSONObject(i);
			order = o.getString("oid").equals(oid) ? o : order;
		}
		return order;
	}

	/** A new order of these seats (of seatMap()), its details and pay types shown. */
	static OrderDetailsActivity newOrder(final ChoiceMovieActivity seats, int... ids) throws Exception {
		for (int id : ids) {
			tapSeat(seats, id);
		}
		// scheduled submits the chosen seats. Locking them is asynchronous, so the started
		// activity is waited for before Screens.next takes it.
		seats.findViewById(R.id.scheduled).performClick();
		Looping.until(() -> shadowOf(seats).peekNextStartedActivity() != null);
		final OrderDetailsActivity details = Screens.next(seats);
		// The pay-type rows fill in after the order loads. Waiting for the Alipay row means
		// callers can tap a pay type straight away.
		Looping.until(() -> payType(details, "支付宝") != null);
		return details;
	}

	/** The shown pay-type row whose texts contain name, or null. */
	static View payType(Activity activity, String name) {
		// rows is null until the radio group exists, and the loop condition turns that case into a
		// null result instead of a NullPointerException.
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.radio_group);
		for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
			// Appending '|' means name must end one of the row's texts, so a longer label that
			// only starts with name is skipped.
			if (texts(rows.getChildAt(i)).contains(name + "|")) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	/** Sends a form POST (or a GET without form) to the stand-in server; the reply's text. */
	static String http(String url, String form) throws Exception {
		// Talks to the server directly, not through the app, so tests can read what the server
		// holds or serves.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Turning on doOutput and writing a body makes HttpURLConnection send a POST. With form
		// null, the request stays a GET.
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// The \A delimiter makes next() return the whole body as one token. An empty body makes
		// next() throw NoSuchElementException.
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void theMovieTileListsTheCinemasFilms() throws Exception {
		final MovieListActivity films = (MovieListActivity) tapMovieTile();
		final ListView list = (ListView) films.findViewById(R.id.list);
		// The list fills after the server replies, so both the count of two and a title are waited
		// for instead of being asserted at once.
		Looping.until(() -> list.getCount() == 2);
		Looping.until(() -> texts(list).contains("星河远征|"));
		assertEquals("星光影城", ((TextView) films.findViewById(R.id.text)).getText().toString());
		assertTrue(texts(list), texts(list).contains("长安十二时|") && texts(list).contains("30人喜欢|"));
		// The films' posters come from the stand-in server (64 px wide) in place of the placeholder.
		ImageView poster = (ImageView) list.findViewById(R.id.img);
		Looping.until(() -> poster.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth() == 64);
		// The title's right button switches to the poster gallery, one page per film.
		films.findViewById(R.id.new_share).performClick();
		assertTrue(films.findViewById(R.id.gallery).isShown());
		// The gallery's page count of 2 matches the two films in the list.
		assertEquals(2, ((Gallery) films.findViewById(R.id.gallery)).getCount());
	}

	@Test
	public void theMovieTileOfAMallWithACinemaPageOpensThatPage() throws Exception {
		Activity page = tapMovieTile("2");
		// Mall 2's tile opens a web page instead of the native film list.
		assertTrue(page instanceof MovieWebViewActivity);
		// A non-null resolveActivity shows that the intent names an activity the package declares.
		assertNotNull(page.getPackageManager().resolveActivity(page.getIntent(), 0));
		String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(server.url() + "/cinema/index.html", url);
		// Fetching the loaded URL directly confirms that the server serves this mall's cinema
		// page.
		assertTrue(http(url, null).contains("<h1>滨江影城</h1>"));
	}

	@Test
	public void aFilmShowsItsDetailsItsLikeAndItsShare() throws Exception {
		// Someone's comment on the film, kept where the comment screens keep it.
		server.data.getJSONArray("comments").put(new JSONObject().put("type", 2).put("rid", 5).put("n", "小雨")
				.put("t", "2026-12-01 20:10:00").put("f", 1).put("s", "9.0").put("c", "特效震撼，故事也很用心。").put("p", ""));
		// The comment is added before the film opens, so the details screen loads it along with
		// everything else.
		final MovieListActivity films = (MovieListActivity) tapMovieTile();
		tapRow((ListView) films.findViewById(R.id.list), "星河远征");
		final MovieDetailsActivity details = Screens.next(films);
		final View page = details.getWindow().getDecorView();
		Looping.until(() -> texts(page).contains("导演:陈一舟|"));
		String shown = texts(page);
		// The ￥45 shown for 14:00 is the per-seat price that the seat test later sees as ￥90 for
		// two seats.
		assertTrue(shown, shown.contains("中心广场购物中心1F 星光影城|") && shown.contains("共有1条酷评|")
				&& shown.contains("特效震撼，故事也很用心。|") && shown.contains("14:00 (￥45)"));

		details.findViewById(R.id.movie_like).performClick();
		JSONObject film = server.data.getJSONArray("films").getJSONObject(0);
		// The like raises the film's count in server data to 13 and sets MOVIE_DETAILS as the
		// details screen's result.
		Looping.until(() -> film.getInt("l") == 13 && shadowOf(details).getResultCode() == MovieDetailsActivity.MOVIE_DETAILS);
		assertEquals("1001", film.getJSONArray("likedBy").getString(0));
		// Robolectric does not route the result back to the list by itself, so the test hands it
		// over with request code 5.
		films.onActivityResult(5, MovieDetailsActivity.MOVIE_DETAILS, shadowOf(details).getResultIntent());
		// The list shows the new count only after it has handled that result.
		Looping.until(() -> texts(films.findViewById(R.id.list)).contains("13人喜欢|"));

		details.findViewById(R.id.movie_forward).performClick();
		// Share opens a dialog headed 分享到 rather than starting an activity.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("分享到|"));
	}

	@Test
	public void showtimesAreListedByDay() throws Exception {
		final MovieListActivity films = (MovieListActivity) tapMovieTile();
		tapRow((ListView) films.findViewById(R.id.list), "星河远征");
		final MovieDetailsActivity details = Screens.next(films);
		Looping.until(() -> details.findViewById(R.id.movie_booking).isShown());
		details.findViewById(R.id.movie_booking).performClick();
		final MovieSubprimeList days = Screens.next(details);
		final ListView list = (ListView) days.findViewById(R.id.movie_list);
		days.findViewById(R.id.tomorrow).performClick();
		// Waiting for 20:00 makes sure the tomorrow list has loaded before its rows are read.
		Looping.until(() -> texts(list).contains("20:00|"));
		assertTrue(texts(list), texts(list).contains("14:00|预计16:08散场|") && texts(list).contains("英语 IMAX 3D|"));
		// Each row's time is set in the app's own monospace font.
		View row = row(list, "14:00|");
		assertEquals(Typeface.createFromAsset(days.getAssets(), "mono_font.ttf"),
				((TextView) row.findViewById(R.id.time)).getTypeface());
		// The 20:00 showing sells no tickets here.
		tapRow(list, "20:00");
		assertEquals("该场次不支持售票!", ShadowToast.getTextOfLatestToast());
		// For the 20:00 row, the toast is the only reaction and no screen opens.
		assertEquals(null, shadowOf(days).getNextStartedActivity());
		days.findViewById(R.id.acquired).performClick();
		// The acquired tab replaces the rows: 19:00 appears and 14:00 is gone.
		Looping.until(() -> texts(list).contains("19:00|") && !texts(list).contains("14:00|"));
	}

	@Test
	public void chosenSeatsAreLockedIntoAnOrderAndTakenSeatsRefused() throws Exception {
		ChoiceMovieActivity seats = seatMap();
		// No seat chosen: nothing is locked.
		seats.findViewById(R.id.scheduled).performClick();
		// 3排4座 is sold: it can't be chosen.
		tapSeat(seats, 304);
		// The cart stays hidden because the sold seat was never added to the choice.
		assertFalse(seats.findViewById(R.id.shopping_cart).isShown());
		tapSeat(seats, 101);
		tapSeat(seats, 102);
		// Two seats at ￥45 each give ￥90.
		assertEquals("￥90", ((TextView) seats.findViewById(R.id.price)).getText().toString());
		final View cart = seats.findViewById(R.id.movie_grid);
		Looping.until(() -> texts(cart).contains("1排1座|1排2座|"));
		// Choosing seats locks nothing on the server. The lock request is sent only when scheduled
		// is clicked.
		assertFalse(server.requests.contains("/movie/buyandlockseat"));

		// Someone else takes 1排2座 meanwhile: the server refuses the lock.
		server.data.getJSONArray("showings").getJSONObject(2).getJSONArray("sold").put(102);
		seats.findViewById(R.id.scheduled).performClick();
		// String.valueOf keeps the wait from failing on a null toast text before the refusal
		// arrives.
		Looping.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("1排2座已被他人选定"));
		// Tapping 102 again and then 103 leaves 1排1座 and 1排3座 chosen, as the saved order's seats
		// confirm.
		tapSeat(seats, 102);
		tapSeat(seats, 103);
		seats.findViewById(R.id.scheduled).performClick();
		Looping.until(() -> shadowOf(seats).peekNextStartedActivity() != null);
		// The total stays 90: two seats at ￥45, whichever two they are.
		assertEquals("1排1座,1排3座", order(server, "7013").getString("seats"));
		assertEquals("90", order(server, "7013").getString("bp"));
		OrderDetailsActivity details = Screens.next(seats);
		// The new order's id reaches the details screen as the oid extra.
		assertEquals("7013", details.getIntent().getStringExtra("oid"));
	}

	@Test
	public void anOrderCountsDownAndIsPaidOnlyOnceItsPaymentIsRecorded() throws Exception {
		final OrderDetailsActivity details = newOrder(seatMap(), 101);
		final JSONObject order = order(server, "7013");
		// The countdown ticks each second from the server's time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		String shown = texts(details.getWindow().getDecorView());
		assertTrue(shown, shown.contains("星河远征|") && shown.contains("中心广场购物中心 星光影城 1号厅|")
				&& shown.contains("1张(1排1座)|") && shown.contains("影城会员卡|￥36|"));
		// The order is held for 15 minutes. After 2 idle seconds, the whole minutes left can read
		// 14 or 15 depending on the server time the countdown started from, hence 1[45].
		assertTrue(shown, shown.matches("(?s).*我们将保留订单15分钟，您还有00:1[45]:\\d\\d完成支付.*"));

		// Without a phone number nothing is paid.
		CleanEditText phone = (CleanEditText) details.findViewById(R.id.ordersumbit_phone);
		assertEquals("13800138000", phone.getText());
		phone.setText("");
		payType(details, "支付宝").performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请输入正确的手机号码"));
		// The dialog is the only answer, and no Alipay request reaches the server.
		assertFalse(server.requests.contains("/movie/alipaypayorder"));
		phone.setText("13900139000");

		// UnionPay and Alipay answer unpaid: the order stays unpaid and the user stays here.
		payType(details, "银联").performClick();
		// The UnionPay attempt is waited for through its request path on the server.
		Looping.until(() -> server.requests.contains("/movie/unionpaypayorder"));
		payType(details, "支付宝").performClick();
		Looping.until(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
		// The order's s stays 1 while it is unpaid, and mb already holds the number entered before
		// these attempts.
		assertEquals(1, order.getInt("s"));
		assertEquals("13900139000", order.getString("mb"));
		assertEquals(null, shadowOf(details).getNextStartedActivity());

		// answerPaidForTests switches the SDK's answer to paid. The finally block resets it, so a
		// failure here cannot leave a paid answer in place for other tests.
		AliPay.answerPaidForTests(true);
		try {
			payType(details, "支付宝").performClick();
			Looping.until(() -> shadowOf(details).peekNextStartedActivity() != null);
		} finally {
			AliPay.answerPaidForTests(false);
		}
		// Alipay's notice recorded the payment.
		assertEquals(2, order.getInt("s"));
		assertTrue(server.data.getJSONArray("moviePayments").getJSONObject(2).getBoolean("paid"));
		final MyMovieTicketsActivity tickets = Screens.next(details);
		// The ticket list shows the order as T followed by its id.
		Looping.until(() -> texts(tickets.getWindow().getDecorView()).contains("T7013"));
	}

	@Test
	public void aPhoneNumberStartingWith17IsTakenForPaying() throws Exception {
		OrderDetailsActivity details = newOrder(seatMap(), 101);
		((CleanEditText) details.findViewById(R.id.ordersumbit_phone)).setText("17712345678");
		payType(details, "支付宝").performClick();
		// The number entered is written to the order's mb once paying starts, which shows that a
		// 17 prefix passes the phone check.
		Looping.until(() -> "17712345678".equals(order(server, "7013").optString("mb")));
	}

	@Test
	public void backOnANewOrderCancelsItAndFreesItsSeats() throws Exception {
		OrderDetailsActivity details = newOrder(seatMap(), 101, 102);
		// onKeyDown returns true and the screen stays open, so the back key is consumed and the
		// user is asked first.
		assertTrue(details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(details.isFinishing());
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("订单取消后将无法恢复"));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Confirming in the dialog finishes the screen, sets the order's s to -1 and returns
		// UNLOCK_SEAT.
		Looping.until(details::isFinishing);
		assertEquals(-1, order(server, "7013").getInt("s"));
		assertEquals(OrderDetailsActivity.UNLOCK_SEAT, shadowOf(details).getResultCode());
		assertEquals("取消订单成功", ShadowToast.getTextOfLatestToast());
		// The seat states are read straight from the server with a POST, so they reflect the
		// server and not the app; both of the first two entries report s 1.
		JSONObject map = new JSONObject(http(server.url() + "/Movie/GetPlaySeatStatus", "sid=104&pid=9003&ut="));
		assertEquals(1, map.getJSONArray("d").getJSONObject(0).getInt("s"));
		assertEquals(1, map.getJSONArray("d").getJSONObject(1).getInt("s"));
	}

	@Test
	public void theCinemaCardPaysAnOrderOrAsksForARecharge() throws Exception {
		ChoiceMovieActivity seats = seatMap();
		// The card's sign-in page: the user grants its use.
		seats.findViewById(R.id.new_share).performClick();
		final VipPaymentWebViewActivity signIn = Screens.next(seats);
		WebView web = (WebView) signIn.findViewById(R.id.webView);
		String page = http(shadowOf(web).getLastLoadedUrl(), null);
		// The grant link is cut out of the page: the start index skips the six characters of
		// href=" and the end is where the link's text begins.
		String grant = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">授权使用 星光影城金卡"));
		// Passing the grant URL to the WebView client's onPageStarted plays the part of following
		// the link, after which the screen sets the PAYMENT result.
		shadowOf(web).getWebViewClient().onPageStarted(web, grant, null);
		Looping.until(() -> shadowOf(signIn).getResultCode() == VipPaymentWebViewActivity.PAYMENT);
		// The result is handed back to the seat map by hand, with request code 100 and no data.
		seats.onActivityResult(100, VipPaymentWebViewActivity.PAYMENT, null);
		// The title's right text now offers to stop using the card.
		assertEquals("不使用\n影城会员", ((TextView) seats.findViewById(R.id.right_text)).getText().toString());

		OrderDetailsActivity details = newOrder(seats, 101);
		payType(details, "影城会员卡").performClick();
		final VipPaymentActivity card = Screens.next(details);
		// The card screen shows a balance of ￥50.0 before paying.
		Looping.until(() -> texts(card.getWindow().getDecorView()).contains("￥50.0|"));
		card.findViewById(R.id.submit).performClick();
		JSONObject member = server.data.getJSONArray("movieCards").getJSONObject(0);
		Looping.until(() -> shadowOf(card).peekNextStartedActivity() != null);
		// Paying one seat at the member price of ￥36 leaves 50 − 36 = 14.00 on the card.
		assertEquals("14.00", member.getString("b"));
		assertEquals(2, order(server, "7013").getInt("s"));
		assertEquals(MyMovieTicketsActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());

		// Two more seats cost more than the balance left: the card is to be recharged, which stays unpaid.
		tapSeat(seats, 101);
		// Tapping 101 first leaves the new order with only 102 and 103. At ￥36 each that is ￥72,
		// well above the ￥14 balance.
		details = newOrder(seats, 102, 103);
		payType(details, "影城会员卡").performClick();
		final VipPaymentActivity lowBalance = Screens.next(details);
		// The card screen moves on to the low-balance screen instead of paying.
		Looping.until(() -> shadowOf(lowBalance).peekNextStartedActivity() != null);
		VipPaymentInadequateActivity inadequate = Screens.next(lowBalance);
		assertTrue(texts(inadequate.getWindow().getDecorView()).contains("￥14.00|"));
		inadequate.findViewById(R.id.recharge).performClick();
		final VipPaymentRechargeActivity recharge = Screens.next(inadequate);
		Looping.until(() -> payType(recharge, "支付宝") != null);
		payType(recharge, "支付宝").performClick();
		// Alipay answers 用户取消 for the recharge, so the screen stays open and the recharge is
		// recorded as unpaid.
		Looping.until(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(recharge.isFinishing());
		JSONObject pending = server.data.getJSONArray("movieRecharges").getJSONObject(0);
		assertEquals(300, pending.getInt("amount"));
		assertFalse(pending.getBoolean("paid"));
		// The balance is unchanged because no recharge was paid.
		assertEquals("14.00", member.getString("b"));
	}
}
