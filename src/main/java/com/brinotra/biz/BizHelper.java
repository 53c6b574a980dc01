/*
 * Loads indoor map data for one fixed building from bundled asset files and keeps it in a
 * process-wide singleton. getBuildings builds and caches the building array on its first call.
 * getBuildingById, getBuildingFloorById and getDefaultIndoorLocation only search that cache, so
 * they find nothing until getBuildings has run. getBuilding reads up to six floor assets through
 * getBuildingFloor, which parses each file's primitives into per-floor lookup maps.
 * getBuildByIdFromWeb instead starts an asynchronous request whose result goes straight to the
 * caller's handler.
 */
package com.brinotra.biz;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.brinotra.config.Config;
import com.brinotra.locate.IndoorLocation;
import com.brinotra.util.StringUtil;
import com.brinotra.util.WebAPI;
import com.garvotro.api.impl.MyLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BizHelper
{

    HashMap cache = new HashMap();
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    static BizHelper instance;

    Building[] buildings = null;

    synchronized private void fetchBuilding(String buildId,
            JsonHttpResponseHandler responseHandler)
    {
        AsyncHttpClient client = new AsyncHttpClient();
        MyLogger.log("url=" + Config.MapBaseUrl + "buildings/" + buildId);
        // The lock only covers starting the asynchronous request; the response goes to the given
        // handler and is not stored here.
        client.get(WebAPI.resolve(Config.MapBaseUrl + "buildings/" + buildId), responseHandler);

    }
    
    public static BizHelper getInstance()
    {
    	return instance;
    }
    
    static
    {
    	instance = new BizHelper();
    }

    public void getBuildByIdFromWeb(String buildId,
            JsonHttpResponseHandler handler)
    {
        this.fetchBuilding(buildId, handler);
    }

    /**
     * The buildingId argument is unused. The result always has id "10", default floor "F1" and the
     * floors read from "bjaqh_f1.json" through "bjaqh_f6.json", leaving out any file that fails to
     * load.
     */
    synchronized public Building getBuilding(Context context, String buildingId)
    {

        Building building = new Building();
        try
        {
            building.buildingId = "10";
            building.buildingAlias = "示例广场";
            building.defaultFloorId = "F1";
            for (int i = 1; i <= 6; i++)
            {
                Floor floor = this
                        .getBuildingFloor(
                                context,
                                "bjaqh_f" + i
                                        + ".json");

                if (floor != null)
                {
                    // Floors are keyed by the id inside each file, so a repeated id keeps only the
                    // later floor.
                    building.floors.put(floor.floorId, floor);
                }
            }

        }
        catch (Exception e)
        {

        }
        return building;
    }

    public Building getBuildingById(String id)
    {
        if (buildings != null)
        {
            for (Building b : buildings)
            {
                if (b.buildingId.equals(id))
                {
                    return b;
                }
            }
        }
        return null;
    }

    synchronized public Floor getBuildingFloor(Context context, String floorFileName)
    {
        Floor floor = null;
        InputStream inputStream;
        try
        {
            inputStream = context.getAssets().open(floorFileName);

            String json = getStreamContent(inputStream);

            if (json != null)
            {
                floor = new Floor();

                JSONObject objJson = new JSONObject(json);

                // getJSONArray throws when "primitives" is missing; the catch then returns the
                // floor created above with null ids and empty maps.
                JSONArray arr = objJson.getJSONArray("primitives");
                floor.floorId = objJson.optString("floorId");
                floor.floorAlias = objJson.optString("floorAlias");

                if (arr != null && arr.length() > 0)
                {
                    for (int i = 0; i < arr.length(); i++)
                    {
                        JSONObject obj = arr.getJSONObject(i);
                        // Ids are trimmed, and only the first primitive per area id is kept; later
                        // duplicates are dropped from both maps.
                        String areaId = obj.optString("mapAreaId").trim();
                        if (!floor.primitivesByAreaId.containsKey(areaId))
                        {
                            Primitive primitive = new Primitive();
                            primitive.floor = floor;
                            primitive.mapAreaId = areaId;
                            primitive.bizId = obj.optString("bizId").trim();
                            primitive.name = obj.optString("name");
                            primitive.type = obj.optString("type").trim();

                            floor.primitivesByAreaId.put(primitive.mapAreaId,
                                    primitive);

                            // Primitives with an empty bizId are reachable by area only; for a
                            // repeated bizId the first one wins.
                            if (!StringUtil.isEmpty(primitive.bizId))
                            {

                                if (!floor.primitivesByBizId
                                        .containsKey(primitive.bizId))
                                {
                                    floor.primitivesByBizId.put(primitive.bizId,
                                            primitive);
                                }
                            }
                        }

                    }
                }
            }
            else
            {
                floor = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return floor;
    }

    public Floor getBuildingFloorById(String floorId)
    {
    	Floor floor = null;
        if (buildings != null)
        {
            for (Building b : buildings)
            {
            	// Each building overwrites the result, so the answer comes from the last building
            	// searched. With the single building getBuildings creates, this is a plain lookup.
            	if(b.floors!=null)
            	{
            		floor = b.floors.get(floorId);
            	}
            }
            return floor;
        }
        return floor;
    }

    synchronized public Building[] getBuildings(Context context)
    {
        if (buildings != null)
        {
            return buildings;
        }

        try
        {
            ArrayList<Building> builds = new ArrayList<Building>();
            builds.add(getBuilding(context, null));
            this.buildings = builds
                    .toArray(new Building[builds.size()]);
            return this.buildings;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public IndoorLocation getDefaultIndoorLocation(String buildingId,
            String floorId)
    {

        // Needs getBuildings to have run and buildingId to match, since the alias is read from the
        // lookup result. The floor fields are filled only when floorId is found.
        IndoorLocation defaultLoc = new IndoorLocation();

        Building building = getBuildingById(buildingId);
        defaultLoc.setBuildingId(buildingId);
        defaultLoc.setBuildingAlias(building.buildingAlias);

        Floor floor = getBuildingFloorById(floorId);
        if (floor != null)
        {
            defaultLoc.setFloorId(floor.floorId);
            defaultLoc.setFloorAlias(floor.floorAlias);
        }

        return defaultLoc;
    }

    public String getStreamContent(InputStream input)
    {
        String ret = null;
        try
        {
            byte[] buffer = null;

            if (input != null)
            {
                // Sizes the buffer from available() and reads once before decoding as UTF-8; any
                // exception, including one from a null stream, yields null.
                buffer = new byte[input.available()];

                input.read(buffer);
            }

            input.close();
            ret = new String(buffer, "UTF-8");
        }
        catch (Exception e)
        {
            ret = null;
        }

        return ret;
    }
}
