// Stand-in for HTC common controls' CubicBezierInterpolator: the timing curve of a cubic Bezier
// from (0,0) to (1,1) with control points (x1,y1) and (x2,y2), as in CSS cubic-bezier().
package com.htc.lib1.cc.widget.reminder.drag;

import android.view.animation.Interpolator;

public class CubicBezierInterpolator implements Interpolator {

    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;

    public CubicBezierInterpolator(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    private static float bezier(float t, float p1, float p2) {
        float u = 1f - t;
        return 3f * u * u * t * p1 + 3f * u * t * t * p2 + t * t * t;
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0f) {
            return 0f;
        }
        if (input >= 1f) {
            return 1f;
        }
        // x(t) rises from 0 to 1 for control x values in [0,1], so t is found by bisection.
        float low = 0f;
        float high = 1f;
        float t = input;
        for (int i = 0; i < 32; i++) {
            t = (low + high) / 2f;
            float x = bezier(t, x1, x2);
            if (Math.abs(x - input) < 1e-5f) {
                break;
            }
            if (x < input) {
                low = t;
            } else {
                high = t;
            }
        }
        return bezier(t, y1, y2);
    }
}
