/*
 * A custom view that draws a translucent shape behind four white dots placed on the diagonals
 * around its centre, and animates both. Three drawing states share the fields. setProgress draws a
 * filled circle that grows out to the inner radius, with the dots at rest. setDotLevels pushes
 * each dot outward along its diagonal and rebuilds a closed four-curve outline through them.
 * setCleanProgress erases a growing circle from that outline and fades the dots as it nears the
 * end. expandDots and the four fade methods run their own animators, which write the dot positions
 * and alphas that onDraw reads.
 */
package com.htc.pitroad.widget.scanningpanel.radar;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.view.View;
import android.view.ViewGroup;

import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;

public class ScanDotsView extends View {
    private Paint dotPaint = new Paint();
    /**
     * This fill is for the background shape. Its alpha stays at 153 of 255, including after
     * setFillColor.
     */
    private Paint arcPaint = new Paint();
    private Paint clearPaint = new Paint();

    /**
     * The centre is half the width and height taken in integer division, so odd sizes round down.
     */
    private PointF center;
    private int outerRadius;
    private int innerRadius;
    /**
     * The circle's radius in progress mode, from 0 up to innerRadius.
     */
    private int progressRadius = 0;

    private Path arcPath = new Path();
    private PointF arcLeftTop;
    private PointF arcRightTop;
    private PointF arcRightBottom;
    private PointF arcLeftBottom;
    /**
     * The erase circle's radius and its ceiling. The ceiling stays 0 until setDotLevels runs, so
     * clean progress erases nothing before that.
     */
    private int cleanRadius = 0;
    private int cleanMaxRadius = 0;
    /**
     * setProgress sets progressMode and setDotLevels clears it. Once setCleanProgress sets
     * cleanMode, nothing here clears it.
     */
    private boolean progressMode = false;
    private boolean cleanMode = false;

    /**
     * Dot positions on the inner circle at the four 45-degree diagonals. They are fixed after
     * construction.
     */
    private PointF restLeftTop;
    private PointF restRightTop;
    private PointF restRightBottom;
    private PointF restLeftBottom;
    /**
     * The current dot positions that onDraw reads. They may be the rest point objects themselves,
     * or objects the expand animation is changing. Reassign these fields rather than editing them
     * in place, or a rest point may move.
     */
    private PointF leftTopDot;
    private PointF rightTopDot;
    private PointF rightBottomDot;
    private PointF leftBottomDot;
    /**
     * Each flag lets its fade run at most once. Nothing here resets them, so a later clean
     * progress of 98 or more does not fade the dots again.
     */
    private boolean leftTopFading = false;
    private boolean rightTopFading = false;
    private boolean leftBottomFading = false;
    private boolean rightBottomFading = false;
    private int leftTopReach = 0;
    private int rightTopReach = 0;
    private int leftBottomReach = 0;
    private int rightBottomReach = 0;
    /**
     * Per-dot alpha, 0 to 255, written by the fade animators.
     */
    private int leftTopAlpha = 255;
    private int rightTopAlpha = 255;
    private int leftBottomAlpha = 255;
    private int rightBottomAlpha = 255;
    /**
     * Kept so that stopAnimations can cancel the fades.
     */
    private ValueAnimator leftTopAnimator = null;
    private ValueAnimator rightTopAnimator = null;
    private ValueAnimator leftBottomAnimator = null;
    private ValueAnimator rightBottomAnimator = null;

