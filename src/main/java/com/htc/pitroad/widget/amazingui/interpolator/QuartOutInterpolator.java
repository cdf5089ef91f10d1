/*
 * Quartic ease-out 1 − (t − 1)^4: input 0.5 gives 0.9375.
 */
package com.htc.pitroad.widget.amazingui.interpolator;

import android.animation.TimeInterpolator;

public class QuartOutInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        return 1 - (--input) * input * input * input;
    }
}
