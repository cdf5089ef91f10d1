// Stand-in for MPAndroidChart's chart legend (com.github.mikephil.charting.components.Legend);
// MPAndroidChart is not served by Maven Central. It keeps only whether it is shown; the plain
// stand-in chart draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
