/*
 * Robolectric tests of the update check that MainActivityV2 runs on start, answered from the
 * server's "releases" list. release() appends one release record. A newer release raises a dialog
 * whose Update button downloads the package and posts a notification. No dialog appears when the
 * newest release is not newer, or when the update date shows it was offered today, but appUpdate
 * still prompts. StartApp and the version request go out once per process however often the main
 * screen starts.
 */
package com.brinotra.updateapp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.brinotra.Looping;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.entity.MallInfo;
import com.brinotra.stub.StubServer;
import com.brinotra.stub.UpdateRoutes;
import com.brinotra.util.LocalData;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@Rule
	public final StubServer server = new StubServer();
	private final Application app = RuntimeEnvironment.getApplication();

	private JSONObject release(String v) throws Exception {
		// For v "2" the record gives version name "2.0", which the dialog shows, and file name
		// brinotra_2.apk, which the download writes.
		JSONObject r = new JSONObject().put("v", v).put("mv", "0").put("vn", v + ".0").put("c", "新功能").put("mc", "")
				.put("u", "http://download.brinotra.example/app/DownloadAPK?v=" + v).put("n", "brinotra_" + v + ".apk")
				.put("size", 30000);
		server.data.getJSONArray("releases").put(r);
		return r;
	}

	/** Starts the main screen and lets the update check's reply arrive. */
	private MainActivityV2 startMain() throws Exception {
		// Building the activity runs the start check, and settle then lets its reply through.
		MainActivityV2 main = Robolectric.buildActivity(MainActivityV2.class).setup().get();
		settle();
		return main;
	}

	private void settle() throws Exception {
		// The 300 ms sleep gives the background request time to answer. Idling afterwards runs the
		// handler work that the reply posted.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewerReleaseIsOfferedAndUpdateDownloadsIt() throws Exception {
		JSONObject r = release("2");
		Robolectric.buildActivity(MainActivityV2.class).setup();
		// The dialog appears only after the asynchronous reply, so the test polls for it.
		Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本号:2.0", ((TextView) dialog.findViewById(R.id.update_code)).getText().toString());
		assertTrue(BrinotraApplication.getInstance().getIsNewVersion());

		// The home tab sets the mall once Mall/GetMall_V2 answers; the notification title reads it.
		BrinotraApplication.getInstance().mallInfo = new MallInfo(server.mall("1"));
		dialog.findViewById(R.id.update_update).performClick();
		// The file is complete once its length equals the bytes UpdateRoutes.apk serves for this
		// release, and it is then compared byte for byte.
		File apk = new File(new UpdateAppUtil(app).getPath() + "brinotra_2.apk");
		byte[] served = UpdateRoutes.apk(r);
		Looping.until(() -> apk.length() == served.length);
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted under id 123456789 has a ticker made of the mall name set above
		// and an update suffix.
		assertEquals("中心广场购物中心升级", shadowOf(nm).getNotification(123456789).tickerText.toString());
		// The stand-in file is no signed package of this app: installAPK opens no installer.
		settle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void noOfferWhenTheNewestIsNotNewerOrWasOfferedToday() throws Exception {
		// No release was added, so the newest is not newer: there is no dialog, the flag stays
		// false, and appUpdate runs its no-update callback instead.
		MainActivityV2 main = startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(BrinotraApplication.getInstance().getIsNewVersion());
		// A one-element array lets the lambda set a flag that the polling condition reads.
		boolean[] noUpdate = {false};
		new UpdateAPP(main).appUpdate(() -> noUpdate[0] = true);
		Looping.until(() -> noUpdate[0]);

		// A newer release: the start check prompts once a day, the More tab's check always.
		release("2");
		// Date.getDate returns the day of the month, and storing it as the update date marks the
		// offer as made today. checkIsNew then shows nothing, while appUpdate(null) still raises
		// the dialog.
		new LocalData(app).setUpdateDate(new Date().getDate() + "");
		new UpdateAPP(main).checkIsNew();
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		new UpdateAPP(main).appUpdate(null);
		Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void startAppAndTheCheckAreSentOncePerProcess() throws Exception {
		startMain();
		startMain();
		// Two startMain calls in one process count one start under key "1" and one /app/getapkvers
		// request.
		assertEquals(1, server.data.getJSONObject("starts").getInt("1"));
		assertEquals(1, Collections.frequency(server.requests, "/app/getapkvers"));
	}
}
