/*
 * Opens a shop's details from mall 1's shop list and checks what the screen loads from the stub
 * server. It then drives the footer and offer rows. Favourite and like change the server's data;
 * the like's result Intent is handed back to the list. Offer rows and the phone number start other
 * activities. details is shared by other tests for reaching a shop by its list row, and the second
 * test checks a restaurant's queue rows and its get-number button.
 */
package com.brinotra.activity.shop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.R;
import com.brinotra.activity.dining.CollarNumberActivity;
import com.brinotra.activity.groupon.DetailsActivity_v2;
import com.brinotra.stub.StubServer;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A shop's details from its row in the shop list: info, new products, offers, latest comment, favourite, like. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ShopDetailsActivityTest {

	@Rule
	public final StubServer server = new StubServer();

	/** The details of the shop in this row of mall 1's shop list. */
	public static ShopDetailsActivity_v2 details(int row) throws Exception {
		ShopListActivity list = ShopListActivityTest.open();
		// A null view is enough to open the row at this position.
		list.mList.performItemClick(null, row, row);
		return Screens.next(list);
	}

	@Test
	public void aShopRowOpensItsDetailsAndTheUserFavouritesAndLikesIt() throws Exception {
		Screens.user("1");
		ShopListActivity list = ShopListActivityTest.open();
		list.mList.performItemClick(null, 0, 0);
		ShopDetailsActivity_v2 shop = Screens.next(list);
		View page = shop.getWindow().getDecorView();
		// Three texts from different parts of the page: the comment count, an offer and the phone
		// number. Waiting for all three means every part has loaded before the page is read.
		Looping.until(() -> texts(page).contains("共有2条酷评|") && texts(page).contains("任意饮品第二杯半价|")
				&& texts(page).contains("021-50000101|"));
		String shown = texts(page);
		for (String text : new String[] { "星巴克|", "餐饮美食|", "人均:￥45.0|", "021-50000101|", "1F/1F-101|", "咖啡与轻食|",
				"焦糖玛奇朵|", "星巴克会员卡，持卡享会员价|", "星巴克双人下午茶|", "凭本店当日消费小票免费停车2小时|", "阿强|",
				"周末人太多，要排队|" }) {
			// Each failure message carries the whole page text.
			assertTrue(text + " in " + shown, shown.contains(text));
		}

		// 星巴克 is user 1001's favourite: a tap takes it out on the server, another puts it back.
		JSONArray fav = server.data.getJSONArray("users").getJSONObject(0).getJSONArray("fav");
		shop.findViewById(R.id.common_footer_details_fav_v2).performClick();
		Looping.until(() -> fav.length() == 0);
		shop.findViewById(R.id.common_footer_details_fav_v2).performClick();
		Looping.until(() -> fav.length() == 1);

		shop.findViewById(R.id.common_footer_details_like_layout_v2).performClick();
		// The screen sets its result only after the like is sent. Afterwards the server's count
		// and the footer both read 13.
		Looping.until(() -> shadowOf(shop).getResultIntent() != null);
		assertEquals(13, server.shop("101").getInt("lc"));
		assertEquals("13", ((android.widget.TextView) shop.findViewById(R.id.common_footer_details_like_v2)).getText().toString());
		Intent result = shadowOf(shop).getResultIntent();
		assertEquals(101, result.getIntExtra("sid", 0));
		assertTrue(result.getBooleanExtra("like", false));
		// The list's own onActivityResult takes the result with request code 5 and the
		// SHOP_DETAILS code. It updates the first row's count in place.
		list.onActivityResult(5, ShopDetailsActivity_v2.SHOP_DETAILS, result);
		assertEquals(13, list.mData.get(0).getInt("lc"));

		// The offers: the card row first, then the shop's group-buy deal, which opens the deal, and its promotion, which
		// opens the coupon.
		ViewGroup offers = (ViewGroup) shop.findViewById(R.id.shopdetails_discountlist_v2);
		// Child 0 is the card row, not tapped; child 1 is the deal (gid 31) and child 2 the
		// promotion (pid 1).
		offers.getChildAt(1).performClick();
		Intent deal = shadowOf(shop).getNextStartedActivity();
		assertEquals(DetailsActivity_v2.class.getName(), deal.getComponent().getClassName());
		assertEquals(31, deal.getIntExtra("gid", 0));
		offers.getChildAt(2).performClick();
		Intent coupon = shadowOf(shop).getNextStartedActivity();
		assertEquals(ShopCouponsDetailsActivityV2.class.getName(), coupon.getComponent().getClassName());
		assertEquals(1, coupon.getIntExtra("pid", 0));

		// The share button is only clicked; the test needs it not to throw.
		shop.findViewById(R.id.common_footer_details_forward_v2).performClick();

		shop.findViewById(R.id.shopdetails_telephone_v2).performClick();
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the call dialog posts the dial start, so the main looper is idled before the
		// started activity is read.
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(shop).getNextStartedActivity();
		// The dial Intent's data is a tel: URI with the number shown on the page.
		assertEquals("tel:021-50000101", dial.getDataString());
	}

	@Test
	public void aRestaurantShowsItsQueueAndItsGetNumberButtonOpensTheQueue() throws Exception {
		Screens.guest("1");
		// Row 2 of the list is the restaurant with id 103.
		ShopDetailsActivity_v2 shop = details(2);
		View page = shop.getWindow().getDecorView();
		Looping.until(() -> texts(page).contains("小南国|") && texts(page).contains("大桌|"));
		// Each queue row reads as table, seats, current number and waiting text. The first row has
		// three tables waiting; the second has none.
		assertTrue(texts(page), texts(page).contains("小桌|(2人位)|A009|(3桌在等待)|") && texts(page).contains("大桌|(6人位)|C003|无人等待|"));
		shop.findViewById(R.id.shopdetails_btngetno_v2).performClick();
		Intent queue = shadowOf(shop).getNextStartedActivity();
		assertEquals(CollarNumberActivity.class.getName(), queue.getComponent().getClassName());
		// The queue screen gets the shop id as a string extra.
		assertEquals("103", queue.getStringExtra("id"));
	}
}
