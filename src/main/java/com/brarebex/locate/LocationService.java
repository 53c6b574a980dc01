/*
 * Runs Wi-Fi based indoor positioning. It scans access points, posts them as JSON to the location
 * service URL, parses the reply into a LocateResult and notifies registered listeners. One shared
 * instance tracks a stopped, started or pending-stop state. start queues a background loop that
 * keeps locating at a fixed interval while the state is started and listeners remain, and the loop
 * sets the state back to stopped when it ends. The static locate, map-loading and test methods
 * also work without the loop, and each async variant wraps one of them and hands its result to a
 * Handler.
 */
package com.brarebex.locate;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.brarebex.AppContext;
import com.brarebex.Config;
import com.brarebex.StateChangedListener;
import com.brarebex.biz.Building;
import com.brarebex.biz.DataService;
import com.brarebex.biz.Floor;
import com.brarebex.biz.Primitive;
import com.brarebex.svg.SVG;
import com.brarebex.svg.SVGParser;
import com.brarebex.util.EventHandler;
import com.brarebex.util.FileCache;
import com.brarebex.util.FileUtil;
import com.brarebex.util.HttpUtil;
import com.brarebex.util.LogUtil;
import com.brarebex.util.StringUtil;
import com.brarebex.util.ThreadPool;
import com.brarebex.util.Utils;
import com.brarebex.util.WifiUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService {

	public interface LocatedListener extends EventListener {
		void onLocated(LocateResult loc);
	}

	public static final int STATE_STOPPED = 0;
	public static final int STATE_STARTED = 1;
	public static final int STATE_PENGDING_STOP = 2;
	/**
	 * Created lazily on the first getInstance call; innerLocate fires events only once this
	 * exists.
	 */
	private static LocationService instance;
	/**
	 * Set for the span of each innerLocate call, so the worker loop skips a request while another
	 * locate is in progress.
	 */
	private static boolean mOnLocating = false;

	public static LocationService getInstance() {
		if (instance == null)
			instance = new LocationService();
		return instance;
	}

	private int mState;
	private EventHandler<LocatedListener> mListenersLocated = new EventHandler<LocatedListener>();
	private EventHandler<StateChangedListener> mListenersStaChg = new EventHandler<StateChangedListener>();

	public EventHandler<StateChangedListener> getStateChangedEvent() {
		return mListenersStaChg;
	}

	public EventHandler<LocatedListener> getLocatedEvent() {
		return mListenersLocated;
	}

	private LocationService() {
		mState = STATE_STOPPED;
	}

	/**
	 * Synchronized so the read, the write and the notification act as one step. Listeners hear
	 * only real transitions, never a repeat of the same value.
	 */
	private synchronized void innerSetState(int value) {
		int oldVal = mState;
		if (oldVal != value) {
			mState = value;
			fireStateChanged(value, oldVal);
		}
	}

	private void fireStateChanged(int newVal, int oldVal) {
		// Iterates over a snapshot array, so listeners may add or remove themselves during a
		// callback, and one failing listener does not stop the rest.
		for (StateChangedListener listener : mListenersStaChg
				.toArray(new StateChangedListener[mListenersStaChg.size()])) {
			try {
				listener.onStateChanged(newVal, oldVal, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void fireLocated(LocateResult loc) {
		// Results that arrive after stop() are dropped, including those from direct locate calls
		// made while the loop winds down.
		if (mState == STATE_PENGDING_STOP)
			return; // Ignore all located events when pending stop.
		for (LocatedListener listener : mListenersLocated
				.toArray(new LocatedListener[mListenersLocated.size()]))
			try {
				listener.onLocated(loc);
			} catch (Exception exc) {
				exc.printStackTrace();
				// A listener that throws is unregistered and receives no further results.
				mListenersLocated.remove(listener);
			}
	}

	public boolean getStopped() {
		return mState == STATE_STOPPED;
	}

	/**
	 * A worker is queued only from STATE_STOPPED. The state turns STARTED here, before the worker
	 * is queued.
	 */
	public synchronized void start() {
		if (mState == STATE_STOPPED) {
			innerSetState(STATE_STARTED);
			ThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						try {
							locate(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The loop exits once stop() moves the state to pending stop, or once no
						// located listener remains, for example after the last one threw and was
						// removed.
						while (mState == STATE_STARTED && mListenersLocated.size() > 0) {							
							try {
								// When another locate is in flight the request is skipped, but the
								// loop still sleeps a full interval before checking again.
								if (!mOnLocating) locate();								
							} catch (SocketException eSocket) {
								Log.v("LocSvc", "SocketException - " + eSocket.getMessage());
							} catch (Exception e) {
								e.printStackTrace();
							}
							Thread.sleep(Config.LocIntervalPerRequest);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs however the loop ends, so a later start() can queue a new worker.
						// This is also the step that completes a pending stop.
						innerSetState(STATE_STOPPED);
					}
				}
			});
		}
	}

	/**
	 * Only requests a stop: the worker sees the new state after its current request and sleep,
	 * then sets stopped itself. Calling this when the service is stopped or already pending does
	 * nothing.
	 */
	public synchronized void stop() {
		if (mState == STATE_STARTED)
			innerSetState(STATE_PENGDING_STOP);
	}

	public static LocateResult locate() throws IOException, JSONException {
		return locate(true);
	}

	/**
	 * With fireEvent false the result goes back to the caller and no listener is notified.
	 */
	public static LocateResult locate(boolean fireEvent) throws IOException,
			JSONException {
		List<ApInfo> infos = WifiUtil.scanWifi();
		return innerLocate(infos, fireEvent);
	}

	private static LocateResult innerLocate(List<ApInfo> infos,
			boolean fireEvent) throws JSONException, IOException {
		// Cleared in the finally block, so the flag resets on success and on every exception.
		mOnLocating = true;
		String requestStr = null;
		try {
			String responseStr = null;
			try {
				requestStr = RequestHelper.buildJsonRequest(infos);											
				responseStr = HttpUtil.post(Config.LocSvcUrl, requestStr);				
				LocateResult result = RequestHelper
						.parseJsonResult(responseStr);
				// convert floorId from the floor uid to the floor id.
				if (result.getLocation() != null) {
					// The service reports a floor uid. Each floor of the building is compared with
					// it case-insensitively, and a match replaces it with the local floor id. If
					// the building is unknown or no floor matches, the uid is kept.
					Building b = DataService.getInstance().getBuilding(result.getLocation().getBuildingId());
					if (b != null) {
						for (Floor f : b.floors.values()) {
							if (StringUtil.equalsIgnoreCase(f.floorUid, result.getLocation().getFloorId()))
								result.getLocation().setFloorId(f.floorId);
						}
					}
				}
				if (Config.DebugMode >= 200)
					LogUtil.writeLog("Locating req: " + requestStr + "\nresp: "
						+ responseStr + "\nresult: " + result.toString());
				// Events fire only if the singleton exists, so a direct call made before
				// getInstance() just returns the result.
				if (fireEvent && instance != null)
					instance.fireLocated(result);
				return result;
			} catch (IOException ex) {
				// The URL and request body are logged, then the same exception is rethrown to the
				// caller.
				LogUtil.writeLog(String.format(Locale.ENGLISH,
						"Locate failed: %s\n%s", Config.LocSvcUrl, requestStr),
						ex);
				throw ex;
			} catch (JSONException ex) {
				LogUtil.writeLog("Locate failed parse response: " + responseStr, ex);
				throw ex;
			}
		} finally {
			mOnLocating = false;
		}
	}

	public static void asyncLocate(Handler handler, final int msgWhat,
			final boolean fireEvent) {
		ThreadPool.asyncExecute(new ThreadPool.AsyncRunnable() {
			@Override
			public Object run() throws Exception {
				return locate(fireEvent);
			}
		}, handler, msgWhat);
	}

	public static void asyncLocate(Handler handler, final int msgWhat) {
		asyncLocate(handler, msgWhat, true);
	}

	/**
	 * Builds the download URL from the map base URL, the app id and the URL-encoded building and
	 * floor ids. The cache file name uses the raw ids instead.
	 */
	public static SVG loadMap(final IndoorLocation loc) throws Exception {
		String buildingId = loc.getBuildingId(), floorId = loc.getFloorId();
		String url = String.format(Locale.ENGLISH, "%s/%d/%s/%s", Config.MapUrl, Config.AppId,
				URLEncoder.encode(buildingId, "UTF-8"), URLEncoder.encode(floorId, "UTF-8"));
		String filename = String.format("Maps/%s_%s.mm", buildingId, floorId);
		filename = FileUtil.qualifyFilename(filename, '$');
		SVG img = null;
		try {
			img = (SVG) FileCache.readFile(url, filename,
					new FileCache.InputStreamReader() {
						@Override
						public Object read(InputStream is) {
							return SVGParser.getSVGFromInputStream(is);
						}
					}, true, false);

			// apply attributes from primitive to area
			Floor f = DataService.getInstance().getFloor(buildingId, floorId);
			// Without floor data in DataService, the parsed map is returned as loaded.
			if (f != null) {
				HashMap<String, Primitive> primitives = f.primitivesByAreaId;
				Formatter sb = new Formatter();
				if (Config.DebugMode >= 20)
					sb.format("Load SVG with %d areas: ", img.getAreas().size());
				for (SVG.Area a : img.getAreas()) {
					// For each area whose ID has a primitive, the area receives the business id
					// and name and a logo path such as B1/F2/shop7.png. The primitive in turn
					// receives the area's bounds and path.
					if (primitives.containsKey(a.ID)) {
						try {
							Primitive pt = primitives.get(a.ID);
							a.bizId = pt.bizId;
							a.name = pt.name;
							a.logoFileName = String.format("%s/%s/%s.png",
									buildingId, floorId, pt.bizId);							
							pt.bounds = a.bounds();
							pt.path = a.path;
							// The type flows into whichever side lacks it: a primitive with no
							// type takes the area's, and otherwise the primitive's type overrides
							// the area's.
							if (StringUtil.isEmpty(pt.type))
								pt.type = a.type;
							else
								a.type = pt.type;
						} catch (Exception ex) {
							// A failure while merging any single area aborts the whole load, with
							// that area's id in the message.
							throw new Exception("Invalid Area in map: " + a.ID, ex);
						}
					}
					
					if (Config.DebugMode >= 20)
						sb.format("%s, %s, %s; ", a.ID, a.type, a.bizId);
				}
				if (Config.DebugMode >= 20)
					Log.v("LocationService", sb.toString());
			}
		} catch (Exception ex) {
			// The URL is logged and the exception is rethrown as is, so callers of asyncLoadMap
			// see it too.
			LogUtil.writeLog("Failed to load map - " + url);
			throw ex;
		}
		return img;
	}

	public static void asyncLoadMap(final IndoorLocation loc, Handler handler, int msgWhat) {
		ThreadPool.asyncExecute(new ThreadPool.AsyncRunnable() {
			@Override
			public Object run() throws Exception {
				return loadMap(loc);
			}
		}, handler, msgWhat);
	}

	static final class RequestHelper {
		public static String buildJsonRequest(List<ApInfo> infos)
				throws JSONException {
			JSONObject rootObj = new JSONObject();
			// The device MAC fills both the BSSID field and the device id field.
			String mac = WifiUtil.getMAC();
			rootObj.put("RequestBssid", mac);
			rootObj.put("RequestDeviceId", mac);
			rootObj.put("RequestUserId", AppContext.getInstance().getUserId());
			rootObj.put("ApplicationId", AppContext.getInstance()
					.getApplicationId());
			rootObj.put("OSModel", Build.MODEL);
			rootObj.put("HardwareModel", Build.DEVICE);
			// The key is sent only when the strength is positive; otherwise it is left out of the
			// request.
			if (Config.LocFilterStrength > 0)
				rootObj.put("FilterStrength", Config.LocFilterStrength);

			JSONArray bssArray = new JSONArray();
			for (ApInfo info : infos) {
				JSONObject tmpObj = new JSONObject();
				tmpObj.put("Bssid", info.getBssid());
				tmpObj.put("Ssid", info.getSsid());
				tmpObj.put("Rssi", info.getRssi());
				bssArray.put(tmpObj);
			}
			rootObj.put("BssList", bssArray);
			return rootObj.toString();
		}

		public static LocateResult parseJsonResult(String resultData)
				throws JSONException {
			JSONObject jsonObj = new JSONObject(resultData);
			LocateResult result = new LocateResult();

			// A missing StatusCode reads as 0, which is not OK, so no location is attached.
			int status = jsonObj.optInt("StatusCode");
			result.setStatusCode(status);
			// Only codes 100 to 199 get a location; any other code leaves getLocation() null.
			if (status >= LocateResult.OK && status < 200) {
				{
					IndoorLocation loc = new IndoorLocation();
					loc.setBuildingAlias(jsonObj.optString("BuildingAlias"));
					loc.setBuildingId(jsonObj.optString("BuildingId"));
					loc.setFloorId(jsonObj.optString("FloorId"));
					loc.setFloorAlias(jsonObj.optString("FloorAlias"));
					// optDouble yields NaN when X or Y is missing.
					loc.setX(jsonObj.optDouble("X"));
					loc.setY(jsonObj.optDouble("Y"));
					result.setLocation(loc);
				}
			}

			return result;
		}
	}

	/**
	 * Splits bssids on ';'. With more than three, up to three distinct entries are drawn at random.
	 * Each gets an RSSI of -40 minus 0..49, so -40 to -89. No SSID is set.
	 */
	public static LocateResult testSimLocate(String bssids) throws IOException,
			JSONException {
		Random r = new Random();
		String[] ar = bssids.split(";");
		List<ApInfo> infos = new ArrayList<ApInfo>(3);

		// Caps the simulated scan at three APs. With three or fewer entries, all of them are used
		// in order, duplicates included.
		int n = 3;
		String[] aps = ar;
		if (ar.length > n) {
			// Limits n to the number of distinct entries so the draw loop below can finish. For
			// example, "a;a;a;b" has length 4 but gives n = 2.
			n = Math.min(n, new HashSet<String>(Arrays.asList(ar)).size());
			aps = new String[n];
			int i = 0;
			while (i < n) {
				int k = r.nextInt(ar.length);
				// Redraws on a duplicate, so every chosen entry is distinct.
				if (Utils.indexOf(aps, ar[k]) < 0)
					aps[i++] = ar[k];
			}
		}

		for (String bssid : aps) {
			int rssi = -40 - (r.nextInt(50));
			ApInfo ai = new ApInfo();
			ai.setBssid(bssid);
			ai.setRssi(rssi);
			infos.add(ai);
		}
		// Fires located events, just as a real scan does.
		return innerLocate(infos, true);
	}
	
	public static void testAsyncSimLocate(final String bssids, Handler handler, int msgWhat) {
		ThreadPool.asyncExecute(new ThreadPool.AsyncRunnable() {
			@Override
			public Object run() throws Exception {
				return testSimLocate(bssids);
			}
		}, handler, msgWhat);
	}

	/**
	 * Returns the exception text instead of throwing, so the caller always gets a string.
	 */
	public static String testGetLocateRequestString() {
		String s;
		try
		{
			List<ApInfo> infos = WifiUtil.scanWifi();
			s = RequestHelper.buildJsonRequest(infos);
		} catch (Exception e) {
			s = e.toString();
		}
		return s;
	}
	
	public static String testGetLocateResponseString(String req) throws Exception {
		return HttpUtil.post(Config.LocSvcUrl, req);
	}
	
	public static void asyncGetLocateResponseString(final String req, Handler handler, int msgID) {
		ThreadPool.asyncExecute(new ThreadPool.AsyncRunnable() {
			@Override
			public Object run() throws Exception {
				return HttpUtil.post(Config.LocSvcUrl, req);
			}
		}, handler, msgID);		
	}
}
