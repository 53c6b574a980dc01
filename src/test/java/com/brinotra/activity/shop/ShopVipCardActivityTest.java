/*
 * Drives a shop's membership-card screen and its registration form against the StubServer rule,
 * whose data the test edits before the screens load and reads back after the submit. The card
 * screen for shop 101 is checked first: its promotion list, header texts and the page a promotion
 * opens. The apply button then leads to the form, where each submit stops at the first empty
 * field, in the order name, birthday, ID number. The last submit leaves a new shopCards record on
 * the server and opens a card screen that shows the new number and hides the apply button.
 */
package com.brinotra.activity.shop;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A shop's membership card: its promotions, and applying for the card with the input checks. */
@RunWith(RobolectricTestRunner.class)
public class ShopVipCardActivityTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void aShopCardIsAppliedForAfterTheInputChecks() throws Exception {
		Screens.user("1");
		// Clearing profile 1001's b value leaves the form's birthday empty, so the birthday check
		// below can be reached; the later assertion on u shows that user 1 is profile 1001.
		server.data.getJSONObject("profiles").getJSONObject("1001").put("b", "");
		ShopVipCardActivity card = Robolectric.buildActivity(ShopVipCardActivity.class, new Intent().putExtra("sid", 101)).setup().visible()
				.get();
		ViewGroup promotions = (ViewGroup) card.findViewById(R.id.shop_vipcard_discountlistcon);
		// texts ends every text with a bar, so a list holding exactly one promotion reads as that
		// title plus one trailing bar.
		Looping.until(() -> texts(promotions).equals("任意饮品第二杯半价|"));
		assertEquals("星巴克|中心广场购物中心|NO.00000000|", texts(card.findViewById(R.id.shop_vipcard_shopname))
				+ texts(card.findViewById(R.id.shop_vipcard_mallname)) + texts(card.findViewById(R.id.shop_vipcard_id)));
		promotions.getChildAt(0).performClick();
		// The promotion's page is only started, not run, so its intent is read back from the
		// shadow instead of through Screens.next.
		assertEquals(1, shadowOf(card).getNextStartedActivity().getIntExtra("pid", 0));

		card.findViewById(R.id.shop_vipcard_btnapply).performClick();
		RegisterVipCardActivity register = Screens.next(card);
		EditText name = (EditText) register.findViewById(R.id.registervipcard_username);
		EditText phone = (EditText) register.findViewById(R.id.registervipcard_phone);
		EditText birthday = (EditText) register.findViewById(R.id.registervipcard_birthday);
		EditText number = (EditText) register.findViewById(R.id.registervipcard_number);
		View gender = register.findViewById(R.id.registervipcard_gender);
		View submit = register.findViewById(R.id.registervipcard_submit);
		// The phone is filled from the profile after the form opens, so waiting for it makes sure
		// the profile has loaded before any field is edited.
		Looping.until(() -> "13800138000".equals(phone.getText().toString()));

		// The name is emptied explicitly because the form may fill it from the profile, and the
		// first submit has to fail on the name check.
		name.setText("");
		submit.performClick();
		assertEquals("用户名不能为空!", String.valueOf(name.getError()));
		name.setText("王明");
		submit.performClick();
		assertEquals("生日不能为空!", String.valueOf(birthday.getError()));
		long t = SystemClock.uptimeMillis();
		// The birthday field opens its picker on a touch-down event, so a performClick would not
		// open the dialog.
		birthday.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 1985-0-1 is the picker's default of 1 January 1985.
		assertEquals("1985-0-1", picker.getDatePicker().getYear() + "-" + picker.getDatePicker().getMonth() + "-"
				+ picker.getDatePicker().getDayOfMonth());
		// Month 4 is May, which the field shows as 1990-5-20 once the month is shifted by one.
		picker.updateDate(1990, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Looping.until(() -> "1990-5-20".equals(birthday.getText().toString()));
		submit.performClick();
		assertEquals("身份证号码不能为空!", String.valueOf(number.getError()));
		number.setText("310101199005200011");
		// User 1001 is a man; one tap makes the card a woman's.
		gender.performClick();
		submit.performClick();
		// A successful submit finishes the form, so the finish is the signal that the request went
		// through.
		Looping.until(register::isFinishing);

		JSONArray cards = server.data.getJSONArray("shopCards");
		JSONObject added = cards.getJSONObject(cards.length() - 1);
		assertEquals("101|1001|2|1990-5-20", added.get("sid") + "|" + added.get("u") + "|" + added.get("g") + "|" + added.get("b"));
		ShopVipCardActivity shown = Screens.next(register);
		// cn is the card number the server assigns; the new card screen shows it with a NO. prefix
		// once its load completes.
		Looping.until(() -> texts(shown.findViewById(R.id.shop_vipcard_id)).equals("NO." + added.getString("cn") + "|"));
		assertEquals("姓名：王明|", texts(shown.findViewById(R.id.shop_vipcard_username)));
		assertEquals(View.GONE, shown.findViewById(R.id.shop_vipcard_btnapply).getVisibility());
	}
}
