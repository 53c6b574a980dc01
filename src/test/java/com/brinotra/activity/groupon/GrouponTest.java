/*
 * Covers group-buy deals under Robolectric against a StubServer: the paged deal list, a deal's
 * details and its links, and the pay screen's checks and order results. list() opens the list from
 * the home tile, details() opens the first deal from it, and pay() logs user 1 in before reaching
 * the pay screen through the buy button. The payment tests read the stub's grouponOrders array and
 * its request log to see what the pay screen sent. AliPay's test answer is switched on only around
 * the one tap that should be paid, and reset in a finally block.
 */
package com.brinotra.activity.groupon;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.android.app.sdk.AliPay;
import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.LookImgActivity;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.user.LoginActivity;
import com.brinotra.activity.user.MyGrouponMainActivity;
import com.brinotra.stub.StubServer;
import com.brinotra.util.HomeUtil;
import com.brinotra.webview.GrouponWebViewActivity;
import com.brinotra.widget.pull.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group-buy deals from the home tab's 团购 tile: list, details, and paying for one. */
@RunWith(RobolectricTestRunner.class)
public class GrouponTest {

	@Rule
	public final StubServer server = new StubServer();

	/** The deal list, opened by the home tab's tile, once its first page is shown. */
	private DetailsListActivity_v2 list() throws Exception {
		final MainActivityV2 main = Screens.main();
		// The home tile view is added after the main screen starts, so the click waits for it.
		Looping.until(() -> main.findViewById(HomeUtil.customers) != null);
		main.findViewById(HomeUtil.customers).performClick();
		final DetailsListActivity_v2 list = Screens.next(main);
		// The first page is loaded once the adapter reports 6 rows, and every test starts from
		// that state.
		Looping.until(() -> list.mList.getAdapter().getCount() == 6);
		return list;
	}

	/** The details of the first deal (星巴克双人下午茶, 88 元), opened from the list. */
	private DetailsActivity_v2 details() throws Exception {
		DetailsListActivity_v2 list = list();
		// A null view is passed; the list's handler is expected to act on the position alone.
		list.mList.performItemClick(null, 0, 0);
		final DetailsActivity_v2 details = Screens.next(list);
		// The title is filled once the deal arrives, so an empty title means the details are not
		// loaded yet.
		Looping.until(() -> text(details, R.id.groupon_details_titlename_v2).length() > 0);
		return details;
	}

	@Test
	public void theHomeTileListsDealsPageByPageAndAPullReloadsThePageOne() throws Exception {
		Screens.guest("1");
		final DetailsListActivity_v2 list = list();
		final ListView rows = list.mList;
		assertTrue(texts(rows), texts(rows).contains("星巴克双人下午茶|￥88|128|12人已团|"));
		// Scrolled to the footer and at rest: page 2 (one more deal) is added.
		rows.setSelection(4);
		// Lets the main looper run 100 ms, so the selection is laid out before the scroll state is
		// reported.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// Calls the listener itself, because no real scroll happens under Robolectric, and the
		// at-rest state is what asks for the next page.
		shadowOf(rows).getOnScrollListener().onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Looping.until(() -> rows.getAdapter().getCount() == 7);
		((PullToRefreshListView) list.findViewById(R.id.groupon_detailslist_v2)).setRefreshing();
		// A pull reloads page 1 only, so the count goes back from 7 to 6.
		Looping.until(() -> rows.getAdapter().getCount() == 6);
	}

	@Test
	public void detailsShowTheDealItsNotesAndShareAndBuyingAsksLoginFirst() throws Exception {
		Screens.guest("1");
		DetailsActivity_v2 details = details();
		String shown = texts(details.getWindow().getDecorView());
		assertTrue(shown, shown.contains("星巴克双人下午茶|单价: ￥88|128|12人已团|"));
		assertTrue(shown, shown.contains("星巴克(中心广场购物中心)|餐饮美食|1F|8.5|"));
		assertTrue(shown, shown.contains("大杯拿铁2杯,蛋糕2块|购买须知|无需预约,每桌限用1张|"));
		// The deal's picture opens the image viewer.
		details.findViewById(R.id.groupon_image_v2).performClick();
		// getNextStartedActivity also takes the intent off the queue, so the later buy check sees
		// only its own start.
		assertEquals(LookImgActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

		details.findViewById(R.id.groupon_return_content_v2).performClick();
		GrouponWebViewActivity notes = Screens.next(details);
		// The notes page is loaded from the stub server's own address with deal id 1.
		assertEquals(server.url() + "/groupon/refund?gid=1",
				shadowOf((WebView) notes.findViewById(R.id.webView)).getLastLoadedUrl());

		details.findViewById(R.id.new_share).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing() && texts(sheet.getWindow().getDecorView()).length() > 0);
		// The sheet is dismissed so it does not stay open over the buy button.
		sheet.dismiss();

		details.findViewById(R.id.groupon_details_footer_buy_v2).performClick();
		// As a guest the buy button opens login and not the pay screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		Screens.user("1");
		// With user 1 logged in, the same details screen now opens the pay screen.
		details.findViewById(R.id.groupon_details_footer_buy_v2).performClick();
		PayActivity_v2 pay = Screens.next(details);
		assertEquals("星巴克双人下午茶", text(pay, R.id.groupon_pay_name_v2));
		assertEquals("88元", text(pay, R.id.groupon_pay_price_v2));
	}

