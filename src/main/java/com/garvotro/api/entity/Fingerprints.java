/*
 * Pairs a point id with a raw list of BssEntry objects and writes both into one JSON string.
 * toJson casts every list element to BssEntry, so the list must hold only that type. BssList is
 * written only when at least one entry was added, so an empty list yields just PointID.
 */
package com.garvotro.api.entity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fingerprints {

    public ArrayList BssList;
    public String PointID;

    public ArrayList getBssList() {
        return BssList;
    }

    public String getPointID() {
        return PointID;
    }

    public void setBssList(ArrayList bssList) {
        BssList = bssList;
    }

    public void setPointID(String pointID) {
        PointID = pointID;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("PointID", PointID);
            JSONArray bssList = new JSONArray();
            // A null BssList throws here, and the catch below then returns JSON that holds only
            // PointID.
            for (Iterator iterator = BssList.iterator(); iterator.hasNext(); ) {
                BssEntry bssEntry = (BssEntry) iterator.next();
                JSONObject json = bssEntry.toJsonObject();
                if (json != null) {
                    bssList.put(json);
                }
            }
            // check bss list
            if (bssList.length() > 0) {
                jsonObject.put("BssList", bssList);
            }
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }

}
