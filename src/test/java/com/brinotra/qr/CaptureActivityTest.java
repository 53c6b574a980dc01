/*
 * Robolectric tests of CaptureActivity, which each test opens from MainActivityV2's QR button for
 * user "1". scan() types text into capture_text and taps capture_ok instead of scanning with a
 * camera. It returns the next activity the screen started, or null if it started none. The tests
 * map kinds of text to results: plain text goes to QRCodeActivity, links to a view intent, phone
 * numbers to the dialer, addresses to a mail chooser, and shop codes to ShopDetailsActivity_v2. A
 * till code credits points to the server's mall card once, and unknown codes are refused.
 */
package com.brinotra.qr;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan screen from the home tab's QR button: what each kind of scanned text leads to. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Rule
	public final StubServer server = new StubServer();
	private CaptureActivity capture;

	@Before
	public void openTheScanScreen() throws Exception {
		Screens.user("1");
		MainActivityV2 main = Screens.main();
		main.findViewById(R.id.new_qr).performClick();
		// Screens.next picks up the scan screen that the QR button started. It is kept in capture
		// for scan() and for the tests.
		capture = Screens.next(main);
	}

	private Intent scan(String text) {
		((EditText) capture.findViewById(R.id.capture_text)).setText(text);
		capture.findViewById(R.id.capture_ok).performClick();
		// getNextStartedActivity removes the intent it returns, so each scan sees only the start
		// it caused itself.
		return shadowOf(capture).getNextStartedActivity();
	}

	@Test
	public void plainTextLinksPhonesMailsAndShopCodesOpenWhatTheyName() throws Exception {
		// Building QRCodeActivity from the returned intent checks that the scanned text travels in
		// the intent and is shown in qrcode_str.
		Intent text = scan("会员日满100减20");
		assertEquals(QRCodeActivity.class.getName(), text.getComponent().getClassName());
		QRCodeActivity shown = Robolectric.buildActivity(QRCodeActivity.class, text).setup().get();
		assertEquals("会员日满100减20", ((android.widget.TextView) shown.findViewById(R.id.qrcode_str)).getText().toString());

		// Both http and https links pass through unchanged as the data of an ACTION_VIEW intent.
		Intent web = scan("http://m.mall-news.example/today");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://m.mall-news.example/today", web.getDataString());
		assertEquals("https://m.mall-news.example/today", scan("https://m.mall-news.example/today").getDataString());

		// An 11-digit number becomes a tel: URI under ACTION_DIAL, which opens the dialer without
		// placing a call.
		Intent phone = scan("13912345678");
		assertEquals(Intent.ACTION_DIAL, phone.getAction());
		assertEquals("tel:13912345678", phone.getDataString());

		// An address is wrapped in a chooser. The inner intent under EXTRA_INTENT carries the
		// address as the first EXTRA_EMAIL entry.
		Intent mail = scan("service@mall-news.example");
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals("service@mall-news.example",
				((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// A code with m=2002 passes its sid and mid query values as int extras, 101 and 1 here.
		Intent shop = scan("http://api.plaza-app.example/qr?m=2002&sid=101&mid=1");
		assertEquals(ShopDetailsActivity_v2.class.getName(), shop.getComponent().getClassName());
		assertEquals(101, shop.getIntExtra("sid", 0));
		assertEquals(1, shop.getIntExtra("mid", 0));
	}

	@Test
	public void aTillCodeAddsItsPointsToTheMallCardOnce() throws Exception {
		// The assertions read card after the scan, so the server updates this same object.
		JSONObject card = server.data.getJSONArray("mallCards").getJSONObject(0);
		// A till code (m=2001) starts no screen. The points request runs asynchronously, which is
		// why the test waits for the toast.
		assertNull(scan("http://api.plaza-app.example/qr?m=2001&d=POS20261216001"));
		Looping.until(() -> "亲您在星巴克消费85.00元将获得85积分".equals(ShadowToast.getTextOfLatestToast()));
		// 585 after crediting 85 points means the card held 500 before the scan.
		assertEquals(585, card.getInt("b"));
		// The screen stays 4 seconds with the points shown, without holding up the main thread.
		assertFalse(capture.isFinishing());
		// idleFor moves the main looper's clock forward 4 seconds and runs the delayed finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(capture.isFinishing());

		// Calling the @Before method again opens a fresh scan screen and replaces capture.
		openTheScanScreen();
		scan("http://api.plaza-app.example/qr?m=2001&d=POS20261216001");
		// The second scan of the same code ends the screen with the already-used toast and leaves
		// the balance at 585.
		Looping.until(capture::isFinishing);
		assertEquals("该二维码已使用", ShadowToast.getTextOfLatestToast());
		assertEquals(585, card.getInt("b"));
	}

	@Test
	public void aCodeThatMeansNothingIsRefusedAndAnEmptyFieldDoesNothing() {
		// An empty field starts nothing and shows no toast at all.
		assertNull(scan(""));
		assertNull(ShadowToast.getLatestToast());
		// m=3001 is not one of the code kinds handled, so it starts nothing and shows the refusal
		// toast.
		assertNull(scan("http://api.plaza-app.example/qr?m=3001&d=1"));
		assertEquals("请扫描正确的二维码", ShadowToast.getTextOfLatestToast());
	}
}
