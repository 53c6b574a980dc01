/*
 * Plain data for one building; DataService.getBuilding fills floors, keyed by floorId.
 */
package com.brarebex.biz;

import java.util.HashMap;

public class Building {
    public String buildingId;
    public String buildingAlias;
    public String defaultFloorId;

    // key = floorId
    public HashMap<String, Floor> floors = new HashMap<String, Floor>();
}
