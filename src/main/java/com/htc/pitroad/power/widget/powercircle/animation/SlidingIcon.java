package com.htc.pitroad.power.widget.powercircle.animation;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * SlidingIcon is an animated component that draws a given {@code Drawable} onto a canvas,
 * scaling it up from its bottom center.
 */
public class SlidingIcon extends BaseTransitionAnimator {

    /** A drawable that represents the bitmap or icon to display. */
    private Drawable icon;

    /** The position of the center of the icon. */
    private float centerX;
    private float top;

    /** The bounds to draw this icon in. */
    private Rect drawBounds;
    /** The minimum bounds for this icon. Does not scale, but contains default information. */
    private Rect iconBounds;

    /** The current icon scale. */
    private float scale;
    /** The start icon scale. */
    private float startScale;
    /** The end icon scale. */
    private float endScale;

    /**
     * Creates a new SlidingIcon.
     *
     * @param icon The drawable to render and animate.
     * @param centerX The X position of the icon's center.
     * @param top The top position of the icon.
     */
    public SlidingIcon(Drawable icon, float centerX, float top) {

        this.centerX = centerX;
        this.top = top;

        // Set the icon parameters.
        this.startScale = 0;
        this.endScale = 1;
        // At scale 0 the draw bounds are 0x0, so nothing shows before the first enter frame.
        this.scale = startScale;

        // Keep track of what icon to display.
        this.icon = icon;

        // Compute and save the default icon bounds.
        this.iconBounds = new Rect(0, 0, this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight());
        // This is the full-size box: intrinsic size, centered on centerX, top at top. icon must be
        // non-null here, because its size is read at construction.
        this.iconBounds.offset((int) (this.centerX - this.iconBounds.width() / 2f), (int) this.top);

        setHideBeforeEnter(true);
    }

    /**
     * Returns the rectangle that encloses these bounds. This shape encloses the entire animation,
     * not just the portion that's currently drawn.
     *
     * @return A rectangle that encloses these bounds.
     */
    public Rect getBounds() {
        return iconBounds;
    }

    @Override protected AnimatorSet createEnterAnimator() {

        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(this.startScale, this.endScale);
        scaleAnimator.setDuration(920);
        scaleAnimator.setInterpolator(new ExpoOutInterpolator());
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (Float) animation.getAnimatedValue();
            }
        });

        AnimatorSet animator = new AnimatorSet();
        animator.play(scaleAnimator);
        return animator;
    }

    @Override protected AnimatorSet createExitAnimator() {

        // Scales from 1 back to 0 in 620 ms, shrinking toward the fixed bottom edge.
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(this.endScale, this.startScale);
        scaleAnimator.setDuration(620);
        scaleAnimator.setInterpolator(new ExpoOutInterpolator());
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (Float) animation.getAnimatedValue();
            }
        });

        AnimatorSet animator = new AnimatorSet();
        animator.play(scaleAnimator);
        return animator;
    }

    @Override protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus sceneStatus) {
        if (icon != null) {
            // A 48x48 icon at scale 0.5 becomes 24x24, offset to top + 24, so the bottom edge
            // stays at top + 48 while the icon grows upward. Sizes are truncated to int.
            this.drawBounds = new Rect(0, 0, (int) (this.icon.getIntrinsicWidth() * scale),
                    (int) (this.icon.getIntrinsicHeight() * scale));

            // Center horizontally and keep the bottom edge fixed.
            this.drawBounds.offset((int) (this.centerX - this.drawBounds.width() / 2f),
                    (int) this.top + this.icon.getIntrinsicHeight() - this.drawBounds.height());
            // The drawable renders into its bounds, so they are reset every frame as the scale
            // changes.
            this.icon.setBounds(this.drawBounds);
            this.icon.draw(canvas);
        }
    }

    @Override public void resetEnterState() {
        super.resetEnterState();

        // Resets the basic scale attribute back to its initial start state.
        this.scale = this.startScale;
    }

    @Override public void resetExitState() {
        super.resetExitState();

        // Resets the basic scale attribute back to its initial end state.
        this.scale = this.endScale;
    }
}
