/*
 * Describes one floor: its ids, its name, its outline bounds, and two maps to its primitives, one
 * keyed by business id and one by map area id. parserJson fills all of these from one JSON entry
 * and hands each business item to Primitive.paraseJson.
 */
package com.brinotra.biz;

import android.graphics.RectF;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Floor
{
    public String floorId;
    public String fid;
    public String svg;
    public String floorUid;
    public String floorAlias;
    public Building building;
    public boolean ready = false;
    public HashMap<String, Primitive> primitivesByBizId = new HashMap<String, Primitive>();
    public HashMap<String, Primitive> primitivesByAreaId = new HashMap<String, Primitive>();

    public RectF bounds;

    public void parserJson(JSONObject obj)
    {
        this.fid = obj.optString("floorId");
        // The map key is "F" plus the floor number, so floorNum 2 gives "F2" and a missing
        // floorNum gives "F0"; the raw "floorId" string is kept in fid.
        this.floorId = "F" + obj.optInt("floorNum");
        this.floorUid = obj.optString("floorName");
        this.floorAlias = obj.optString("floorAlias");
        this.svg = obj.optString("svg");
        this.bounds = new RectF();

        JSONObject tempObj = obj.optJSONObject("dimension");
        if (tempObj != null)
        {
            this.bounds.left = (float) tempObj.optDouble("offsetx");
            this.bounds.top = (float) tempObj.optDouble("offsety");

            // Length extends along x and width along y: offsetx 10 with length 100 gives left 10
            // and right 110.
            this.bounds.right = this.bounds.left
                    + (float) tempObj.optDouble("length");
            this.bounds.bottom = this.bounds.top
                    + (float) tempObj.optDouble("width");
        }

        JSONArray arr = obj.optJSONArray("bizList");

        if (arr != null)
        {
            int len = arr.length();
            for (int i = 0; i < len; i++)
            {
                JSONObject pObj = arr.optJSONObject(i);
                Primitive primitive = new Primitive();
                primitive.paraseJson(pObj);

                // The first primitive wins in each map independently, so one item may hold an area
                // id while another holds its bizId.
                if (!primitivesByBizId.containsKey(primitive.bizId))
                {
                    primitivesByBizId.put(primitive.bizId, primitive);
                }

                if (!primitivesByAreaId.containsKey(primitive.mapAreaId))
                {
                    primitivesByAreaId.put(primitive.mapAreaId, primitive);
                }
            }
        }
    }
}
