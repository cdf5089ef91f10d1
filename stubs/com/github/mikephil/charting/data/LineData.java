// Stand-in for MPAndroidChart's chart data (com.github.mikephil.charting.data.LineData); MPAndroidChart
// is not served by Maven Central. It holds the caller's list of data sets itself, not a copy, so
// that sets the caller adds to or drops from that list show at the chart's next drawing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {

    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
