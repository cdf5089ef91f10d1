/*
 * Animates the top margin of a view from startMargin to endMargin during enter with a quartic
 * ease-out. The animator only stores the value. Each drawContent call writes it, rounded, into the
 * view's layout params. setTopMargin jumps straight to a margin by making start and end equal,
 * which also stops drawContent from touching the view.
 */
package com.htc.pitroad.result.widget.circleresult.element;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.htc.pitroad.widget.amazingui.interpolator.QuartOutInterpolator;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * This {@link com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator} contains a {@link android.view.View} to
 * animate its margin top.
 */
public class ViewMarginElement extends BaseTransitionAnimator {

    private float startMargin;
    private float endMargin;
    private float currentMargin;

    private View view;
    private long duration;

    /**
     * Create a new ViewMarginElement.
     *
     * @param duration The duration of translate animation.
     * @param view The {@link android.view.View} you desire to animate the margin top.
     * @param startMargin The start margin of {@link android.view.View} in pixel.
     * @param endMargin The end margin of {@link android.view.View} in pixel.
     */
    public ViewMarginElement(long duration, View view, float startMargin, float endMargin) {
        super();
        this.view = view;
        this.startMargin = startMargin;
        this.endMargin = endMargin;
        currentMargin = startMargin;
        this.duration = duration;
    }

    public void setTopMargin(int topMargin){
        endMargin = topMargin;
        startMargin = topMargin;
        currentMargin = topMargin;
        // The cast requires the view's layout params to be MarginLayoutParams; any other kind
        // throws ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        layoutParams.topMargin = Math.round(currentMargin);
        view.setLayoutParams(layoutParams);
    }

    @Override
    protected AnimatorSet createEnterAnimator() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(startMargin, endMargin);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new QuartOutInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                currentMargin = (float) valueAnimator.getAnimatedValue();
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
        // When start and end are equal there is nothing to animate, so the layout params are left
        // as they are. Otherwise they are rewritten on every call, including after the animation
        // has finished.
        if (view != null && startMargin != endMargin) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            layoutParams.topMargin = Math.round(currentMargin);
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void resetEnterState() {
        super.resetEnterState();
        // Only the drawn value is reset. After setTopMargin both ends equal the new margin, so a
        // replay keeps that margin.
        currentMargin = startMargin;
    }
}
