/*
 * Smooths the last N position fixes into one. It drops the fix farthest from the origin and the
 * fix nearest to it, then weights the remaining fixes so that later ones count more. The result is
 * their weighted mean x,y, with floor, building and MAC taken from the last fix. N comes from the
 * manager's scan-count option, and the list must hold at least N fixes or get throws.
 */
package com.garvotro.api.filters;

import com.garvotro.api.GarvoTroManager;
import com.garvotro.api.entity.WPLocationEntity;

import java.util.LinkedList;

public class GarvoTroJiaQuanFilter implements GarvoTroFilter {

    @Override
    public WPLocationEntity onFilter(LinkedList<WPLocationEntity> locationList) {
        WPLocationEntity temp = new WPLocationEntity();
        // locWeightCount becomes 1 + 2 + … + (N − 2); for N = 5 that is 1 + 2 + 3 = 6 slots.
        int MAX_COUNTS = GarvoTroManager.getManager().getOptions().getScanMaxCount();
        WPLocationEntity locArr[] = new WPLocationEntity[MAX_COUNTS];
        WPLocationEntity locFilterArr[] = new WPLocationEntity[MAX_COUNTS - 2];
        int locWeightCount = 0;
        for (int i = 1; i <= MAX_COUNTS - 2; i++) {
            locWeightCount += i;
        }
        WPLocationEntity locWeightArr[] = new WPLocationEntity[locWeightCount];
        double max = 0;
        double min = 10000;
        int maxIndex = 0;
        int minIndex = 0;
        for (int i = 0; i < MAX_COUNTS; i++) {
            // 转换成数组
            locArr[i] = locationList.get(i);
            // Using >= and <= makes ties resolve to the latest index. min starts at 10000, so a
            // squared distance above that never becomes the minimum and minIndex then stays 0.
            if (locArr[i].getValue() >= max) {
                max = locArr[i].getValue();
                maxIndex = i;
            }
            if (locArr[i].getValue() <= min) {
                min = locArr[i].getValue();
                minIndex = i;
            }
        }
        // 去掉最大和最小
        if (maxIndex == minIndex)
            minIndex = (maxIndex == 0) ? 1 : 0;
        // If max and min landed on the same index, for example when every fix has the same squared
        // distance, minIndex was moved to 0 or 1 above. That way exactly two distinct fixes are
        // skipped here and count ends at N − 2.
        int count = 0;
        for (int i = 0; i < MAX_COUNTS; i++) {
            if ((i == maxIndex) || (i == minIndex)) {
            } else {
                locFilterArr[count] = locArr[i];
                count++;
            }
        }
        // The i-th kept fix is copied i + 1 times. With N = 5 and kept x values 1, 2 and 3, the
        // slots hold 1, 2, 2, 3, 3, 3, and the mean below is 14 / 6 ≈ 2.33.
        int m = 0;
        int k = 1;
        for (int i = 0; i < MAX_COUNTS - 2; i++) {
            for (int j = 0; j < k; j++) {
                locWeightArr[m] = locFilterArr[i];
                m++;
            }
            k++;
        }
        // 排序
        int l = locWeightArr.length;
        // Bubble sort ascending by cached squared distance over all weighted slots.
        for (int i = 0; i < l - 1; i++) {
            for (int j = 0; j < l - i - 1; j++) {
                if (locWeightArr[j].getValue() > locWeightArr[j + 1].getValue()) {
                    WPLocationEntity loc = locWeightArr[j];
                    locWeightArr[j] = locWeightArr[j + 1];
                    locWeightArr[j + 1] = loc;
                }
            }
        }
        // 取平均值
        int j = locWeightArr.length;
        // temp came from the no-arg constructor, so the sums start from 0,0 and its cached squared
        // distance stays 0.
        for (int i = 0; i < j; i++) {
            temp.x += locWeightArr[i].x;
            temp.y += locWeightArr[i].y;
        }
        temp.x = temp.x / j;
        temp.y = temp.y / j;
        // Floor, building and macAddress come from the newest reading.
        temp.floor = locArr[MAX_COUNTS - 1].floor;
        temp.build = locArr[MAX_COUNTS - 1].build;
        temp.macAddress = locArr[MAX_COUNTS - 1].macAddress;
        return temp;
    }

}
