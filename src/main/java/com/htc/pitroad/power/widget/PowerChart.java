/*
 * Sets up a LineChart as a bare plot: no grid lines, axis lines, axis labels, borders, legend,
 * description or no-data text, and neither y-axis scaling nor highlighting on tap or drag.
 * startDelayedDraw reveals the chart from left to right by animating a clip width that onDraw
 * applies before the chart draws itself. setXAxisLabel maps whole-number x values to given
 * strings.
 */
package com.htc.pitroad.power.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.htc.pitroad.util.LogUtil;

public class PowerChart extends LineChart {

    /**
     * The part of the chart's width that is drawn, from the left; 1 draws all of it.
     */
    private float drawnFraction = 1f;

    public PowerChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        setMinOffset(0);
        setDrawBorders(false);
        getDescription().setEnabled(false);
        getLegend().setEnabled(false);

        // The -1 to 101 range places values of 0 and 100 one unit inside the plot edges; both
        // y-axes use the same range.
        getAxisLeft().setAxisMinimum(-1f);
        getAxisLeft().setAxisMaximum(101f);
        getAxisLeft().setDrawGridLines(false);
        getAxisLeft().setDrawLabels(false);
        getAxisLeft().setDrawAxisLine(false);

        getAxisRight().setAxisMinimum(-1f);
        getAxisRight().setAxisMaximum(101f);
        getAxisRight().setDrawGridLines(false);
        getAxisRight().setDrawLabels(false);
        getAxisRight().setDrawAxisLine(false);

        getXAxis().setDrawGridLines(false);
        getXAxis().setDrawLabels(false);
        getXAxis().setDrawAxisLine(false);

        // A granularity of 1 keeps x-axis steps on whole numbers, matching the integer index used
        // by the label formatter.
        getXAxis().setGranularity(1f);
        setScaleYEnabled(false);
        setHighlightPerDragEnabled(false);
        setHighlightPerTapEnabled(false);
        setNoDataText("");
    }

    /**
     * Draws the chart from left to right over the given time, starting with nothing drawn.
     */
    public void startDelayedDraw(int durationMs) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // On each animation frame the drawn fraction moves toward 1 and a redraw is
                // requested.
                drawnFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // Starting at 0 and invalidating before start hides the chart at once, before the first
        // animation frame arrives.
        drawnFraction = 0f;
        invalidate();
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Example: a width of 400 and a fraction of 0.25 clip drawing to x from 0 to 100. save and
        // restore keep the clip from reaching later drawing on this canvas.
        canvas.clipRect(0f, 0f, getWidth() * drawnFraction, getHeight());
        super.onDraw(canvas);
        canvas.restore();
    }

    public void setXAxisLabel(final String[] labels) {
        // A null or empty array is logged and ignored, leaving any earlier formatter in place.
        if (labels == null || labels.length == 0) {
            LogUtil.logDebug("[Pw]PowerChart", "Illegal arguments");
            return;
        }

        IAxisValueFormatter labelFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float value is truncated to an index, so every x value that is formatted
                // must lie from 0 to labels.length - 1.
                return labels[(int) value];
            }
        };
        getXAxis().setValueFormatter(labelFormatter);
    }
}
