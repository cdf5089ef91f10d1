// Stand-in for MPAndroidChart's y axis (com.github.mikephil.charting.components.YAxis); MPAndroidChart
// is not served by Maven Central.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
