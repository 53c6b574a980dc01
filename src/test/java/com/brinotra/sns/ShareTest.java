/*
 * One Robolectric test of the share sheet. It opens the third tab of MainActivityV2 for user "1",
 * then the first event's MallActivitiesDetailsActivity, and taps new_share. The dialog must list
 * ten share targets, close on Back, and, when raised again, close after one target is tapped.
 */
package com.brinotra.sns;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabWidget;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.mall.MallActivitiesDetailsActivity;
import com.brinotra.stub.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sharing: the share sheet of a screen that shares. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void theShareSheetShowsItsTargetsAndClosesOnBackOrOnATarget() throws Exception {
		Screens.user("1");
		MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(2).performClick();
		// The test waits for the event list before clicking. Screens.find locates the ListView
		// inside the tab's activity view.
		Looping.until(() -> texts(main.findViewById(R.id.activity)).contains("新年亲子手工坊|"));
		Screens.find(main.findViewById(R.id.activity), ListView.class).performItemClick(null, 0, 0);
		MallActivitiesDetailsActivity details = Screens.next(main);
		// The details screen loads its event asynchronously, so its title is awaited before
		// sharing.
		Looping.until(() -> texts(details.getWindow().getDecorView()).contains("新年亲子手工坊|"));

		details.findViewById(R.id.new_share).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		String targets = texts(sheet.getWindow().getDecorView());
		// The trailing "|" makes each label match a whole entry, so "QQ" is not satisfied by
		// "QQ空间" alone.
		for (String target : new String[] { "新浪微博", "腾讯微博", "微信好友", "朋友圈", "QQ", "QQ空间", "人人网", "豆瓣", "邮件", "短信" }) {
			assertTrue(targets, targets.contains(target + "|"));
		}
		// A Back key-down sent to the dialog itself must dismiss it.
		sheet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(sheet.isShowing());

		details.findViewById(R.id.new_share).performClick();
		// The second tap raises a new dialog, so the latest dialog is read again before its weixin
		// target is tapped.
		sheet = ShadowDialog.getLatestDialog();
		sheet.findViewById(R.id.weixin).performClick();
		assertFalse(sheet.isShowing());
	}
}
