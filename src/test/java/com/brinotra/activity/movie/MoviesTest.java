package com.brinotra.activity.movie;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;
import com.brinotra.util.HomeUtil;
import com.brinotra.webview.MovieWebViewActivity;
import com.brinotra.widget.AbsoluteLayoutZoom;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Movies from the home tab's movie tile: the films on screen, details, showtimes and seat choice. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {

	@Rule
	public final StubServer server = new StubServer();

	/** The home tab of mall 1 (user 1001 logged in) after a tap on its movie tile. */
	static Activity tapMovieTile() throws Exception {
		Screens.user("1");
		final MainActivityV2 main = Screens.main();
		Looping.until(() -> main.findViewById(HomeUtil.movie) != null);
		main.findViewById(HomeUtil.movie).performClick();
		return Screens.next(main);
	}

	/** Taps the shown row of the list whose texts contain text. */
	static void tapRow(final ListView list, final String text) throws Exception {
		Looping.until(() -> row(list, text) != null);
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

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
		final MovieListActivity films = (MovieListActivity) tapMovieTile();
		tapRow((ListView) films.findViewById(R.id.list), "星河远征");
		final MovieDetailsActivity details = Screens.next(films);
		Looping.until(() -> details.findViewById(R.id.movie_booking).isShown());
		details.findViewById(R.id.movie_booking).performClick();
		MovieSubprimeList days = Screens.next(details);
		days.findViewById(R.id.tomorrow).performClick();
		tapRow((ListView) days.findViewById(R.id.movie_list), "14:00");
		final ChoiceMovieActivity seats = Screens.next(days);
		Looping.until(() -> seats.findViewById(101) != null && seats.findViewById(101).getWidth() > 0);
		return seats;
	}

	/** A tap on the seat id (row × 100 + column) of the seat map. */
	static void tapSeat(ChoiceMovieActivity seats, int id) {
		View box = (View) seats.findViewById(id).getParent();
		float x = box.getWidth() / 2f, y = box.getHeight() / 2f;
		View view = box;
		while (!(view instanceof AbsoluteLayoutZoom)) {
			x += view.getLeft();
			y += view.getTop();
			view = (View) view.getParent();
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static JSONObject order(StubServer server, String oid) throws Exception {
		JSONObject order = null;
		for (int i = 0; i < server.data.getJSONArray("movieOrders").length(); i++) {
			JSONObject o = server.data.getJSONArray("movieOrders").getJSONObject(i);
			order = o.getString("oid").equals(oid) ? o : order;
		}
		return order;
	}

	@Test
	public void theMovieTileListsTheCinemasFilmsOrOpensTheMallsMoviePage() throws Exception {
		final MovieListActivity films = (MovieListActivity) tapMovieTile();
		final ListView list = (ListView) films.findViewById(R.id.list);
		Looping.until(() -> list.getCount() == 2);
		Looping.until(() -> texts(list).contains("星河远征|"));
		assertEquals("星光影城", ((TextView) films.findViewById(R.id.text)).getText().toString());
		assertTrue(texts(list), texts(list).contains("长安十二时|") && texts(list).contains("30人喜欢|"));
		// The title's right button switches to the poster gallery, one page per film.
		films.findViewById(R.id.new_share).performClick();
		assertTrue(films.findViewById(R.id.gallery).isShown());
		assertEquals(2, ((android.widget.Gallery) films.findViewById(R.id.gallery)).getCount());

		server.mall("1").put("url", "http://m.cinema.example/mall/1");
		Activity page = tapMovieTile();
		assertTrue(page instanceof MovieWebViewActivity);
		assertEquals(server.url() + "/mall/1", shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void aFilmShowsItsDetailsItsLikeAndItsShare() throws Exception {
		final MovieListActivity films = (MovieListActivity) tapMovieTile();
		tapRow((ListView) films.findViewById(R.id.list), "星河远征");
		final MovieDetailsActivity details = Screens.next(films);
		final View page = details.getWindow().getDecorView();
		Looping.until(() -> texts(page).contains("导演:陈一舟|"));
		String shown = texts(page);
		assertTrue(shown, shown.contains("中心广场购物中心1F 星光影城|") && shown.contains("共有1条酷评|")
				&& shown.contains("特效震撼，故事也很用心。|") && shown.contains("14:00 (￥45)"));

		details.findViewById(R.id.movie_like).performClick();
		JSONObject film = server.data.getJSONArray("films").getJSONObject(0);
		Looping.until(() -> film.getInt("l") == 13 && shadowOf(details).getResultCode() == MovieDetailsActivity.MOVIE_DETAILS);
		assertEquals("1001", film.getJSONArray("likedBy").getString(0));
		films.onActivityResult(5, MovieDetailsActivity.MOVIE_DETAILS, shadowOf(details).getResultIntent());
		Looping.until(() -> texts(films.findViewById(R.id.list)).contains("13人喜欢|"));

		details.findViewById(R.id.movie_forward).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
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
		Looping.until(() -> texts(list).contains("20:00|"));
		assertTrue(texts(list), texts(list).contains("14:00|预计16:08散场|") && texts(list).contains("英语 IMAX 3D|"));
		// The 20:00 showing sells no tickets here.
		tapRow(list, "20:00");
		assertEquals("该场次不支持售票!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(days).getNextStartedActivity());
		days.findViewById(R.id.acquired).performClick();
		Looping.until(() -> texts(list).contains("19:00|") && !texts(list).contains("14:00|"));
	}

	@Test
	public void chosenSeatsAreLockedIntoAnOrderAndTakenSeatsRefused() throws Exception {
		ChoiceMovieActivity seats = seatMap();
		// No seat chosen: nothing is locked.
		seats.findViewById(R.id.scheduled).performClick();
		// 3排4座 is sold: it can't be chosen.
		tapSeat(seats, 304);
		assertFalse(seats.findViewById(R.id.shopping_cart).isShown());
		tapSeat(seats, 101);
		tapSeat(seats, 102);
		assertEquals("￥90", ((TextView) seats.findViewById(R.id.price)).getText().toString());
		final View cart = seats.findViewById(R.id.movie_grid);
		Looping.until(() -> texts(cart).contains("1排1座|1排2座|"));
		assertFalse(server.requests.contains("/movie/buyandlockseat"));

		// Someone else takes 1排2座 meanwhile: the server refuses the lock.
		server.data.getJSONArray("showings").getJSONObject(2).getJSONArray("sold").put(102);
		seats.findViewById(R.id.scheduled).performClick();
		Looping.until(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("1排2座已被他人选定"));
		tapSeat(seats, 102);
		tapSeat(seats, 103);
		seats.findViewById(R.id.scheduled).performClick();
		Looping.until(() -> order(server, "7013") != null);
		assertEquals("1排1座,1排3座", order(server, "7013").getString("seats"));
		assertEquals("90", order(server, "7013").getString("bp"));
		OrderDetailsActivity details = Screens.next(seats);
		assertEquals("7013", details.getIntent().getStringExtra("oid"));
	}
}
