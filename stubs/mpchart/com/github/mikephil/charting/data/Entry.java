// Stands in for MPAndroidChart's Entry (com.github.mikephil.charting, not served by any registry):
// only what DeviceChartFragment calls, written from its calls.
package com.github.mikephil.charting.data;

/**
 * One point of a data set: a value at an x index (the position in the chart's x values).
 */
public class Entry {
    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
