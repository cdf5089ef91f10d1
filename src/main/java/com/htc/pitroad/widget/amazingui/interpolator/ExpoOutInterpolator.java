/*
 * Exponential ease-out 1 − 2^(−10t): t = 0.1 gives 0.5, and t = 1 is forced to exactly 1 instead
 * of about 0.999.
 */
package com.htc.pitroad.widget.amazingui.interpolator;

import android.view.animation.Interpolator;

public class ExpoOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return (input == 1) ? 1 : (float) (-Math.pow(2, -10 * input) + 1);
    }
}
