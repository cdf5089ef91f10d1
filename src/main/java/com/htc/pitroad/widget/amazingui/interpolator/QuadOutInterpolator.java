/*
 * Quadratic ease-out t(2 − t): input 0.5 gives 0.75.
 */
package com.htc.pitroad.widget.amazingui.interpolator;

import android.animation.TimeInterpolator;

public class QuadOutInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        return input * (2 - input);
    }
}
