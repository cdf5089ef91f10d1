// Stand-in for MPAndroidChart's x axis (com.github.mikephil.charting.components.XAxis); MPAndroidChart
// is not served by Maven Central. It keeps whether it lies along the top or the bottom.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
