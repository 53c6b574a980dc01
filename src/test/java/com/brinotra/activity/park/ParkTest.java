/*
 * Robolectric tests for the 停车场 tile: the car-park list, park details and route, saving an outdoor
 * place with a photo, finding a car by plate, and guests. openList, until and highlighted are
 * shared with ParkIndoorTest. until waits for a screen's text and casts it to the caller's type,
 * and highlighted reads which map areas are drawn highlighted. Tests check the app's writes in the
 * parkLogs of the StubServer data. tearDown stops the GarvoTroManager after each test so the next
 * test does not inherit it.
 */
package com.brinotra.activity.park;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.user.MyParkingListActivityV2;
import com.brinotra.activity.user.MyParkingNavActivity;
import com.brinotra.stub.StubServer;
import com.brinotra.svg.SVG;
import com.brinotra.util.HomeUtil;
import com.brinotra.widget.MapView;
import com.garvotro.api.GarvoTroManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static com.brinotra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Car parks from the home tab's 停车场 tile: the list, a car park's details and its route. */
@RunWith(RobolectricTestRunner.class)
public class ParkTest {

	@Rule
	public final StubServer server = new StubServer();

	@After
	public void tearDown() {
		// Stops the location service the tests start and clears the static pManager, so the
		// manager does not carry over into the next test.
		GarvoTroManager.getManager().stopService();
		GarvoTroManager.pManager = null;
	}

	/** The car-park list, opened from the home tile of mall 1 once its parks have loaded. */
	static ParkListActivityV2 openList() throws Exception {
		MainActivityV2 main = Screens.main();
		// The park tile is inside the fra fragment and appears only after the home data has
		// loaded.
		Looping.until(() -> main.findViewById(R.id.fra).findViewById(HomeUtil.park) != null);
		main.findViewById(R.id.fra).findViewById(HomeUtil.park).performClick();
		ParkListActivityV2 list = Screens.next(main);
		ListView parks = (ListView) list.findViewById(R.id.park_list_list);
		// The list is usable once its adapter is set and the mall's own park is shown.
		Looping.until(() -> parks.getAdapter() != null && list.findViewById(R.id.park_list_mall).isShown());
		return list;
	}

