package com.htc.pitroad.result.widget.circleresult.element;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.view.View;

import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * This {@link com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator} contains a {@link android.view.View}
 * to animate its translation in the Y-axis.
 */
public class ViewTranslateElement extends BaseTransitionAnimator {

    private float startY;
    private float endY;
    private float currentY;

    private View view;
    private long duration;

    /**
     * Create a new ViewTranslateElement.
     *
     * @param duration The duration of translate animation.
     * @param view The {@link android.view.View} you desire to do the animation.
     * @param startY The starting translate position (in pixel) of Y-axis.
     * @param endY The ending translate position (in pixel) of Y-axis.
     */
    public ViewTranslateElement(long duration, View view, float startY, float endY) {
        super();
        this.view = view;
        this.startY = startY;
        this.endY = endY;
        currentY = startY;
        this.duration = duration;
    }

    @Override
    protected AnimatorSet createEnterAnimator() {
        // The animator only stores currentY; the view is moved in drawContent.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(startY, endY);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new ExpoOutInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                currentY = (float) valueAnimator.getAnimatedValue();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(valueAnimator);

        return animatorSet;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        return null;
    }

    @Override
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
        // Skipped when start equals end, so a translation set elsewhere is left untouched. The
        // value is an offset from the view's layout position.
        if (view != null && startY != endY) {
            view.setTranslationY(currentY);
        }
    }

    @Override
    public void resetEnterState() {
        super.resetEnterState();
        // Back to the start position, which reaches the view on the next draw.
        currentY = startY;
    }
}
