/*
 * Robolectric tests of the web-view screens. page() reads the URL a screen's WebView last loaded,
 * checks that it points at the StubServer, fetches it over HttpURLConnection and returns the body.
 * Help shows a loading dialog until onPageFinished runs. A page that never loads keeps its dialog,
 * and cancelling that dialog ends the screen. The daily picks page's script interface, called by
 * reflection, starts the event details screen and finishes its own screen.
 */
package com.brinotra.webview;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.mall.MallActivitiesDetailsActivity;
import com.brinotra.stub.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web-page screens load their pages from the stand-in server; the daily picks page's script opens screens. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	@Rule
	public final StubServer server = new StubServer();
	private MainActivityV2 main;

	@Before
	public void openMain() {
		Screens.user("1");
		main = Screens.main();
	}

	/** The page the web view of a screen loads, as the stand-in server answers it. */
	private String page(Activity screen, int webViewId) throws Exception {
		String url = shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
		// The web view only records the URL without loading it, so the test fetches the page
		// itself.
		assertTrue(url, url.startsWith(server.url() + "/"));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The body is read byte by byte until read returns -1 and is then decoded as UTF-8.
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void helpLoadsItsPageAndTheLoadingDialogClosesWhenThePageHasLoaded() throws Exception {
		((android.widget.TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(4).performClick();
		// Tab 4's layout is inflated asynchronously, so the test waits for the help row to exist.
		Looping.until(() -> main.findViewById(R.id.more_help_layout_v2) != null);
		main.findViewById(R.id.more_help_layout_v2).performClick();
		HelpWebViewActivity help = Screens.next(main);
		assertTrue(page(help, R.id.webView).contains("<h1>帮助</h1>"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		WebView view = (WebView) help.findViewById(R.id.webView);
		// The web view never calls its client on its own, so onPageFinished is invoked by hand to
		// close the dialog.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aPageThatNeverLoadsKeepsTheDialogAndCancellingItClosesTheScreen() throws Exception {
		// Nothing listens on port 1 of the loopback address, so the page never loads.
		System.setProperty("brinotra.server", "http://127.0.0.1:1");
		RegisterPactWebViewActivity pact = org.robolectric.Robolectric.buildActivity(RegisterPactWebViewActivity.class)
				.setup().get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Cancelling the dialog triggers its cancel handling, which finishes the screen.
		ShadowDialog.getLatestDialog().cancel();
		Looping.until(pact::isFinishing);
	}

	@Test
	public void dailyPicksOpensTheScreenItsScriptNamesAndQuits() throws Exception {
		main.findViewById(R.id.featured_push).performClick();
		MallFeaturedAcitvity picks = Screens.next(main);
		// The served page must contain this script call. The test then makes the same call
		// directly on the registered "dailyPick" object.
		assertTrue(page(picks, R.id.push_webView).contains("dailyPick.gotoActivity('1','11')"));
		Object script = ((ShadowWebView) shadowOf((WebView) picks.findViewById(R.id.push_webView)))
				.getJavascriptInterface("dailyPick");
		Method go = script.getClass().getMethod("gotoActivity", String.class, String.class);
		// setAccessible lets the call through even if the interface's class is not public.
		go.setAccessible(true);
		go.invoke(script, "1", "11");
		// The start happens on posted work, so the test peeks without removing the intent and then
		// takes it.
		Looping.until(() -> shadowOf(picks).peekNextStartedActivity() != null);
		Intent details = shadowOf(picks).getNextStartedActivity();
		assertEquals(MallActivitiesDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The second script argument, "11", arrives as the int extra pid.
		assertEquals(11, details.getIntExtra("pid", 0));
		Method quit = script.getClass().getMethod("NotificationQuit");
		quit.setAccessible(true);
		quit.invoke(script);
		Looping.until(picks::isFinishing);
	}
}
