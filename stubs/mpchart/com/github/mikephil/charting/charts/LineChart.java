// Stands in for MPAndroidChart's LineChart (com.github.mikephil.charting, not served by any
// registry): only what DeviceChartFragment calls, written from its calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * A view that draws each data set of its LineData as a line in the set's colour, over x slots
 * spread across the width and values scaled on the set's axis. Axis labels come from the
 * formatters set on the axes, and a legend under the chart names each set.
 */
public class LineChart extends View {
    /**
     * The y range is used exactly as found, split into five evenly spaced labels; MPAndroidChart's
     * YAxis instead defaults to six labels and adds spacing above and below the data range.
     */
    private static final int Y_LABEL_COUNT = 5;
    private static final int GRID_COLOR = Color.rgb(224, 224, 224);
    private static final int BACKGROUND_COLOR = Color.rgb(240, 240, 240);
    private static final int TEXT_COLOR = Color.DKGRAY;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LineData data;
    private String description;
    private boolean drawGridBackground = true;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** Drops the data; the chart then shows that there is none. */
    public void clear() {
        data = null;
        invalidate();
    }

    /** A text written in the lower right corner; null writes none. */
    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    /**
     * This chart extends a plain View and handles no touches. MPAndroidChart's LineChart is a
     * ViewGroup that supports dragging, zooming and highlighting by touch; this one only draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float text = paint.getTextSize();
        float pad = text / 2;
        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TEXT_COLOR);
        if (data == null || data.getDataSets().isEmpty()) {
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", width / 2f, height / 2f, paint);
            return;
        }
        List<ILineDataSet> sets = data.getDataSets();

        // Legend lines, counted first because they take room from the bottom.
        int legendLines = 1;
        float x = pad;
        for (ILineDataSet set : sets) {
            float w = legendEntryWidth(set, text, pad);
            if (legend.isWordWrapEnabled() && x > pad && x + w > width) {
                legendLines++;
                x = pad;
            }
            x += w;
        }
        float legendTop = height - legendLines * (text + pad) - pad;
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float bottom = legendTop - pad - (xBottom ? text + pad : 0);
        float top = pad + text / 2 + (xBottom ? 0 : text + pad);

        float[] leftRange = range(axisLeft, YAxis.AxisDependency.LEFT);
        float[] rightRange = range(axisRight, YAxis.AxisDependency.RIGHT);
        float leftWidth = labelWidth(axisLeft, leftRange);
        float rightWidth = axisRight.isEnabled() ? labelWidth(axisRight, rightRange) : 0;
        float left = pad + leftWidth + pad;
        float right = width - pad - (axisRight.isEnabled() ? rightWidth + pad : 0);
        if (right <= left || bottom <= top)
            return;

        if (drawGridBackground) {
            paint.setColor(BACKGROUND_COLOR);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // Y labels and horizontal grid lines.
        for (int k = 0; k < Y_LABEL_COUNT; k++) {
            float y = bottom - (bottom - top) * k / (Y_LABEL_COUNT - 1);
            paint.setColor(GRID_COLOR);
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(TEXT_COLOR);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(axisLeft.getFormattedLabel(valueAt(leftRange, k)), left - pad, y + text / 3, paint);
            if (axisRight.isEnabled()) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getFormattedLabel(valueAt(rightRange, k)), right + pad, y + text / 3, paint);
            }
        }

        // X labels for every step-th slot, as many as fit side by side.
        int count = data.getXCount();
        List<String> xVals = data.getXVals();
        if (!xVals.isEmpty()) {
            float labelWidth = paint.measureText(xLabel(0)) + text;
            int step = Math.max(1, (int) Math.ceil(count * labelWidth / (right - left)));
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < xVals.size(); i += step) {
                float xi = slotX(i, count, left, right);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(GRID_COLOR);
                    canvas.drawLine(xi, top, xi, bottom, paint);
                }
                paint.setColor(TEXT_COLOR);
                float labelX = Math.max(labelWidth / 2, Math.min(width - labelWidth / 2, xi));
                canvas.drawText(xLabel(i), labelX, xBottom ? bottom + pad + text : top - pad, paint);
            }
        }

        // One line per set, in its colour.
        float density = getResources().getDisplayMetrics().density;
        for (ILineDataSet set : sets) {
            boolean onRight = set.getAxisDependency() == YAxis.AxisDependency.RIGHT;
            float[] r = onRight ? rightRange : leftRange;
            YAxis axis = onRight ? axisRight : axisLeft;
            // Each set is drawn as straight segments through its points. The library can also draw
            // cubic curves, filled areas under a line and animations, none of which this stub
            // offers.
            Path path = new Path();
            paint.setColor(set.getColor());
            for (Entry e : set.getEntries()) {
                float px = slotX(e.getXIndex(), count, left, right);
                float py = bottom - (bottom - top) * (e.getVal() - r[0]) / (r[1] - r[0]);
                if (path.isEmpty())
                    path.moveTo(px, py);
                else
                    path.lineTo(px, py);
                paint.setStyle(Paint.Style.FILL);
                if (set.isDrawCirclesEnabled())
                    canvas.drawCircle(px, py, 2 * density, paint);
                if (set.isDrawValuesEnabled()) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(axis.getFormattedLabel(e.getVal()), px, py - pad, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * density);
            canvas.drawPath(path, paint);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
        }

        if (description != null) {
            paint.setColor(TEXT_COLOR);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, right, bottom - pad, paint);
        }

        // Legend: a swatch in the set's colour, then its label.
        paint.setTextAlign(Paint.Align.LEFT);
        x = pad;
        float y = legendTop + pad;
        for (ILineDataSet set : sets) {
            float w = legendEntryWidth(set, text, pad);
            if (legend.isWordWrapEnabled() && x > pad && x + w > width) {
                x = pad;
                y += text + pad;
            }
            paint.setColor(set.getColor());
            canvas.drawRect(x, y, x + text, y + text, paint);
            paint.setColor(TEXT_COLOR);
            canvas.drawText(set.getLabel() != null ? set.getLabel() : "", x + text + pad, y + text - text / 6, paint);
            x += w;
        }
    }

    private float legendEntryWidth(ILineDataSet set, float text, float pad) {
        return text + pad + paint.measureText(set.getLabel() != null ? set.getLabel() : "") + 2 * pad;
    }

    /** The label of x slot i: the x value through the axis formatter, if one is set. */
    private String xLabel(int i) {
        String original = data.getXVals().get(i);
        return xAxis.getValueFormatter() != null ? xAxis.getValueFormatter().getXValue(original, i, viewPortHandler) : original;
    }

    private static float slotX(int index, int count, float left, float right) {
        return count > 1 ? left + (right - left) * index / (count - 1) : (left + right) / 2;
    }

    private static float valueAt(float[] range, int k) {
        return range[0] + (range[1] - range[0]) * k / (Y_LABEL_COUNT - 1);
    }

    private float labelWidth(YAxis axis, float[] range) {
        float w = 0;
        for (int k = 0; k < Y_LABEL_COUNT; k++)
            w = Math.max(w, paint.measureText(axis.getFormattedLabel(valueAt(range, k))));
        return w;
    }

    /** The axis's fixed minimum and maximum where set, else those of the sets scaled on it. */
    private float[] range(YAxis axis, YAxis.AxisDependency dependency) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets())
            if (set.getAxisDependency() == dependency)
                for (Entry e : set.getEntries()) {
                    min = Math.min(min, e.getVal());
                    max = Math.max(max, e.getVal());
                }
        if (axis.getAxisMinValue() != null)
            min = axis.getAxisMinValue();
        if (axis.getAxisMaxValue() != null)
            max = axis.getAxisMaxValue();
        if (min > max) {
            min = 0;
            max = 1;
        }
        if (max == min)
            max = min + 1;
        return new float[]{min, max};
    }
}
