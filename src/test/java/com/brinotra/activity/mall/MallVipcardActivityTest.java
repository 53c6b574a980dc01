/*
 * Tests the membership hub opened from the home tab's vip tile. It covers a guest sent to log in,
 * a mall without a card where every entry refuses, registering and binding a card, refreshing
 * points, the QR code, the help page, unbinding, and how department-store malls differ. The static
 * hub helper logs in user 1001 at a mall, opens the hub and waits for loading to end; the
 * gift-exchange and point-log tests reuse it. In the StubServer data, mallCards index 0 is user
 * 1001's card at mall 1 and index 1 is mall 2's card, which that user only holds once a test binds
 * it or sets its u.
 */
package com.brinotra.activity.mall;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.user.LoginActivity;
import com.brinotra.activity.wfj.PointSearchActivity;
import com.brinotra.stub.StubServer;
import com.brinotra.util.HomeUtil;
import com.brinotra.webview.MallVipCardInstructionsWebViewActivity;
import com.brinotra.widget.pull.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mall membership hub from the home tab's "会员卡" tile: the user's card, registering, binding and unbinding one. */
@RunWith(RobolectricTestRunner.class)
public class MallVipcardActivityTest {

	@Rule
	public final StubServer server = new StubServer();

	/**
	 * The toast every card-only entry shows when the user has no card at the current mall.
	 */
	static final String NOT_MEMBER = "您还不是商场会员，请先开通或绑定会员卡！";

	/** The hub of mall mid, opened by user 1001 from the home tile and loaded. */
	static MallVipcardActivity hub(String mid) throws Exception {
		// The user is stored before the main screen is built, so home loads that mall's tiles.
		Screens.user(mid);
		MainActivityV2 main = Screens.main();
		// HomeUtil.vip is the tile's view id; the tile appears only once the home tab has loaded.
		Looping.until(() -> main.findViewById(HomeUtil.vip) != null);
		main.findViewById(HomeUtil.vip).performClick();
		MallVipcardActivity hub = Screens.next(main);
		// The loading page goes away once the card lookup is done, so callers can read the card
		// views at once.
		Looping.until(() -> hub.findViewById(R.id.loadingpage).getVisibility() == View.GONE);
		return hub;
	}

	@Test
	public void aGuestLogsInFirstAndWithoutACardTheEntriesRefuse() throws Exception {
		Screens.guest("1");
		MainActivityV2 main = Screens.main();
		Looping.until(() -> main.findViewById(HomeUtil.vip) != null);
		main.findViewById(HomeUtil.vip).performClick();
		// As a guest, tapping the tile opens a login prompt, and its ok button starts
		// LoginActivity instead of the hub.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// User 1001 has no card at mall 2, so the hub shows card_lin, as it also does after
		// unbinding.
		MallVipcardActivity hub = hub("2");
		assertEquals(View.VISIBLE, hub.findViewById(R.id.card_lin).getVisibility());
		// Each of the five card entries is tried in turn. The toast is reset first so each
		// assertion sees a new one, and no screen may start.
		for (int entry : new int[] { R.id.checkin, R.id.giftexchange, R.id.pointlog, R.id.vipcard_con, R.id.new_share }) {
			ShadowToast.reset();
			hub.findViewById(entry).performClick();
			assertEquals(NOT_MEMBER, ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(hub).getNextStartedActivity());
		}
	}

