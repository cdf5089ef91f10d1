package com.htc.pitroad.power.widget.powercircle.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.htc.pitroad.power.widget.powercircle.PowerCircleView;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class ArcProgress extends BaseTransitionAnimator {

    /** The angle that this arc starts at. */
    private final int startAngle = -90;
    /** The angle that a fully circular arc would cover. */
    private final int fullSweep = 360;
    /** The sweep angle to draw. */
    private float sweepAngle;
    /** The sweep angle of the current animation frame. */
    private float currentSweep;
    /** The sweep angle to start the current animation. */
    private float startSweep;
    /** The sweep angle to end the current animation. */
    private float endSweep;

    /** The color of the solid circle that fades in as the arc fades out. */
    private int shadowColor;
    /** The color of the outer ring drawn behind the arc. */
    private int highlightColor;
    /** The color of the primary arc. */
    private int color;

    /** The radius to draw the arcs with. */
    private float radius;
    /** The radius to use for each animation stage. */
    private float startRadius;
    private float midRadius;
    private float endRadius;

    /** The stroke width to use when drawing this arc. */
    private float strokeWidth;
    /** The stroke width to use for each animation stage. */
    private float startWidth;
    private float endWidth;

    /** The start alpha of the current animation. */
    private int startAlpha;
    /** The end alpha of the current animation. */
    private int endAlpha;
    /** The current alpha of the arc. */
    private int currentAlpha;

    /** The scaling factor for the arc progress. */
    private final float speedFactor = 2.78f;

    /** The view that this animated component is being drawn in. */
    private View view;

    /** The bounds of this arc, not containing stroke properties. */
    private RectF oval;
    /** The paint to use while drawing. */
    private Paint paint;

    /**
     * Creates a new ArcProgress animated component.
     *
     * @param view The view that this animation is being executed in.
     * @param centerX The center X position of this arc.
     * @param centerY The center Y position of this arc.
     * @param startRadius The starting radius.
     * @param midRadius The middle radius.
     * @param endRadius The ending radius.
     * @param sweepAngle The angle to sweep over.
     * @param startWidth The starting stroke width.
     * @param endWidth The ending stroke width.
     * @param color The color of the primary arc.
     * @param shadowColor The color of the shadow circle.
     * @param highlightColor The color of the highlight ring.
     */
    public ArcProgress(View view, float centerX, float centerY, float startRadius, float midRadius,
                       float endRadius, int sweepAngle, float startWidth, float endWidth,
                       int color, int shadowColor, int highlightColor) {

        this.view = view;
        this.sweepAngle = sweepAngle;
        this.color = color;
        this.shadowColor = shadowColor;
        this.highlightColor = highlightColor;

        // Set up the animation metrics.
        this.startRadius = startRadius;
        this.midRadius = midRadius;
        this.endRadius = endRadius;
        this.radius = this.startRadius;
        this.startWidth = startWidth;
        this.endWidth = endWidth;
        this.strokeWidth = startWidth;

        // Keep track of the start/end sweep for spin animations.
        this.startSweep = 0;
        // 1.2 turns, so the progress sweep ends at 432 degrees.
        this.endSweep = this.fullSweep * 1.2f;
        this.currentSweep = startSweep;

        // Keep track of the start/end alpha for spin animations.
        this.startAlpha = 255;
        this.endAlpha = 0;
        this.currentAlpha = startAlpha;

        // updateOval reads radius and strokeWidth, so both must be set above first.
        updateOval(centerX, centerY);
        createPaint();

        setHideBeforeEnter(true);
    }

    /**
     * Recalculates the bounds for this arc.
     *
     * @param centerX The X center of this arc.
     * @param centerY The Y center of this arc.
     */
    private void updateOval(float centerX, float centerY) {
        float half = this.strokeWidth / 2f;
        float outerHalo = this.endWidth / 2f;
        // The oval is the stroke's centerline, at radius + endWidth/2 - strokeWidth, so the
        // stroke's outer edge sits at radius + (endWidth - strokeWidth)/2. For radius 100 and
        // endWidth 12: at stroke 4 the oval radius is 102 (stroke spans 100 to 104); at stroke 12
        // it is 94 (stroke spans 88 to 100).
        float left = centerX - this.radius + half - (outerHalo - half);
        float right = centerX + this.radius - half + (outerHalo - half);
        float top = centerY - this.radius + half - (outerHalo - half);
        float bottom = centerY + this.radius - half + (outerHalo - half);
        this.oval = new RectF(left, top, right, bottom);
    }

    /**
     * Creates and configures the Paint that's used for drawing.
     */
    private void createPaint() {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(this.color);
        this.paint.setStrokeWidth(this.strokeWidth);
        this.paint.setStyle(Paint.Style.STROKE);
        // Round caps extend each end of the arc by half the stroke width beyond the sweep.
        this.paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Computes the duration of an animation, given the starting and ending sweep angles.
     *
     * @param startSweep The starting sweep angle of the arc.
     * @param endSweep The ending sweep angle of the arc.
     * @return The duration to execute the animation for.
     */
    private long durationFor(float startSweep, float endSweep) {
        // 2.78 ms per degree, truncated. 0 to 360 gives floor(1000.8) = 1000 ms, and 0 to 432
        // gives 1200 ms. abs accepts either order.
        return (long) Math.abs(Math.floor(this.speedFactor * (endSweep - startSweep)));
    }

    /**
     * Creates a continuous spinning animation.
     *
     * @return An animator set that represents a spinning animation.
     */
    public AnimatorSet createSpinAnimator() {
        // Turns the arc's start once per 1000 ms at constant speed, always beginning from
        // startSweep. It repeats forever and never ends by itself.
        ValueAnimator spinAnimator = ValueAnimator.ofFloat(this.startSweep, this.fullSweep);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setRepeatMode(ValueAnimator.RESTART);
        spinAnimator.setDuration(durationFor(this.startSweep, this.fullSweep));
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                currentSweep = (Float)animation.getAnimatedValue();
                view.invalidate();
            }
        });

        // Play all the animations.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(spinAnimator);
        return animatorSet;
    }

    /**
     * Creates the animation to actually represent the progress value for this arc.
     *
     * @param autorevert Whether this arc should shrink back to its mid radius.
     * @param listener Callback for when the final fade of this animation starts.
     * @return An animator set that represents a progress animation.
     */
    public AnimatorSet createProgressAnimator(final boolean autorevert, final PowerCircleView.PowerCircleListener listener) {

        if (autorevert && this.endSweep - this.currentSweep < 90) {
        }

        // Calculate the animation parameters.
        long fillDuration = durationFor(this.currentSweep, this.endSweep);
        // The fade starts 600 ms before the sweep ends, or at once when the sweep takes 600 ms or
        // less. From currentSweep 90 to 432: 342 degrees gives 950 ms of fill, so the fade runs
        // from 350 to 1350 ms.
        long updateDelay = fillDuration - 600 > 0 ? fillDuration - 600 : 0;

        // This is a dummy animator that exists to keep the animation framework running until
        // the last stage of the animation is completed -- if that just contained the alpha
        // fade, the set would signal as completed at the end of alpha fade, before the progress
        // update was applied.
        ValueAnimator updateAnimator = ValueAnimator.ofInt(0, 1);
        // Only this animator invalidates the view, so the sweep and the fade redraw through it and
        // it must outlast both. With the example below it runs 350 + 950 + 1000 = 2300 ms, against
        // the fade ending at 1350 ms.
        updateAnimator.setDuration(updateDelay + fillDuration + 1000);
        updateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.invalidate();
            }
        });

        // Update the sweep to represent the new progress value.
        ValueAnimator sweepAnimator = ValueAnimator.ofFloat(this.currentSweep, this.endSweep);
        sweepAnimator.setDuration(fillDuration);
        sweepAnimator.setInterpolator(new LinearInterpolator());
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentSweep = (Float) animation.getAnimatedValue();
            }
        });

        // Similarly, snap the circle to solid under the progress value.
        ValueAnimator opacityAnimator = ValueAnimator.ofInt(this.startAlpha, this.endAlpha);
        opacityAnimator.setDuration(1000);
        opacityAnimator.setStartDelay(updateDelay);
        opacityAnimator.setInterpolator(new LinearInterpolator());
        opacityAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentAlpha = (Integer) animation.getAnimatedValue();
            }
        });
        opacityAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation)
            {
                super.onAnimationStart(animation);
                // listener may be null.
                if (listener != null)
                {
                    listener.onComplete();
                }
            }
        });


        // Play all the animations.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(updateAnimator, sweepAnimator, opacityAnimator);
        return animatorSet;
    }

    /**
     * Creates an animation that grows this arc from its start radius and width to its mid
     * radius and end width.
     *
     * @return An animator set that represents an enter animation.
     */
    @Override protected AnimatorSet createEnterAnimator() {

        ValueAnimator curtainClose = ValueAnimator.ofFloat(0, 1);
        curtainClose.setDuration(900);
        curtainClose.setInterpolator(new ExpoOutInterpolator());
        curtainClose.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float time = (Float)animation.getAnimatedValue();
                // At eased time 0.5 the radius is halfway between startRadius and midRadius; the
                // stroke width follows the same fraction.
                radius = startRadius + (midRadius - startRadius) * time;
                strokeWidth = startWidth + (endWidth - startWidth) * time;
                // radius and strokeWidth must be updated first, because updateOval rebuilds the
                // oval from them around the existing center.
                updateOval(oval.centerX(), oval.centerY());
            }
        });

        AnimatorSet animator = new AnimatorSet();
        animator.play(curtainClose);
        return animator;
    }

    /**
     * Creates an animation that expands this arc from the mid radius to the end radius.
     *
     * @return An animator set that represents an exit animation.
     */
    @Override protected AnimatorSet createExitAnimator() {

        ValueAnimator curtainClose = ValueAnimator.ofFloat(midRadius, endRadius);
        curtainClose.setDuration(700);
        curtainClose.setInterpolator(new ExpoOutInterpolator());
        curtainClose.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float)animation.getAnimatedValue();
                updateOval(oval.centerX(), oval.centerY());
            }
        });

        AnimatorSet animator = new AnimatorSet();
        animator.play(curtainClose);
        return animator;
    }

    @Override protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus sceneStatus) {

        // Draw the outer highlight ring.
        if (this.currentAlpha != this.endAlpha) {
            // Drawn only until the fade reaches endAlpha, using the highlight color's own alpha
            // because setColor resets it.
            paint.setStrokeWidth(this.endWidth);
            paint.setColor(this.highlightColor);
            canvas.drawCircle(
                    oval.centerX(),
                    oval.centerY(),
                    this.radius - this.strokeWidth / 2,
                    paint);
        }

        // Draw the main, inner progress arc.
        paint.setStrokeWidth(this.strokeWidth);
        paint.setColor(this.color);
        // The alpha must be set after setColor, because setColor also replaces the alpha.
        paint.setAlpha(this.currentAlpha);
        // drawArc measures angles clockwise from 3 o'clock, so startAngle -90 starts at 12
        // o'clock. currentSweep rotates that start, while sweepAngle stays the drawn length.
        canvas.drawArc(oval, this.startAngle + this.currentSweep, this.sweepAngle, false, paint);

        // Fade in the solid shadow circle as the arc fades out.
        if (this.currentAlpha != this.startAlpha) {
            paint.setColor(this.shadowColor);
            // The shadow alpha complements the arc's: at currentAlpha 64 the shadow draws at 191,
            // so the two cross-fade. It uses the paint's stroke style and the current stroke
            // width.
            paint.setAlpha(this.startAlpha - this.currentAlpha);
            canvas.drawCircle(
                    oval.centerX(),
                    oval.centerY(),
                    this.radius - this.strokeWidth / 2,
                    paint);
        }
    }

    @Override public void resetEnterState() {
        super.resetEnterState();

        // Resets the basic animation attributes back to their start state.
        this.radius = this.startRadius;
        this.strokeWidth = this.startWidth;
        this.currentSweep = this.startSweep;
        this.currentAlpha = this.startAlpha;
        updateOval(oval.centerX(), oval.centerY());
    }

    @Override public void resetExitState() {
        super.resetExitState();

        // Resets the basic animation attributes back to their end state.
        this.radius = this.midRadius;
        this.strokeWidth = this.endWidth;
        this.currentSweep = this.endSweep;
        this.currentAlpha = this.endAlpha;
        updateOval(oval.centerX(), oval.centerY());
    }
}
