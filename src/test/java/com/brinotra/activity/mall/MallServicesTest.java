/*
 * Tests three screens opened from the main screen's fifth tab: the mall introduction with its map
 * and picture links, the paged notification list with its details, and the feedback Q&A with
 * posting a question. The open helper does the shared tab navigation and returns the screen that
 * was started. Each test first stores a guest or a user for mall 1. It then reads or changes the
 * data held by the StubServer rule.
 */
package com.brinotra.activity.mall;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.LookImgActivity;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;
import com.brinotra.widget.pull.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mall's own screens on the "更多" tab: its introduction, its notifications and the feedback Q&A. */
@RunWith(RobolectricTestRunner.class)
public class MallServicesTest {

	@Rule
	public final StubServer server = new StubServer();

	/** Opens the "更多" tab of a new main screen and taps its entry. */
	private static <T extends Activity> T open(int entry) throws Exception {
		// Builds a new main screen on each call. Index 4 is the fifth tab, and its entries may not
		// exist until the tab has loaded, so the helper waits for the entry before tapping it.
		MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(4).performClick();
		Looping.until(() -> main.findViewById(entry) != null);
		main.findViewById(entry).performClick();
		// The type parameter lets each caller take the started screen as its own class without a
		// cast.
		return Screens.next(main);
	}

	@Test
	public void theIntroductionShowsTheMallAndItsMapLink() throws Exception {
		Screens.guest("1");
		MallIntroductionActivity intro = open(R.id.more_introduce_layout_v2);
		Looping.until(() -> texts(intro.findViewById(R.id.text)).equals("中心广场购物中心简介|"));
		// Texts of the whole window are gathered, so the address, metro line and web address are
		// found wherever they sit in the layout.
		String shown = texts(intro.getWindow().getDecorView());
		assertTrue(shown, shown.contains("世纪大道100号|") && shown.contains("地铁路线:地铁2号线世纪大道站5号口|")
				&& shown.contains("http://www.shopcenter.example|"));
		assertEquals(View.GONE, intro.findViewById(R.id.tencent_line).getVisibility());
		intro.findViewById(R.id.address).performClick();
		Intent map = shadowOf(intro).getNextStartedActivity();
		assertEquals(MallAddressMapActivity.class.getName(), map.getComponent().getClassName());
		// The address tap passes the mall's coordinates and name to the map screen as extras.
		assertEquals("31.23|121.51|中心广场购物中心", map.getDoubleExtra("dLat", 0) + "|" + map.getDoubleExtra("dLng", 0) + "|"
				+ map.getStringExtra("title"));
		// The mall's picture shows, and tapping it opens the image viewer on that picture.
		ImageView picture = (ImageView) intro.findViewById(R.id.img);
		Looping.until(() -> picture.getDrawable() != null);
		picture.performClick();
		Intent viewer = shadowOf(intro).getNextStartedActivity();
		assertEquals(LookImgActivity.class.getName(), viewer.getComponent().getClassName());
		String path = server.data.getJSONObject("intro").getJSONObject("1").getString("p");
		// The viewer's URL need not equal the stored path; it must contain the file name between
		// the last slash and the last dot. For a path ending in /pic/abc.jpg, that is abc.
		assertTrue(viewer.getStringExtra("url"), viewer.getStringExtra("url").contains(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'))));
	}

	@Test
	public void notificationsListPageAndOpen() throws Exception {
		Screens.guest("1");
		JSONArray notices = server.mall("1").getJSONArray("notices");
		// Nine notices, ids 102 to 110, join the one already stored, making ten: exactly one page.
		// i % 9 + 1 keeps the day between 1 and 9, so each date stays valid after the single zero
		// and none outranks the first notice at the top.
		for (int i = 2; i <= 10; i++) {
			notices.put(new JSONObject().put("id", 100 + i).put("n", "停车优惠" + i).put("t", "2026-12-0" + (i % 9 + 1)).put("c", "").put("p", ""));
		}
		MallNotificationListActivity list = open(R.id.more_notice_layout_v2);
		ListView rows = (ListView) list.findViewById(R.id.notification_list);
		Looping.until(() -> texts(rows).startsWith("元旦营业时间调整|2026-12-30|"));
		// Ten notices fill the first page; the empty second one keeps them shown.
		Screens.scrollToEnd(rows);
		// Two list requests are expected: the first page, and the empty second page fetched on
		// scrolling to the end.
		Looping.until(() -> server.count("/notification/getlist") == 2);
		// Position 11 is the footer after the header and ten rows; its no-more-data view shows
		// once the empty page has come back.
		Looping.until(() -> rows.getAdapter().getView(11, null, rows).findViewById(R.id.listview_footer_nomoredata)
				.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.findViewById(R.id.loadingpage).getVisibility());

		// Row 1 is the first notice, just below the header.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		MallNotificationDetailsActivity details = Screens.next(list);
		Looping.until(() -> texts(details.findViewById(R.id.mall_notifucationdetails_content)).equals("元旦当天营业至22:00|"));
	}

	@Test
	public void aQuestionIsPostedAndListedEmptyTextRefused() throws Exception {
		// A logged-in user, so the posted question is stored under user id 1001.
		Screens.user("1");
		MallQAActivity qa = open(R.id.more_feedback_layout_v2);
		ListView list = ((PullToRefreshListView) qa.findViewById(R.id.qa_pulllistview)).getRefreshableView();
		Looping.until(() -> texts(list).contains("停车场几点关门?|"));
		assertTrue(texts(list).contains("您好,B1停车场24小时开放。|"));

		qa.findViewById(R.id.mall_qa_btncomment).performClick();
		MallQACommentActivity comment = Screens.next(qa);
		comment.findViewById(R.id.new_share).performClick();
		// The empty text is refused on the phone: the toast shows and the stub still holds only
		// its one stored question.
		assertEquals("亲，写几个字再提交呗~", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.data.getJSONArray("qa").length());
		((EditText) comment.findViewById(R.id.comment_content)).setText("周末有亲子活动吗?");
		comment.findViewById(R.id.new_share).performClick();
		// Posting finishes the comment screen. Its result is then handed to the Q&A screen, whose
		// list must come to show the new question.
		Looping.until(comment::isFinishing);
		JSONObject stored = server.data.getJSONArray("qa").getJSONObject(1);
		// The question text is stored in the a field, beside the user's id in u.
		assertEquals("1001|周末有亲子活动吗?", stored.getString("u") + "|" + stored.getString("a"));
		Screens.result(qa, comment);
		Looping.until(() -> texts(list).contains("周末有亲子活动吗?|"));
	}
}
