/*
 * Drives the dining screens end to end under Robolectric against a StubServer rule, whose JSON
 * data each test edits before acting and reads back afterwards. Most tests start in restaurants(),
 * which opens mall 1's restaurant list from the home tab's food tile. They then pass the list to
 * the helpers that wait for rows (lists), pick pop-up rows (pick) or press row buttons (tap), and
 * follow Screens.next from screen to screen. The queue, booking and menu tests each save a record
 * under diner 1001 and find it on the matching "mine" screen. The failure cases check that the
 * same stored arrays keep their old lengths.
 */
package com.brinotra.activity.dining;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.search.DiningSeatsSearchActivity;
import com.brinotra.activity.search.SearchActivity;
import com.brinotra.activity.user.MyMenuActivity;
import com.brinotra.activity.user.MyQueueActivity;
import com.brinotra.activity.user.MyScheduledActivity;
import com.brinotra.stub.StubServer;
import com.brinotra.util.LocalData;
import com.brinotra.util.HomeUtil;
import com.brinotra.widget.pull.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The food tile's restaurant list, queue numbers, table bookings and the menu cart. */
@RunWith(RobolectricTestRunner.class)
public class DiningTest {

	@Rule
	public final StubServer server = new StubServer();

	@After
	public void noFix() {
		// Clears any fixed location a test set, so it cannot carry into the next test.
		LocationClient.setTestLocation(null);
	}

	/** The restaurant list of mall 1, opened from the home tab's food tile; locating is cancelled. */
	private DiningSeatsListActivity restaurants() throws Exception {
		// The device hears no Wi-Fi access point here.
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setScanResults(new ArrayList<ScanResult>());
		// Logs in user 1 before the main screen opens, so every screen after it runs as that user.
		Screens.user("1");
		MainActivityV2 main = Screens.main();
		// The food tile is added after the main screen starts, so clicking it before this wait
		// would hit a missing view.
		Looping.until(() -> main.findViewById(HomeUtil.food) != null);
		main.findViewById(HomeUtil.food).performClick();
		DiningSeatsListActivity list = Screens.next(main);
		// The dialog is read only after the list has started, so the latest dialog is the list's
		// own; tapping its exit_lin control leaves the list to load.
		ShadowDialog.getLatestDialog().findViewById(R.id.exit_lin).performClick();
		return list;
	}

	/** Lets the app run until the rows show exactly these restaurants, in this order. */
	private static void lists(DiningSeatsListActivity list, String... names) throws Exception {
		// The view is looked up once, and the check below runs on each poll of Looping.until.
		View rows = list.findViewById(R.id.seats_list);
		Looping.until(() -> {
			// Keeps only the fields that are one of the two restaurant names followed directly by
			// "|", in the order shown. Example: "N1|人均:￥120|A011|N2|" becomes "N1|N2|", where N1
			// and N2 are the two names. The ".*" branch swaps any tail with no name for the
			// unmatched group, which is empty, so text after the last name is dropped.
			String shown = texts(rows).replaceAll("[^|]*\\|", "$0").replaceAll("(?s).*?((小南国|海底捞)\\|)|.*", "$1");
			// Builds the expected text in the same form, names joined by "|" plus a trailing "|",
			// or "" when no name is given.
			return shown.equals(String.join("|", names) + (names.length > 0 ? "|" : ""));
		});
	}

	/** Opens the pop-up behind header and picks its row at position; returns how many rows it had. */
	private static int pick(DiningSeatsListActivity list, int header, int position) {
		list.findViewById(header).performClick();
		ListView pop = (ListView) list.findViewById(R.id.pop_list);
		// Builds the row view from the pop-up's own adapter, because the click needs a view, its
		// position and an id; position is used for both.
		pop.performItemClick(pop.getAdapter().getView(position, null, pop), position, position);
		// The count is read after the click, so it is the size of the pop-up just used. For
		// example, the sort pop-up returns 8, which makes position 7 its last row.
		return pop.getAdapter().getCount();
	}

