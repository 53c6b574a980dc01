/*
 * Drives the group-buy order screens through Robolectric against a StubServer rule whose JSON data
 * the tests read or edit in place. Each test logs in through Screens and reaches the orders screen
 * with tapRow from the main screen's fourth tab. It then picks an order tab with orders(), which
 * waits until that tab's list shows an expected text. Payment, ticket details with a QR image,
 * paging to an empty second page and a pull reload are checked against the screens' texts and the
 * server's data. Waits go through Looping.until, and the main looper is idled wherever a delay has
 * to pass.
 */
package com.brinotra.activity.user;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;

import com.alipay.android.app.sdk.AliPay;
import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;
import com.brinotra.widget.pull.PullToRefreshListView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My group-buy orders, from the user tab: waiting, paid and finished orders, an order's tickets. */
@RunWith(RobolectricTestRunner.class)
public class MyGrouponMainActivityTest {

	/**
	 * The server's data is live: grouponOrders is read after a payment and edited before a reload,
	 * and the screen sees the edits on its next request.
	 */
	@Rule
	public final StubServer server = new StubServer();

	/** The user tab's 团购 row tapped (mall 2: no Wi-Fi fix to wait for). */
	private MainActivityV2 tapRow() throws Exception {
		final MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(3).performClick();
		// The row is tapped only once it is in the hierarchy; looking it up earlier could give
		// null.
		Looping.until(() -> main.findViewById(R.id.my_grouppurchase_layout_v2) != null);
		main.findViewById(R.id.my_grouppurchase_layout_v2).performClick();
		return main;
	}

	/** The orders of one tab, once they are shown. */
	private static ListView orders(MyGrouponMainActivity mine, int tab, int frame, String shown) throws Exception {
		// Tapping the tab header shows its frame. The wait on a known text keeps the list from
		// being read before the orders arrive. texts() ends each text with "|", so expected
		// strings do too.
		mine.findViewById(tab).performClick();
		final View orders = mine.findViewById(frame);
		Looping.until(() -> texts(orders).contains(shown));
		// The rows and the adapter belong to the ListView inside the PullToRefreshListView
		// wrapper.
		return ((PullToRefreshListView) orders.findViewById(R.id.list)).getRefreshableView();
	}