	@Test
	public void aCardIsRegisteredAfterTheInputChecks() throws Exception {
		// Without a birthday on file the picker opens on its default, 1 January 1985.
		server.data.getJSONObject("profiles").getJSONObject("1001").put("b", "");
		// At mall 2 user 1001 has no card, so apply is offered.
		MallVipcardActivity hub = hub("2");
		hub.findViewById(R.id.apply).performClick();
		MallRegisterVIPActivity register = Screens.next(hub);
		EditText name = (EditText) register.findViewById(R.id.mall_registervipcard_username);
		EditText phone = (EditText) register.findViewById(R.id.mall_registervipcard_phone);
		EditText birthday = (EditText) register.findViewById(R.id.mall_registervipcard_birthday);
		EditText id = (EditText) register.findViewById(R.id.mall_registervipcard_idcard);
		View submit = register.findViewById(R.id.mall_registervipcard_submit);
		// The form is filled from the stored profile. Waiting for the id number means all fields
		// are in before they are read, and the birthday stays empty as set above.
		Looping.until(() -> "310101199005200011".equals(id.getText().toString()));
		assertEquals("王明|13800138000|", name.getText() + "|" + phone.getText() + "|" + birthday.getText());

		// The checks are met one by one, which shows the order the form validates in: name, phone,
		// id, then birthday presence and format. A seven-digit phone fails.
		name.setText("");
		submit.performClick();
		assertEquals("用户名不能为空!", String.valueOf(name.getError()));
		name.setText("王小明");
		phone.setText("1390013");
		submit.performClick();
		assertEquals("请填正确的手机号!", String.valueOf(phone.getError()));
		phone.setText("13900139000");
		id.setText("");
		submit.performClick();
		assertEquals("身份证不能为空!", String.valueOf(id.getError()));
		id.setText("310101199105200022");
		submit.performClick();
		assertEquals("生日不能为空!", String.valueOf(birthday.getError()));
		// A date written in words is refused, and the error shows the expected year-month-day
		// shape.
		birthday.setText("1991年6月8日");
		submit.performClick();
		assertEquals("正确的日期格式 1900-01-01", String.valueOf(birthday.getError()));

		// A touch on the birthday field, not a click, opens the date picker; the down event alone
		// is enough.
		long t = SystemClock.uptimeMillis();
		birthday.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so January reads as 0.
		assertEquals("1985-0-1", picker.getDatePicker().getYear() + "-" + picker.getDatePicker().getMonth() + "-"
				+ picker.getDatePicker().getDayOfMonth());
		// Month 5 is June. The field then shows 1991-6-8 without zero padding, while the stored
		// card below has 1991-06-08.
		picker.updateDate(1991, 5, 8);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Looping.until(() -> "1991-6-8".equals(birthday.getText().toString()));
		submit.performClick();
		Looping.until(register::isFinishing);

		// Index 2 is the new card, added after the two cards the stub starts with.
		JSONObject card = server.data.getJSONArray("mallCards").getJSONObject(2);
		assertEquals("1001|2|王小明|13900139000|1991-06-08", card.getString("u") + "|" + card.get("mid") + "|" + card.getString("n") + "|"
				+ card.getString("t") + "|" + card.getString("bd"));
		Screens.result(hub, register);
		// Once the register result reaches the hub, it shows the new card's number with a No.
		// prefix.
		Looping.until(() -> texts(hub.findViewById(R.id.mall_vipcard_id)).equals("No.20000003|"));
		// Mall 2 is a department-store (wfj) mall: its hub shows no points.
		assertEquals(View.INVISIBLE, hub.findViewById(R.id.mall_vipcard_score).getVisibility());
		// The hub offers to share the new card.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aCardIsBoundRefreshedShownAsQrAndUnbound() throws Exception {
		MallVipcardActivity hub = hub("2");
		hub.findViewById(R.id.bind).performClick();
		MallBindVIPActivity bind = Screens.next(hub);
		((EditText) bind.findViewById(R.id.mall_bindvip_card_number)).setText("20020001");
		((EditText) bind.findViewById(R.id.mall_bindvip_username)).setText("王敏");
		((EditText) bind.findViewById(R.id.mall_bindvip_phone)).setText("13800138000");
		((EditText) bind.findViewById(R.id.mall_bindvip_idcard)).setText("310101199005200011");
		// The first attempt uses a name that does not match the card. The server refuses it with a
		// toast, and the bind screen stays open.
		bind.findViewById(R.id.mall_bindvip_submit).performClick();
		Looping.until(() -> "姓名与会员卡卡号不匹配".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) bind.findViewById(R.id.mall_bindvip_username)).setText("王明");
		bind.findViewById(R.id.mall_bindvip_submit).performClick();
		Looping.until(bind::isFinishing);
		// On success the bind screen finishes with result code 600, which is then handed to the
		// hub.
		assertEquals(600, shadowOf(bind).getResultCode());
		Screens.result(hub, bind);
		Looping.until(() -> texts(hub.findViewById(R.id.mall_vipcard_id)).equals("No.20020001|"));
		// After binding, the points show with a full-width colon. After a refresh the text has an
		// ASCII colon, and the next wait matches that exactly.
		assertEquals("积分：800", ((TextView) hub.findViewById(R.id.mall_vipcard_score)).getText().toString());

