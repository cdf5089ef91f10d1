package com.htc.pitroad.power.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.c.a_2;
import com.github.mikephil.charting.c.h;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.d.d;
import com.htc.pitroad.util.LogUtil;

public class PowerChart extends LineChart {

    public PowerChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        getXAxis().a(h.a_2.BOTTOM);

        setMinOffset(0);
        setDrawBorders(false);
        getDescription().d(false);
        getLegend().d(false);

        // Both Y axes get identical calls and values, so they stay alike.
        getAxisLeft().b(-1f);
        getAxisLeft().c(101f);
        getAxisLeft().a(false);
        getAxisLeft().c(false);
        getAxisLeft().b(false);

        getAxisRight().b(-1f);
        getAxisRight().c(101f);
        getAxisRight().a(false);
        getAxisRight().c(false);
        getAxisRight().b(false);

        getXAxis().a(false);
        getXAxis().c(false);
        getXAxis().b(false);

        getXAxis().a(1f);
        setScaleYEnabled(false);
        setHighlightPerDragEnabled(false);
        setHighlightPerTapEnabled(false);
        setNoDataText("");
    }

    public void setXAxisLabel(final String[] labels) {
        // A null or empty array leaves the earlier formatter in place.
        if (labels == null || labels.length == 0) {
            LogUtil.logDebug("[Pw]PowerChart", "Illegal arguments");
            return;
        }

        // The formatter keeps a reference to the caller's array, so later edits to it show up. The
        // value is truncated, so 2.7 reads labels[2], and a value outside 0..length-1 throws.
        d labelFormatter = new d() {
            @Override
            public String a(float value, a_2 axis) {
                return labels[(int) value];
            }
        };
        getXAxis().a(labelFormatter);
    }
}
