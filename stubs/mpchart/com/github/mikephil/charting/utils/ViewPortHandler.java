// Stands in for MPAndroidChart's ViewPortHandler (not served by any registry): only the zoom that
// DeviceChartFragment's x formatter reads.
package com.github.mikephil.charting.utils;

/**
 * The chart's horizontal zoom. This replacement always shows the whole range, so it is 1.
 */
public class ViewPortHandler {
    public float getScaleX() {
        return 1f;
    }
}
