// Stands in for MPAndroidChart's XAxisValueFormatter (not served by any registry), as
// DeviceChartFragment implements it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.utils.ViewPortHandler;

public interface XAxisValueFormatter {
    /**
     * @param original the x value as given to LineData
     * @param index    its x index
     */
    String getXValue(String original, int index, ViewPortHandler viewPortHandler);
}
