/*
 * Back ease-out: 0 at input 0, 1 at input 1, overshooting in between, about 1.047 at input 0.8.
 */
package com.htc.pitroad.widget.amazingui.interpolator;

import android.view.animation.Interpolator;

public class BackOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return 1 + (2.70158f * (--input) * input * input) + (1.70158f * input * input);
    }
}
