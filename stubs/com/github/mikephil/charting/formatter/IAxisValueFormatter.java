// Stand-in for MPAndroidChart's axis label formatter
// (com.github.mikephil.charting.formatter.IAxisValueFormatter); MPAndroidChart is not served by
// Maven Central.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