	@Test
	public void theFoodTileListsRestaurantsThatThePopUpsOrderAndNarrow() throws Exception {
		DiningSeatsListActivity list = restaurants();
		lists(list, "小南国", "海底捞");
		// The average price is checked once, on the unfiltered list.
		assertTrue(texts(list.findViewById(R.id.seats_list)).contains("人均:￥120|"));
		// The sort pop-up's last row orders restaurants with a member card first.
		assertEquals(8, pick(list, R.id.seats_sequence, 7));
		lists(list, "海底捞", "小南国");
		assertEquals("有会员卡的餐厅", ((TextView) list.findViewById(R.id.seats_sequence_text)).getText().toString());
		// The filter pop-up's last row keeps those above 100 yuan a head; another keeps the ones with a member card.
		pick(list, R.id.seats_filter, 3);
		// After filter row 3 only restaurant 105 is left.
		lists(list, "海底捞");
		// Filter row 6 is the last of 7 rows, and picking it lists both restaurants again.
		assertEquals(7, pick(list, R.id.seats_filter, 6));
		lists(list, "海底捞", "小南国");
		// The star lists the user's favourite restaurants only, and again all of them.
		server.data.getJSONArray("users").getJSONObject(0).getJSONArray("fav").put(105);
		list.findViewById(R.id.seats_favorites).performClick();
		lists(list, "海底捞");
		list.findViewById(R.id.seats_favorites).performClick();
		lists(list, "海底捞", "小南国");
		// Cuisine row 1 keeps only restaurant 103.
		pick(list, R.id.seats_cuisines, 1);
		lists(list, "小南国");
		// Pull to refresh shows the queue as it is now.
		server.data.getJSONObject("restaurants").getJSONObject("103").getJSONArray("seats").getJSONObject(0).put("called", 11);
		((PullToRefreshListView) list.findViewById(R.id.seats_list)).setRefreshing();
		// Restaurant 103's first seat type was given called = 11 on the server, and the refreshed
		// row is expected to show it as "A011".
		Looping.until(() -> texts(list.findViewById(R.id.seats_list)).contains("A011|"));
	}

	@Test
	public void favouritesWithNoRestaurantShowOnlyTheStarPlaceholder() throws Exception {
		DiningSeatsListActivity list = restaurants();
		lists(list, "小南国", "海底捞");
		// No favourite was added in this test, so the star list comes back empty.
		list.findViewById(R.id.seats_favorites).performClick();
		Looping.until(() -> list.findViewById(R.id.star_no_data).getVisibility() == View.VISIBLE);
		// The placeholder must replace the loading page, not show on top of it.
		assertEquals(View.GONE, list.findViewById(R.id.loadingpage).getVisibility());
	}

	@Test
	public void theSearchBoxKeepsItsTextAndListsTheRestaurantsThatMatch() throws Exception {
		DiningSeatsListActivity list = restaurants();
		lists(list, "小南国", "海底捞");
		list.findViewById(R.id.new_text).performClick();
		// Screens.next takes the screen opened from list. Later calls pass the screen whose click
		// came last.
		SearchActivity search = Screens.next(list);
		((EditText) search.findViewById(R.id.new_edit)).setText("火锅");
		search.findViewById(R.id.search_right_text).performClick();
		DiningSeatsSearchActivity found = Screens.next(search);
		lists(found, "海底捞");
		found.findViewById(R.id.new_text).performClick();
		search = Screens.next(found);
		// The search screen is opened again from the results screen, and the same query must be
		// already filled in.
		assertEquals("火锅", ((EditText) search.findViewById(R.id.new_edit)).getText().toString());
	}

