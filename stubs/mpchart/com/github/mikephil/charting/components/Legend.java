// Stands in for MPAndroidChart's Legend (not served by any registry): only what DeviceChartFragment
// calls, written from its calls.
package com.github.mikephil.charting.components;

/**
 * The row of colour swatches and labels under the chart, one per data set.
 */
public class Legend {
    private boolean wordWrap;

    /** With wrapping, entries that do not fit go on the next line instead of past the edge. */
    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrap;
    }
}
