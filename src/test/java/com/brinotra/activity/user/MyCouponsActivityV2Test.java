/*
 * Exercises the coupon list reached from the user tab of the main screen, against the StubServer
 * rule. The first test switches between the valid and used lists, opens a coupon's details and
 * decodes its QR image with ZXing, then returns to the valid tab. The second test delays the
 * server's answer for the valid list until after the used tab has been chosen, and checks that
 * this late answer never appears on the used tab. The third covers an empty list and a logged-out
 * tap that leads to the login screen. row and read are static so that other tests can reuse them.
 */
package com.brinotra.activity.user;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user tab's "我的优惠券": valid and used coupons, a coupon's QR code; logged out it asks for the login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MyCouponsActivityV2Test {

	@Rule
	public final StubServer server = new StubServer();

	/** The user tab's row, once the tab shows. */
	static View row(MainActivityV2 main, int id) throws Exception {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(3).performClick();
		// Child 3 of the tab bar is the user tab; its rows appear only after the tab's content is
		// built, so the lookup is polled rather than done once.
		Looping.until(() -> main.findViewById(id) != null);
		return main.findViewById(id);
	}

	@Test
	public void theCouponsAreListedByStateAndACouponsQrCodeReadsAsItsNumber() throws Exception {
		Screens.user("2");
		MainActivityV2 main = Screens.main();
		row(main, R.id.my_promotion_layout_v2).performClick();
		MyCouponsActivityV2 coupons = Screens.next(main);
		// The valid list opens first and must hold the winter coupon but not the drink coupon,
		// which is only listed under the used tab.
		Looping.until(() -> texts(coupons.mListView).contains("冬季羽绒服满300减50|"));
		assertTrue(!texts(coupons.mListView).contains("任意饮品第二杯半价|"));
		coupons.textOld.performClick();
		Looping.until(() -> texts(coupons.mListView).contains("任意饮品第二杯半价|"));
		// Position 0 after switching tabs is the first used coupon, whose details are opened.
		coupons.mListView.performItemClick(null, 0, 0);
		MyCouponsDetailsActivityV2 details = Screens.next(coupons);
		View shown = details.getWindow().getDecorView();
		// The code is displayed in groups of four digits, while the QR image encodes the same
		// twelve digits without spaces.
		Looping.until(() -> texts(shown).contains("验证码:6204 8193 7555|"));
		assertTrue(texts(shown).contains("星巴克(中心广场购物中心)|"));

		assertEquals("620481937555", read((ImageView) details.findViewById(R.id.qr)));

		// Back from the details, the list reloads the valid coupons under their own tab.
		coupons.onRestart();
		Looping.until(() -> texts(coupons.mListView).contains("冬季羽绒服满300减50|"));
		// Both tab colours are checked, so the restart must reset the tab highlight as well as
		// reload the list.
		assertEquals(0xFFFFFFFF, coupons.textNew.getCurrentTextColor());
		assertEquals(0xFFDF380F, coupons.textOld.getCurrentTextColor());
	}

	/** The used tab is chosen while the valid coupons are still on their way: they go to their own tab. */
	@Test
	public void theValidCouponsAnsweredAfterTheUsedTabIsChosenStayOffIt() throws Exception {
		// The default handler is kept so that the wrapping handler below can still give the stub's
		// normal reply.
		StubServer.Route coupons = server.route("/promotion/getmypromotions_v2");
		CountDownLatch usedChosen = new CountDownLatch(1);
		AtomicInteger answered = new AtomicInteger();
		server.route("/promotion/getmypromotions_v2", p -> {
			// Requests with t set to 1 block on the latch, so the reply for the list that opens
			// first is held back until the used tab has been chosen.
			if ("1".equals(p.get("t"))) {
				usedChosen.await();
			}
			Object reply = coupons.handle(p);
			// The counter rises only once a reply exists, so a value of 2 means both the delayed
			// request and the used-list request have been answered.
			answered.incrementAndGet();
			return reply;
		});
		Screens.user("2");
		MainActivityV2 main = Screens.main();
		row(main, R.id.my_promotion_layout_v2).performClick();
		MyCouponsActivityV2 mine = Screens.next(main);
		mine.textOld.performClick();
		usedChosen.countDown();
		Looping.until(() -> answered.get() == 2 && texts(mine.mListView).contains("任意饮品第二杯半价|"));
		// The pause and the idle give the late reply time to reach the main looper and be handled
		// before the list is checked for it.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(texts(mine.mListView).contains("冬季羽绒服满300减50|"));
		// The valid coupons must still load when their own tab is chosen, so the late reply cannot
		// have been lost.
		mine.textNew.performClick();
		Looping.until(() -> texts(mine.mListView).contains("冬季羽绒服满300减50|"));
	}

	/** The text of the QR code an image view shows. */
	public static String read(ImageView view) throws Exception {
		// The cast assumes the view holds a BitmapDrawable; any other drawable fails the test with
		// a ClassCastException.
		Bitmap qr = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		// The pixels are copied row by row with a stride of the bitmap's width, which is the
		// layout RGBLuminanceSource expects.
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// ZXing throws if it finds no readable code, so a missing or damaged QR image fails the
		// test instead of returning text.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
	}

	@Test
	public void noCouponsShowsTheEmptyTextAndLoggedOutTheRowAsksForTheLogin() throws Exception {
		// An empty array for user 1001 makes the screen show its no-data text.
		server.data.getJSONObject("coupons").put("1001", new JSONArray());
		Screens.user("2");
		MainActivityV2 main = Screens.main();
		row(main, R.id.my_promotion_layout_v2).performClick();
		MyCouponsActivityV2 coupons = Screens.next(main);
		Looping.until(() -> texts(coupons.getWindow().getDecorView()).contains("暂无优惠券数据|"));

		// An empty token makes the user count as logged out, so the row opens LoginActivity
		// instead of the coupon list.
		Screens.guest("2").setUserToken("");
		main = Screens.main();
		row(main, R.id.my_promotion_layout_v2).performClick();
		assertEquals(LoginActivity.class, Screens.next(main).getClass());
	}
}
