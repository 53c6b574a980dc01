/*
 * Drives the image viewer the way a user reaches it: sign in, open the user tab, open the account
 * screen, then tap the avatar. The touch helper then feeds the picture hand-built touch streams.
 * One finger should drag the picture, two spreading fingers should widen it, and a down and up
 * with no motion should finish the activity. The StubServer rule answers every request these
 * screens make. openAvatar waits with Looping until the picture view has been added, because
 * nothing can be touched before that.
 */
package com.brinotra.activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabWidget;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.user.AccountActivity;
import com.brinotra.stub.StubServer;
import com.brinotra.widget.TouchView;
import com.brinotra.widget.ViewScroll;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The image viewer, from the account screen's avatar: the full picture, drag, pinch, and a tap closes it. */
@RunWith(RobolectricTestRunner.class)
public class LookImgActivityTest {

	@Rule
	public final StubServer server = new StubServer();

	/**
	 * Builds one MotionEvent whose pointers come from xy taken in pairs. Four floats give pointer
	 * 0 at (xy[0], xy[1]) and pointer 1 at (xy[2], xy[3]); an odd trailing value is dropped by the
	 * integer division. Down time and event time are both the current uptime.
	 */
	private static void touch(View view, int action, float... xy) {
		long t = SystemClock.uptimeMillis();
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Opens the signed-in user's avatar in the viewer from the user tab, once the picture is in. */
	private static LookImgActivity openAvatar() throws Exception {
		// Screens.user stores the login in LocalData before the main screen is built, so the user
		// tab loads as signed in. Tab index 3 is the user tab.
		Screens.user("2");
		MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(3).performClick();
		Looping.until(() -> Screens.texts(main.findViewById(R.id.user)).contains("小明|"));
		main.findViewById(R.id.my_avatar_v2).performClick();
		AccountActivity account = Screens.next(main);
		// Waiting for the name to show makes sure the account data has arrived before the avatar
		// is clicked.
		Looping.until(() -> Screens.texts(account.getWindow().getDecorView()).contains("小明|"));
		account.findViewById(R.id.account_img).performClick();
		LookImgActivity viewer = Screens.next(account);
		ViewScroll scroll = (ViewScroll) viewer.findViewById(R.id.look_img_view);
		// A child count of 1 marks the moment the picture view sits inside the ViewScroll.
		Looping.until(() -> scroll.getChildCount() == 1);
		return viewer;
	}

	@Test
	public void theAvatarOpensFullSizeMovesZoomsAndATapCloses() throws Exception {
		LookImgActivity viewer = openAvatar();
		ViewScroll scroll = (ViewScroll) viewer.findViewById(R.id.look_img_view);
		TouchView image = (TouchView) scroll.getChildAt(0);
		int width = viewer.getResources().getDisplayMetrics().widthPixels;
		// The picture is given the screen's bounds by hand, so that left and width have a known
		// starting point for the asserts below.
		image.layout(0, 0, width, viewer.getResources().getDisplayMetrics().heightPixels);

		// Two 30 px steps left from (100, 100) end at x 40, and the picture's left edge follows
		// the finger below 0.
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_MOVE, 70, 100);
		touch(image, MotionEvent.ACTION_MOVE, 40, 100);
		assertTrue(image.getLeft() < 0);
		// The action carries pointer index 1 in its high bits, so a second finger goes down at
		// (200, 100) while the first stays at (100, 100), 100 px apart.
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		// Moving the second finger to 300 doubles the spread from 100 to 200 px, which must scale
		// the picture wider than the screen.
		touch(image, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
		assertTrue(image.getWidth() > width);
		touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100);
		// Lifting after a drag and a pinch is not a tap, so the viewer must stay open.
		touch(image, MotionEvent.ACTION_UP, 150, 150);
		assertFalse(viewer.isFinishing());

		// A down and up at the same point with no move between them is the tap that finishes the
		// viewer.
		touch(image, MotionEvent.ACTION_DOWN, 120, 120);
		touch(image, MotionEvent.ACTION_UP, 120, 120);
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void aDragThatRestsBeforeLiftingKeepsTheViewerOpen() throws Exception {
		LookImgActivity viewer = openAvatar();
		ViewScroll scroll = (ViewScroll) viewer.findViewById(R.id.look_img_view);
		// Events in this test go to the ViewScroll rather than the picture, so they pass through
		// the container's own touch handling first.
		scroll.getChildAt(0).layout(0, 0, viewer.getResources().getDisplayMetrics().widthPixels,
				viewer.getResources().getDisplayMetrics().heightPixels);

		// The picture follows the finger, which rests before it lifts.
		touch(scroll, MotionEvent.ACTION_DOWN, 100, 100);
		touch(scroll, MotionEvent.ACTION_MOVE, 70, 100);
		touch(scroll, MotionEvent.ACTION_MOVE, 40, 100);
		// A repeated move at x 40 is the rest: an event that covers no distance.
		touch(scroll, MotionEvent.ACTION_MOVE, 40, 100);
		// The up comes at the rested point. The gesture as a whole moved 60 px, so the viewer must
		// stay open.
		touch(scroll, MotionEvent.ACTION_UP, 40, 100);
		assertFalse(viewer.isFinishing());
	}
}