	/** Taps the button of the list row whose tag is "id:name". */
	private static void tap(DiningSeatsListActivity list, int button, String tag) {
		// Only rows attached to the ListView are children, so a row scrolled out of view is not
		// found and the test fails.
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.seats_list)).getRefreshableView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View view = rows.getChildAt(i).findViewById(button);
			// Several rows have the same button id, so the tag picks the restaurant. It is formed
			// as id, a colon, then the shown name.
			if (view != null && tag.equals(view.getTag())) {
				view.performClick();
				return;
			}
		}
		// Ends the test with the missing tag when no visible row carries it.
		fail("no row " + tag);
	}

	/** The view under root whose text is text. */
	private static View text(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any text that contains the query, ignoring case. A search for
		// "15" can also return "150", so the loop below keeps only an exact match.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((TextView) view).getText().toString().equals(text)) {
				return view;
			}
		}
		// The message lists every text under root, so a failed lookup shows what was there.
		throw new AssertionError("no " + text + " in " + texts(root));
	}

	private static View dialog() {
		// Returns the newest dialog's window, so it is only correct right after the click that
		// opens the dialog wanted.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void aQueueNumberTakenIsTheRestaurantsNextAndListedUnderMine() throws Exception {
		// A fixed location is set before the list opens, because the claim screen is reached from
		// it.
		LocationClient.setTestLocation(new BDLocation(31.2301, 121.5101, "上海"));
		DiningSeatsListActivity list = restaurants();
		lists(list, "小南国", "海底捞");
		tap(list, R.id.seats_claim, "103:小南国");
		CollarNumberActivity claim = Screens.next(list);
		// Tapping the table size before loading ends would leave the choice dialog empty.
		Looping.until(() -> claim.findViewById(R.id.loadingpage).getVisibility() == View.GONE);
		claim.findViewById(R.id.receive_number).performClick();
		// Item 0 of the size dialog is the small table for two, as the next check confirms.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("小桌(2人位)", ((TextView) claim.findViewById(R.id.receive_number)).getText().toString());
		((EditText) claim.findViewById(R.id.receive_name)).setText("王明");
		((EditText) claim.findViewById(R.id.receive_phone)).setText("13800138000");
		// The first time a notice about queue numbers is shown instead; the second tap takes the number.
		claim.findViewById(R.id.receive_save).performClick();
		// The first save shows the notice and leaves the stored flag at "false". The wait holds
		// until that write lands, so the second tap takes the number.
		Looping.until(() -> "false".equals(new LocalData(claim).getQueue()));
		claim.findViewById(R.id.receive_save).performClick();
		// The saved number opens the user's queue screen, so the wait holds until a started
		// activity is queued.
		Looping.until(() -> shadowOf(claim).peekNextStartedActivity() != null);
		MyQueueActivity mine = Screens.next(claim);
		Looping.until(() -> texts(mine.findViewById(R.id.myqueue_list)).contains("小南国(中心广场购物中心)|点菜|A013|小桌(2人)|"));
		// Diner 1001 already holds two queue entries, as the last phone test confirms, so index 2
		// is the one just taken.
		assertEquals("A013", server.data.getJSONObject("diners").getJSONObject("1001").getJSONArray("queues").getJSONObject(2).getString("td"));
	}

	@Test
	public void aBookingWithDateTimePeopleAndRoomIsStoredAndListedUnderMine() throws Exception {
		// Sex "2" set on the logged-in user fills the form's title as 女士.
		Screens.user("1").setUserSex("2");
		DiningSeatsListActivity list = restaurants();
		lists(list, "小南国", "海底捞");
		tap(list, R.id.seats_scheduled, "103:小南国");
		ScheduledActivity book = Screens.next(list);
		Looping.until(() -> book.findViewById(R.id.loadingpage).getVisibility() == View.GONE);
		assertEquals("女士", ((TextView) book.findViewById(R.id.preordain_sex)).getText().toString());
		// The 15th of next month, at 18:00, for 4, in the private room.
		book.findViewById(R.id.preordain_date).performClick();
		// ">" moves the calendar dialog on one month, and then the day 15 is chosen.
		text(dialog(), ">").performClick();
		text(dialog(), "15").performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.MONTH, 1);
		// Calendar.MONTH is zero-based, hence the +1, and the month is not zero-padded. In a
		// December run, add(MONTH, 1) rolls into January of the next year, giving "<next
		// year>/1/15".
		String date = day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/15";
		assertEquals(date, ((TextView) book.findViewById(R.id.preordain_date)).getText().toString());
		book.findViewById(R.id.preordain_time).performClick();
		ListView times = (ListView) dialog().findViewById(R.id.dining_time_list);
		// The slot is found by its label, not a fixed index, so the test works whatever slots the
		// list begins with.
		int slot = ((ScheduledTimeAdapter) times.getAdapter()).getPosition("18:00");
		times.performItemClick(times.getAdapter().getView(slot, null, times), slot, slot);
		book.findViewById(R.id.preordain_lin_people).performClick();
		GridView people = (GridView) dialog().findViewById(R.id.dining_people_grid);
		// Grid cell 3 stands for 4 people, which the stored "pc" value below confirms.
		people.performItemClick(people.getAdapter().getView(3, null, people), 3, 3);
		book.findViewById(R.id.preordain_box).performClick();
		text(dialog(), "牡丹厅(可容纳10人,最低消费：800)").performClick();
		((EditText) book.findViewById(R.id.preordain_name)).setText("王明");
		((EditText) book.findViewById(R.id.preordain_phone)).setText("13800138000");
		book.findViewById(R.id.preordain_save).performClick();
		// Unlike the queue notice, the booking notice's flag is read with no wait, so the first
		// save writes it straight away.
		assertEquals("false", new LocalData(book).getScheduled());
		book.findViewById(R.id.preordain_save).performClick();
		Looping.until(() -> shadowOf(book).peekNextStartedActivity() != null);
		// Index 2 follows the two bookings diner 1001 already holds.
		JSONObject booking = server.data.getJSONObject("diners").getJSONObject("1001").getJSONArray("bookings").getJSONObject(2);
		// Joins the stored fields in a fixed order, so one check covers them all. For a booking on
		// the 15th this gives "<date> 18:00|4|1|true|2".
		assertEquals(date + " 18:00|4|1|true|2", booking.getString("o") + "|" + booking.getString("pc") + "|"
				+ booking.getString("st") + "|" + booking.getString("it") + "|" + booking.getString("g"));
		MyScheduledActivity mine = Screens.next(book);
		// The newest booking is the first row; the list may open scrolled past it, so it is scrolled to the top.
		ListView bookings = (ListView) mine.findViewById(R.id.scheduled_list);
		Looping.until(() -> {
			// Scrolling is redone on every poll, because rows can arrive after an earlier
			// setSelection.
			bookings.setSelection(0);
			return texts(bookings).contains(date + " 18:00|桌型人数：|牡丹厅/4位|商家确认中,请耐心等待|");
		});
	}

	@Test
	public void dishesOrderedIntoTheCartAreSavedAsAMenuListedUnderMine() throws Exception {
		DiningSeatsListActivity list = restaurants();
		lists(list, "小南国", "海底捞");
		tap(list, R.id.seats_ordering, "103:小南国");
		MenuActivity menu = Screens.next(list);
		View dishes = menu.findViewById(R.id.memu_list);
		// The menu starts on its first category, whose dishes include 红烧肉.
		Looping.until(() -> texts(dishes).contains("红烧肉|"));
		// 红烧肉 at its second price, then 白斩鸡 from the other category.
		dish(dishes, "红烧肉").findViewById(R.id.menu_item_price3).performClick();
		// The price3 button takes the dish's second price, 28, so the cart holds 1 item at ￥28.0.
		Looping.until(() -> cart(menu).equals("1|￥28.0"));
		text(menu.findViewById(R.id.menu_category), "凉菜").performClick();
		Looping.until(() -> texts(dishes).contains("白斩鸡|"));
		dish(dishes, "白斩鸡").performClick();
		// 白斩鸡 adds 38: 28 + 38 = 66 for 2 items.
		Looping.until(() -> cart(menu).equals("2|￥66.0"));
		menu.findViewById(R.id.menu_complete).performClick();
		MenuModifyActivity confirm = Screens.next(menu);
		assertTrue(texts(confirm.findViewById(R.id.menu_modify_list_lin)).startsWith("红烧肉(小份)|￥28|"));
		// The "plus" tag adds one more of the dish with ids 1032 and 10321. The total grows by 38,
		// which matches 白斩鸡: 66 + 38 = 104.
		confirm.findViewById(R.id.menu_modify_list_lin).findViewWithTag("1032:10321:plus").performClick();
		// The confirm screen has its own count and price views, and cart() reads them with no
		// wait.
		assertEquals("3|￥104.0", cart(confirm));
		confirm.findViewById(R.id.menu_complete).performClick();
		Looping.until(() -> shadowOf(confirm).peekNextStartedActivity() != null);
		// Index 1 follows the one menu diner 1001 already holds, as anEmptyCartIsNotSaved
		// confirms.
		JSONObject saved = server.data.getJSONObject("diners").getJSONObject("1001").getJSONArray("menus").getJSONObject(1);
		// The stored total matches the cart's ￥104.0.
		assertEquals("104.0", saved.getString("tp"));
		MyMenuActivity mine = Screens.next(confirm);
		Looping.until(() -> texts(mine.findViewById(R.id.user_menu_list)).contains("打印号:80002|"));
	}


	@Test
	public void aQueueNumberOrBookingNeedsAPhoneAndABookingALaterTime() throws Exception {
		LocationClient.setTestLocation(new BDLocation(31.2301, 121.5101, "上海"));
		DiningSeatsListActivity list = restaurants();
		lists(list, "小南国", "海底捞");
		// Restaurant 105 is used, so this test does not share a row with the queue test above.
		tap(list, R.id.seats_claim, "105:海底捞");
		CollarNumberActivity claim = Screens.next(list);
		Looping.until(() -> claim.findViewById(R.id.loadingpage).getVisibility() == View.GONE);
		claim.findViewById(R.id.receive_number).performClick();
		// Item 1 picks the second table size, and a name is typed but no phone.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		((EditText) claim.findViewById(R.id.receive_name)).setText("王明");
		claim.findViewById(R.id.receive_save).performClick();
		EditText phone = (EditText) claim.findViewById(R.id.receive_phone);
		// The phone field's error is set by the save tap, and getError is null until then, which
		// String.valueOf turns into "null".
		Looping.until(() -> "手机号不能为空".equals(String.valueOf(phone.getError())));

		// The list screen is still open under the claim screen, so its rows can be tapped again.
		tap(list, R.id.seats_scheduled, "105:海底捞");
		ScheduledActivity book = Screens.next(list);
		Looping.until(() -> book.findViewById(R.id.loadingpage).getVisibility() == View.GONE);
		((EditText) book.findViewById(R.id.preordain_name)).setText("王明");
		book.findViewById(R.id.preordain_save).performClick();
		// The booking form checks the phone with no wait, while the claim form above needed
		// Looping.until.
		assertEquals("手机号不能为空", String.valueOf(((EditText) book.findViewById(R.id.preordain_phone)).getError()));
		// Today at this minute is not later than now.
		((EditText) book.findViewById(R.id.preordain_phone)).setText("13800138000");
		// The date and time were left at their defaults, which are not later than now.
		book.findViewById(R.id.preordain_save).performClick();
		assertEquals("订餐时间应大于当前时间", ShadowToast.getTextOfLatestToast());
		JSONObject mine = server.data.getJSONObject("diners").getJSONObject("1001");
		// Neither form saved anything: diner 1001 keeps its 2 queue entries and 2 bookings.
		assertEquals("2|2", mine.getJSONArray("queues").length() + "|" + mine.getJSONArray("bookings").length());
	}

	@Test
	public void aCategoryTappedBeforeTheFirstOnesDishesArriveListsOnlyItsOwn() throws Exception {
		// The first category's dishes are answered only once 凉菜 has been tapped.
		CountDownLatch tapped = new CountDownLatch(1);
		// Keeps the stub's own handler, so the replacement can delay a request and then answer it
		// the same way.
		StubServer.Route dishes = server.route("/menu/getmenulist");
		server.route("/menu/getmenulist", p -> {
			// Holds the dish request until the category tap below. The boolean result is ignored,
			// so after 10 seconds the request is answered anyway.
			tapped.await(10, TimeUnit.SECONDS);
			// Any request to this route waits on the same latch, and the latch is released only
			// once.
			return dishes.handle(p);
		});
		DiningSeatsListActivity list = restaurants();
		lists(list, "小南国", "海底捞");
		tap(list, R.id.seats_ordering, "103:小南国");
		MenuActivity menu = Screens.next(list);
		View categories = menu.findViewById(R.id.menu_category);
		// Categories arrive before the first category's dishes, because only the dish request is
		// held.
		Looping.until(() -> texts(categories).contains("凉菜|"));
		text(categories, "凉菜").performClick();
		// Releases the held request only after the tap, so the late answer for the first category
		// lands after 凉菜 was chosen.
		tapped.countDown();
		Looping.until(() -> BrinotraApplication.getInstance().jsonItemArray != null
				&& BrinotraApplication.getInstance().jsonItemArray.length() == 4);
		// The list keeps only 凉菜's 2 dishes.
		assertEquals(2, ((ListView) menu.findViewById(R.id.memu_list)).getAdapter().getCount());
	}

	@Test
	public void anEmptyCartIsNotSaved() throws Exception {
		DiningSeatsListActivity list = restaurants();
		lists(list, "小南国", "海底捞");
		tap(list, R.id.seats_ordering, "105:海底捞");
		MenuActivity menu = Screens.next(list);
		// Waits for restaurant 105's dishes, so nothing is tapped into the cart before it is
		// saved.
		Looping.until(() -> texts(menu.findViewById(R.id.memu_list)).contains("番茄锅|"));
		menu.findViewById(R.id.menu_complete).performClick();
		MenuModifyActivity confirm = Screens.next(menu);
		// The confirm screen shows this toast as soon as it opens on an empty cart.
		assertEquals("菜单已经过期", ShadowToast.getTextOfLatestToast());
		confirm.findViewById(R.id.menu_complete).performClick();
		// Saving the empty cart ends in a toast and no request that adds a menu.
		Looping.until(() -> "菜单中没有菜品".equals(ShadowToast.getTextOfLatestToast()));
		// The menu count stays at the 1 diner 1001 already had.
		assertEquals(1, server.data.getJSONObject("diners").getJSONObject("1001").getJSONArray("menus").length());
	}

	/** The row of the dish with this name. */
	private static View dish(View dishes, String name) {
		View row = text(dishes, name);
		// Climbs from the name's text to the row layout, so buttons elsewhere in the row can be
		// reached. The name must sit inside such a row, or the climb reaches a parent that is not
		// a View, and the cast fails.
		while (row.getId() != R.id.menu_item_item_lin) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static String cart(Activity screen) {
		// Gives "count|price" from the screen's cart views, for example "2|￥66.0". The menu and
		// confirm screens both have these ids.
		return ((TextView) screen.findViewById(R.id.menu_number)).getText() + "|" + ((TextView) screen.findViewById(R.id.menu_price)).getText();
	}
}
