package com.htc.pitroad.power.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.l;

import java.util.List;

/**
 * Line data set with fixed setup; the given color is passed to two of the calls below.
 */
public class PowerLineDataSet extends l {

    public PowerLineDataSet(List<Entry> yVals, String label, int color) {
        super(yVals, label);

        b(color);
        b(2f);
        b(false);
        a(false);
        f(color);
        c(false);
        g(255);
    }
}
