/*
 * Drives the indoor map screen against the stub server with scripted Wi-Fi scans. scan replaces
 * the access points the shadow WifiManager reports, and the app's location manager turns them into
 * positions through requests to the stub's location service. The map is reached from the home
 * tile, the shop list, a shop's address or a movie, and mapOf waits until the expected floor's
 * plan is ready. drawn renders the MapView to an off-screen canvas that records text, icons,
 * highlights and the marker's screen point, so assertions check what the map would draw. Each test
 * stops the location service and clears its static manager afterwards.
 */
package com.brinotra.activity.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.activity.R;
import com.brinotra.activity.movie.MovieDetailsActivity;
import com.brinotra.stub.StubServer;
import com.brinotra.svg.SVG;
import com.brinotra.util.HomeUtil;
import com.brinotra.widget.MapView;
import com.garvotro.api.GarvoTroManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static com.brinotra.Looping.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The indoor map (ShopListMapActivity): floor plans, floors, facilities, shop taps and Wi-Fi location. */
@RunWith(RobolectricTestRunner.class)
public class ShopListMapActivityTest {

	@Rule
	public final StubServer server = new StubServer();
	/**
	 * The application instance; tests read its mallInfo and locManager.
	 */
	private BrinotraApplication app;

	@Before
	public void setUp() {
		// Set before each test so helpers can reach system services and the app's state.
		app = BrinotraApplication.getInstance();
		Screens.wifi();
	}

	@After
	public void tearDown() {
		// Stops the location service and clears the static manager field, so the stopped instance
		// does not carry into the next test.
		GarvoTroManager.getManager().stopService();
		GarvoTroManager.pManager = null;
	}

	/** The device hears these access points from now on. */
	private void scan(ScanResult... results) {
		// Each call replaces the whole scan list; it does not add to it.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
	}

	/** The access points of a surveyed point of stubs/data/wifi-fingerprints.json, at its levels. */
	private void scanAt(String a, int ra, String b, int rb, String c, int rc) {
		// Three access points with the given signal levels in dBm, on 2.4 GHz channels 6, 11 and
		// 1.
		scan(ShadowScanResult.newInstance("SSID", a, "", ra, 2437), ShadowScanResult.newInstance("SSID", b, "", rb, 2462),
				ShadowScanResult.newInstance("SSID", c, "", rc, 2412));
	}

	/** The device hears 1F's access points near its surveyed point at (300, 320), as at the app's start in mall 1. */
	private void scanAt1F() {
		scanAt("c4:ca:d9:e9:99:a0", -44, "c4:ca:d9:e9:d2:d0", -61, "c4:ca:d9:e9:6a:70", -75);
	}

	/** The main screen of mall mid, once it has loaded the mall and its one indoor fix at start is over. */
	private MainActivityV2 home(String mid) throws Exception {
		Screens.guest(mid);
		MainActivityV2 main = Screens.main();
		// Waits until the app holds this mall's info and has requested the mall id and name.
		running(() -> app.mallInfo != null && mid.equals(app.mallInfo.getMid())
				&& server.requests.contains("/mall/getmallidandname"));
		return main;
	}