    public ScanDotsView(Context context, int width, int height) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        dotPaint.setColor(Color.WHITE);
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        arcPaint.setColor(Color.argb(153, 0, 255, 252));
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        clearPaint.setColor(Color.TRANSPARENT);
        center = new PointF(width/2, height/2);
        innerRadius = DisplayUtils.dpToPx(getResources(), 49);
        outerRadius = DisplayUtils.dpToPx(getResources(), 107);
        // The per-axis offset to a 45-degree point on the inner circle, r over root two. The
        // square is halved in integer math first: 147 px gives 21609/2 = 10804, an offset of about
        // 103.9.
        float innerOf45 = (float) Math.sqrt(innerRadius * innerRadius / 2);
        restLeftTop = new PointF(center.x-innerOf45, center.y-innerOf45);
        restRightTop = new PointF(center.x+innerOf45, center.y-innerOf45);
        restRightBottom = new PointF(center.x+innerOf45, center.y+innerOf45);
        restLeftBottom = new PointF(center.x-innerOf45, center.y+innerOf45);
        // The dots start at rest. These fields now refer to the rest point objects themselves.
        leftTopDot = restLeftTop;
        rightTopDot = restRightTop;
        rightBottomDot = restRightBottom;
        leftBottomDot = restLeftBottom;
    }

    public void setFillColor(int color) {
        arcPaint.setColor(color);
        // setColor replaces the alpha too, so it is put back to 153 afterwards.
        arcPaint.setAlpha(153);
    }

    public void setCleanProgress(int progress) {
        // Values outside 0 to 100 are ignored.
        if (progress < 0 || progress > 100) return;
        // The radius scales linearly with progress. With cleanMaxRadius at 300, progress 50 gives
        // 150.
        cleanRadius = cleanMaxRadius * progress /100;
        // From 98 upward, all four dots start their 80 ms fade-out. The flags stop repeat calls
        // from restarting it.
        if (progress >= 98) {
            fadeLeftTopDot();
            fadeRightTopDot();
            fadeLeftBottomDot();
            fadeRightBottomDot();
        }
        cleanMode = true;
        invalidate();
    }

    public void setProgress(int progress) {
        if (progress < 0 || progress > 100) return;
        // Snaps the dots back to rest, dropping any positions from dot levels or from the expand
        // animation.
        leftTopDot = restLeftTop;
        rightTopDot = restRightTop;
        rightBottomDot = restRightBottom;
        leftBottomDot = restLeftBottom;
        // With innerRadius at 147 and progress 40, this gives 5880/100 = 58 px.
        progressRadius = innerRadius * progress / 100;
        progressMode = true;
        invalidate();
    }

    public void setDotLevels(int leftTop, int rightTop, int rightBottom, int leftBottom){
        // Any level above 100 discards all four.
        if (leftTop > 100 || rightTop > 100 || rightBottom > 100 || leftBottom > 100) return;
        // Each level becomes an extra distance past the inner circle, as a share of the gap to the
        // outer radius. With inner 147 and outer 321 px, a level of 50 gives 174*50/100 = 87.
        int dLT = (outerRadius - innerRadius) * leftTop / 100;
        int dRT = (outerRadius - innerRadius) * rightTop / 100;
        int dRB = (outerRadius - innerRadius) * rightBottom / 100;
        int dLB = (outerRadius - innerRadius) * leftBottom / 100;
        // The erase ceiling is the distance from the centre to the farthest-pushed dot.
        cleanMaxRadius = Math.max(Math.max(Math.max(dLT, dRT), dRB), dLB) + innerRadius;
        leftTopReach = innerRadius + dLT;
        rightTopReach = innerRadius + dRT;
        leftBottomReach = innerRadius + dLB;
        rightBottomReach = innerRadius + dRB;
        // Splits each extra distance into equal x and y steps along its diagonal. d*d/2 is integer
        // division, as in the constructor.
        float dLT45 = (float) Math.sqrt(dLT * dLT / 2);
        float dRT45 = (float) Math.sqrt(dRT * dRT / 2);
        float dRB45 = (float) Math.sqrt(dRB * dRB / 2);
        float dLB45 = (float) Math.sqrt(dLB * dLB / 2);
        leftTopDot = new PointF(restLeftTop.x - dLT45, restLeftTop.y - dLT45);
        rightTopDot = new PointF(restRightTop.x + dRT45, restRightTop.y - dRT45);
        rightBottomDot = new PointF(restRightBottom.x + dRB45, restRightBottom.y + dRB45);
        leftBottomDot = new PointF(restLeftBottom.x - dLB45, restLeftBottom.y + dLB45);
        arcLeftTop = new PointF(leftTopDot.x, leftTopDot.y);
        arcRightTop = new PointF(rightTopDot.x, rightTopDot.y);
        arcRightBottom = new PointF(rightBottomDot.x, rightBottomDot.y);
        arcLeftBottom = new PointF(leftBottomDot.x, leftBottomDot.y);
        // Each side is a quadratic curve whose control point is that side's midpoint pushed 27 dp
        // away from the centre, so the outline bulges outward like a rounded square.
        float arcDeflection = DisplayUtils.dpToPx(getResources(), 27);
        arcPath.reset();
        arcPath.moveTo(leftTopDot.x, leftTopDot.y);
        arcPath.quadTo(midpoint(leftTopDot, rightTopDot).x, midpoint(leftTopDot, rightTopDot).y - arcDeflection, rightTopDot.x, rightTopDot.y);
        arcPath.quadTo(midpoint(rightTopDot, rightBottomDot).x + arcDeflection, midpoint(rightTopDot, rightBottomDot).y, rightBottomDot.x, rightBottomDot.y);
        arcPath.quadTo(midpoint(rightBottomDot, leftBottomDot).x, midpoint(rightBottomDot, leftBottomDot).y + arcDeflection, leftBottomDot.x, leftBottomDot.y);
        arcPath.quadTo(midpoint(leftBottomDot, leftTopDot).x - arcDeflection, midpoint(leftBottomDot, leftTopDot).y, leftTopDot.x, leftTopDot.y);
        // Leaving progress mode makes onDraw draw this path in place of the circle.
        progressMode = false;
        invalidate();
    }

    private PointF midpoint(PointF a, PointF b) {
        float x = (a.x+b.x)/2;
        float y = (a.y+b.y)/2;
        return new PointF(x,y);
    }

    /**
     * Cancels and detaches the four fade animators and drops their references. The dots keep
     * whatever alpha they had reached.
     */
    public void stopAnimations() {
        if (leftTopAnimator != null) {
            leftTopAnimator.cancel();
            leftTopAnimator.removeAllUpdateListeners();
            leftTopAnimator.removeAllListeners();
            leftTopAnimator = null;
        }
        if (rightTopAnimator != null) {
            rightTopAnimator.cancel();
            rightTopAnimator.removeAllUpdateListeners();
            rightTopAnimator.removeAllListeners();
            rightTopAnimator = null;
        }
        if (leftBottomAnimator != null) {
            leftBottomAnimator.cancel();
            leftBottomAnimator.removeAllUpdateListeners();
            leftBottomAnimator.removeAllListeners();
            leftBottomAnimator = null;
        }
        if (rightBottomAnimator != null) {
            rightBottomAnimator.cancel();
            rightBottomAnimator.removeAllUpdateListeners();
            rightBottomAnimator.removeAllListeners();
            rightBottomAnimator = null;
        }
    }

    /**
     * Moves all four dots from the centre to their rest points over 1000 ms. Fresh dot objects
     * are created here and changed in place on each frame.
     */
    public void expandDots() {
        final PointF lt = new PointF(center.x, center.y);
        final PointF rt = new PointF(center.x, center.y);
        final PointF lb = new PointF(center.x, center.y);
        final PointF rb = new PointF(center.x, center.y);
        leftTopDot = lt;
        rightTopDot = rt;
        leftBottomDot = lb;
        rightBottomDot = rb;
        ValueAnimator expandingAnimator =
                ValueAnimator.ofPropertyValuesHolder(
                        PropertyValuesHolder.ofFloat("leftTopX", center.x, restLeftTop.x),
                        PropertyValuesHolder.ofFloat("leftTopY", center.y, restLeftTop.y),
                        PropertyValuesHolder.ofFloat("rightTopX", center.x, restRightTop.x),
                        PropertyValuesHolder.ofFloat("rightTopY", center.y, restRightTop.y),
                        PropertyValuesHolder.ofFloat("leftBottomX", center.x, restLeftBottom.x),
                        PropertyValuesHolder.ofFloat("leftBottomY", center.y, restLeftBottom.y),
                        PropertyValuesHolder.ofFloat("rightBottomX", center.x, restRightBottom.x),
                        PropertyValuesHolder.ofFloat("rightBottomY", center.y, restRightBottom.y));
        expandingAnimator.setDuration(1000);
        expandingAnimator.setInterpolator(new ExpoOutInterpolator());
        expandingAnimator.start();
        expandingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writes straight into the objects the dot fields refer to, so onDraw sees each
                // frame without any reassignment. Once setProgress or setDotLevels replaces the
                // fields, these writes no longer reach the screen.
                lt.x = (float) animation.getAnimatedValue("leftTopX");
                lt.y = (float)animation.getAnimatedValue("leftTopY");
                rt.x = (float)animation.getAnimatedValue("rightTopX");
                rt.y = (float)animation.getAnimatedValue("rightTopY");
                lb.x = (float)animation.getAnimatedValue("leftBottomX");
                lb.y = (float)animation.getAnimatedValue("leftBottomY");
                rb.x = (float)animation.getAnimatedValue("rightBottomX");
                rb.y = (float)animation.getAnimatedValue("rightBottomY");
                invalidate();
            }});
    }

    /**
     * Fades one dot from alpha 255 to 0 over 80 ms with the default interpolator. The flag turns
     * repeat calls into no-ops.
     */
    private void fadeRightTopDot() {
        if (rightTopFading) return;
        rightTopFading = true;
        rightTopAnimator = ValueAnimator.ofInt(255, 0);
        rightTopAnimator.setDuration(80);
        rightTopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rightTopAlpha = (int) animation.getAnimatedValue();
                invalidate();
            }});
        rightTopAnimator.start();
    }

    /**
     * Same pattern as fadeRightTopDot, for the left-top dot.
     */
    private void fadeLeftTopDot() {
        if (leftTopFading) return;
        leftTopFading = true;
        leftTopAnimator = ValueAnimator.ofInt(255, 0);
        leftTopAnimator.setDuration(80);
        leftTopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                leftTopAlpha = (int) animation.getAnimatedValue();
                invalidate();
            }});
        leftTopAnimator.start();
    }

    /**
     * Same pattern, for the left-bottom dot.
     */
    private void fadeLeftBottomDot() {
        if (leftBottomFading) return;
        leftBottomFading = true;
        leftBottomAnimator = ValueAnimator.ofInt(255, 0);
        leftBottomAnimator.setDuration(80);
        leftBottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                leftBottomAlpha = (int) animation.getAnimatedValue();
                invalidate();
            }});
        leftBottomAnimator.start();
    }

    /**
     * Same pattern, for the right-bottom dot.
     */
    private void fadeRightBottomDot() {
        if (rightBottomFading) return;
        rightBottomFading = true;
        rightBottomAnimator = ValueAnimator.ofInt(255, 0);
        rightBottomAnimator.setDuration(80);
        rightBottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rightBottomAlpha = (int) animation.getAnimatedValue();
                invalidate();
            }});
        rightBottomAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw background shape
        if (progressMode) {
            // Progress mode draws only a filled circle, with no outline.
            canvas.drawCircle(center.x, center.y, progressRadius, arcPaint);
        }else {
            // save and restore keep the clips to this shape, so the dots below are drawn
            // unclipped.
            canvas.save();
            if (cleanMode) {
                Path erasePath = new Path();
                erasePath.addCircle(center.x, center.y, cleanRadius, Path.Direction.CW);
                // Clips to the outline, then removes the erase circle, so the visible part shrinks
                // as cleanRadius grows.
                canvas.clipPath(arcPath);
                canvas.clipPath(erasePath, Region.Op.DIFFERENCE);
            }
            // Before any setDotLevels call, arcPath is empty and nothing is drawn here.
            canvas.drawPath(arcPath, arcPaint);
            canvas.restore();
        }
        // draw dots
        dotPaint.setAlpha(leftTopAlpha);
        // The dots are drawn last, over the shape, each with its own alpha and a radius of 2.7 dp.
        canvas.drawCircle(leftTopDot.x, leftTopDot.y, DisplayUtils.dpToPx(getResources(), 2.7f), dotPaint);
        dotPaint.setAlpha(rightTopAlpha);
        canvas.drawCircle(rightTopDot.x, rightTopDot.y, DisplayUtils.dpToPx(getResources(), 2.7f), dotPaint);
        dotPaint.setAlpha(rightBottomAlpha);
        canvas.drawCircle(rightBottomDot.x, rightBottomDot.y, DisplayUtils.dpToPx(getResources(), 2.7f), dotPaint);
        dotPaint.setAlpha(leftBottomAlpha);
        canvas.drawCircle(leftBottomDot.x, leftBottomDot.y, DisplayUtils.dpToPx(getResources(), 2.7f), dotPaint);
    }
}
