/*
 * Methods the chart activity calls to push a new date range or data type list into its hosted
 * chart.
 */
package com.dorlenex.inspot.main.view.chart;

import com.dorlenex.veles.version.home.pdc.StatisticsDataType;

import java.util.Calendar;
import java.util.List;

public interface ChartFragment {
    void setDate(final Calendar from, final Calendar to, boolean onChartActivity);

    void setDataType(final List<StatisticsDataType> dataType, boolean onChartActivity);
}
