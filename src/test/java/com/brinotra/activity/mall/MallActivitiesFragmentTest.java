/*
 * Tests the mall's activities tab under Robolectric against a StubServer rule. One test pages
 * through mall 1's activities, opens one, shares it and joins it, then checks the stored join
 * count and the ticket screen that opens. The other opens the details screen directly for three
 * user and activity pairs and checks the join button's label and whether it is enabled.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.user.MyCouponsDetailsActivityV2;
import com.brinotra.stub.StubServer;
import com.brinotra.widget.pull.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The "活动" tab: the mall's activities page by page, an activity's details, sharing and joining it. */
@RunWith(RobolectricTestRunner.class)
public class MallActivitiesFragmentTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void activitiesPageAndOneIsJoined() throws Exception {
		Screens.user("1");
		// Adds ten more activities to mall 1 in the stub, so the list fills a page and asks for a
		// second one.
		JSONArray activities = server.mall("1").getJSONArray("activities");
		for (int i = 1; i <= 10; i++) {
			activities.put(new JSONObject().put("id", 100 + i).put("n", "周末市集" + i).put("a", "广场").put("st", "2026-12-01 10:00:00")
					.put("et", "2026-12-31 20:00:00").put("p", ""));
		}
		MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(2).performClick();
		View tab = main.findViewById(R.id.activity);
		Looping.until(() -> tab.findViewById(R.id.list) != null);
		ListView list = ((PullToRefreshListView) tab.findViewById(R.id.list)).getRefreshableView();
		// The adapter reports 11 rows for the first page.
		Looping.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
		Screens.scrollToEnd(list);
		// After scrolling to the end, 2 more rows are added, for 13.
		Looping.until(() -> list.getAdapter().getCount() == 13);
		// The "load more" footer opens nothing.
		list.performItemClick(list, 12, 0);
		// Position 0 opens activity 11, whose details are checked below.
		list.performItemClick(list, 0, 0);

		MallActivitiesDetailsActivity details = Screens.next(main);
		Looping.until(() -> texts(details.findViewById(R.id.name)).equals("新年亲子手工坊|"));
		// 12 joined, with 18 places left, as shown before joining.
		assertEquals("已有12人领取，还剩18个名额|", texts(details.findViewById(R.id.number)));
		TextView join = (TextView) details.findViewById(R.id.join);
		assertEquals("立即参加", join.getText().toString());
		details.findViewById(R.id.new_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		join.performClick();
		Looping.until(details::isFinishing);
		assertEquals("恭喜您，参加活动成功", ShadowToast.getTextOfLatestToast());
		// Joining raises activity 11's stored count from 12 to 13.
		assertEquals(13, server.data.getJSONObject("activityDetails").getJSONObject("11").getInt("jc"));
		// The join's ticket is the user's newest coupon, and its screen shows the activity and the ticket's code.
		JSONArray mine = server.data.getJSONObject("coupons").getJSONArray("1001");
		// The newest coupon is the last one in user 1's array.
		JSONObject joined = mine.getJSONObject(mine.length() - 1);
		assertEquals(11, joined.getInt("pid"));
		MyCouponsDetailsActivityV2 ticket = Screens.next(details);
		assertEquals(joined.getInt("id"), ticket.getIntent().getIntExtra("tid", 0));
		View shown = ticket.getWindow().getDecorView();
		String v = joined.getString("v");
		// The ticket's code is shown in groups of 4, 4 and the rest, separated by spaces.
		Looping.until(() -> texts(shown).contains("验证码:" + v.substring(0, 4) + " " + v.substring(4, 8) + " " + v.substring(8) + "|"));
		assertTrue(texts(shown), texts(shown).contains("|新年亲子手工坊|"));
	}

	@Test
	public void theJoinButtonFollowsMembershipAndPlacesLeft() throws Exception {
		// Each case is user, activity id and the expected button label.
		String[][] cases = { { "1", "12", "立即参加" }, { "2", "12", "只限会员领取" }, { "2", "13", "参加人数已满" } };
		for (String[] c : cases) {
			// User 1001 holds a card of mall 1, not of mall 2.
			Screens.user(c[0]);
			MallActivitiesDetailsActivity details = Robolectric.buildActivity(MallActivitiesDetailsActivity.class,
					new Intent().putExtra("pid", Integer.parseInt(c[1]))).setup().get();
			TextView join = (TextView) details.findViewById(R.id.join);
			Looping.until(() -> join.getText().toString().equals(c[2]));
			// The button is enabled only when it offers to join.
			assertEquals(c[2].equals("立即参加"), join.isEnabled());
		}
	}
}
