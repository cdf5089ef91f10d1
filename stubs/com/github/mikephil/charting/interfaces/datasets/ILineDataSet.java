// Stand-in for MPAndroidChart's line data set interface
// (com.github.mikephil.charting.interfaces.datasets.ILineDataSet); MPAndroidChart is not served by
// Maven Central. It is what the stand-in chart reads to draw one line.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    float getLineWidth();

    boolean isDrawCirclesEnabled();

    boolean isDrawFilledEnabled();

    int getFillColor();

    int getFillAlpha();
}
