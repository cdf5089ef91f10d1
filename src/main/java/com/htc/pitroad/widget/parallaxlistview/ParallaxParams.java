/*
 * Holds three display settings with defaults: a flag that starts off, an offset factor of 0.5 and
 * a scale factor of 1.0. The setters store each value as given, with no range check.
 */
package com.htc.pitroad.widget.parallaxlistview;

public class ParallaxParams {
    private boolean enabled = false;
    private float offsetFactor = 0.5f;
    private float scaleFactor = 1.0f;
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public float getOffsetFactor() {
        return offsetFactor;
    }
    public void setOffsetFactor(float offsetFactor) {
        this.offsetFactor = offsetFactor;
    }
    public float getScaleFactor() {
        return scaleFactor;
    }
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }	
}
