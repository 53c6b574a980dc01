/*
 * Drives a full launch of the app under Robolectric against StubServer, whose URL is published in
 * the brinotra.server system property. Screens are followed through each activity's next started
 * intent, at most five times. A missing activity class, or a screen that starts nothing, ends the
 * walk. Each screen first gets main-looper time, and then its visible texts are gathered by
 * collectTexts. The finally block tears everything down even when a step throws.
 */
package com.brinotra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;
import com.garvotro.api.GarvoTroManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -q test -Dtest=AppStart): starts the stand-in server, points the app at it, gives the device
 * Wi-Fi scan results, launches the manifest's launcher activity under Robolectric and follows each screen it opens,
 * printing the activity showing and its visible texts, and those of a dialog it shows (on the first-run guide it taps
 * 跳过); the last screen is saved as target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		System.setProperty("brinotra.server", server.url());
		try {
			Context context = RuntimeEnvironment.getApplication();
			// The device hears the access points of mall 2's building (stubs/data/wifi-fingerprints.json).
			shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
					ShadowScanResult.newInstance("SSID", "c4:ca:d9:f1:0b:10", "", -47, 2437),
					ShadowScanResult.newInstance("SSID", "c4:ca:d9:f1:0b:20", "", -64, 2462)));
			// Uses the manifest's launcher intent; if there is none the loop never runs and no
			// screenshot is taken.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity activity = null;
			// The cap of five screens stops two activities that start each other from looping
			// forever.
			for (int screen = 0; intent != null && screen < 5; screen++) {
				String name = intent.getComponent().getClassName();
				Class<? extends Activity> type;
				try {
					type = Class.forName(name).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					System.out.println("The activity " + name + " is not in the build yet.");
					break;
				}
				// setup() drives the activity from create through resume and makes its window
				// visible, so views are laid out and isShown can hold.
				activity = Robolectric.buildActivity(type, intent).setup().visible().get();
				// Thirty rounds each advance the paused main looper by 100 ms and sleep 60 ms,
				// giving posted tasks 3 s of looper time and background threads about 1.8 s of
				// real time to post back.
				for (int i = 0; i < 30; i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(60);
				}
				StringBuilder texts = new StringBuilder();
				collectTexts(activity.getWindow().getDecorView(), texts);
				System.out.println("Showing " + name + ":" + texts);
				// The latest dialog can come from any screen so far; isShowing keeps only one
				// still on screen.
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing()) {
					StringBuilder dialogTexts = new StringBuilder();
					collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
					System.out.println("Dialog:" + dialogTexts);
				}
				// Takes the next started intent off the queue; null means this screen started
				// nothing.
				intent = shadowOf(activity).getNextStartedActivity();
				View skip = activity.findViewById(R.id.frist_login_skip);
				// The skip tap is tried only when the screen started nothing on its own, and
				// whatever it starts becomes the next screen.
				if (intent == null && skip != null) {
					System.out.println("Tapping 跳过 on the first-run guide");
					skip.performClick();
					intent = shadowOf(activity).getNextStartedActivity();
				}
			}
			if (activity != null) {
				View root = activity.getWindow().getDecorView();
				// Taking the max with 1 keeps createBitmap from throwing on a window of width or
				// height 0.
				Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				File png = new File("target/app-start.png");
				FileOutputStream out = new FileOutputStream(png);
				// The quality argument is ignored for PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				System.out.println("Screenshot: " + png.getAbsolutePath());
			}
		} finally {
			// These steps run even after a failure, so neither the service, the server nor the
			// property outlives the test.
			GarvoTroManager.getManager().stopService();
			server.stop();
			System.clearProperty("brinotra.server");
		}
	}

	private static void collectTexts(View view, StringBuilder out) {
		// isShown is false when the view or any ancestor is hidden, so a hidden branch is skipped
		// as a whole.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out; the others are appended depth first as " [text]", so two
		// labels A and B give " [A] [B]".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
