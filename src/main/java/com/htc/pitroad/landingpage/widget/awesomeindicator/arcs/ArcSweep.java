/*
 * Draws two stroked arcs on one oval during the enter transition: they start as a full ring split
 * into halves, then shrink and spin away to nothing. Outside the Enter status nothing is drawn,
 * and there is no exit animation. createEnterAnimator chains three ValueAnimators whose listeners
 * write the shared sweepA, sweepB, rotateA and rotateB fields, and drawContent reads those fields
 * on every frame. resetEnterState returns the fields to the start keyframes, so a replay begins
 * from the full ring.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.htc.pitroad.widget.amazingui.interpolator.QuartOutInterpolator;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class ArcSweep extends BaseTransitionAnimator {
    private Paint paint;

    private float angleAStart;
    private float rotateAStart;
    private float rotateBStart;

    private float angleAMid;
    private float rotateAMid;
    private float rotateBMid;

    private float angleAEnd;
    private float rotateAEnd;
    private float rotateBEnd;

    private RectF bounds;
    private int color;
    private float strokeWidth;
    private float sweepA, sweepB, rotateA, rotateB;

    /**
     * Angles are in degrees, as Canvas.drawArc uses them: 0 points to three o'clock and positive
     * values turn clockwise. At the start, arc A runs 180 degrees from -90 (twelve o'clock) and
     * arc B runs 180 degrees from 90 (six o'clock), so together they close a full ring.
     */
    public ArcSweep(RectF bounds, float strokeWidth, int color){
        this.angleAStart = 180;
        this.angleAMid = 80;
        this.angleAEnd = 0;

        this.rotateAStart = -90;
        this.rotateAMid = -10;
        this.rotateAEnd = 180;

        this.rotateBStart = 90;
        this.rotateBMid = 170;
        this.rotateBEnd = 360;

        // Insets the caller's rectangle by strokeWidth on every side, so the centered stroke keeps
        // its outer edge half a stroke inside the given bounds. For example, bounds 0,0,100,100
        // with stroke 4 give the oval 4,4,96,96.
        this.bounds = new RectF(bounds.left + strokeWidth, bounds.top + strokeWidth, bounds.right - strokeWidth, bounds.bottom - strokeWidth);
        this.strokeWidth = strokeWidth;
        this.color = color;

        setHideBeforeEnter(true);
        setHideAfterEnter(true);

        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
    }
    @Override
    protected AnimatorSet createEnterAnimator() {
        // The property names are only keys for getAnimatedValue; this ValueAnimator has no target,
        // so each name must match the key its listener reads.
        ValueAnimator enterAnimatorA = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("mCurrentAngleA", angleAStart, angleAMid ),
                PropertyValuesHolder.ofFloat("mCurrentRotateA", rotateAStart, rotateAMid ),
                PropertyValuesHolder.ofFloat("mCurrentRotateB", rotateBStart, rotateBMid )
        );
        enterAnimatorA.setDuration(300);
        enterAnimatorA.setInterpolator(new QuartOutInterpolator());
        enterAnimatorA.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                sweepA = (float) animation.getAnimatedValue("mCurrentAngleA");
                // In this first phase arc B copies arc A's sweep, so both arcs shrink from 180 to
                // 80 in step while each rotates 80 degrees.
                sweepB = sweepA;
                rotateA = (float) animation.getAnimatedValue("mCurrentRotateA");
                rotateB = (float) animation.getAnimatedValue("mCurrentRotateB");
            }
        });

        ValueAnimator enterAnimatorB = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("mCurrentAngleA", angleAMid, angleAEnd ),
                PropertyValuesHolder.ofFloat("mCurrentRotateA", rotateAMid, rotateAEnd )
        );
        enterAnimatorB.setDuration(460);
        enterAnimatorB.setInterpolator(new QuartOutInterpolator());
        enterAnimatorB.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                sweepA = (float) animation.getAnimatedValue("mCurrentAngleA");
                rotateA = (float) animation.getAnimatedValue("mCurrentRotateA");
            }
        });

        // Second phase for arc B alone, reusing the A sweep keyframes: the sweep drops from 80 to
        // 0 while the start angle moves from 170 to 360.
        ValueAnimator enterAnimatorC = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("mCurrentAngleB", angleAMid, angleAEnd ),
                PropertyValuesHolder.ofFloat("mCurrentRotateB", rotateBMid, rotateBEnd )
        );
        enterAnimatorC.setDuration(400);
        enterAnimatorC.setStartDelay(300);
        enterAnimatorC.setInterpolator(new QuartOutInterpolator());
        enterAnimatorC.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                sweepB = (float) animation.getAnimatedValue("mCurrentAngleB");
                rotateB = (float) animation.getAnimatedValue("mCurrentRotateB");
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        // Timeline in milliseconds: A runs from 0 to 300. B starts when A ends and runs from 300
        // to 760. C starts with A, but its 300 ms delay makes it run from 300 to 700, so the arcs
        // finish their second phases side by side.
        animatorSet.play(enterAnimatorA).before(enterAnimatorB);
        animatorSet.play(enterAnimatorA).with(enterAnimatorC);
        return animatorSet;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        return null;
    }

    @Override
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
        // The constructor leaves the four animated fields at 0, so until resetEnterState or an
        // update runs, both arcs have no sweep.
        if (status== AmazingDirector.SceneStatus.Enter){
            canvas.drawArc(bounds, rotateA, sweepA, false, paint);
            canvas.drawArc(bounds, rotateB, sweepB, false, paint);
        }
    }

    @Override
    public void resetEnterState() {
        super.resetEnterState();
        // Both sweeps restart from angleAStart (180) because the first phase drives them together.
        sweepA = angleAStart;
        sweepB = angleAStart;
        rotateA = rotateAStart;
        rotateB = rotateBStart;
    }
}
