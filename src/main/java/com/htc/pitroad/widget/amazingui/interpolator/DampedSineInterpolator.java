/*
 * Decaying oscillation e^(−damping·t)·sin(frequency·t) that starts at 0 and is forced to exactly 0
 * at t = 1; with the defaults 5 and 15, t = 0.1 gives 0.607 × 0.997 ≈ 0.605.
 */
package com.htc.pitroad.widget.amazingui.interpolator;

import android.animation.TimeInterpolator;

public class DampedSineInterpolator implements TimeInterpolator {

    private float damping;
    private float frequency;

    public DampedSineInterpolator() {
        this(5.0f, 15.0f);
    }

    public DampedSineInterpolator(float damping, float frequency) {
        this.damping = damping;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float input) {
        return (input == 1) ? 0
                : (float)(Math.pow(Math.E, -damping * input) * Math.sin(frequency * input));
    }
}