	/**
	 * Waits for text on the screen and returns the screen cast to whatever type the caller
	 * expects, which lets calls chain with Screens.next. On timeout, the new AssertionError
	 * carries everything shown on the screen as its message. A wrong type shows up as a
	 * ClassCastException at the caller.
	 */
	static <T extends Activity> T until(Activity screen, String text) throws Exception {
		View root = screen.getWindow().getDecorView();
		try {
			Looping.until(() -> texts(root).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(texts(root), e);
		}
		@SuppressWarnings("unchecked")
		T t = (T) screen;
		return t;
	}

	/** The ids of the areas the map draws highlighted. */
	static String highlighted(MapView map) {
		StringBuilder ids = new StringBuilder();
		MapView.AreaDrawer drawer = map.getAreaDrawer();
		// Swaps in a drawer that records, instead of drawing, the ID of each highlighted area
		// followed by '|'. For example, one highlighted space gives "P12|".
		map.setAreaDrawer(new MapView.DefaultAreaDrawer() {
			@Override
			public void drawShape(Canvas c, SVG.Area area, float scale) {
				ids.append(area.highlight ? area.ID + "|" : "");
			}
		});
		// Drawing into a bitmap the size of the map runs the recording drawer. A map that is not
		// laid out yet has zero size, which Bitmap.createBitmap rejects.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		// Putting the previous drawer back lets the map draw normally again after the check.
		map.setAreaDrawer(drawer);
		return ids.toString();
	}

	@Test
	public void theListShowsTheMallParkAndNearbyParksAndAParkItsDetailsAndRoute() throws Exception {
		Screens.user("1");
		ParkListActivityV2 list = openList();
		// The mall's own park is listed first with its spaces and price, then the nearby parks
		// follow.
		until(list, "中心广场购物中心|剩余车位 86/320    5元/小时|B1停车场，入口在世纪大道一侧|");
		ListView parks = (ListView) list.findViewById(R.id.park_list_list);
		until(list, "世纪大道公共停车场|剩余 56/200 个车位    世纪大道88号|东方路路边停车位|");
		// A click on position 0 opens the details of the first nearby park.
		parks.performItemClick(parks.getChildAt(0), 0, 0);

		ParkDetailsV2Activity details = until(Screens.next(list), "世纪大道公共停车场|");
		String shown = texts(details.getWindow().getDecorView());
		assertTrue(shown, shown.contains("10元/小时|") && shown.contains("200个车位|") && shown.contains("世纪大道88号|")
				&& shown.contains("夜间22点后8元/小时封顶|"));
		assertFalse(details.findViewById(R.id.parkdetails_btn_pick).isEnabled());
		details.findViewById(R.id.parkdetails_address_layout).performClick();

		// The route screen shows the park's latitude.
		ParkNavActivity nav = until(Screens.next(details), "31.232");
		nav.findViewById(R.id.park_nav_go).performClick();
		Intent geo = shadowOf(nav).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// Go hands over to a map app with a geo URI at the park's coordinates.
		assertEquals("geo:31.232,121.514?q=31.232,121.514", geo.getDataString());
	}

	@Test
	public void anOutdoorPlaceWithAPhotoIsSavedListedAndPickedUp() throws Exception {
		Screens.user("1");
		ParkListActivityV2 list = openList();
		ListView parks = (ListView) list.findViewById(R.id.park_list_list);
		until(list, "世纪大道公共停车场|");
		parks.performItemClick(parks.getChildAt(0), 0, 0);
		ParkDetailsV2Activity details = until(Screens.next(list), "世纪大道公共停车场|");
		details.findViewById(R.id.parkdetails_btn_save).performClick();

		ParkActivityV2 save = Screens.next(details);
		// External storage is marked as mounted so that the screen goes on to ask the camera for a
		// photo.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		save.findViewById(R.id.park_takephoto_v2).performClick();
		Intent camera = shadowOf(save).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes its photo where it is asked to, into the folder the screen made.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The bundled image is copied to the requested path in place of the camera, and
		// receiveResult then reports RESULT_OK to the screen.
		Files.copy(StubServer.class.getResourceAsStream("/image.png"), Paths.get(photo.getPath()));
		shadowOf(save).receiveResult(camera, Activity.RESULT_OK, null);
		((EditText) save.findViewById(R.id.park_txtdesc_v2)).setText("地面B区12号");
		save.findViewById(R.id.new_share).performClick();
		Looping.until(() -> shadowOf(save).peekNextStartedActivity() != null);

		JSONObject log = server.data.getJSONObject("parkLogs").getJSONArray("1001").getJSONObject(1);
		assertEquals("地面B区12号", log.getString("d"));
		// The log ties the place to park 11 and stores the uploaded photo's address in p.
		assertEquals(11, log.getInt("pid"));
		assertTrue(log.getString("p"), log.getString("p").startsWith("http://img.shopcenter.example/upload/mc/"));
		MyParkingListActivityV2 records = until(Screens.next(save), "世纪大道公共停车场|世纪大道88号|0天0小时0分|取车|");
		// The user's earlier record is listed as already picked up, after 0天2小时35分.
		until(records, "0天2小时35分|已取车|");
		// The picked-up record's row, reused for the parked car, offers the pick-up again.
		ListView rows = (ListView) records.findViewById(R.id.myparking_list);
		// Passing child 1 as the convertView for position 0 runs the adapter's row-reuse path.
		View reused = rows.getAdapter().getView(0, rows.getChildAt(1), rows);
		assertTrue(reused.findViewById(R.id.park_getcar).isEnabled());
		assertEquals("取车", ((TextView) reused.findViewById(R.id.park_getcar)).getText().toString());
		records.findViewById(R.id.park_getcar).performClick();

		ParkPickActivityV2 pick = until(Screens.next(records), "世纪大道公共停车场|地面B区12号|");
		ImageView thumbnail = (ImageView) pick.findViewById(R.id.park_pick_img_v2);
		// The photo loads into the thumbnail asynchronously.
		Looping.until(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
		pick.findViewById(R.id.park_pick_nav_layout_v2).performClick();
		MyParkingNavActivity nav = Screens.next(pick);
		nav.findViewById(R.id.park_nav_go).performClick();
		assertEquals("geo:31.232,121.514?q=31.232,121.514", shadowOf(nav).getNextStartedActivity().getDataString());

		pick.findViewById(R.id.park_pick_find_layout_v2).performClick();
		Looping.until(() -> shadowOf(pick).peekNextStartedActivity() != null);
		Intent back = shadowOf(pick).getNextStartedActivity();
		// Finding the car leads back to the car-park list, and the log now has a pick-up time in
		// lt.
		assertEquals(ParkListActivityV2.class.getName(), back.getComponent().getClassName());
		assertFalse(log.getString("lt").isEmpty());
	}

	@Test
	public void aCarIsFoundByItsPlateAndAnEmptyOrUnknownPlateIsRefused() throws Exception {
		Screens.user("1");
		// The app starts where the device hears 1F's access points: its one fix is on 1F.
		Screens.wifi(ShadowScanResult.newInstance("SSID", "c4:ca:d9:e9:99:a0", "", -44, 2437),
				ShadowScanResult.newInstance("SSID", "c4:ca:d9:e9:d2:d0", "", -61, 2462),
				ShadowScanResult.newInstance("SSID", "c4:ca:d9:e9:6a:70", "", -75, 2412));
		ParkListActivityV2 list = openList();
		Looping.running(() -> server.requests.contains("/mall/getmallidandname"));
		list.findViewById(R.id.park_list_btn_pick).performClick();
		ParkPlateGetCarActivity plate = Screens.next(list);
		EditText number = (EditText) plate.findViewById(R.id.edparkplate);
		// Blank input is refused in the app itself: a toast appears and no location request is
		// sent.
		number.setText("  ");
		plate.findViewById(R.id.right_text).performClick();
		assertEquals("请输入车牌号!", ShadowToast.getTextOfLatestToast());
		assertFalse(server.requests.contains("/park/getmycardloc"));

		number.setText("沪B99999");
		plate.findViewById(R.id.right_text).performClick();
		// An unknown plate gets a toast once the server has answered.
		Looping.until(() -> "抱歉，未能查出您爱车的位置！".equals(ShadowToast.getTextOfLatestToast()));
		number.setText("沪a12345");
		plate.findViewById(R.id.right_text).performClick();
		Looping.until(() -> shadowOf(plate).peekNextStartedActivity() != null);
		ParkPlateGetCarMapActivity map = Screens.next(plate);
		// The found car's map is titled with its floor and space.
		assertEquals("停车场(B1/A12)", ((TextView) map.findViewById(R.id.text)).getText().toString());
		MapView view = (MapView) map.findViewById(R.id.mapView);
		Looping.until(() -> view.isMapReady() && "P12|".equals(highlighted(view)));
		// Three more seconds pass and the highlight is still only P12.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("P12|", highlighted(view));
		map.findViewById(R.id.btn_trace).performClick();
		// Tracing switches the app's location manager into navigation mode.
		assertEquals(GarvoTroManager.Mode_Navigateion, BrinotraApplication.getInstance().locManager.getMode());
	}

	@Test
	public void aGuestIsAskedToLogInToSaveAndGetsNoRecordsAndAUserWithoutRecordsSeesNone() throws Exception {
		Screens.guest("1");
		ParkListActivityV2 list = openList();
		ListView parks = (ListView) list.findViewById(R.id.park_list_list);
		until(list, "世纪大道公共停车场|");
		parks.performItemClick(parks.getChildAt(0), 0, 0);
		ParkDetailsV2Activity details = until(Screens.next(list), "世纪大道公共停车场|");
		details.findViewById(R.id.parkdetails_btn_save).performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您还未登录，请先登录!|"));
		// The login dialog appears and no save screen opens.
		assertEquals(null, shadowOf(details).getNextStartedActivity());

		// The records list (reached after saving or picking up) of a guest: the server answers with the login error.
		MyParkingListActivityV2 records = Robolectric.buildActivity(MyParkingListActivityV2.class).setup().visible().get();
		until(records, "授权过期或者不存在，请重新登录|");
		// The list stays empty after the login error.
		assertEquals(0, ((ListView) records.findViewById(R.id.myparking_list)).getCount());

		Screens.user("1");
		// An empty log array for user 1001 makes the server return no records.
		server.data.getJSONObject("parkLogs").put("1001", new JSONArray());
		MyParkingListActivityV2 none = Robolectric.buildActivity(MyParkingListActivityV2.class).setup().visible().get();
		Looping.until(() -> none.findViewById(R.id.common_nodata).isShown());
		// The no-data view is shown and the loading view is hidden.
		assertFalse(none.findViewById(R.id.common_loading).isShown());
	}
}
