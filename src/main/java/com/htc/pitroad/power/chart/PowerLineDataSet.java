/*
 * A LineDataSet with the chart's shared style: the given color, line width 2, and no point
 * circles, value labels or area fill.
 */
package com.htc.pitroad.power.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class PowerLineDataSet extends LineDataSet {

    public PowerLineDataSet(List<Entry> yVals, String label, int color) {
        super(yVals, label);

        setColor(color);
        setLineWidth(2f);
        setDrawCircles(false);
        setDrawValues(false);
        setFillColor(color);
        setDrawFilled(false);
        setFillAlpha(255);
    }
}
