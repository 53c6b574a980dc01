package com.brinotra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.util.LocalData;
import com.garvotro.api.GarvoTroManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives screens as a user reaches them: the main screen, its tabs, and the screen that one screen opens. */
public final class Screens {

	/** The shown texts under view, each followed by '|'. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view.isShown() && view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('|');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	/** The first view of the given type under root (root itself included), or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Logs in the seed data's user 1001 of mall mid, with the first-run guide seen. */
	public static LocalData user(String mid) {
		LocalData local = guest(mid);
		local.setUserUID("1001");
		local.setUserToken("e5b1c0d2a4f3");
		return local;
	}

	/** No user logged in, mall mid, the first-run guide seen. */
	public static LocalData guest(String mid) {
		LocalData local = new LocalData(RuntimeEnvironment.getApplication());
		local.setFrist("false");
		local.setMid(mid);
		return local;
	}

	/**
	 * The app's Wi-Fi location manager made afresh, as the application makes it (it is one per process and outlives a
	 * test's application), the device hearing these access points from now on.
	 */
	public static void wifi(ScanResult... heard) {
		BrinotraApplication app = BrinotraApplication.getInstance();
		GarvoTroManager.getManager().stopService();
		GarvoTroManager.pManager = null;
		app.locManager = GarvoTroManager.createGarvoTroManager(app, app.getString(R.string.app_id), false);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(heard));
	}

	/** The main screen, started as the launcher's next screen starts it. */
	public static MainActivityV2 main() {
		return Robolectric.buildActivity(MainActivityV2.class, new Intent()).setup().visible().get();
	}

	/** Starts the activity that from started last (startActivity or startActivityForResult), as the system would. */
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	/** Scrolls list to its end as a finger leaves it: its scroll listener sees every row and the footer, then idle. */
	public static void scrollToEnd(AbsListView list) {
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		assertNotNull("the list has no scroll listener", listener);
		int count = list.getAdapter().getCount();
		listener.onScroll(list, 0, count, count);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Scrolls list down by half screens until row last shows, then lets the finger go. */
	public static void scrollDownTo(ListView list, int last) throws Exception {
		Looping.until(() -> {
			list.scrollListBy(list.getHeight() / 2);
			return list.getLastVisiblePosition() == last;
		});
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Hands the result child finished with to from, which started it for a result, as the system would. */
	public static void result(Activity from, Activity child) {
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
