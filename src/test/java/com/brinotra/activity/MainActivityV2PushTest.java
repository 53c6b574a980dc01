/*
 * Checks how MainActivityV2 handles push extras. open builds the activity with ActivityID, mid and
 * one more extra in its intent; appPush takes the same keys in a Bundle on a screen that is
 * already running. started drains the shadow's queue of started activities until it finds the
 * wanted class. Each call therefore uses up what it skips, and later calls see only later starts.
 * The cases covered are detail pushes, a push that waits for login, and link pushes whose url
 * decides whether a page opens.
 */
package com.brinotra.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinotra.activity.mall.MallActivitiesDetailsActivity;
import com.brinotra.activity.shop.ShopCouponsDetailsActivityV2;
import com.brinotra.activity.user.LoginActivity;
import com.brinotra.activity.user.MyMovieTicketsActivity;
import com.brinotra.receiver.Receiver;
import com.brinotra.stub.StubServer;
import com.brinotra.util.LocalData;
import com.brinotra.webview.PushWebViewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** appPush: the push extras (as PushMessageReceiver passes them on) open the target screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityV2PushTest {

	@Rule
	public final StubServer server = new StubServer();

	@Before
	public void startServer() throws Exception {
		// The guide is marked as seen and mall 1 is stored, so a push naming mall 2 is a change of
		// mall.
		LocalData data = new LocalData(RuntimeEnvironment.getApplication());
		data.setFrist("false");
		data.setMid("1");
	}

	private MainActivityV2 open(String activityId, String mid, String key, String value) {
		// Every extra is a string, as the receiver passes them on; the screen turns ids such as
		// pid and mid into ints.
		Intent push = new Intent().putExtra("ActivityID", activityId).putExtra("mid", mid).putExtra(key, value);
		return Robolectric.buildActivity(MainActivityV2.class, push).setup().get();
	}

	/** The next started activity of that class, skipping others the main screen may start. */
	private static Intent started(MainActivityV2 main, Class<?> cls) {
		// getNextStartedActivity removes each intent it returns, and the loop returns null once
		// the queue is empty.
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void detailPushesOpenTheirScreenWithTheIdItReads() {
		// ActivityID 5 with DetailID 7 opens the mall activity detail with pid 7 and mid 2, and
		// also stores mid 2 as the current mall.
		MainActivityV2 main = open("5", "2", "DetailID", "7");
		Intent detail = started(main, MallActivitiesDetailsActivity.class);
		assertEquals(7, detail.getIntExtra("pid", 0));
		assertEquals(2, detail.getIntExtra("mid", 0));
		assertEquals("2", new LocalData(main).getMid());

		Bundle coupon = new Bundle();
		coupon.putString("ActivityID", "4");
		coupon.putString("mid", "1");
		coupon.putString("DetailID", "9");
		// On the running screen, ActivityID 4 with DetailID 9 opens the coupon detail with pid 9.
		main.appPush(coupon);
		assertEquals(9, started(main, ShopCouponsDetailsActivityV2.class).getIntExtra("pid", 0));

		// With DetailID 0 no detail opens; the activity tab's container shows instead.
		main = open("5", "1", "DetailID", "0");
		assertNull(started(main, MallActivitiesDetailsActivity.class));
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.activity).getVisibility());
	}

	@Test
	public void aLoginFirstPushAsksForLoginAndOpensAfterIt() {
		// ActivityID 11 needs a login: with no user stored, the tickets screen does not start and
		// a dialog asks for login.
		MainActivityV2 main = open("11", "1", "DetailID", "42");
		assertNull(started(main, MyMovieTicketsActivity.class));
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("您还未登录，请先登录!", ((TextView) prompt.findViewById(R.id.msg)).getText().toString());
		prompt.findViewById(R.id.ok).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The Receiver's broadcast, delivered by idling the main looper, lets the pending push go
		// on and open the tickets screen with DetailID 42 as oid.
		new Receiver().sendBroadcastReceiver(main);
		ShadowLooper.idleMainLooper();
		assertEquals("42", started(main, MyMovieTicketsActivity.class).getStringExtra("oid"));
	}

	@Test
	public void aLinkPushOpensOnlyWebLinks() {
		// ActivityID 999 is a link push. An upper-case HTTPS scheme still opens the page, and the
		// url is passed on unchanged.
		MainActivityV2 main = open("999", "1", "url", "HTTPS://m.mall.example/help/index.html");
		Intent page = started(main, PushWebViewActivity.class);
		assertEquals("HTTPS://m.mall.example/help/index.html", page.getStringExtra("url"));
		WebView view = (WebView) Robolectric.buildActivity(PushWebViewActivity.class, page).setup().get().findViewById(R.id.webView);
		// The page screen loads the same path on the StubServer's address, so the pushed url's
		// host is replaced by the server's.
		assertEquals(server.url() + "/help/index.html", shadowOf(view).getLastLoadedUrl());
		Bundle link = new Bundle();
		link.putString("ActivityID", "999");
		link.putString("mid", "1");
		// A javascript url, a tel url and a url with no scheme each start no page screen.
		for (String url : new String[] { "javascript:alert(1)", "tel:10086", "m.mall.example/a" }) {
			link.putString("url", url);
			main.appPush(link);
		}
		assertNull(started(main, PushWebViewActivity.class));
	}
}
