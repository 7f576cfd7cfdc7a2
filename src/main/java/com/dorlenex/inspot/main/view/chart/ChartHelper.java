/*
 * Converts data type lists to and from ordinal int arrays so they fit into intent extras and saved
 * bundles.
 */
package com.dorlenex.inspot.main.view.chart;

import com.dorlenex.veles.version.home.pdc.StatisticsDataType;

import java.util.ArrayList;
import java.util.List;

public class ChartHelper {
    private ChartHelper(){}

    public static int[] dataTypeToArray(final List<StatisticsDataType> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i).ordinal();
        }
        return array;
    }

    /**
     * Each int indexes values(), so it must be an ordinal such as dataTypeToArray writes; order
     * and duplicates are kept.
     */
    public static List<StatisticsDataType> arrayToDataType(final int[] array) {
        StatisticsDataType[] values = StatisticsDataType.values();
        List<StatisticsDataType> list = new ArrayList<>(array.length);
        for (int i : array) {
            list.add(values[i]);
        }
        return list;
    }
}
