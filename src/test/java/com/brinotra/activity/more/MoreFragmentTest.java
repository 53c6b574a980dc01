/*
 * Tests the 更多 tab of the main screen at mall 2. It covers each entry's target screen, the
 * feedback badge, the update check, the location check-in with its coupon and once-a-day rule, and
 * the app-sharing screen. The moreTab helper selects the tab and waits until its entries are
 * shown. The tests run on a tall screen, and the faked location is cleared after each one.
 */
package com.brinotra.activity.more;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.mall.MallGameActivity;
import com.brinotra.activity.mall.MallIntroductionActivity;
import com.brinotra.activity.mall.MallNotificationListActivity;
import com.brinotra.activity.mall.MallQAActivity;
import com.brinotra.activity.user.AboutActivity_v2;
import com.brinotra.activity.user.LoginActivity;
import com.brinotra.activity.user.MyCouponsActivityV2Test;
import com.brinotra.activity.user.MyCouponsDetailsActivityV2;
import com.brinotra.stub.StubServer;
import com.brinotra.webview.HelpWebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "更多" tab: each entry opens its screen, the daily check-in, the update check, sharing the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MoreFragmentTest {

	@Rule
	public final StubServer server = new StubServer();

	@After
	public void noFix() {
		// Runs after every test, so a location set for the check-in does not reach another test.
		LocationClient.setTestLocation(null);
	}

	/** The more tab of mall 2, with its entries shown. */
	private static View moreTab(MainActivityV2 main) throws Exception {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(4).performClick();
		// Entries are looked up inside the tab's page; the wait needs the game entry both present
		// and shown before any tap.
		View page = main.findViewById(R.id.more);
		Looping.until(() -> page.findViewById(R.id.more_game_layout_v2) != null && page.findViewById(R.id.more_game_layout_v2).isShown());
		return page;
	}

	@Test
	public void eachEntryOpensItsScreenAndTheVersionEntryChecksForAnUpdate() throws Exception {
		Screens.user("2");
		// With checkActivities on, Robolectric fails a start whose target is not declared in the
		// manifest, so each entry must start a registered screen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		BrinotraApplication.getInstance().setIsNewVersion(true);
		// The feedback badge counts the user's questions to this mall that have an answer.
		server.data.getJSONArray("qa").put(new JSONObject().put("mid", 2).put("u", "1001").put("a", "有母婴室吗?").put("q", "3F服务台旁。"))
				.put(new JSONObject().put("mid", 2).put("u", "1001").put("a", "几点开门?").put("q", ""));
		MainActivityV2 main = Screens.main();
		View page = moreTab(main);
		// Two questions were added for this user and mall, but one has an empty q, so the badge
		// shows 1.
		assertEquals("1|", texts(page.findViewById(R.id.more_feedback_count_v2)));
		int[] entries = { R.id.more_notice_layout_v2, R.id.more_game_layout_v2, R.id.more_help_layout_v2, R.id.more_share_layout_v2,
				R.id.more_feedback_layout_v2, R.id.more_introduce_layout_v2, R.id.more_about_layout_v2 };
		Class<?>[] screens = { MallNotificationListActivity.class, MallGameActivity.class, HelpWebViewActivity.class,
				ShareAppAcitivity_v2.class, MallQAActivity.class, MallIntroductionActivity.class, AboutActivity_v2.class };
		// entries and screens pair by index; each click must start exactly the class at the same
		// position.
		for (int i = 0; i < entries.length; i++) {
			page.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The request count is read before the click and the wait looks for a rise, since opening
		// the tab may already have asked for versions.
		int checks = server.count("/app/getapkvers");
		page.findViewById(R.id.more_version_layout_v2).performClick();
		Looping.until(() -> server.count("/app/getapkvers") > checks);
	}

	@Test
	public void checkInCountsOnceADayAndAsksAGuestToLogIn() throws Exception {
		Screens.user("2");
		MainActivityV2 main = Screens.main();
		View page = moreTab(main);
		// The fake location is set just before the check-in entry is tapped, close to mall 2's
		// coordinates.
		LocationClient.setTestLocation(new BDLocation(30.211, 120.212, "杭州市"));
		page.findViewById(R.id.more_local_layout_v2).performClick();
		// Mall 2 grants a coupon on check-in: the dialog's 立即查看 opens it.
		Looping.until(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains("签到成功，欢迎光临滨江购物中心，送您一张优惠券：工作日午市套餐8折|"));
		// The stub records today's date for user 1001 under checkins.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), server.data.getJSONObject("checkins").getString("1001"));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Index 2 of the user's coupon list is the coupon the check-in added, and its pid must be
		// 3.
		JSONObject coupon = server.data.getJSONObject("coupons").getJSONArray("1001").getJSONObject(2);
		assertEquals(3, coupon.getInt("pid"));
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(MyCouponsDetailsActivityV2.class.getName(), details.getComponent().getClassName());
		// The details screen receives the new coupon's id as tid.
		assertEquals(coupon.getInt("id"), details.getIntExtra("tid", 0));
		page.findViewById(R.id.more_local_layout_v2).performClick();
		// A second check-in on the same day is refused with a toast.
		Looping.until(() -> "你刚签过到了，过会儿再来吧".equals(ShadowToast.getTextOfLatestToast()));

		// A guest with an empty token gets a new main screen; its check-in entry then opens
		// LoginActivity.
		Screens.guest("2").setUserToken("");
		main = Screens.main();
		moreTab(main).findViewById(R.id.more_local_layout_v2).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theShareScreenShowsTheDownloadQrCodeAndSharesTheServersText() throws Exception {
		Screens.guest("2");
		MainActivityV2 main = Screens.main();
		moreTab(main).findViewById(R.id.more_share_layout_v2).performClick();
		ShareAppAcitivity_v2 share = Screens.next(main);
		assertTrue(texts(share.getWindow().getDecorView()).contains("分享APP给好友|"));
		// MyCouponsActivityV2Test.read decodes the QR bitmap on screen, which must encode the
		// app's download address.
		assertEquals("http://www.shopping.example/download/brinotra",
				MyCouponsActivityV2Test.read((ImageView) share.findViewById(R.id.shareapp_code_v2)));
		View weixin = share.findViewById(R.id.shareapp_weixin_v2);
		// The share buttons get listeners only after the server's share text arrives; share.weixin
		// holds that text, which names the mall.
		Looping.until(weixin::hasOnClickListeners);
		assertTrue(share.weixin.contains("滨江购物中心"));
		// Each share target is tapped once; the test requires only that none of the taps throws.
		for (int id : new int[] { R.id.shareapp_weixin_v2, R.id.shareapp_weixinfriend_v2, R.id.shareapp_sina_v2,
				R.id.shareapp_tencent_v2, R.id.shareapp_email_v2, R.id.shareapp_sms_v2 }) {
			share.findViewById(id).performClick();
		}
	}
}
