/*
 * Shows a drawable that fades from alpha 100 to 255 while scaling from zero to its intrinsic size
 * over 920 ms. The animators only write alpha and scale. drawContent rebuilds the drawable's
 * bounds from them on each call, keeping it centered on x and letting it rise until its top edge
 * rests on y. resetEnterState restores the start values for a replay.
 */
package com.htc.pitroad.result.widget.circleresult.element;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * This {@link com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator} fade in a drawable and make it grow
 * from center.
 */
public class DrawableFadeElement extends BaseTransitionAnimator {
    private Drawable drawable;
    private Rect bounds;
    private float x;
    private float y;

    private int startAlpha;
    private int endAlpha;
    private int alpha;

    private float startScale;
    private float endScale;
    private float scale;

    /**
     * Create a new DrawableFadeElement.
     *
     * @param drawable The drawable you desire to do the transition.
     * @param x The X location the drawable will be placed at.
     * @param y The Y location the drawable will be placed at.
     */
    public DrawableFadeElement(Drawable drawable, float x, float y) {
        super();
        this.x = x;
        this.y = y;
        startAlpha = 100;
        endAlpha = 255;
        alpha = startAlpha;
        startScale = 0;
        endScale = 1;
        scale = startScale;
        this.drawable = drawable;

        setHideBeforeEnter(true);
    }

    @Override
    protected AnimatorSet createEnterAnimator() {

        ValueAnimator alphaAnimator = ValueAnimator.ofInt(startAlpha, endAlpha);
        alphaAnimator.setDuration(920);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                alpha = (Integer) valueAnimator.getAnimatedValue();
            }
        });

        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(startScale, endScale);
        scaleAnimator.setDuration(920);
        scaleAnimator.setInterpolator(new ExpoOutInterpolator());
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                scale = (float) valueAnimator.getAnimatedValue();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnimator).with(scaleAnimator);

        return animatorSet;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        return null;
    }

    @Override
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
        // A null drawable draws nothing, but the animators still run.
        if (drawable != null) {
            // The size is the intrinsic size times the current scale, truncated to whole pixels by
            // the int casts.
            bounds = new Rect(0, 0, (int) (drawable.getIntrinsicWidth() * scale),
                    (int) (drawable.getIntrinsicHeight() * scale));
            // Horizontally the box is centered on x. Vertically its top is y plus twice the
            // intrinsic height minus twice the scaled height, so a 40 px tall drawable has its top
            // at y + 80 at scale 0, at y + 40 at scale 0.5 and at y at scale 1.
            bounds.offset((int) (x - bounds.width() / 2.0F), (int) y + drawable.getIntrinsicHeight() * 2
                    - bounds.height() * 2);
            drawable.setBounds(bounds);
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
        }
    }

    @Override
    public void resetEnterState() {
        super.resetEnterState();
        alpha = startAlpha;
        scale = startScale;
    }
}
