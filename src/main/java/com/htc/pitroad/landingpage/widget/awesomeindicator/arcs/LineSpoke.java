/*
 * Draws a short translucent line through a center point; it spins and lengthens on enter and
 * shrinks on exit. The enter set runs a rotation-and-length animator alongside an alpha animator.
 * The exit set animates only the half length, so rotation and alpha keep whatever resetExitState
 * or setEnterEnded assigned. drawContent ignores the status and draws whenever the half length is
 * positive, so the reset and ended hooks decide what shows between animations.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.interpolator.QuadOutInterpolator;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class LineSpoke extends BaseTransitionAnimator {
    private Paint paint;

    private float rotateStart, rotateEnd, rotate;
    private float halfWidthStart, halfWidthEnd, halfWidth, strokeWidth;
    private float centerX, centerY;
    private int alphaStart, alphaEnd, alpha;
    private int color;

    public LineSpoke(float lineWidth, float strokeWidth, int color, float centerX, float centerY){

        this.rotateStart = 90;
        this.rotateEnd = 180;
        this.rotate = rotateStart;

        this.alphaStart = 0;
        // Alpha 51 out of 255 is 20 percent opacity; drawContent applies it over the color's own
        // alpha.
        this.alphaEnd = 51;
        this.alpha = alphaStart;

        this.halfWidthStart = 0;
        this.halfWidthEnd = (float) Math.ceil(lineWidth / 2.0F);
        this.halfWidth = halfWidthStart;
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.centerX = centerX;
        this.centerY = centerY;

        setHideBeforeEnter(true);

        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
    }



    @Override
    protected AnimatorSet createEnterAnimator(){
        // The line is drawn horizontal and then rotated, so at 90 it appears vertical and turns
        // back to horizontal at 180 while it grows from a point.
        ValueAnimator enterAnimatorA = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("rotate", rotateStart, rotateEnd),
                PropertyValuesHolder.ofFloat("halfWidth", halfWidthStart, halfWidthEnd)
        );
        enterAnimatorA.setDuration(500);
        enterAnimatorA.setInterpolator(new QuadOutInterpolator());
        enterAnimatorA.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                rotate = (float) animation.getAnimatedValue("rotate");
                halfWidth = (float) animation.getAnimatedValue("halfWidth");
            }
        });
        // No interpolator is set, so alpha follows ValueAnimator's default curve while rotation
        // and length follow the quad-out interpolator.
        ValueAnimator enterAnimatorB = ValueAnimator.ofInt(alphaStart, alphaEnd);
        enterAnimatorB.setDuration(500);
        enterAnimatorB.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                alpha = (int)animation.getAnimatedValue();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(enterAnimatorA).with(enterAnimatorB);
        return animatorSet;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        ValueAnimator enterAnimatorA = ValueAnimator.ofFloat(halfWidthEnd, halfWidthStart);
        enterAnimatorA.setDuration(500);
        enterAnimatorA.setInterpolator(new ExpoOutInterpolator());
        enterAnimatorA.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                halfWidth = (float) animation.getAnimatedValue();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(enterAnimatorA);
        return animatorSet;
    }

    @Override
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
        if (halfWidth > 0){
            // save and restore keep the rotation around the center from affecting anything drawn
            // on this canvas afterwards.
            canvas.save();
            canvas.rotate(rotate, centerX, centerY);
            paint.setAlpha(alpha);
            canvas.drawLine(centerX - halfWidth, centerY, centerX + halfWidth, centerY, paint);
            canvas.restore();
        }
    }


    @Override
    public void resetEnterState() {
        super.resetEnterState();
        alpha = alphaStart;
        rotate = rotateStart;
        halfWidth = halfWidthStart;
    }

    @Override
    public void setEnterEnded() {
        // Jumps straight to the values the enter animators reach at their end.
        super.setEnterEnded();
        alpha = alphaEnd;
        rotate = rotateEnd;
        halfWidth = halfWidthEnd;
    }

    @Override
    public void resetExitState() {
        // Exit starts from the full line at 180 degrees with alpha 51, the enter end state,
        // because the exit animator changes only halfWidth.
        super.resetExitState();
        alpha = alphaEnd;
        rotate = rotateEnd;
        halfWidth = halfWidthEnd;
    }
}
