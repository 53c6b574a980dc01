/*
 * Merges the last N fixes by plainly averaging x and y over all N, and chooses a floor by vote.
 * The most frequent floor wins only when it appears in at least N/2 + 2 fixes; otherwise the floor
 * of the last fix is used. Building and MAC come from the last fix in both cases. N comes from the
 * manager's scan-count option, and the list must hold at least N fixes.
 */
package com.garvotro.api.filters;

import com.garvotro.api.GarvoTroManager;
import com.garvotro.api.entity.WPLocationEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class GarvoTroMaxFilter implements GarvoTroFilter {

    @Override
    public WPLocationEntity onFilter(LinkedList<WPLocationEntity> locationList) {
        WPLocationEntity locTemp = new WPLocationEntity();
        HashMap<String, Integer> floorMap = new HashMap<String, Integer>();
        int MAX_COUNTS = GarvoTroManager.getManager().getOptions().getScanMaxCount();
        WPLocationEntity locArr[] = new WPLocationEntity[MAX_COUNTS];
        for (int i = 0; i < MAX_COUNTS; i++) {
            locArr[i] = locationList.get(i);
            // Floors are counted under their string form, so floor 3 is counted under "3", and the
            // winner is parsed back with parseInt.
            String temp = locArr[i].floor + "";
            if (!floorMap.containsKey(temp)) {
                floorMap.put(temp, 1);
            } else {
                int count = floorMap.get(temp) + 1;
                floorMap.put(temp, count);
            }
        }
        // 求均值
        for (int i = 0; i < MAX_COUNTS; i++) {
            WPLocationEntity loc = locArr[i];
            if (loc != null) {
                locTemp.x += loc.x;
                locTemp.y += loc.y;
            }
        }
        locTemp.x = locTemp.x / MAX_COUNTS;
        locTemp.y = locTemp.y / MAX_COUNTS;
        // 楼层统计
        String floor = null;
        int maxFloor = 0;
        Set<String> floorkeySet = floorMap.keySet();
        for (Iterator<String> it = floorkeySet.iterator(); it.hasNext(); ) {
            String key = it.next();
            int value = floorMap.get(key);
            // Because of >=, a later key wins a tie. Which of two equally frequent floors is kept
            // therefore depends on HashMap iteration order.
            if (value >= maxFloor) {
                maxFloor = value;
                floor = key;
            }
        }
        // Integer division sets the threshold: N = 10 needs 5 + 2 = 7 votes, and N = 5 needs 2 + 2
        // = 4.
        if (maxFloor >= ((MAX_COUNTS / 2) + 2)) {
            locTemp.floor = Integer.parseInt(floor);
            locTemp.build = locArr[MAX_COUNTS - 1].build;
            locTemp.macAddress = locArr[MAX_COUNTS - 1].macAddress;
        } else {
            locTemp.floor = locArr[MAX_COUNTS - 1].floor;
            locTemp.build = locArr[MAX_COUNTS - 1].build;
            locTemp.macAddress = locArr[MAX_COUNTS - 1].macAddress;
        }
        return locTemp;
    }

}
