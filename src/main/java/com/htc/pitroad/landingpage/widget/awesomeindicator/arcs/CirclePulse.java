/*
 * Draws a filled circle that grows and fades during the exit transition only; createEnterAnimator
 * returns null. createExitAnimator runs a radius animator and an alpha animator together, and
 * their listeners write the radius and alpha fields. drawContent paints the circle from those
 * fields while the status is Exit, and resetExitState puts both fields back to their start values
 * for the next run.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class CirclePulse extends BaseTransitionAnimator {
    private Paint paint;

    private float centerX, centerY;
    private float radiusStart, radiusEnd, radius;
    private int alphaStart, alphaEnd, alpha;
    private int color;

    public CirclePulse(float centerX, float centerY, float radiusStart, float radiusEnd, int color){

        this.centerX = centerX;
        this.centerY = centerY;
        this.radiusStart = radiusStart;
        this.radiusEnd = radiusEnd;
        this.radius = radiusStart;

        // Alpha uses the Paint range 0 to 255, so the pulse fades from fully opaque to 155, about
        // 61 percent.
        this.alphaStart = 255;
        this.alphaEnd = 155;
        this.alpha = alphaStart;
        this.color = color;

        setHideBeforeExit(true);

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
        ValueAnimator enterAnimatorA = ValueAnimator.ofFloat(radiusStart, radiusEnd);
        enterAnimatorA.setDuration(500);
        enterAnimatorA.setInterpolator(new ExpoOutInterpolator());
        enterAnimatorA.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                radius = (float) animation.getAnimatedValue();
            }
        });
        // No interpolator is set, so alpha follows ValueAnimator's default accelerate-decelerate
        // curve, which is symmetric: halfway through, alpha is 205. The radius follows the
        // expo-out interpolator instead.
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
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
        if (status== AmazingDirector.SceneStatus.Exit){
            // setAlpha replaces the alpha channel of the constructor's color on every frame, so
            // the color's own alpha never combines with the animated value.
            paint.setAlpha(alpha);
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

    @Override
    public void resetExitState() {
        super.resetExitState();
        radius = radiusStart;
        alpha = alphaStart;
    }
}
