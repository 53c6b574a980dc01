/*
 * Merges the last N fixes by sorting them by squared distance from the origin, discarding the
 * nearest and the farthest, and averaging x and y of the remaining N − 2. Only x and y are set on
 * the result; floor, build and macAddress keep their defaults.
 */
package com.garvotro.api.filters;

import com.garvotro.api.GarvoTroManager;
import com.garvotro.api.entity.WPLocationEntity;

import java.util.LinkedList;

public class GarvoTroMedianAverageFilter implements GarvoTroFilter {

    @Override
    public WPLocationEntity onFilter(LinkedList<WPLocationEntity> locationList) {
        WPLocationEntity locTemp = new WPLocationEntity();
        int MAX_COUNTS = GarvoTroManager.getManager().getOptions().getScanMaxCount();
        WPLocationEntity locArr[] = new WPLocationEntity[MAX_COUNTS];
        for (int i = 0; i < MAX_COUNTS; i++) {
            locArr[i] = locationList.get(i);
        }
        // 排序
        int n = locArr.length;
        for (int i = 0; i < n - 1; i++) {
            for (int j = 0; j < n - i - 1; j++) {
                if (locArr[j].getValue() > locArr[j + 1].getValue()) {
                    WPLocationEntity loc = locArr[j];
                    locArr[j] = locArr[j + 1];
                    locArr[j + 1] = loc;
                }
            }
        }
        // 取平均值
        for (int i = 1; i < MAX_COUNTS - 1; i++) {
            locTemp.x += locArr[i].x;
            locTemp.y += locArr[i].y;
        }
        locTemp.x = locTemp.x / (MAX_COUNTS - 2);
        locTemp.y = locTemp.y / (MAX_COUNTS - 2);
        return locTemp;
    }

}
