/*
 * Plays a three-layer pulse during the exit transition, with all layers started together: a filled
 * disc built from two pie wedges, and two rings of stroked arcs at different insets. Each layer
 * pairs an A arc and a B arc that start 180 degrees apart. One ValueAnimator per layer drives its
 * sweep and both start angles, so a single interpolated fraction moves all three values. Update
 * listeners write the current-value fields, and drawContent reads them while the status is Exit.
 * There is no enter animation.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class FilledArcPulse extends BaseTransitionAnimator {
    private Paint paint;

    private RectF fillBounds;
    private RectF ringBoundsA;
    private RectF ringBoundsB;
    private int color;
    private float ringWidthA;
    private float ringWidthB;

    private float angleStart;
    private float angleEnd;
    private float angle;

    private float rotateAStart;
    private float rotateAEnd;
    private float rotateA;

    private float rotateBStart;
    private float rotateBEnd;
    private float rotateB;

    private float angle2Start;
    private float angle2Mid;
    private float angle2End;
    private float angle2;

    private float rotateA2Start;
    private float rotateA2Mid;
    private float rotateA2End;
    private float rotateA2;

    private float rotateB2Start;
    private float rotateB2Mid;
    private float rotateB2End;
    private float rotateB2;

    private float angle3Start;
    private float angle3Mid;
    private float angle3End;
    private float angle3;

    private float rotateA3Start;
    private float rotateA3Mid;
    private float rotateA3End;
    private float rotateA3;

    private float rotateB3Start;
    private float rotateB3Mid;
    private float rotateB3End;
    private float rotateB3;

    public FilledArcPulse(RectF bounds, int color, float widthA, float widthB, float ofsA, float ofsB) {
        this.color = color;

        this.ringWidthA = widthA;
        this.ringWidthB = widthB;
        this.fillBounds = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
        // Each ring rectangle is inset by the ring's width and pushed back out by its offset. For
        // example, bounds 0,0,100,100 with widthA 10 and ofsA 4 put ring A on 6,6,94,94.
        // fillBounds is built from the coordinates, so later changes to the caller's rectangle do
        // not move the disc.
        this.ringBoundsA = new RectF(bounds.left + ringWidthA - ofsA, bounds.top + ringWidthA - ofsA, bounds.right - ringWidthA + ofsA, bounds.bottom - ringWidthA + ofsA);
        this.ringBoundsB =    new RectF(bounds.left + ringWidthB - ofsB, bounds.top + ringWidthB - ofsB, bounds.right - ringWidthB + ofsB, bounds.bottom - ringWidthB + ofsB);

        // As the fill grows, rotateA plus angle stays 0 and rotateB plus angle stays 180. Wedge A
        // therefore grows counterclockwise from three o'clock and wedge B from nine o'clock, until
        // at 180 they meet as a full disc.
        this.angleStart = 0;
        this.angleEnd = 180;
        this.angle = angleStart;

        this.rotateAStart = 0;
        this.rotateAEnd = -180;
        this.rotateA = rotateAStart;

        this.rotateBStart = 180;
        this.rotateBEnd = 0;
        this.rotateB = rotateBStart;

        // Three keyframes split each ring's animation at its midpoint. In the first half a ring
        // grows like the fill. In the second half the start angle holds while the sweep falls to
        // 0, so each arc retracts toward its start. Ring A peaks at 180 degrees; ring B peaks at
        // 150, so its B arc retracts toward 30.
        this.angle2Start = 0;
        this.angle2Mid = 180;
        this.angle2End = 0;
        this.angle2 = angle2Start;

        this.rotateA2Start = 0;
        this.rotateA2Mid = -180;
        this.rotateA2End = -180;
        this.rotateA2 = rotateA2Start;

        this.rotateB2Start = 180;
        this.rotateB2Mid = 0;
        this.rotateB2End = 0;
        this.rotateB2 = rotateB2Start;

        this.angle3Start = 0;
        this.angle3Mid = 150;
        this.angle3End = 0;
        this.angle3 = angle3Start;

        this.rotateA3Start = 0;
        this.rotateA3Mid = -150;
        this.rotateA3End = -150;
        this.rotateA3 = rotateA3Start;

        this.rotateB3Start = 180;
        this.rotateB3Mid = 30;
        this.rotateB3End = 30;
        this.rotateB3 = rotateB3Start;

        setHideBeforeExit(true);
        setHideAfterExit(true);

        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected AnimatorSet createEnterAnimator(){
        return null;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        // Names such as "angle" are only lookup keys for getAnimatedValue. Each animator owns its
        // own holders, so reusing the same names across the three animators causes no clash.
        ValueAnimator mUpdateAnimatorA = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("angle", angleStart, angleEnd),
                PropertyValuesHolder.ofFloat("rotateA", rotateAStart, rotateAEnd),
                PropertyValuesHolder.ofFloat("rotateB", rotateBStart, rotateBEnd)
        );
        mUpdateAnimatorA.setDuration(800);
        mUpdateAnimatorA.setInterpolator(new ExpoOutInterpolator());
        mUpdateAnimatorA.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue("angle");
                rotateA = (float) animation.getAnimatedValue("rotateA");
                rotateB = (float) animation.getAnimatedValue("rotateB");

            }
        });

        ValueAnimator mUpdateAnimatorB = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("angle", angle2Start, angle2Mid, angle2End),
                PropertyValuesHolder.ofFloat("rotateA", rotateA2Start, rotateA2Mid, rotateA2End),
                PropertyValuesHolder.ofFloat("rotateB", rotateB2Start, rotateB2Mid, rotateB2End)
        );
        mUpdateAnimatorB.setDuration(1000);
        mUpdateAnimatorB.setInterpolator(new ExpoOutInterpolator());
        mUpdateAnimatorB.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                angle2 = (float) animation.getAnimatedValue("angle");
                rotateA2 = (float) animation.getAnimatedValue("rotateA");
                rotateB2 = (float) animation.getAnimatedValue("rotateB");
            }
        });

        ValueAnimator mUpdateAnimatorC = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("angle", angle3Start, angle3Mid, angle3End),
                PropertyValuesHolder.ofFloat("rotateA", rotateA3Start, rotateA3Mid, rotateA3End),
                PropertyValuesHolder.ofFloat("rotateB", rotateB3Start, rotateB3Mid, rotateB3End)
        );
        mUpdateAnimatorC.setDuration(800);
        mUpdateAnimatorC.setInterpolator(new ExpoOutInterpolator());
        mUpdateAnimatorC.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                angle3 = (float) animation.getAnimatedValue("angle");
                rotateA3 = (float) animation.getAnimatedValue("rotateA");
                rotateB3 = (float) animation.getAnimatedValue("rotateB");
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        // Both calls anchor on mUpdateAnimatorA, so all three animators start at once. With
        // durations of 800, 1000 and 800 ms, the set ends when ring A finishes at 1000 ms.
        animatorSet.play(mUpdateAnimatorA).with(mUpdateAnimatorB);
        animatorSet.play(mUpdateAnimatorA).with(mUpdateAnimatorC);
        return animatorSet;
    }




    @Override
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
        if (status== AmazingDirector.SceneStatus.Exit){
            // draw fill arc
            if(angle > 0){
                // All layers share one Paint, so the style, and for the rings the stroke width,
                // are set again before each layer; otherwise a layer would inherit the previous
                // layer's settings. useCenter true turns each fill arc into a pie wedge.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawArc(fillBounds, rotateA, angle, true, paint);
                canvas.drawArc(fillBounds, rotateB, angle, true, paint);
            }

            if(angle2 > 0){
                // draw arc
                paint.setStrokeWidth(ringWidthA);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(ringBoundsA, rotateA2, angle2, false, paint);
                canvas.drawArc(ringBoundsA, rotateB2, angle2, false, paint);
            }

            if(angle3 > 0){
                // draw arc
                paint.setStrokeWidth(ringWidthB);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(ringBoundsB, rotateA3, angle3, false, paint);
                canvas.drawArc(ringBoundsB, rotateB3, angle3, false, paint);
            }
        }
    }
}
