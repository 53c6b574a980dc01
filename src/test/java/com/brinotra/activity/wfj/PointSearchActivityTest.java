/*
 * Robolectric tests of the point-query flow, with the StubServer rule supplying the data every
 * list shows. open() sets user "1" and builds PointSearchActivity with a window, so its lists can
 * load and lay out rows. The first test goes from the totals per mall, through search() to the
 * month list, then on to one day's records. The second checks the empty-date toast and the no-data
 * view. Each list check polls with Looping.until until the "|"-separated row texts that texts()
 * returns contain the expected rows, so the assertions run only after the asynchronous loads have
 * arrived.
 */
package com.brinotra.activity.wfj;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;
import com.brinotra.widget.pull.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Point queries, started as the membership hub starts them for a department-store mall's card holder. */
@RunWith(RobolectricTestRunner.class)
public class PointSearchActivityTest {

	@Rule
	public final StubServer server = new StubServer();

	/**
	 * The user is set before the build, so the screen's first requests already run for user "1".
	 * setup().visible() runs the lifecycle through resume and attaches the window, which list rows
	 * need before they can be found by getChildAt.
	 */
	private PointSearchActivity open() {
		Screens.user("1");
		return Robolectric.buildActivity(PointSearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PointSearchActivity.class)).setup().visible().get();
	}

	/** Picks a day on the detail tab's date picker (month from 0) and taps 查询. */
	private static void search(PointSearchActivity search, int year, int month, int day) {
		((TabWidget) search.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		// The date field is driven by a touch-down at (1,1) rather than performClick. The
		// DatePickerDialog it raises is then the latest dialog that ShadowDialog recorded.
		search.findViewById(R.id.edquerydate).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are 0-based here, so month 10 selects the eleventh month, as the rows the first
		// test expects show.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the positive button's handler, which writes the picked date
		// into the field before the search button reads it.
		shadowOf(Looper.getMainLooper()).idle();
		search.findViewById(R.id.btnsearch).performClick();
	}

	@Test
	public void totalsByMallThenDaysOfTheMonthThenOneDaysRecords() throws Exception {
		final PointSearchActivity search = open();
		final ListView totals = ((PullToRefreshListView) search.findViewById(R.id.pointsearch_list)).getRefreshableView();
		// The loading placeholder text must be gone as well, so a placeholder row sitting beside
		// the loaded rows would fail the test.
		Looping.until(() -> texts(totals).contains("中心广场购物中心|168积分|滨江购物中心|32积分|"));
		assertFalse(texts(totals), texts(totals).contains("正在加载"));
		// The first row is the current mall's, marked red.
		View current = totals.getChildAt(1).findViewById(R.id.point_totallist_item_mallname);
		assertEquals(0xffff0000, ((ColorDrawable) current.getBackground()).getColor());

		search(search, 2026, 10, 30);
		// Screens.next returns the activity that the search screen started, here the month list.
		final MonthPointListActivity month = Screens.next(search);
		final ListView days = (ListView) month.findViewById(R.id.listview);
		Looping.until(() -> texts(days).contains(
				"中心广场购物中心|88积分|2026-11-15|中心广场购物中心|80积分|2026-11-03|滨江购物中心|12积分|2026-11-03|"));
		assertFalse(texts(days), texts(days).contains("正在加载"));
		// Position 2 opens the day whose records sum to that mall's 80-point row: 50 + 30 = 80,
		// both on the same day at the same mall.
		days.performItemClick(null, 2, 0);
		DayPointListByMallActivty day = Screens.next(month);
		final ListView records = (ListView) day.findViewById(R.id.listview);
		Looping.until(() -> texts(records).contains(
				"中心广场购物中心|50积分|2026-11-03 14:20|500元|中心广场购物中心|30积分|2026-11-03 19:05|300元|"));
		assertFalse(texts(records), texts(records).contains("正在加载"));
	}

	@Test
	public void anEmptyDateIsRefusedAndAMonthWithoutPointsShowsNoData() throws Exception {
		PointSearchActivity search = open();
		((TabWidget) search.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		// With no date picked, tapping search only raises the toast asking for a date.
		search.findViewById(R.id.btnsearch).performClick();
		assertEquals("请输入查询日期", ShadowToast.getTextOfLatestToast());

		// Month 8 (the ninth month) has no points on the server, so the month screen shows
		// common_nodata instead of rows.
		search(search, 2026, 8, 30);
		final MonthPointListActivity month = Screens.next(search);
		// isShown is true only when the view and all of its ancestors are visible.
		Looping.until(() -> month.findViewById(R.id.common_nodata).isShown());
		assertFalse(texts(month.getWindow().getDecorView()).contains("正在加载"));
	}
}
