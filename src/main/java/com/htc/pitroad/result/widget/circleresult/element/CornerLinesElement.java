/*
 * Draws four short diagonal strokes, one pointing away from each corner of innerRect, that shoot
 * outward and then shrink away during enter. Each stroke runs from the corner pushed out by spread
 * to the corner pushed out by offset. Offset starts at once and spread follows after 160 ms, and
 * both end at the same value. The stroke therefore gains length, travels outward and collapses to
 * a point. The constructor derives that shared end value from the widths of the two rectangles.
 */
package com.htc.pitroad.result.widget.circleresult.element;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * This {@link com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator} draws lines at each of the four
 * corners of a bounding box.
 */
public class CornerLinesElement extends BaseTransitionAnimator {

    private RectF outerRect;
    private RectF innerRect;

    private float initialOffset;
    private float targetOffset;
    private float offset;
    private float initialSpread;
    private float targetSpread;
    private float spread;

    private Paint paint;
    private int color;
    private float strokeWidth;

    /**
     * Create a new CornerLinesElement.
     *
     * @param outerRect The outer bounding box. Its width determines how far the corner lines reach.
     * @param innerRect The inner bounding box the corner lines start from.
     * @param color The stroke color of corner lines.
     * @param strokeWidth The stroke width of corner lines in pixel.
     */
    public CornerLinesElement(RectF outerRect, RectF innerRect, int color, float strokeWidth) {
        super();
        this.outerRect = outerRect;
        this.innerRect = innerRect;

        // Only widths are used: margin is the horizontal gap between the boxes on each side. A
        // move of d along both axes covers d times root two along the diagonal, so d = margin /
        // root two puts the tip at distance margin from the inner corner; outer width 300 and
        // inner width 200 give margin 50 and a target of about 35.36.
        float margin = (this.outerRect.width() - this.innerRect.width()) / 2;
        float intialPosition = (float) Math.sqrt(margin * margin / 2);
        initialOffset = 0;
        offset = initialOffset;
        targetOffset = intialPosition;
        initialSpread = 0;
        spread = initialSpread;
        // Spread ends where offset ends, so the two endpoints of each stroke meet and the stroke
        // has zero length when enter finishes.
        targetSpread = targetOffset;
        this.color = color;
        this.strokeWidth = strokeWidth;

        setHideBeforeEnter(true);
        setHideAfterEnter(true);

        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(this.strokeWidth);
    }

    @Override
    protected AnimatorSet createEnterAnimator() {

        ValueAnimator spreadAnimator = ValueAnimator.ofFloat(initialSpread, targetSpread);
        spreadAnimator.setDuration(500);
        // Delaying spread lets the faster offset pull ahead first, and the gap between them is
        // what gives the stroke its length.
        spreadAnimator.setStartDelay(160);
        spreadAnimator.setInterpolator(new ExpoOutInterpolator());
        spreadAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                spread = (float) valueAnimator.getAnimatedValue();
            }
        });

        ValueAnimator offsetAnimator = ValueAnimator.ofFloat(initialOffset, targetOffset);
        offsetAnimator.setDuration(851);
        offsetAnimator.setInterpolator(new ExpoOutInterpolator());
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                offset = (float) valueAnimator.getAnimatedValue();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(spreadAnimator).with(offsetAnimator);

        return animatorSet;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        return null;
    }

    /**
     * Each corner point moves outward along its own diagonal: left and top coordinates subtract,
     * right and bottom add, so every stroke points away from the center of innerRect.
     */
    @Override
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
        // Draw TL
        canvas.drawLine(innerRect.left - spread, innerRect.top - spread, innerRect.left - offset, innerRect.top
                - offset, paint);

        // Draw BR
        canvas.drawLine(innerRect.right + spread, innerRect.bottom + spread, innerRect.right + offset,
                innerRect.bottom + offset, paint);

        // Draw TR
        canvas.drawLine(innerRect.right + spread, innerRect.top - spread, innerRect.right + offset,
                innerRect.top - offset, paint);

        // Draw BL
        canvas.drawLine(innerRect.left - spread, innerRect.bottom + spread, innerRect.left - offset,
                innerRect.bottom + offset, paint);
    }

    @Override
    public void resetEnterState() {
        super.resetEnterState();
        // Setting both back to zero makes every stroke a point at its inner corner until enter
        // runs again.
        spread = initialSpread;
        offset = initialOffset;
    }
}
