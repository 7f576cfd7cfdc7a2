// Stands in for MPAndroidChart's YAxis (not served by any registry): only what DeviceChartFragment
// calls, written from its calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/**
 * A value axis. Its range is the data's unless a fixed minimum or maximum was set.
 */
public class YAxis {
    /** The axis a data set is scaled against. */
    public enum AxisDependency { LEFT, RIGHT }

    private boolean enabled = true;
    private Float axisMinValue;
    private Float axisMaxValue;
    private YAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    /** The fixed minimum, or null for the data's. */
    public Float getAxisMinValue() {
        return axisMinValue;
    }

    /** The fixed maximum, or null for the data's. */
    public Float getAxisMaxValue() {
        return axisMaxValue;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The label of a value: the formatter's text, or the plain number without one. */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }
}
