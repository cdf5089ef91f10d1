// Stand-in for MPAndroidChart's line chart (com.github.mikephil.charting.charts.LineChart);
// MPAndroidChart is not served by Maven Central. A plain View that keeps the chart data and its
// axes and draws each data set as a plain line (with its points, or the area below it filled,
// when the set asks for them), the axis lines, the x axis's grid lines and labels and the limit
// lines that are switched on, and the no-data text while there is nothing to draw. It does no touch
// handling: the scale and highlight switches are only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {

    private static final int AXIS_COLOR = Color.GRAY;
    private static final int GRID_COLOR = Color.LTGRAY;
    private static final int TEXT_COLOR = Color.DKGRAY;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private LineData data;
    private float minOffset = 15f;
    private boolean drawBorders = false;
    private boolean scaleYEnabled = true;
    private boolean highlightPerDragEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private String noDataText = "No chart data available.";

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(dp(10f));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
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

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * @param offset the space kept free around the drawing, in dp
     */
    public void setMinOffset(float offset) {
        minOffset = offset;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Data range over every point of every set; the axes' own limits take precedence.
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        int points = 0;
        if (data != null && data.getDataSets() != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (int i = 0; set != null && i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                    points++;
                }
            }
        }
        if (points == 0) {
            if (noDataText != null && !noDataText.isEmpty()) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        minY = axisLeft.resolveMinimum(minY);
        maxY = axisLeft.resolveMaximum(maxY);
        if (maxX <= minX) {
            maxX = minX + 1f;
        }
        if (maxY <= minY) {
            maxY = minY + 1f;
        }

        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        float labelSpace = xLabels ? textPaint.getTextSize() * 1.5f : 0f;
        boolean labelsOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float offset = dp(minOffset);
        float left = getPaddingLeft() + offset;
        float right = getWidth() - getPaddingRight() - offset;
        float top = getPaddingTop() + offset + (labelsOnTop ? labelSpace : 0f);
        float bottom = getHeight() - getPaddingBottom() - offset - (labelsOnTop ? 0f : labelSpace);
        if (right <= left || bottom <= top) {
            return;
        }
        float scaleX = (right - left) / (maxX - minX);
        float scaleY = (bottom - top) / (maxY - minY);

        drawXAxis(canvas, left, top, right, bottom, minX, maxX, scaleX, labelsOnTop);
        drawYAxis(canvas, axisLeft, left, top, bottom);
        drawYAxis(canvas, axisRight, right, top, bottom);
        if (drawBorders) {
            linePaint.setColor(AXIS_COLOR);
            linePaint.setStrokeWidth(dp(1f));
            canvas.drawRect(left, top, right, bottom, linePaint);
        }
        for (LimitLine limit : axisLeft.getLimitLines()) {
            float y = bottom - (limit.getLimit() - minY) * scaleY;
            linePaint.setColor(limit.getLineColor());
            linePaint.setStrokeWidth(dp(limit.getLineWidth()));
            canvas.drawLine(left, y, right, y, linePaint);
        }

        for (ILineDataSet set : data.getDataSets()) {
            if (set == null || set.getEntryCount() == 0) {
                continue;
            }
            path.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = left + (e.getX() - minX) * scaleX;
                float y = bottom - (e.getY() - minY) * scaleY;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path area = new Path(path);
                area.lineTo(left + (set.getEntryForIndex(set.getEntryCount() - 1).getX() - minX) * scaleX, bottom);
                area.lineTo(left + (set.getEntryForIndex(0).getX() - minX) * scaleX, bottom);
                area.close();
                fillPaint.setColor(set.getFillColor());
                fillPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(area, fillPaint);
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, linePaint);
            if (set.isDrawCirclesEnabled()) {
                fillPaint.setColor(set.getColor());
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    canvas.drawCircle(left + (e.getX() - minX) * scaleX,
                            bottom - (e.getY() - minY) * scaleY, dp(3f), fillPaint);
                }
            }
        }
    }

    private void drawXAxis(Canvas canvas, float left, float top, float right, float bottom,
                           float minX, float maxX, float scaleX, boolean onTop) {
        if (!xAxis.isEnabled()) {
            return;
        }
        float axisY = onTop ? top : bottom;
        float step = Math.max(xAxis.getGranularity(), (maxX - minX) / 6f);
        if (xAxis.isDrawGridLinesEnabled() || xAxis.isDrawLabelsEnabled()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            linePaint.setColor(GRID_COLOR);
            linePaint.setStrokeWidth(dp(0.5f));
            for (float value = minX; value <= maxX; value += step) {
                float x = left + (value - minX) * scaleX;
                if (xAxis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(x, top, x, bottom, linePaint);
                }
                if (xAxis.isDrawLabelsEnabled()) {
                    float y = onTop ? axisY - textPaint.getTextSize() * 0.5f
                            : axisY + textPaint.getTextSize() * 1.2f;
                    canvas.drawText(xAxis.getFormattedLabel(value), x, y, textPaint);
                }
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            linePaint.setColor(AXIS_COLOR);
            linePaint.setStrokeWidth(dp(1f));
            canvas.drawLine(left, axisY, right, axisY, linePaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, float top, float bottom) {
        if (axis.isEnabled() && axis.isDrawAxisLineEnabled()) {
            linePaint.setColor(AXIS_COLOR);
            linePaint.setStrokeWidth(dp(1f));
            canvas.drawLine(x, top, x, bottom, linePaint);
        }
    }
}
