/*
 * Quadratic ease-in t²: input 0.5 gives 0.25.
 */
package com.htc.pitroad.widget.amazingui.interpolator;

import android.animation.TimeInterpolator;

public class QuadInInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        return input * input;
    }
}
