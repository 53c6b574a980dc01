/*
 * Tests the points screens reached from the membership hub: the point log, paged and switched from
 * one month to three months, and the receipt check-in. The check-in is reached through the scan
 * screen and covers a camera photo and a refused gallery pick. Each test starts at
 * MallVipcardActivityTest.hub, so user 1001 is logged in at mall 1. The StubServer rule holds that
 * card, its log and the stored receipts, and the assertions read these back.
 */
package com.brinotra.activity.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.R;
import com.brinotra.qr.CaptureActivity;
import com.brinotra.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Points from the membership hub: the log of one and three months, and checking a receipt in for points. */
@RunWith(RobolectricTestRunner.class)
public class MallPointLogActivityTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void theLogShowsOneOrThreeMonthsPageByPage() throws Exception {
		// Ten parking deductions are dated now so they fall inside the one-month range and fill
		// exactly one page of ten rows.
		JSONArray log = server.data.getJSONArray("mallCards").getJSONObject(0).getJSONArray("log");
		String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		for (int i = 1; i <= 10; i++) {
			log.put(new JSONObject().put("t", "停车").put("n", "停车抵扣" + i).put("d", today).put("p", -10));
		}
		MallVipcardActivity hub = MallVipcardActivityTest.hub("1");
		hub.findViewById(R.id.pointlog).performClick();
		MallPointLogActivity points = Screens.next(hub);
		ListView list = (ListView) points.findViewById(R.id.mallpointlog_list);
		// 10 rows between the header and the footer; the second page brings the rest of the month.
		Looping.until(() -> list.getAdapter().getCount() == 12);
		Screens.scrollToEnd(list);
		// Fourteen positions are the header, twelve rows and the footer: the second page adds two
		// older entries from the stub's own log for the month.
		Looping.until(() -> list.getAdapter().getCount() == 14);
		assertTrue(texts(list).startsWith("停车|停车抵扣1|"));
		// names starts at position 11, the first row the second page added, and stops before the
		// footer, so it lists exactly those two rows.
		assertEquals("星巴克消费积分|兑换保温杯|", names(list, 11));

		// button2 switches to three months and reloads from page one, so the count drops back to
		// 12. The second page then adds three rows, one more than the month had.
		points.findViewById(R.id.button2).performClick();
		Looping.until(() -> list.getAdapter().getCount() == 12);
		Screens.scrollToEnd(list);
		Looping.until(() -> list.getAdapter().getCount() == 15);
		assertEquals("星巴克消费积分|兑换保温杯|优衣库消费积分|", names(list, 11));
	}

	/** The names of the list's entries from position first up to the footer. */
	private static String names(ListView list, int first) throws Exception {
		StringBuilder sb = new StringBuilder();
		// count minus 1 is the footer's position and is skipped; callers pass a first position
		// past the header.
		for (int i = first; i < list.getAdapter().getCount() - 1; i++) {
			// The adapter's items are the JSON rows themselves, so the name is read from their n
			// field rather than from the row view.
			sb.append(((JSONObject) list.getAdapter().getItem(i)).getString("n")).append('|');
		}
		return sb.toString();
	}

	@Test
	public void aReceiptPhotoIsCheckedInForPoints() throws Exception {
		// Marks external storage as mounted, since the photo folder written below lives on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MallVipcardActivity hub = MallVipcardActivityTest.hub("1");
		hub.findViewById(R.id.checkin).performClick();
		CaptureActivity scan = Screens.next(hub);
		// The hub opens the scan screen with tag 1; capture_manual then leads to the manual
		// check-in form.
		assertEquals(1, scan.getIntent().getIntExtra("tag", 0));
		scan.findViewById(R.id.capture_manual).performClick();
		MallPointCheckInActivity checkIn = Screens.next(scan);

		EditText money = (EditText) checkIn.findViewById(R.id.mall_pointcheckin_money);
		View submit = checkIn.findViewById(R.id.mall_pointcheckin_submit);
		// An empty amount is reported as an error on the field. With an amount but no photo, the
		// refusal comes as a toast instead.
		submit.performClick();
		assertEquals("金额不能为空!", String.valueOf(money.getError()));
		money.setText("268.5");
		submit.performClick();
		assertEquals("请对票据拍照并上传", ShadowToast.getTextOfLatestToast());

		// The camera writes the photo where the screen asked for it.
		File folder = new File(Environment.getExternalStorageDirectory(), "ShopApp/img");
		folder.mkdirs();
		// The screen reads the camera's picture from weibo.jpg in this folder, so a real 40x30
		// JPEG is written there before the camera result arrives.
		try (FileOutputStream out = new FileOutputStream(new File(folder, "weibo.jpg"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		checkIn.findViewById(R.id.mall_pointcheckin_takephoto).performClick();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Choice 1 of the photo dialog starts the camera; choice 0, used in the last test, starts
		// the gallery pick.
		choices.performItemClick(null, 1, 1);
		Intent camera = shadowOf(checkIn).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The result carries no data intent, so the picture shown must come from the file the
		// screen named for the camera.
		shadowOf(checkIn).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(((ImageView) checkIn.findViewById(R.id.mall_pointcheckin_photoimg)).getDrawable() != null);

		submit.performClick();
		// On success the screen starts the hub again. Waiting for that start means upload and
		// submit are done before the toast and the stored receipt are read.
		Looping.until(() -> shadowOf(checkIn).peekNextStartedActivity() != null);
		assertEquals("恭喜您，提交票据成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(MallVipcardActivity.class.getName(), shadowOf(checkIn).getNextStartedActivity().getComponent().getClassName());
		JSONObject receipt = server.data.getJSONArray("receipts").getJSONObject(0);
		// The stored receipt carries the card number, the amount as typed and a pending-review
		// status.
		assertEquals("10010001|268.5|待审核", receipt.getString("cn") + "|" + receipt.getString("f") + "|" + receipt.getString("s"));
		// The photo field must name an uploaded .jpg under the upload path; the message argument
		// shows the actual value if it does not match.
		assertTrue(receipt.getString("p"), receipt.getString("p").matches("http://img\\.shopcenter\\.example/upload/mc/.+\\.jpg"));
	}

	@Test
	public void aGalleryPictureWithoutAFilePathIsRefused() throws Exception {
		MallVipcardActivity hub = MallVipcardActivityTest.hub("1");
		hub.findViewById(R.id.checkin).performClick();
		CaptureActivity scan = Screens.next(hub);
		scan.findViewById(R.id.capture_manual).performClick();
		MallPointCheckInActivity checkIn = Screens.next(scan);
		checkIn.findViewById(R.id.mall_pointcheckin_takephoto).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Intent pick = shadowOf(checkIn).getNextStartedActivity();
		// The media store has no file path for the picked picture.
		shadowOf(checkIn).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// After the refusal the photo button stays visible, so another picture can be chosen.
		assertEquals("无法读取所选图片", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, checkIn.findViewById(R.id.mall_pointcheckin_takephoto).getVisibility());
	}
}
