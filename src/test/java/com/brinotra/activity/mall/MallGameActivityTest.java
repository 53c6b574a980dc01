/*
 * Tests the "更多" tab's games under Robolectric against a StubServer rule. The test opens the game
 * list from that tab and starts the game that has plays left. It posts to the game page the way
 * the web view does, then calls the page's gameOver bridge through reflection. The prize details
 * and prize list are read back from the stub's data.
 */
package com.brinotra.activity.mall;

import android.view.View;
import android.webkit.WebView;
import android.widget.TabWidget;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;
import com.brinotra.util.WebAPI;
import com.brinotra.webview.MallGameWebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Games from the "更多" tab: a play on the served game page wins a prize, which the prize screens show. */
@RunWith(RobolectricTestRunner.class)
public class MallGameActivityTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void aPlayWinsAPrizeShownInTheListAndDetails() throws Exception {
		Screens.user("1");
		MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(4).performClick();
		Looping.until(() -> main.findViewById(R.id.more_game_layout_v2) != null);
		main.findViewById(R.id.more_game_layout_v2).performClick();

		MallGameActivity games = Screens.next(main);
		View rows = games.findViewById(R.id.game_lin);
		// The first game has 2 plays left and the second has 0.
		Looping.until(() -> texts(rows).equals("幸运大转盘|x 2|刮刮乐|x 0|"));
		((android.view.ViewGroup) rows).getChildAt(1).performClick();
		// A game with no plays left starts no screen.
		assertEquals(null, shadowOf(games).getNextStartedActivity());
		((android.view.ViewGroup) rows).getChildAt(0).performClick();

		MallGameWebViewActivity web = Screens.next(games);
		// The page is posted to as the web view posts it; its script ends the game with the prize's id.
		String page = post(web.getIntent().getStringExtra("url"), "token=e5b1c0d2a4f3&type=1&mid=1&gid=" + web.getIntent().getStringExtra("gid"));
		assertTrue(page, page.contains("恭喜您获得2小时停车券") && page.contains("game.gameOver('2')"));
		// One play used: user 1001's chances drop from 2 to 1.
		assertEquals(1, server.data.getJSONArray("games").getJSONObject(0).getJSONObject("chances").getInt("1001"));
		Object game = shadowOf((WebView) web.findViewById(R.id.game_webView)).getJavascriptInterface("game");
		Method gameOver = game.getClass().getMethod("gameOver", String.class);
		// setAccessible lets the call go through even when the bridge class is not public.
		gameOver.setAccessible(true);
		// Ends the game as the page's script would, with prize id 2.
		gameOver.invoke(game, "2");
		Looping.until(() -> shadowOf(web).peekNextStartedActivity() != null);

		MallGamePrizeDetailsActivity prize = Screens.next(web);
		Looping.until(() -> texts(prize.findViewById(R.id.prize_type)).equals("2小时停车券|"));
		// The prize number is shown in groups of 4 digits.
		assertEquals("6021 7396 4638|", texts(prize.findViewById(R.id.prize_number)));

		// On the game list the new_share view opens the prize list.
		games.findViewById(R.id.new_share).performClick();
		MallGamePrizeListActivity prizes = Screens.next(games);
		Looping.until(() -> texts(prizes.findViewById(R.id.prize_list_lin))
				.equals("星巴克中杯咖啡券-刮刮乐|已过期|2小时停车券-幸运大转盘|未兑换|"));
	}

	private static String post(String url, String body) throws Exception {
		// WebAPI.resolve turns the intent's url into the address that is opened.
		HttpURLConnection conn = (HttpURLConnection) new URL(WebAPI.resolve(url)).openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
			// "\\A" marks only the start of input, so next() returns the whole body as one token,
			// and it throws if the body is empty.
			return in.useDelimiter("\\A").next();
		}
	}
}
