/*
 * Describes a surveyed reference point with bean accessors: an id, a 3D coordinate, a floor, a
 * building and a location code. toJson writes it as a JSON string. Some keys differ in case from
 * the field names (PointID, X, Y, Z, Floor), and PointID is the same key that Fingerprints uses
 * for its id.
 */
package com.garvotro.api.entity;

import org.json.JSONObject;

public class Fingerpoints {

    public String Building;
    public int floor;
    public String locationCode;
    public String PointId;
    public double x;
    public double y;
    public double z;

    public String getBuilding() {
        return Building;
    }

    public int getFloor() {
        return floor;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public String getPointId() {
        return PointId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setBuilding(String building) {
        Building = building;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public void setPointId(String pointId) {
        PointId = pointId;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    /**
     * If a put throws, the keys added so far are still serialised and returned. org.json rejects
     * NaN or infinite doubles, so a non-finite x, y or z stops the output after that key.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("PointID", PointId);
            jsonObject.put("X", x);
            jsonObject.put("Y", y);
            jsonObject.put("Z", z);
            jsonObject.put("Floor", floor);
            jsonObject.put("Building", Building);
            jsonObject.put("LocationCode", locationCode);
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }

}