	/** Mall mid's home tab, its 地图导航 tile tapped: the map screen it opens. */
	private ActivityController<ShopListMapActivity> fromHome(String mid) throws Exception {
		MainActivityV2 main = home(mid);
		main.findViewById(HomeUtil.navigation).performClick();
		// Built from the Intent the tile started, keeping the controller so a test can pause the
		// screen.
		return Robolectric.buildActivity(ShopListMapActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible();
	}

	/** The map screen as a shop's address in ShopDetailsActivity_v2 opens it (mall 1). */
	private ShopListMapActivity fromShop(int sid, String floor, String floorName) throws Exception {
		home("1");
		// The same extras a shop's address passes: shop id, floor code and floor name.
		Intent intent = new Intent(app, ShopListMapActivity.class).putExtra("sid", sid).putExtra("floor", floor)
				.putExtra("floorname", floorName);
		return Robolectric.buildActivity(ShopListMapActivity.class, intent).setup().visible().get();
	}

	/** The screen's map, once it shows the plan of floor floorName. */
	private static MapView mapOf(ShopListMapActivity map, String floorName) throws Exception {
		MapView view = (MapView) map.findViewById(R.id.mapView);
		TextView label = (TextView) map.findViewById(R.id.txt_floor);
		// Ready means the map is loaded, the floor label matches and the drawn output no longer
		// holds the loading text.
		Looping.until(() -> view.isMapReady() && floorName.equals(label.getText().toString()) && !drawn(view).contains("正在加载"));
		return view;
	}

	/**
	 * Draws the map and tells what it drew: the texts (area names, status), the area icons ("icon:type", "_h" when
	 * highlighted), the highlighted areas ("*id") and where the position marker is ("marker Point(x, y)" on screen).
	 */
	static String drawn(MapView view) {
		StringBuilder sb = new StringBuilder();
		// The current drawer is kept so it can be wrapped here and restored after drawing.
		MapView.AreaDrawer drawer = view.getAreaDrawer();
		view.setAreaDrawer(new MapView.AreaDrawer() {
			public void drawIcon(Canvas c, SVG.Area a) {
				// Only area types that have a picture get an icon, so only those are recorded;
				// "_h" marks a highlighted one.
				if (MapView.AreaPictures.containsKey(a.type)) {
					sb.append("icon:").append(a.type).append(a.highlight ? "_h|" : "|");
				}
				// Each wrapper method delegates to the kept drawer, so the map draws as it
				// normally would.
				drawer.drawIcon(c, a);
			}

			public void drawNameOrLogo(Canvas c, SVG.Area a, Rect r) {
				drawer.drawNameOrLogo(c, a, r);
			}

			public void drawShape(Canvas c, SVG.Area a, float scale) {
				// Highlighted areas are recorded by ID with a leading '*'.
				sb.append(a.highlight ? "*" + a.ID + "|" : "");
				drawer.drawShape(c, a, scale);
			}
		});
		// Draws into a bitmap the size of the view, through a Canvas that records text calls
		// instead of relying on pixels.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				sb.append(text).append('|');
			}

			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				sb.append(text, start, end).append('|');
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				// The marker's screen point is its bitmap's center mapped through the draw matrix.
				// For example, a 40x40 bitmap translated by (280, 300) gives Point(300, 320).
				float[] center = { bitmap.getWidth() / 2f, bitmap.getHeight() / 2f };
				matrix.mapPoints(center);
				// Point's string form matches what marker builds from mapPoint2Screen, so the two
				// can be compared as text.
				sb.append("marker ").append(new android.graphics.Point(Math.round(center[0]), Math.round(center[1]))).append('|');
			}
		});
		// The drawer is restored so later drawing is not recorded.
		view.setAreaDrawer(drawer);
		return sb.toString();
	}

	private static String marker(MapView view, float x, float y) {
		// The marker text drawn would hold if the marker stood at map point (x, y).
		return "marker " + view.mapPoint2Screen(new PointF(x, y)) + "|";
	}

	/** A finger's tap on the map at map point (x, y). */
	private static void tap(MapView view, float x, float y) {
		// Map coordinates are turned into screen pixels under the current zoom and offset.
		android.graphics.Point pt = view.mapPoint2Screen(new PointF(x, y));
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y, 0));
		// A down and an up 50 ms apart at the same point make a tap. The looper is then idled so
		// the tap's handling runs before the caller checks.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt.x, pt.y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int locationRequests() {
		// Holds the list's lock while counting, as location requests may be added while the stream
		// runs.
		synchronized (server.requests) {
			return (int) server.requests.stream().filter(p -> p.startsWith("/garvotrolocationservice.svc/")).count();
		}
	}

	@Test
	public void theHomeTileShowsTheFloorPlanItsFacilitiesAndZooms() throws Exception {
		scanAt1F();
		ShopListMapActivity map = fromHome("1").get();
		MapView view = mapOf(map, "1F");
		// Once the plan is ready the loading page is hidden.
		assertFalse(map.findViewById(R.id.loadingpage).isShown());
		// The area icons come from their own file, fetched once for all maps.
		Looping.until(() -> drawn(view).contains("icon:toilet|"));
		String plan = drawn(view);
		for (String shown : new String[] { "星巴克|", "优衣库|", "小南国|", "星光影城|", "icon:elevator|", "icon:escalator|",
				"icon:stair|", "icon:toilet|" }) {
			assertTrue(plan, plan.contains(shown));
		}
		// Before a facility is chosen, no area is highlighted.
		assertFalse(plan, plan.contains("*"));

		map.findViewById(R.id.shoplist_nearpubliccon).performClick();
		assertTrue(map.findViewById(R.id.shoplist_nearpublicalert).isShown());
		// Choosing toilets sets the label, closes the panel and highlights the toilet icons only.
		map.findViewById(R.id.rd_public_toilet).performClick();
		assertEquals("附近洗手间", ((TextView) map.findViewById(R.id.txt_nearpublic)).getText().toString());
		assertFalse(map.findViewById(R.id.shoplist_nearpublicalert).isShown());
		// The fix given at start is not given again: the highlight stays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		plan = drawn(view);
		assertTrue(plan, plan.contains("icon:toilet_h|") && plan.contains("icon:elevator|"));

		map.findViewById(R.id.btn_zoomin).performClick();
		// Zoom in doubles the level from 1 to 2, and zoom out returns it to 1.
		assertEquals(2f, view.getZoomLevel(), 0.01f);
		map.findViewById(R.id.btn_zoomout).performClick();
		assertEquals(1f, view.getZoomLevel(), 0.01f);
	}

	@Test
	public void theShopListsMapButtonOpensTheMapOnItsFloorAndListGoesBack() throws Exception {
		MainActivityV2 main = home("1");
		main.findViewById(HomeUtil.shop).performClick();
		ShopListActivity shops = Screens.next(main);
		ListView floors = (ListView) shops.findViewById(R.id.shopfloor);
		// The floor picker lists 全部 and the shop floors (B1 is the car park's floor): pick 1F.
		Looping.until(() -> floors.getAdapter().getCount() >= 2);
		for (int i = 0; i < floors.getAdapter().getCount(); i++) {
			// Clicks the row whose JSON Name is 1F; the loop goes on through the other rows
			// without clicking them.
			if ("1F".equals(((JSONObject) floors.getAdapter().getItem(i)).optString("Name"))) {
				floors.performItemClick(null, i, i);
			}
		}
		shops.findViewById(R.id.search_right).performClick();
		ShopListMapActivity map = Screens.next(shops);
		// The shop list passes floor code "0" for 1F.
		assertEquals("0", map.getIntent().getStringExtra("floor"));
		MapView view = mapOf(map, "1F");
		Looping.until(() -> drawn(view).contains("星巴克|"));

		// The map's list button opens the shop list with both the floor code and the floor name.
		map.findViewById(R.id.search_right).performClick();
		Intent list = shadowOf(map).getNextStartedActivity();
		assertEquals(ShopListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("0", list.getStringExtra("floor"));
		assertEquals("1F", list.getStringExtra("floorname"));
	}

	@Test
	public void aMallWithoutAMapSaysSo() throws Exception {
		// Mall 2's building has Wi-Fi fingerprints but no map on the map server.
		MapView view = (MapView) fromHome("2").get().findViewById(R.id.mapView);
		Looping.until(() -> drawn(view).contains("获取地图失败|"));

		// With the building id blank, the screen only shows a toast and the map never becomes
		// ready.
		server.mall("2").put("bid", "");
		ShopListMapActivity map = fromHome("2").get();
		assertEquals("抱歉，此商场暂无室内地图。", ShadowToast.getTextOfLatestToast());
		for (int button : new int[] { R.id.btn_zoomin, R.id.btn_zoomout, R.id.btn_loc, R.id.btn_trace }) {
			// These buttons are only clicked; they must not throw when there is no map.
			map.findViewById(button).performClick();
		}
		assertFalse(((MapView) map.findViewById(R.id.mapView)).isMapReady());
	}

	@Test
	public void aFloorRowShowsThatFloorAndTurnsFollowingOff() throws Exception {
		ShopListMapActivity map = fromHome("1").get();
		MapView view = mapOf(map, "1F");
		// Following puts the location manager into navigation mode.
		map.findViewById(R.id.btn_trace).performClick();
		assertEquals(GarvoTroManager.Mode_Navigateion, app.locManager.getMode());

		map.findViewById(R.id.shoplist_searchfloorcon).performClick();
		ListView floors = (ListView) map.findViewById(R.id.shopfloor);
		// The floor panel lists the mall's two floors.
		assertEquals(2, floors.getCount());
		// Picking row 1, B1, turns following off: a toast, an unchecked toggle and an idle
		// manager. It also draws B1's plan, where the 1F shop is absent.
		floors.performItemClick(null, 1, 1);

		assertEquals("切换楼层，系统将关闭跟随功能！", ShadowToast.getTextOfLatestToast());
		assertFalse(((ToggleButton) map.findViewById(R.id.btn_trace)).isChecked());
		assertEquals(GarvoTroManager.Mode_Idle, app.locManager.getMode());
		Looping.until(() -> drawn(view).contains("海底捞|"));
		assertEquals("B1", ((TextView) map.findViewById(R.id.txt_floor)).getText().toString());
		String plan = drawn(view);
		assertTrue(plan, plan.contains("耐克|") && !plan.contains("星巴克|"));
	}

	@Test
	public void aShopsAddressShowsItHighlightedAndTappingAShopOpensIt() throws Exception {
		// Opened for shop 105 on B1 (floor code "-1"); that shop's area A105 is drawn highlighted.
		ShopListMapActivity map = fromShop(105, "-1", "B1");
		MapView view = mapOf(map, "B1");
		Looping.until(() -> drawn(view).contains("*A105|"));

		// Taps on areas that are not shops open nothing.
		tap(view, 500, 300); // the corridor
		tap(view, 240, 450); // parking space A12
		tap(view, 850, 450); // a vacant unit
		assertNull(shadowOf(map).getNextStartedActivity());
		// A tap on a shop's area opens its details with that shop's id, 106.
		tap(view, 520, 150); // 耐克
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(ShopDetailsActivity_v2.class.getName(), details.getComponent().getClassName());
		assertEquals(106, details.getIntExtra("sid", 0));
	}

	@Test
	public void aShopOnAFloorWithoutAPlanSaysTheMapFailed() throws Exception {
		// 2F has no plan on the map server, so the map draws its failure text.
		MapView view = (MapView) fromShop(101, "2", "2F").findViewById(R.id.mapView);
		Looping.until(() -> drawn(view).contains("获取地图失败|"));
	}

	@Test
	public void locateMeMovesTheMarkerToTheFixOnItsFloor() throws Exception {
		scanAt1F();
		ShopListMapActivity map = fromHome("1").get();
		MapView view = mapOf(map, "1F");
		// Half a minute after the start fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Near B1's surveyed point at (725, 300).
		scanAt("c4:ca:d9:e9:ab:10", -76, "c4:ca:d9:e9:ab:20", -52, "c4:ca:d9:e9:ab:30", -46);
		// The locate button asks for a position from the new scan. That position is on B1, so the
		// map switches to B1 and puts the marker on its surveyed point.
		map.findViewById(R.id.btn_loc).performClick();
		running(() -> drawn(view).contains("海底捞|"));
		assertEquals("B1", ((TextView) map.findViewById(R.id.txt_floor)).getText().toString());
		running(() -> drawn(view).contains(marker(view, 725, 300)));
	}

	@Test
	public void aScanMatchingNoFingerprintLeavesTheMapAsItIs() throws Exception {
		ShopListMapActivity map = fromShop(105, "-1", "B1");
		MapView view = mapOf(map, "B1");
		// A single access point that none of the stub's survey points holds.
		scan(ShadowScanResult.newInstance("SSID", "00:1a:2b:3c:4d:5e", "", -50, 2437));
		int requests = locationRequests();
		map.findViewById(R.id.btn_loc).performClick();
		// Waits until the app has asked the location service at least twice, then lets 2 s more
		// pass; the floor stays and no marker is drawn.
		running(() -> locationRequests() >= requests + 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("B1", ((TextView) map.findViewById(R.id.txt_floor)).getText().toString());
		String plan = drawn(view);
		assertTrue(plan, plan.contains("海底捞|") && !plan.contains("marker"));
	}

	@Test
	public void aFixOnAFloorWithoutAPlanLeavesTheShownPlan() throws Exception {
		ShopListMapActivity map = fromShop(105, "-1", "B1");
		MapView view = mapOf(map, "B1");
		// Near 2F's surveyed point; the building has no plan of 2F.
		scanAt("c4:ca:d9:e9:cd:10", -45, "c4:ca:d9:e9:cd:20", -60, "c4:ca:d9:e9:cd:30", -72);
		map.findViewById(R.id.btn_loc).performClick();
		running(() -> drawn(view).contains("获取地图失败|"));
		assertTrue(drawn(view).contains("海底捞|"));
	}

	@Test
	public void followModeMovesTheMarkerWithEachFixUntilTurnedOffOrLeft() throws Exception {
		ActivityController<ShopListMapActivity> screen = fromHome("1");
		ShopListMapActivity map = screen.get();
		MapView view = mapOf(map, "1F");
		ToggleButton trace = (ToggleButton) map.findViewById(R.id.btn_trace);
		// Near 1F's surveyed point at (300, 320), in the corridor: the marker goes onto the road.
		scanAt("c4:ca:d9:e9:99:a0", -44, "c4:ca:d9:e9:d2:d0", -61, "c4:ca:d9:e9:6a:70", -75);
		trace.performClick();
		running(() -> drawn(view).contains(marker(view, 300, 300)));
		// The signal shifts toward the third access point, so the next position puts the marker at
		// (800, 300).
		scanAt("c4:ca:d9:e9:99:a0", -74, "c4:ca:d9:e9:d2:d0", -55, "c4:ca:d9:e9:6a:70", -49);
		running(() -> drawn(view).contains(marker(view, 800, 300)));

		// Turning following off idles the manager.
		trace.performClick();
		assertEquals(GarvoTroManager.Mode_Idle, app.locManager.getMode());
		// Real sleeps are used here: after one second for requests already under way, no new
		// location request may arrive over the next 1.5 s.
		Thread.sleep(1000);
		int requests = locationRequests();
		Thread.sleep(1500);
		assertEquals(requests, locationRequests());

		trace.performClick();
		assertEquals(GarvoTroManager.Mode_Navigateion, app.locManager.getMode());
		// Pausing the screen turns following off, both the toggle and the manager.
		screen.pause();
		assertFalse(trace.isChecked());
		assertEquals(GarvoTroManager.Mode_Idle, app.locManager.getMode());
	}

	@Test
	public void aMoviesFloorLinkOpensTheMapWhereTheMallSupportsNavigation() throws Exception {
		Screens.guest("1");
		// A movie's floor link in mall 1 opens the map for the movie's shop, 104.
		Intent movie = new Intent(app, MovieDetailsActivity.class).putExtra("sid", 104).putExtra("fid", 1);
		MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, movie).setup().get();
		details.findViewById(R.id.movie_floor).performClick();
		Looping.until(() -> shadowOf(details).peekNextStartedActivity() != null);
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(ShopListMapActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(104, intent.getIntExtra("sid", 0));

		Screens.guest("2");
		// In mall 2 the same link only shows the toast checked here and starts nothing.
		MovieDetailsActivity other = Robolectric.buildActivity(MovieDetailsActivity.class, movie).setup().get();
		other.findViewById(R.id.movie_floor).performClick();
		Looping.until(() -> "不支持室内定位".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(other).getNextStartedActivity());
	}
}
