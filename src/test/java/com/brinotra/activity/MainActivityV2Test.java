/*
 * Checks the main screen against the StubServer's seed data. Each of the five tabs shows only its
 * own container, with its first item and a highlighted label, and back returns home. The home
 * shows the mall name, tiles and banner pictures, and empty or failed replies give the no-data or
 * load-failed views. startServer marks the guide as seen and stores mall 1. Tests that need
 * another mall or user change LocalData before building the activity. Waiting goes through
 * Looping, because replies come back through the main looper.
 */
package com.brinotra.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brinotra.Looping;
import com.brinotra.stub.StubServer;
import com.brinotra.util.LocalData;
import com.brinotra.util.WebAPI;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen: its five tabs, the home tab and the first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityV2Test {

	@Rule
	public final StubServer server = new StubServer();
	private LocalData local;

	@Before
	public void startServer() throws Exception {
		local = new LocalData(RuntimeEnvironment.getApplication());
		local.setFrist("false");
		local.setMid("1");
	}

	private MainActivityV2 open(Intent intent) {
		return Robolectric.buildActivity(MainActivityV2.class, intent).setup().get();
	}

	@Test
	public void eachTabShowsItsFirstPageAndBackReturnsHome() throws Exception {
		// Mall 2 has no indoor navigation, so the promotion tab loads without waiting for a Wi-Fi fix.
		local.setMid("2");
		local.setUserUID("1001");
		local.setUserToken("e5b1c0d2a4f3");
		MainActivityV2 main = open(new Intent());
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		// containers and firstPage line up by tab index 0 to 4, so tab i's container must show
		// firstPage[i] followed by the '|' that texts adds.
		int[] containers = { R.id.main_home, R.id.promotion, R.id.activity, R.id.user, R.id.more };
		String[] firstPage = { "滨江购物中心", "工作日午市套餐8折", "江边灯光节", "小明", "商场通知" };
		// Tabs are clicked from 4 down to 0, so each click leaves a different tab and home is the
		// last one shown.
		for (int tab = 4; tab >= 0; tab--) {
			tabs.getChildAt(tab).performClick();
			final View page = main.findViewById(containers[tab]);
			final String expected = firstPage[tab];
			Looping.until(() -> texts(page).contains(expected + "|"));
			for (int other = 0; other < 5; other++) {
				// Only the clicked tab's container is visible; each of the other four is not.
				assertEquals(other == tab, main.findViewById(containers[other]).getVisibility() == View.VISIBLE);
			}
			// The label is the second child of the tab's indicator layout. The chosen tab's text
			// is in the opaque colour 0xFFDF380F.
			TextView label = (TextView) ((LinearLayout) tabs.getChildAt(tab)).getChildAt(1);
			assertEquals(0xFFDF380F, label.getCurrentTextColor());
		}
		// From tab 2, back shows the home container and hides the activity tab instead of leaving
		// the screen.
		tabs.getChildAt(2).performClick();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_home).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.activity).getVisibility());
	}

	@Test
	public void homeShowsTheMallItsTilesAndBanner() throws Exception {
		MainActivityV2 main = open(new Intent());
		final ViewFlipper banner = (ViewFlipper) main.findViewById(R.id.flipper);
		// Mall 1's banner holds two pictures; both being added means the banner reply has been
		// shown.
		Looping.until(() -> banner.getChildCount() == 2);
		assertEquals("中心广场购物中心", ((TextView) main.findViewById(R.id.text)).getText().toString());
		String tiles = texts(main.findViewById(R.id.fra));
		assertTrue(tiles, tiles.contains("电影|") && tiles.contains("美食|"));
		assertEquals("1", local.getMid());
		assertEquals("上海", local.getCity());
		// The banner's pictures come from the stand-in server (64 px wide) in place of the placeholder.
		final ImageView slide = (ImageView) banner.getChildAt(0);
		Looping.until(() -> slide.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) slide.getDrawable()).getBitmap().getWidth() == 64);
	}

	@Test
	public void aBannerReplyWithoutPicturesLeavesTheHomeShown() throws Exception {
		// The banner route replies ok with no pictures.
		server.route("/mall/getmallscrollpics", p -> StubServer.ok());
		MainActivityV2 main = open(new Intent());
		Looping.until(() -> server.count("/mall/getmallscrollpics") == 1);
		// Half a second more of looping after the reply gives any late handling time to run. After
		// that the name must still show and the flipper must stay empty.
		final long end = System.currentTimeMillis() + 500;
		Looping.until(() -> System.currentTimeMillis() > end);
		assertEquals("中心广场购物中心", ((TextView) main.findViewById(R.id.text)).getText().toString());
		assertEquals(0, ((ViewFlipper) main.findViewById(R.id.flipper)).getChildCount());
	}

	@Test
	public void anEmptyMallShowsNoDataAndAFailedLoadRetries() throws Exception {
		// Mall 99 has no data on the StubServer, so the home shows the no-data view and the
		// no-data name.
		local.setMid("99");
		MainActivityV2 main = open(new Intent());
		final View noData = main.findViewById(R.id.common_nodata);
		Looping.until(noData::isShown);
		assertEquals("暂无数据", ((TextView) main.findViewById(R.id.text)).getText().toString());

		local.setMid("1");
		// Port 1 on the loopback address refuses the connection, so the home load fails. The
		// property is set back before the click, so the retry reaches the StubServer.
		System.setProperty(WebAPI.SERVER, "http://127.0.0.1:1");
		main = open(new Intent());
		final View failed = main.findViewById(R.id.common_loadfail);
		Looping.until(failed::isShown);
		System.setProperty(WebAPI.SERVER, server.url());
		failed.performClick();
		final TextView name = (TextView) main.findViewById(R.id.text);
		Looping.until(() -> "中心广场购物中心".equals(name.getText().toString()));
	}

	@Test
	public void theFirstRunGuideShowsAndClosesOnItsButtonOrASwipeUp() {
		// The extra first=true shows the guide; the second open has no such extra, and there the
		// guide stays gone.
		MainActivityV2 main = open(new Intent().putExtra("first", true));
		View guide = main.findViewById(R.id.first_view);
		assertEquals(View.VISIBLE, guide.getVisibility());
		main.findViewById(R.id.first_button).performClick();
		assertEquals(View.GONE, guide.getVisibility());

		assertEquals(View.GONE, open(new Intent()).findViewById(R.id.first_view).getVisibility());

		guide = open(new Intent().putExtra("first", true)).findViewById(R.id.first_view);
		long t = SystemClock.uptimeMillis();
		// Down at y 900, a move to 600, then up at 300: a 600 px swipe upward over 40 ms, which
		// must close the guide as its button did.
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 900, 0));
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 600, 0));
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 300, 0));
		assertEquals(View.GONE, guide.getVisibility());
	}
}
