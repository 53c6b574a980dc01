/*
 * Holds one building's identity and its floors keyed by floor id. parseJson fills it from a JSON
 * object and lets each Floor parse its own entry.
 */
package com.brinotra.biz;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Building
{
    public String buildingId;
    public String buildingAlias;
    public HashMap<String, Floor> floors = new HashMap<String, Floor>();
    public String defaultFloorId;

    public void parseJson(JSONObject json)
    {
        buildingId = json.optString("buildId");
        buildingAlias = json.optString("buildAlias");

        JSONArray arr = json.optJSONArray("floorList");
        if (arr != null)
        {
            int len = arr.length();
            for (int i = 0; i < len; i++)
            {
                JSONObject obj = arr.optJSONObject(i);
                Floor floor = new Floor();
                floor.parserJson(obj);
                // Floor ids are built from floorNum, so entries sharing a number keep only the
                // first.
                if (!floors.containsKey(floor.floorId))
                {
                    floors.put(floor.floorId, floor);
                }
            }
        }
    }

}
