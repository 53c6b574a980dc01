package com.brinotra.sns;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.mall.MallActivitiesDetailsActivity;
import com.brinotra.activity.more.ShareAppAcitivity_v2;
import com.brinotra.stub.StubServer;
import com.brinotra.util.Common;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sharing: the share sheet of a screen that shares, and the share-the-app screen with its download QR code. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Rule
	public final StubServer server = new StubServer();

	private static MainActivityV2 tab(int index) {
		MainActivityV2 main = Screens.main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildAt(index).performClick();
		return main;
	}

	@Test
	public void theShareSheetShowsItsTargetsAndClosesOnBackOrOnATarget() throws Exception {
		Screens.user("1");
		MainActivityV2 main = tab(2);
		Looping.until(() -> texts(main.findViewById(R.id.activity)).contains("新年亲子手工坊|"));
		Screens.find(main.findViewById(R.id.activity), ListView.class).performItemClick(null, 0, 0);
		MallActivitiesDetailsActivity details = Screens.next(main);
		Looping.until(() -> texts(details.getWindow().getDecorView()).contains("新年亲子手工坊|"));

		details.findViewById(R.id.new_share).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		String targets = texts(sheet.getWindow().getDecorView());
		for (String target : new String[] { "新浪微博", "腾讯微博", "微信好友", "朋友圈", "QQ", "QQ空间", "人人网", "豆瓣", "邮件", "短信" }) {
			assertTrue(targets, targets.contains(target + "|"));
		}
		sheet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(sheet.isShowing());

		details.findViewById(R.id.new_share).performClick();
		sheet = ShadowDialog.getLatestDialog();
		sheet.findViewById(R.id.weixin).performClick();
		assertFalse(sheet.isShowing());
	}

	@Test
	public void shareTheAppShowsTheDownloadAddressAsAQRCode() throws Exception {
		MainActivityV2 main = tab(4);
		Looping.until(() -> main.findViewById(R.id.more_share_layout_v2) != null);
		main.findViewById(R.id.more_share_layout_v2).performClick();
		ShareAppAcitivity_v2 share = Screens.next(main);
		Bitmap code = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.shareapp_code_v2)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
		assertEquals(Common.getDownUrl(3), text);
		share.findViewById(R.id.shareapp_sina_v2).performClick();
		assertFalse(share.isFinishing());
	}
}
