// Stands in for MPAndroidChart's LineData (not served by any registry): only what
// DeviceChartFragment calls, written from its calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The x values (labels, one per x index) and the data sets of a line chart. The x values may be
 * null, and a set may hold more entries than there are x values: the chart then leaves those
 * indices without a label.
 */
public class LineData {
    private final List<String> xVals;
    private final List<ILineDataSet> dataSets;

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSets = dataSets != null ? dataSets : new ArrayList<ILineDataSet>();
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * Number of x slots: the x values or the longest set, whichever is more.
     */
    public int getXCount() {
        int count = xVals.size();
        for (ILineDataSet set : dataSets)
            count = Math.max(count, set.getEntries().size());
        return count;
    }
}
