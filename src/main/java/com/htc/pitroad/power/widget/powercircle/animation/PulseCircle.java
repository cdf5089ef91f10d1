/*
 * Draws a filled, anti-aliased circle whose radius is driven by two animators. The enter animator
 * grows the radius from startRadius to maxRadius over 1000 ms, and the exit animator moves it from
 * maxRadius to endRadius over 700 ms. Both update listeners write the shared currentRadius field,
 * and drawContent reads it on each draw. The reset methods put that field back at the first value
 * of the matching phase.
 */
package com.htc.pitroad.power.widget.powercircle.animation;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class PulseCircle extends BaseTransitionAnimator {

    private float startRadius;
    private float maxRadius;
    private float endRadius;

    private Paint paint;
    /**
     * The only size value drawContent reads. The constructor, both animator listeners and the
     * reset methods write it, so it holds whatever value was set last.
     */
    private float currentRadius;
    private int color;

    private float centerX;
    private float centerY;

    public PulseCircle(int color, float initialCenterX, float initialCenterY, float startRadius, float maxRadius, float endRadius) {
        this.color = color;
        this.startRadius = startRadius;
        this.maxRadius = maxRadius;
        this.endRadius = endRadius;
        // Matches the first value of the enter animator, so a draw before the enter phase starts
        // uses the same size the animation begins with.
        this.currentRadius = this.startRadius;
        this.centerX = initialCenterX;
        this.centerY = initialCenterY;
        initPaint();

        this.setHideBeforeEnter(true);
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected AnimatorSet createEnterAnimator() {
        // With startRadius 10 and maxRadius 80, the radius climbs from 10 to 80 over 1000 ms,
        // eased by ExpoOutInterpolator.
        final ValueAnimator enterAnimator = ValueAnimator.ofFloat(startRadius, maxRadius);
        enterAnimator.setDuration(1000);
        enterAnimator.setInterpolator(new ExpoOutInterpolator());
        enterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat animators hand back boxed Float values, hence the cast. Nothing is drawn
                // here; the new radius only shows when drawContent next runs.
                currentRadius = (Float) animation.getAnimatedValue();
            }
        });
        AnimatorSet enterAnimatorSet = new AnimatorSet();
        enterAnimatorSet.play(enterAnimator);

        return enterAnimatorSet;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        // Exit starts from maxRadius rather than from currentRadius. With maxRadius 80 and
        // endRadius 0, the circle shrinks from 80 to nothing in 700 ms.
        final ValueAnimator exitAnimator = ValueAnimator.ofFloat(maxRadius, endRadius);
        exitAnimator.setDuration(700);
        exitAnimator.setInterpolator(new ExpoOutInterpolator());
        exitAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentRadius = (Float) animation.getAnimatedValue();
            }
        });
        AnimatorSet enterAnimatorSet = new AnimatorSet();
        enterAnimatorSet.play(exitAnimator);

        return enterAnimatorSet;
    }

    @Override
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus sceneStatus) {
        canvas.drawCircle(centerX, centerY, currentRadius, paint);
    }

    @Override
    public void resetEnterState() {
        super.resetEnterState();
        currentRadius = startRadius;
    }

    @Override
    public void resetExitState() {
        super.resetExitState();
        // The exit animator begins at maxRadius, so this reset makes the value before exit agree
        // with its first frame.
        currentRadius = maxRadius;
    }
}