		// Raising the stored points makes the new value visible only through a fresh fetch.
		server.data.getJSONArray("mallCards").getJSONObject(1).put("b", 950);
		hub.findViewById(R.id.refresh).performClick();
		Looping.until(() -> ((TextView) hub.findViewById(R.id.mall_vipcard_score)).getText().toString().equals("积分:950"));
		assertEquals("积分刷新成功", ShadowToast.getTextOfLatestToast());

		// With a card, new_share opens the QR screen, whose image must be drawn.
		hub.findViewById(R.id.new_share).performClick();
		MallVipCardQRActivity qr = Screens.next(hub);
		Looping.until(() -> ((ImageView) qr.findViewById(R.id.qr)).getDrawable() != null);

		hub.findViewById(R.id.info).performClick();
		MallVipCardInstructionsWebViewActivity info = Screens.next(hub);
		String page = shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl();
		// The help page is the stub's help path with the mall id as a query parameter.
		assertEquals(server.url() + "/help/vipcard.html?mid=2", page);

		hub.findViewById(R.id.unbind).performClick();
		// Confirming the unbind clears u on the stub card and sends the hub back to its no-card
		// view, where entries refuse again.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Looping.until(() -> hub.findViewById(R.id.card_lin).getVisibility() == View.VISIBLE);
		assertEquals("", server.data.getJSONArray("mallCards").getJSONObject(1).getString("u"));
		hub.findViewById(R.id.giftexchange).performClick();
		assertEquals(NOT_MEMBER, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(hub).getNextStartedActivity());
	}

	@Test
	public void aRefreshKeepsTheCardsColour() throws Exception {
		MallVipcardActivity hub = hub("1");
		hub.findViewById(R.id.refresh).performClick();
		Looping.until(() -> "积分刷新成功".equals(ShadowToast.getTextOfLatestToast()));
		LayerDrawable card = (LayerDrawable) hub.findViewById(R.id.vipcard_con).getBackground();
		// Layer 1 of the card background is the coloured shape; after a refresh it must still
		// carry mall 1's colour.
		assertEquals(0xFFB22222, ((GradientDrawable) card.getDrawable(1)).getColor().getDefaultColor());
	}

	@Test
	public void giftsAreExchangedForTheRefreshedPoints() throws Exception {
		// Mall 1's card, then mall 2's, a department-store mall's, refreshed by its own host.
		server.data.getJSONArray("mallCards").getJSONObject(1).put("u", "1001");
		// i is the mallCards index and one less than the mall id: card 0 belongs to mall 1, card 1
		// to mall 2.
		for (int i = 0; i < 2; i++) {
			MallVipcardActivity hub = hub(String.valueOf(i + 1));
			// The points are set to 900 only after the hub has loaded, so a 900 passed on to gift
			// exchange can only come from the refresh.
			server.data.getJSONArray("mallCards").getJSONObject(i).put("b", 900);
			ShadowToast.reset();
			hub.findViewById(R.id.refresh).performClick();
			Looping.until(() -> "积分刷新成功".equals(ShadowToast.getTextOfLatestToast()));
			hub.findViewById(R.id.giftexchange).performClick();
			// The hub passes the score to gift exchange as a string extra.
			assertEquals("900", shadowOf(hub).getNextStartedActivity().getStringExtra("score"));
		}
	}

	@Test
	public void aDepartmentStoreCardsPointLogIsThePointQuery() throws Exception {
		// Gives user 1001 mall 2's card, so the point-log entry is allowed.
		server.data.getJSONArray("mallCards").getJSONObject(1).put("u", "1001");
		MallVipcardActivity hub = hub("2");
		hub.findViewById(R.id.pointlog).performClick();
		PointSearchActivity query = Screens.next(hub);
		ListView totals = ((PullToRefreshListView) query.findViewById(R.id.pointsearch_list)).getRefreshableView();
		// For this mall the entry opens the point query, which lists the points held at each mall.
		Looping.until(() -> texts(totals).contains("滨江购物中心|32积分|中心广场购物中心|168积分|"));
	}
}