	/** The pay screen for the first deal, reached from its details' buy button with user 1001 logged in. */
	private PayActivity_v2 pay() throws Exception {
		Screens.user("1");
		DetailsActivity_v2 details = details();
		details.findViewById(R.id.groupon_details_footer_buy_v2).performClick();
		return Screens.next(details);
	}

	@Test
	public void payingChecksPhonePayTypeCountAndPhoneThenAnUnpaidOrderStaysWaiting() throws Exception {
		final PayActivity_v2 pay = pay();
		EditText phone = (EditText) pay.findViewById(R.id.groupon_pay_mobile_v2);
		EditText count = (EditText) pay.findViewById(R.id.groupon_pay_count_v2);
		phone.setText("");
		pay.findViewById(R.id.groupon_pay_footer_buy_v2).performClick();
		// An empty phone stops the tap with a field error, before the pay type is checked.
		assertEquals("请输入手机号码", phone.getError().toString());
		phone.setText("1390000111");
		pay.findViewById(R.id.groupon_pay_footer_buy_v2).performClick();
		// A 10-digit phone passes the first check, because its format is checked only after the
		// pay type and the count.
		assertEquals("请选择一种支付方式", ShadowToast.getTextOfLatestToast());

		pay.findViewById(R.id.groupon_pay_pal_v2).performClick();
		count.setText("0");
		// A count of 0 is refused before any order is sent.
		buyAndWaitForToast(pay, "已订数量信息错误");
		count.setText("1");
		pay.findViewById(R.id.groupon_pay_add_v2).performClick();
		assertEquals("2", count.getText().toString());
		// Two deals at 88 each: 2 × 88 = 176.
		assertEquals("176元", text(pay, R.id.groupon_pay_totleprice_v2));
		buyAndWaitForToast(pay, "请输入正确的手机号码");
		// The bad phone was refused before an order was made, so the stub still holds its 5
		// orders.
		assertEquals(5, orders().length());

		phone.setText("13900001111");
		// With an 11-digit phone the order is created, and the payment then ends as cancelled in
		// the test run.
		buyAndWaitForToast(pay, "用户取消");
		// Index 5 is the order just made, after the 5 already stored.
		JSONObject order = orders().getJSONObject(5);
		assertEquals(2, order.getInt("c"));
		assertEquals("13900001111", order.getString("mb"));
		assertEquals(0, order.getInt("gs"));
		// No paid notice is sent for a cancelled payment, and the pay screen stays open.
		assertFalse(server.requests.contains("/groupon/dealpayingorder"));
		assertFalse(pay.isFinishing());
	}

	@Test
	public void aPaidOrderIsAskedAgainAndListedAsPaid() throws Exception {
		final PayActivity_v2 pay = pay();
		((EditText) pay.findViewById(R.id.groupon_pay_mobile_v2)).setText("13900001111");
		pay.findViewById(R.id.groupon_pay_pal_v2).performClick();
		// Makes the payment answer paid for this tap only. The finally block puts it back, so
		// later tests see cancelled payments again.
		AliPay.answerPaidForTests(true);
		try {
			pay.findViewById(R.id.groupon_pay_footer_buy_v2).performClick();
			// A paid order closes the pay screen.
			Looping.until(pay::isFinishing);
		} finally {
			AliPay.answerPaidForTests(false);
		}
		JSONObject order = orders().getJSONObject(5);
		assertEquals(1, order.getInt("gs"));
		// The count was left at its default, and the paid order holds one ticket.
		assertEquals(1, order.getJSONArray("tickets").length());
		assertTrue(server.requests.contains("/groupon/dealpayingorder"));
		final MyGrouponMainActivity mine = Screens.next(pay);
		final View paid = mine.findViewById(R.id.fra_already);
		// After paying, the user's group-buy screen lists the order among the paid ones.
		Looping.until(() -> texts(paid).contains("星巴克双人下午茶|数量:1|总价:88元|"));
	}

	@Test
	public void aPriceWithCentsTimesTheCountIsTotalledExactly() throws Exception {
		// The price is changed in the stub before the pay screen loads it.
		server.data.getJSONObject("groupons").getJSONArray("1").getJSONObject(0).put("gp", "19.9");
		final PayActivity_v2 pay = pay();
		pay.findViewById(R.id.groupon_pay_add_v2).performClick();
		pay.findViewById(R.id.groupon_pay_add_v2).performClick();
		// Two taps raise the count from 1 to 3: 3 × 19.9 = 59.7. The check shows the total with no
		// binary rounding tail.
		assertEquals("59.7元", text(pay, R.id.groupon_pay_totleprice_v2));
	}

	private void buyAndWaitForToast(Activity pay, String toast) throws Exception {
		// Clears earlier toasts first, so a toast with the same text from an earlier tap cannot
		// end the wait.
		ShadowToast.reset();
		pay.findViewById(R.id.groupon_pay_footer_buy_v2).performClick();
		Looping.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private JSONArray orders() throws Exception {
		return server.data.getJSONArray("grouponOrders");
	}

	private static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}
}
