// Stand-in for MPAndroidChart's limit line (com.github.mikephil.charting.components.LimitLine);
// MPAndroidChart is not served by Maven Central. It keeps the value it marks, its colour and its
// width; the stand-in chart draws it as a plain line across the chart.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {

    private final float limit;
    private int lineColor = Color.RED;
    private float lineWidth = 2f;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    /**
     * @param width in dp
     */
    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
