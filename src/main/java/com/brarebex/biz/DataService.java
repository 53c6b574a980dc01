/*
 * Loads building, floor and primitive data as JSON from a service rooted at Config.DataSvcUrl and
 * keeps it in memory. getBuildings fetches the list once, getBuilding fetches one building with
 * its floors, and getFloor fetches a floor's primitives on first use. Objects are shared: a
 * building from the list is reused when its details load, so every holder sees the same instance.
 * The three loaders are synchronized on the singleton, and failures are logged and not marked as
 * loaded, so the next call retries.
 */
package com.brarebex.biz;

import com.brarebex.Config;
import com.brarebex.util.HttpUtil;
import com.brarebex.util.LogUtil;
import com.brarebex.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataService {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    static DataService inst = new DataService();

    public static DataService getInstance() {
        return inst;
    }


    /**
     * Result of the first successful getBuildings; null before that, including after a failed
     * request.
     */
    Building[] mAllBuildings = null;

    /**
     * Buildings whose details loaded, keyed by buildingId; getBuildings does not add to it.
     */
    HashMap<String, Building> buildings = new HashMap<String, Building>();

    /**
     * Null ids pick the URL depth: with AppId 7, (null, null) gives DataSvcUrl/7, and ("B1", "F2")
     * gives DataSvcUrl/7/B1/F2. Locale.ENGLISH keeps the digits ASCII.
     */
    String getUrl(String buildingId, String floorId) {
        if (buildingId == null) {
            return String.format(Locale.ENGLISH, "%s/%d",
                    Config.DataSvcUrl, Config.AppId);
        }

        if (floorId == null) {
            return String.format(Locale.ENGLISH, "%s/%d/%s",
                    Config.DataSvcUrl, Config.AppId, buildingId);
        }

        return String.format(Locale.ENGLISH, "%s/%d/%s/%s",
                Config.DataSvcUrl, Config.AppId, buildingId, floorId);
    }

    /**
     * Returns the cached array after the first success. On any failure it returns null and caches
     * nothing. An entry that lacks buildingId or buildingAlias makes getString throw, which fails
     * the whole list.
     */
    public synchronized Building[] getBuildings() {
        if (mAllBuildings != null)
            return mAllBuildings;

        // request building buildingId alias
        String url = getUrl(null, null);
        try {
            ArrayList<Building> list = new ArrayList<Building>();

            String strResp = HttpUtil.get(url);
            JSONArray jaBuildings = new JSONArray(strResp);
            int n = jaBuildings.length();

            for (int i = 0; i < n; ++i) {
                JSONObject joBuilding = jaBuildings.getJSONObject(i);

                String buildingId = joBuilding.getString("buildingId");
                Building b;

                // Reuses a building whose details are already loaded, so its floors stay attached.
                if (buildings.containsKey(buildingId)) {
                    b = buildings.get(buildingId);
                } else {
                    b = new Building();
                    b.buildingId = buildingId;
                    b.buildingAlias = joBuilding.getString("buildingAlias");
                }

                list.add(b);
            }

            Building[] arr = new Building[n];
            mAllBuildings = list.toArray(arr);
            return mAllBuildings;
        } catch (Exception ex) {
            LogUtil.writeLog("Failed to get buildings - " + url, ex);
            return null;
        }
    }

    /**
     * Linear scan of the cached list. It returns null when the list was never loaded or has no
     * match, and it is called only from getBuilding, under the lock.
     */
    Building findInAllBuildings(String buildingId) {
        if (mAllBuildings != null) {
            for (Building b : mAllBuildings) {
                if (StringUtil.equals(b.buildingId, buildingId)) {
                    return b;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the cached building or loads it. A failed request, or a response without a floors
     * array, returns null and caches nothing.
     */
    public synchronized Building getBuilding(String buildingId) {
        if (buildings.containsKey(buildingId)) {
            return buildings.get(buildingId);
        } else {
            String url = getUrl(buildingId, null);
            try {
                String strResp = HttpUtil.get(url);
                JSONObject jsonObj = new JSONObject(strResp);

                Building b = findInAllBuildings(buildingId);
                if (b == null) {
                    b = new Building();
                    b.buildingId = buildingId;
                    b.buildingAlias = jsonObj.getString("buildingAlias");
                }

                JSONArray jaFloors = jsonObj.getJSONArray("floors");

                if (jaFloors != null && jaFloors.length() > 0) {
                    for (int i = 0; i < jaFloors.length(); i++) {
                        JSONObject joFloor = jaFloors.getJSONObject(i);

                        Floor f = new Floor();
                        f.building = b;
                        f.floorId = joFloor.optString("floorId");
                        f.floorUid = joFloor.optString("floorUid");
                        f.floorAlias = joFloor.optString("floorAlias");

                        // Only the presence of the Default key counts, not its value; when several
                        // floors carry it, the last one wins.
                        if (joFloor.has("Default"))
                            b.defaultFloorId = f.floorId;

                        b.floors.put(f.floorId, f);
                    }
                }

                buildings.put(buildingId, b);

                return b;
            } catch (Exception ex) {
                LogUtil.writeLog("Failed to get building - " + url, ex);
                return null;
            }
        }
    }


    /**
     * Returns null when the building cannot load or lacks this floorId. The nested getBuilding
     * call is fine because Java monitors are reentrant.
     */
    public synchronized Floor getFloor(String buildingId, String floorId) {
        Building b = getBuilding(buildingId);

        if (b != null && b.floors.containsKey(floorId)) {
            Floor f = b.floors.get(floorId);
            // Set only after a complete parse, so a floor whose load failed is fetched again.
            if (f.ready)
                return f;

            String url = getUrl(buildingId, floorId);
            try {
                String strResp = HttpUtil.get(url);
                JSONObject jsonObj = new JSONObject(strResp);

                JSONArray jaPrims = jsonObj.getJSONArray("primitives");

                if (jaPrims != null && jaPrims.length() > 0) {
                    for (int i = 0; i < jaPrims.length(); i++) {
                        JSONObject joPrim = jaPrims.getJSONObject(i);

                        String areaId = joPrim.optString("mapAreaId").trim();

                        // The first primitive with a given mapAreaId wins, which also keeps a
                        // retry after a partial load from adding it twice. A missing mapAreaId
                        // reads as an empty string, so only one such primitive is kept.
                        if (f.primitivesByAreaId.containsKey(areaId)) {
                            // skip duplicate mapAreaId
                            continue;
                        }

                        Primitive p = new Primitive();
                        p.floor = f;
                        p.mapAreaId = areaId;
                        p.bizId = joPrim.optString("bizId").trim();
                        p.name = joPrim.optString("name");
                        p.type = joPrim.optString("type").trim();

                        f.primitivesByAreaId.put(p.mapAreaId, p);

                        // Empty bizIds are not indexed, and the first primitive with a given bizId
                        // keeps the slot.
                        if (!StringUtil.isEmpty(p.bizId) && !f.primitivesByBizId.containsKey(p.bizId))
                            f.primitivesByBizId.put(p.bizId, p);
                    }
                }

                f.ready = true;
                return f;
            } catch (Exception ex) {
                LogUtil.writeLog("Failed to get floor - " + url, ex);
                // On failure the floor is still returned, with ready false and any primitives
                // parsed before the error left in place.
                return f;
            }
        }

        return null;
    }

    /**
     * Null when the building cannot load or none of its floors carried Default.
     */
    public String getDefaultFloor(String buildingId) {
        Building b = getBuilding(buildingId);
        return b == null ? null : b.defaultFloorId;
    }
}
