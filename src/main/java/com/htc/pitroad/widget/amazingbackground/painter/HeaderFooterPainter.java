/*
 * Draws two filled rectangles with one reused Paint: the header from its top edge down to a moving
 * bottom, and the footer between a moving top and a moving bottom. The enter animation collapses
 * the header bottom to 0 and lifts the footer top to 0, so the footer colour sweeps upward over
 * the header. The update listener only stores the three values; the owner must invalidate each
 * frame for drawContent to show them, and resetEnterState puts back the starting bounds.
 */
package com.htc.pitroad.widget.amazingbackground.painter;

import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class HeaderFooterPainter extends BaseTransitionAnimator {

    private int headerColor;
    private int footerColor;

    private RectF headerBounds;
    private RectF footerBounds;

    private Paint paint;

    private float headerHeight;
    private float footerHeight;
    private float footerTop;

    private float initialHeaderHeight;
    private float finalHeaderHeight;

    private float initialFooterHeight;
    private float finalFooterHeight;

    private float initialFooterTop;
    private float finalFooterTop;

    public HeaderFooterPainter(int headerColor, int footerColor, RectF headerBounds, RectF footerBounds) {
        this.headerColor = headerColor;
        this.footerColor = footerColor;

        // The rects are copied, so later changes to the caller's rects do not move the painter.
        this.headerBounds = new RectF(headerBounds);
        this.footerBounds = new RectF(footerBounds);

        initialHeaderHeight = this.headerBounds.height();
        finalHeaderHeight = 0f;

        headerHeight = initialHeaderHeight;

        // footerHeight and its initial and final values are the footer's bottom coordinate, used
        // as the RectF bottom in drawContent. The final value is the sum of both heights, which
        // equals the bottom only when the header starts at 0; header 0..600 and footer 600..1920
        // give 600 + 1320 = 1920, so the bottom stays put.
        initialFooterHeight = this.footerBounds.bottom;
        finalFooterHeight = this.headerBounds.height() + this.footerBounds.height();

        footerHeight = initialFooterHeight;

        initialFooterTop = this.footerBounds.top;
        finalFooterTop = 0f;

        footerTop = initialFooterTop;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(headerColor);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected AnimatorSet createEnterAnimator() {
        // With no target object, these property names serve only as keys for getAnimatedValue in
        // the listener below.
        PropertyValuesHolder header = PropertyValuesHolder.ofFloat("headerHeight", initialHeaderHeight, finalHeaderHeight);
        PropertyValuesHolder footer = PropertyValuesHolder.ofFloat("footerHeight", initialFooterHeight, finalFooterHeight);
        PropertyValuesHolder footerT = PropertyValuesHolder.ofFloat("footerTop", initialFooterTop, finalFooterTop);
        ValueAnimator enterAnimator = ValueAnimator.ofPropertyValuesHolder(header, footer, footerT);

        // Must stay equal to getDuration, which AmazingBackground uses for its redraw animator.
        enterAnimator.setDuration(600L);
        enterAnimator.setInterpolator(new ExpoOutInterpolator());
        enterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                headerHeight = (float)animation.getAnimatedValue("headerHeight");
                footerHeight = (float)animation.getAnimatedValue("footerHeight");
                footerTop = (float)animation.getAnimatedValue("footerTop");
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(enterAnimator);
        return set;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        return null;
    }

    public long getDuration() { return 600; }

    @Override
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
        // Example: at t = 0.5 ExpoOut gives about 0.969, so a 600-pixel header has its bottom near
        // 19 and the footer top near 19, leaving the footer covering almost the whole view.
        RectF header = new RectF(headerBounds.left, headerBounds.top, headerBounds.right, headerHeight);
        paint.setColor(headerColor);
        canvas.drawRect(header, paint);

        RectF footer =  new RectF(footerBounds.left, footerTop, footerBounds.right, footerHeight);
        paint.setColor(footerColor);
        canvas.drawRect(footer, paint);
    }

    @Override
    public void resetEnterState() {
        super.resetEnterState();

        headerHeight = initialHeaderHeight;
        footerHeight = initialFooterHeight;
        footerTop = initialFooterTop;
    }
}
