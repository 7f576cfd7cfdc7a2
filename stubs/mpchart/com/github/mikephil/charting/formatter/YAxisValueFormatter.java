// Stands in for MPAndroidChart's YAxisValueFormatter (not served by any registry), as
// DeviceChartFragment implements it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {
    String getFormattedValue(float value, YAxis yAxis);
}
