package com.htc.pitroad.power.widget.powercircle.animation;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.view.animation.LinearInterpolator;

import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * CircleWipe draws a circle with a given radial thickness and current radius that rapidly expands
 * and fades in.
 */
public class CircleWipe extends BaseTransitionAnimator {

    /** The parameters representing the circle's current appearance. */
    private int alpha;
    private float innerRadius;

    /** The parameters representing the circle's start appearance. */
    private int startAlpha;
    private float innerStart;

    /** The parameters representing the circle's end appearance. */
    private int endAlpha;
    private float innerEnd;

    /** The parameters representing the circle's static parameters. */
    private float outerRadius;
    private float centerX;
    private float centerY;
    private int color;

    /** The fill and clear paints used to render the animation. */
    private Paint fillPaint;
    private Paint clearPaint;

    /**
     * Creates a new circle wipe animation.
     *
     * @param color The color of the ring.
     * @param startAlpha The opacity the wipe should start at.
     * @param endAlpha The opacity the wipe should end at.
     * @param centerX The center X point of the circle.
     * @param centerY The center Y point of the circle.
     * @param outerRadius The maximum radius of the circle to draw.
     * @param width The width of the ring that falls around that radius.
     */
    public CircleWipe(int color, int startAlpha, int endAlpha, float centerX, float centerY,
                      float outerRadius, float width) {

        // Read in the color.
        this.color = color;

        // Calculate the start and end values for the animation.
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
        // Starts at startAlpha with no hole, so the first frame is a full disc.
        this.alpha = this.startAlpha;
        this.outerRadius = outerRadius;
        this.innerStart = 0;
        // The hole grows to outerRadius - width, leaving a ring of that width: outer 100 and width
        // 8 end at a hole of 92. When width equals outerRadius the hole stays at 0 and a full disc
        // remains.
        this.innerEnd = outerRadius - width;
        this.innerRadius = innerStart;

        // Read in the location to display the circle.
        this.centerX = centerX;
        this.centerY = centerY;

        setHideAfterEnter(true);
        setHideBeforeExit(true);
        createPaints();
    }

    /**
     * Creates and sets up the fill and clear paints used for transparency of the ring.
     */
    private void createPaints() {

        // The fill paint is the paint used to actually render the ring to the canvas.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(color);
        // The alpha is set again on every draw, so this value only holds until the first frame.
        fillPaint.setAlpha(alpha);
        fillPaint.setStyle(Paint.Style.FILL);

        // The clear paint replaces the destination with fully transparent pixels.
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        clearPaint.setColor(Color.TRANSPARENT);
    }

    @Override protected AnimatorSet createEnterAnimator() {

        // Opacity animator that covers one third of the timespan.
        ValueAnimator opacityAnimator = ValueAnimator.ofInt(this.startAlpha, this.endAlpha);
        // This is 66 of 206 ms, so the ring reaches endAlpha while the hole is still opening.
        opacityAnimator.setDuration(66);
        opacityAnimator.setInterpolator(new LinearInterpolator());
        opacityAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                alpha = (Integer) animation.getAnimatedValue();
            }
        });

        // Radius animator that grows the inner hole of the ring.
        ValueAnimator innerAnimator = ValueAnimator.ofFloat(this.innerStart, this.innerEnd);
        innerAnimator.setDuration(206);
        innerAnimator.setInterpolator(new ExpoOutInterpolator());
        innerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                innerRadius = (Float) animation.getAnimatedValue();
            }
        });

        AnimatorSet animator = new AnimatorSet();
        // The set finishes with the longer 206 ms radius animator.
        animator.playTogether(innerAnimator, opacityAnimator);
        return animator;
    }

    @Override protected AnimatorSet createExitAnimator() {
        return null;
    }

    @Override protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus sceneStatus) {
        // save and restore keep both clips from affecting anything drawn after this component.
        canvas.save();

        // Both paths are rebuilt on each frame because innerRadius animates.
        Path clipPath = new Path();
        clipPath.addCircle(this.centerX, this.centerY, this.outerRadius, Path.Direction.CW);

        Path maskPath = new Path();
        maskPath.addCircle(this.centerX, this.centerY, this.innerRadius, Path.Direction.CW);

        // Clip to the outer circle.
        canvas.clipPath(clipPath);

        // Cut out the inner circle, leaving just the ring.
        canvas.clipPath(maskPath, Region.Op.DIFFERENCE);

        // Fill the ring.
        this.fillPaint.setAlpha(this.alpha);
        // Filling the whole outer circle is enough, because the two clips above restrict paint to
        // the ring between innerRadius and outerRadius.
        canvas.drawPath(clipPath, this.fillPaint);
        canvas.restore();
    }

    @Override public void resetEnterState() {
        super.resetEnterState();

        // Reset the opacity and radius.
        this.alpha = this.startAlpha;
        this.innerRadius = this.innerStart;
    }
}
