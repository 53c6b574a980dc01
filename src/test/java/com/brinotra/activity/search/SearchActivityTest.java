/*
 * Drives the search screen under Robolectric against the stub server. It reaches the screen the
 * ways the app does: from the shop list's search box or voice button, from the dining list, or
 * directly with a map-search Intent. Each test types or speaks a query, waits with Looping.until
 * for the suggestion list's rendered texts, then taps a row or the search button. It then checks
 * the Intent that was started or the result screen Screens.next returns. settled has to run before
 * any text is entered, and the speech set for the recognizer is cleared after every test.
 */
package com.brinotra.activity.search;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.dining.DiningSeatsListActivity;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.activity.shop.ShopListActivity;
import com.brinotra.activity.shop.ShopListActivityTest;
import com.brinotra.activity.shop.ShopListMapActivity;
import com.brinotra.stub.StubServer;
import com.brinotra.util.HomeUtil;
import com.iflytek.ui.RecognizerDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search screen: shop, map and restaurant suggestions, submitting, an empty search, voice input. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SearchActivityTest {

	/**
	 * Records each request path in requests. The first test reads this to check that a search
	 * opened from the shop list never asks for restaurant suggestions.
	 */
	@Rule
	public final StubServer server = new StubServer();

	@After
	public void hearNothing() {
		// The speech is set through a static call, so it is cleared here. Otherwise a later test's
		// voice button would still hear it.
		RecognizerDialog.setTestSpeech(null);
	}

	/** Lets the suggestions for the opening text come in (later, they would replace the typed text's). */
	private static ListView settled(SearchActivity search) throws Exception {
		ListView list = search.findViewById(R.id.search_list);
		// The adapter is set once the screen has loaded its suggestions for the opening text.
		Looping.until(() -> list.getAdapter() != null);
		// Lets 300 ms of wall-clock time pass while the looper runs, so late answers for the
		// opening text arrive before the caller types. Otherwise they could replace the typed
		// text's list after the wait below has already matched.
		long end = System.currentTimeMillis() + 300;
		Looping.until(() -> System.currentTimeMillis() > end);
		return list;
	}

	/** Types text and waits for these suggestions. */
	private static ListView suggestions(SearchActivity search, String text, String shown) throws Exception {
		ListView list = settled(search);
		((EditText) search.findViewById(R.id.new_edit)).setText(text);
		// Waits for an exact match, rows in order with each text followed by '|'. A list that
		// still holds stale extra rows keeps the wait going.
		Looping.until(() -> texts(list).equals(shown));
		return list;
	}

	@Test
	public void aShopSearchSuggestsShopsAndListsItsMatches() throws Exception {
		Screens.guest("1");
		ShopListActivity shops = ShopListActivityTest.open();
		shops.findViewById(R.id.new_text).performClick();
		SearchActivity search = Screens.next(shops);
		// One character gives two shop suggestions in this order; the second row is tapped below.
		ListView list = suggestions(search, "星", "星巴克|星光影城|");
		// A search opened from the shop list must only ask for shop suggestions.
		assertFalse(server.requests.contains("/book/getrestaurantsuggest"));
		// Position 1 is the second row, whose shop the stub gives id 104.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent shop = shadowOf(search).getNextStartedActivity();
		assertEquals(ShopDetailsActivity_v2.class.getName(), shop.getComponent().getClassName());
		assertEquals(104, shop.getIntExtra("sid", 0));

		((EditText) search.findViewById(R.id.new_edit)).setText("");
		// With an empty box, the search button only shows a toast and starts nothing, so
		// Screens.next below picks up the later search.
		search.findViewById(R.id.search_right_text).performClick();
		assertEquals("输入点什么再搜索！", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.new_edit)).setText("优衣");
		search.findViewById(R.id.search_right_text).performClick();
		// The search button starts the shop result list, carrying the typed text.
		ShopListSearchActivity found = Screens.next(search);
		Looping.until(() -> texts(found.mList).contains("优衣库|"));
		// The stub holds exactly one shop matching the query.
		assertEquals(1, found.mData.size());
		assertEquals("优衣", found.searchTxt.getText().toString());

		// Its search box goes back to the search screen with the text.
		found.findViewById(R.id.new_text).performClick();
		// The result list's own search box opens the search screen again, prefilled with the
		// query.
		SearchActivity again = Screens.next(found);
		assertEquals("优衣", ((EditText) again.findViewById(R.id.new_edit)).getText().toString());
	}

	@Test
	public void theKeyboardsSearchKeyStillSearchesAfterAnEmptySearch() throws Exception {
		Screens.guest("1");
		ShopListActivity shops = ShopListActivityTest.open();
		shops.findViewById(R.id.new_text).performClick();
		SearchActivity search = Screens.next(shops);
		EditText edit = search.findViewById(R.id.new_edit);
		// The keyboard's search action on an empty box gives the same toast as the button. The
		// next action, with text, must still start the result list.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("输入点什么再搜索！", ShadowToast.getTextOfLatestToast());
		edit.setText("优衣");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ShopListSearchActivity found = Screens.next(search);
		Looping.until(() -> texts(found.mList).contains("优衣库|"));
	}

	@Test
	public void voiceInputIsSearchedAndTheMapSearchListsItsMatches() throws Exception {
		Screens.guest("1");
		ShopListActivity shops = ShopListActivityTest.open();
		// The voice button on the shop list opens the search screen with the recognizer dialog
		// already showing.
		shops.findViewById(R.id.new_voice).performClick();
		SearchActivity search = Screens.next(shops);
		assertTrue(ShadowDialog.getLatestDialog() instanceof RecognizerDialog && ShadowDialog.getLatestDialog().isShowing());
		// This first dialog is closed without speech so the screen can settle before the canned
		// speech is set.
		ShadowDialog.getLatestDialog().dismiss();
		ListView list = settled(search);
		// Set before the click, so the dialog opened by the voice button gets this text. The box
		// is filled with it and its suggestions follow.
		RecognizerDialog.setTestSpeech("耐克");
		search.findViewById(R.id.new_voice).performClick();
		Looping.until(() -> texts(list).equals("耐克|"));
		assertEquals("耐克", ((EditText) search.findViewById(R.id.new_edit)).getText().toString());

		// The shop map's search (type 3): a suggestion opens its floor on the map, a submit lists the matches.
		Intent fromMap = new Intent().putExtra("type", 3).putExtra("str", "").putExtra("hint", "搜索商家或品牌名称...");
		// Built straight from the map's extras: type 3, empty opening text and the hint. setup
		// runs create, start and resume.
		SearchActivity map = Robolectric.buildActivity(SearchActivity.class, fromMap).setup().visible().get();
		ListView onMap = suggestions(map, "海底", "海底捞|");
		// On a type-3 screen a suggestion opens the map on the shop's floor, not the shop details.
		onMap.performItemClick(onMap.getChildAt(0), 0, 0);
		Intent floor = shadowOf(map).getNextStartedActivity();
		assertEquals(ShopListMapActivity.class.getName(), floor.getComponent().getClassName());
		// The three extras are joined in one string: sid 105, floorname "B1" and floor "-1".
		assertEquals("105 B1 -1", floor.getIntExtra("sid", 0) + " " + floor.getStringExtra("floorname") + " " + floor.getStringExtra("floor"));
		// Submitting the typed text from the map search opens MapSearchResultActivity instead of
		// the shop result list.
		map.findViewById(R.id.search_right_text).performClick();
		MapSearchResultActivity found = Screens.next(map);
		Looping.until(() -> texts(found.mList).contains("海底捞|"));
		assertEquals(1, found.mData.size());
	}

	@Test
	public void aRestaurantSearchSuggestsRestaurantsAndHandsItsTextToTheRestaurantList() throws Exception {
		Screens.guest("1");
		MainActivityV2 main = Screens.main();
		// The home tiles appear only after the main screen has loaded, so the food tile is waited
		// for before it is clicked.
		Looping.until(() -> main.findViewById(HomeUtil.food) != null);
		main.findViewById(HomeUtil.food).performClick();
		DiningSeatsListActivity dining = Screens.next(main);
		dining.findViewById(R.id.new_text).performClick();
		SearchActivity search = Screens.next(dining);
		ListView list = suggestions(search, "小", "小南国|");
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The restaurant suggestion opens with sid 103.
		assertEquals(103, shadowOf(search).getNextStartedActivity().getIntExtra("sid", 0));

		// The button submits the single typed character.
		search.findViewById(R.id.search_right_text).performClick();
		DiningSeatsSearchActivity found = Screens.next(search);
		// The dining search gets the text as the "keywords" extra, shows it in its own box and
		// hides the lin view.
		assertEquals("小", found.getIntent().getStringExtra("keywords"));
		assertEquals("小", found.searchTxt.getText().toString());
		assertEquals(View.GONE, found.findViewById(R.id.lin).getVisibility());
	}
}
