/*
 * Draws a filled ring that grows out of a disc. During enter, three animators run together and
 * write shared fields: the outer radius goes from startRadius to endRadius, and after a 50 ms
 * delay an inner hole grows from zero to endRadius minus innerOffset. The ring alpha goes from
 * fully opaque to innerAlpha. Each drawContent call reads those fields, clips to the outer circle
 * minus the inner one and fills the result. resetEnterState puts the fields back to their start
 * values so the enter animation can replay.
 */
package com.htc.pitroad.result.widget.circleresult.element;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;

import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * This {@link com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator} renders a circle ring.
 */
public class CircleRingElement extends BaseTransitionAnimator {

    private float startRadius;
    private float endRadius;
    private float outerRadius;

    private float innerStart;
    private float innerEnd;
    private float innerRadius;

    private int color;
    private float centerX;
    private float centerY;

    private int startAlpha;
    private int endAlpha;
    private int alpha;

    private Paint fillPaint;
    private Paint clearPaint;

    /**
     * Create a new CircleRingElement.
     *
     * @param color The ring color.
     * @param innerAlpha The alpha the ring fades to.
     * @param centerX X of the circle center.
     * @param centerY Y of the circle center.
     * @param startRadius The starting radius of the circle in pixel.
     * @param endRadius The end radius of the circle in pixel.
     * @param innerOffset The final stroke width in pixel.
     */
    public CircleRingElement(int color, int innerAlpha, float centerX, float centerY, float startRadius,
                             float endRadius, float innerOffset) {
        super();

        this.color = color;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        outerRadius = this.startRadius;
        innerStart = 0;
        // The hole stops innerOffset short of the final outer radius, so innerOffset is the ring's
        // final thickness; for example, endRadius 200 and innerOffset 20 give an inner end of 180
        // and a 20 px ring.
        innerEnd = endRadius - innerOffset;
        innerRadius = innerStart;
        // Alpha starts at 0xFF, fully opaque, whatever alpha bits color carries, because setAlpha
        // in initPaints overrides the alpha taken from setColor.
        startAlpha = 0xFF;
        endAlpha = innerAlpha;
        alpha = startAlpha;

        this.centerX = centerX;
        this.centerY = centerY;

        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(color);
        fillPaint.setAlpha(alpha);
        fillPaint.setStyle(Paint.Style.FILL);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        clearPaint.setColor(Color.TRANSPARENT);
    }

    @Override
    protected AnimatorSet createEnterAnimator() {

        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(startRadius, endRadius);
        scaleAnimator.setDuration(1500);
        scaleAnimator.setInterpolator(new ExpoOutInterpolator());
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                outerRadius = (float) valueAnimator.getAnimatedValue();
            }
        });

        ValueAnimator ringAlphaAnimator = ValueAnimator.ofInt(startAlpha, endAlpha);
        ringAlphaAnimator.setDuration(1500);
        ringAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                alpha = (Integer) valueAnimator.getAnimatedValue();
            }
        });

        ValueAnimator innerScaleAnimator = ValueAnimator.ofFloat(innerStart, innerEnd);
        innerScaleAnimator.setDuration(1500);
        // The 50 ms delay holds the hole at radius zero at first, so the element shows as a solid
        // disc before it opens into a ring.
        innerScaleAnimator.setStartDelay(50);
        innerScaleAnimator.setInterpolator(new ExpoOutInterpolator());
        innerScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                innerRadius = (float) valueAnimator.getAnimatedValue();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleAnimator, ringAlphaAnimator, innerScaleAnimator);

        return animatorSet;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        return null;
    }

    @Override
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {

        canvas.save();

        // The update listeners only store the animated alpha in the field, so it has to be pushed
        // into the paint on every draw.
        fillPaint.setAlpha(alpha);

        Path outerPath = new Path();
        outerPath.addCircle(centerX, centerY, outerRadius, Path.Direction.CW);

        Path innerPath = new Path();
        innerPath.addCircle(centerX, centerY, innerRadius, Path.Direction.CW);

        // The clip is the outer disc with the inner disc removed, so filling outerPath paints only
        // the ring; when innerRadius is zero nothing is removed and a full disc is drawn.
        canvas.clipPath(outerPath);
        canvas.clipPath(innerPath, Region.Op.DIFFERENCE);

        canvas.drawPath(outerPath, fillPaint);

        // Restoring drops both clips; without the save and restore pair, anything drawn later on
        // the same canvas would stay clipped to this ring.
        canvas.restore();
    }

    @Override
    public void resetEnterState() {
        super.resetEnterState();
        // Returns the drawn state to a disc of startRadius with no hole at full opacity, so a
        // replayed enter starts from the same look as the first one.
        outerRadius = startRadius;
        innerRadius = innerStart;
        alpha = startAlpha;
    }
}