	@Test
	public void aWaitingOrderPaidUnpaidStaysWaitingAndOnePaidMovesToPaid() throws Exception {
		Screens.user("2");
		MyGrouponMainActivity mine = Screens.next(tapRow());
		ListView waiting = orders(mine, R.id.text_wait, R.id.fra_wait, "小南国商务午餐|数量:1|总价:68元|有效期至:2030/12/31|付款|");
		assertTrue(texts(waiting), texts(waiting).contains("星巴克双人下午茶|数量:2|总价:176元|有效期至:2030/12/31|付款|"));
		// This taps the second row's pay button. The paid answer is not switched on yet, so the
		// payment ends in the "用户取消" toast.
		waiting.getChildAt(1).findViewById(R.id.payment).performClick();
		Looping.until(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
		// After the cancelled payment, the first stored order keeps gs at 0.
		assertEquals(0, server.data.getJSONArray("grouponOrders").getJSONObject(0).getInt("gs"));
		// The adapter counts one row beyond the orders: the footer, which the third test finds at
		// position 2 after two orders. So 3 − 1 = 2 orders are still waiting.
		assertEquals(2, waiting.getAdapter().getCount() - 1);

		// The next payment answers paid. The finally block switches it back so later tests get the
		// cancel answer again.
		AliPay.answerPaidForTests(true);
		try {
			waiting.getChildAt(1).findViewById(R.id.payment).performClick();
			final View paid = mine.findViewById(R.id.fra_already);
			Looping.until(() -> texts(paid).contains("星巴克双人下午茶|数量:2|"));
		} finally {
			AliPay.answerPaidForTests(false);
		}
		// A paid answer moves the screen to the paid tab, which hides the waiting frame.
		assertEquals(View.GONE, mine.findViewById(R.id.fra_wait).getVisibility());
		orders(mine, R.id.text_wait, R.id.fra_wait, "小南国商务午餐|");
		// Going back to the waiting tab reloads it. 100 ms of looper time lets the new rows
		// replace the old ones before the check that the paid order has left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(texts(waiting).contains("星巴克双人下午茶|"));
	}

	@Test
	public void aPaidOrderShowsItsTicketsEachWithItsQRCode() throws Exception {
		Screens.user("2");
		MyGrouponMainActivity mine = Screens.next(tapRow());
		orders(mine, R.id.text_last, R.id.fra_last, "耐克跑鞋专享券|");
		assertTrue(texts(mine.findViewById(R.id.fra_last)).contains("海底捞四人火锅套餐|"));
		ListView paid = orders(mine, R.id.text_already, R.id.fra_already, "星光影城双人观影|数量:2|总价:140元|");
		// Position 0 is the first paid order, and a null view is enough for performItemClick.
		paid.performItemClick(null, 0, 0);
		final MyGrouponDetailsActivity details = Screens.next(mine);
		// lin holds one row per ticket and is filled once the detail reply arrives.
		Looping.until(() -> texts(details.findViewById(R.id.lin)).length() > 0);
		String shown = texts(details.getWindow().getDecorView());
		assertTrue(shown, shown.contains("G503|") && shown.contains("团购券(2张)|"));
		// The two tickets differ by state: the unused one shows its expiry and the used one its
		// use date.
		assertTrue(shown, shown.contains("星光影城双人观影|未使用|有效期至:2030-12-31 23:59:59|星光影城双人观影|已使用|使用日期:2026-11-22 19:40:00|"));

		((android.view.ViewGroup) details.findViewById(R.id.lin)).getChildAt(0).performClick();
		final MyGrouponTicketsActivity ticket = Screens.next(details);
		final ImageView qr = (ImageView) ticket.findViewById(R.id.qr_img);
		Looping.until(() -> qr.getDrawable() != null);
		// The ticket number is shown in groups of four digits, but the QR code encodes the same
		// twelve digits without spaces.
		assertTrue(texts(ticket.getWindow().getDecorView()).contains("3849 1726 5034|"));
		Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		// The bitmap's ARGB pixels are copied row by row into one int array. ZXing turns them into
		// luminance, binarizes them and decodes the QR code.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		assertEquals("384917265034", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
	}

	@Test
	public void theRowAsksLoginFirstTheFooterIsNoOrderAndAPullAfterPagingShowsAnEmptyPageOne() throws Exception {
		Screens.guest("2");
		MainActivityV2 main = tapRow();
		// A guest's tap on the row starts LoginActivity instead of the orders screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		Screens.user("2");
		// This is the same main screen, now with a user logged in, so the same row opens the
		// orders screen.
		main.findViewById(R.id.my_grouppurchase_layout_v2).performClick();
		final MyGrouponMainActivity mine = Screens.next(main);
		final ListView waiting = orders(mine, R.id.text_wait, R.id.fra_wait, "星巴克双人下午茶|");
		// At rest on the footer: page 2 is asked for (there is none). Its "loading" row, tapped while it shows, is no order.
		waiting.scrollListBy(waiting.getHeight());
		// The scroll listener is taken from the list's shadow and handed the idle state directly
		// after the scroll by code.
		shadowOf(waiting).getOnScrollListener().onScrollStateChanged(waiting, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// A layout pass places the rows and the footer at their new positions before the second
		// scroll.
		layOut(waiting);
		waiting.scrollListBy(waiting.getHeight());
		final View footer = waiting.getChildAt(waiting.getChildCount() - 1);
		// The orders sit at positions 0 and 1, so position 2 shows the touch point lands on the
		// footer, not on an order.
		assertEquals(2, waiting.pointToPosition(10, footer.getTop() + 10));
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point go through the list's own touch handling,
		// as a tap would.
		waiting.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, footer.getTop() + 10, 0));
		waiting.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, footer.getTop() + 10, 0));
		// 500 ms of looper time lets anything the tap posted run before the check that no screen
		// was started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(shadowOf(mine).getNextStartedActivity());
		// The loading row hides once page 2's reply, with no orders, has been handled.
		Looping.until(() -> !footer.findViewById(R.id.listview_footer_loadmoredata).isShown());

		// Both orders are then cancelled elsewhere: a pull reloads page 1, which is empty.
		JSONArray all = server.data.getJSONArray("grouponOrders");
		// Both stored orders get a cancelled time. The screen only sees this on its next load.
		all.getJSONObject(0).put("cancelled", "2026-12-16 09:00:00");
		all.getJSONObject(1).put("cancelled", "2026-12-16 09:00:00");
		((PullToRefreshListView) mine.findViewById(R.id.fra_wait).findViewById(R.id.list)).setRefreshing();
		// setRefreshing starts the pull reload of page one. Page one now holds no orders, so the
		// empty text appears.
		Looping.until(() -> texts(mine.findViewById(R.id.fra_wait)).contains("没有此类订单|"));
	}

	/** A layout pass of the list, as the next frame would run it. */
	private static void layOut(ListView list) {
		// forceLayout marks the list dirty so that measure and layout run again instead of being
		// skipped.
		list.forceLayout();
		// The list is measured at exactly its current size and laid out at its current bounds, so
		// only the children move.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}
}
