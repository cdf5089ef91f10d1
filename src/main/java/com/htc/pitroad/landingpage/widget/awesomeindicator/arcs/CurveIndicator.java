/*
 * Draws a filled shape whose top edge is a single smooth bump, and animates its base line and bump
 * height as an enter transition. The two enter animators write the level and bump fields. Each
 * draw then turns those fields into seven control points, builds a closed path from them that
 * fills down to the bottom of the bounds, and paints it in one solid colour. The control points
 * and the path are reused fields, so each frame overwrites the previous shape.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.DampedSineInterpolator;
import com.htc.pitroad.widget.amazingui.interpolator.QuadOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class CurveIndicator extends BaseTransitionAnimator {

    private Paint paint; // Drawing paint

    private int color;
    /**
     * Reset and rebuilt on every draw rather than allocated per frame.
     */
    private Path path = new Path(); // Drawing path
    private RectF bounds; // Bounds of this view, all drawing will be performed
    private PointF leftBase = new PointF(); // The first point to draw a cubic bezier
    private PointF leftControl = new PointF();
    private PointF leftPeak = new PointF();
    private PointF peak = new PointF(); // The top point
    private PointF rightPeak = new PointF(); // The last point to draw a cubic bezier. This also the left of next curve
    private PointF rightControl = new PointF();
    private PointF rightBase = new PointF(); // The last point to draw a cubic bezier
    private float level; // Height of base from bottom to top
    private float minLevel;
    private float maxLevel;
    private float bump; // Height of bump from inner to top
    private float maxBump;
    private float minBump;

    /**
     * Level and bump both range from zero up to the full bounds height, and both start at zero so
     * nothing is visible before the enter animation runs.
     */
    public CurveIndicator(RectF bounds, int color) {
        this.bounds = bounds;
        this.color = color;
        this.minLevel = 0;
        this.maxLevel = bounds.height();
        this.level = 0;
        this.minBump = 0;
        this.maxBump = bounds.height();
        this.bump = 0f;
        this.setHideBeforeEnter(true);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
    }

    @Override
    protected AnimatorSet createEnterAnimator() {
        // Drives the bump height from minBump to maxBump over 800 ms, shaped by the damped sine
        // interpolator.
        ValueAnimator bumpAnimator = ValueAnimator.ofFloat(minBump, maxBump);
        bumpAnimator.setDuration(800);
        bumpAnimator.setInterpolator(
                new DampedSineInterpolator(5f, 15f));
        bumpAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        bump = (float) animation.getAnimatedValue();
                    }
                });

        // Raises the base line from the bottom to the full height over 400 ms, so the level
        // settles while the bump animation is still running.
        ValueAnimator levelAnimator = ValueAnimator.ofFloat(minLevel, maxLevel);
        levelAnimator.setDuration(400);
        levelAnimator.setInterpolator(new QuadOutInterpolator());
        levelAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        level = (float) animation.getAnimatedValue();
                    }
                });

        AnimatorSet animator = new AnimatorSet();
        // Both animators start together, and the set ends when the longer 800 ms bump animation
        // finishes.
        animator.play(bumpAnimator).with(
                levelAnimator);
        return animator;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        return null;
    }

    /**
     * Update control points before drawing.
     *
     * @param baseHeight The height going up from the bottom to place the curve
     */
    private void updateControlPoints(float baseHeight, float bumpHeight,
                                     float peakXpos) {
        float boundsWidth = (float) bounds.width();

        // The peak is pulled sideways by 28% of its distance from the centre. For width 200 and
        // peakXpos 150, offset = (150 - 100) * .28 = 14, so leftBoundary = min(14, 0) = 0 and
        // rightBoundary = max(214, 200) = 214, and the right half of the curve extends past the
        // bounds.
        float offset = (peakXpos - boundsWidth / 2f) * .28f;
        float leftBoundary = Math.min(offset, 0);
        float rightBoundary = Math.max(offset + boundsWidth, boundsWidth);

        float widthLeft = peakXpos - leftBoundary;
        float widthRight = rightBoundary - peakXpos;

        // Canvas y grows downward, so the base line sits baseHeight above the bottom edge.
        float bottom = bounds.height() - baseHeight;

        // With width 200, height 100, baseHeight 50 and bumpHeight 40 (bottom = 50), the points
        // come out as: leftBase (0,50), leftControl (44,50), leftPeak (71,24.4), peak (100,-4.4),
        // rightPeak (129,24.4), rightControl (156,50), rightBase (200,50).
        leftBase.set(leftBoundary, bottom);
        leftControl.set(leftBoundary + widthLeft * .44f, bottom);
        leftPeak.set(leftBoundary + widthLeft * .71f, bottom - bumpHeight * .64f);
        // The peak rises 1.36 times the bump height, so the curve's highest point can go above the
        // top of the bounds once the bump nears its maximum.
        peak.set(peakXpos, bottom - bumpHeight * 1.36f);
        rightPeak.set(rightBoundary - widthRight * .71f, bottom - bumpHeight
                * .64f);
        rightControl.set(rightBoundary - widthRight * .44f, bottom);
        rightBase.set(rightBoundary, bottom);
    }

    /**
     * Construct the drawing path
     */
    private void buildPath() {
        float width = bounds.width();
        float height = bounds.height();
        float offsetX = bounds.left;
        float offsetY = bounds.top;

        // The points are in coordinates local to the bounds. The path starts at the bottom-left
        // corner, climbs to the base line, runs along the three curves, and closes along the
        // bottom edge, so the area under the curve is filled.
        path.reset();

        path.moveTo(0, height);
        path.lineTo(0, leftBase.y);
        path.cubicTo(leftBase.x, leftBase.y, leftControl.x, leftControl.y,
                leftPeak.x, leftPeak.y);
        // The peak serves as the first control point, and rightPeak serves as both the second
        // control point and the end point, which gives the crest its rounded shape.
        path.cubicTo(peak.x, peak.y, rightPeak.x, rightPeak.y, rightPeak.x,
                rightPeak.y);
        path.cubicTo(rightPeak.x, rightPeak.y, rightControl.x, rightControl.y,
                rightBase.x, rightBase.y);
        path.lineTo(width, height);
        path.close();

        // Moves the local shape to the actual position of the bounds on the canvas.
        path.offset(offsetX, offsetY);
    }

    @Override
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
        // The peak is always centred here, so the offset in updateControlPoints is zero and the
        // curve spans exactly from 0 to the bounds width.
        updateControlPoints(level, bump, bounds.width() / 2f);
        buildPath();
        canvas.drawPath(path, paint);
    }

    @Override
    public void resetEnterState() {
        super.resetEnterState();
        // Returns the shape to its pre-enter state: flat and at the bottom.
        level = minLevel;
        bump = minBump;
    }

    @Override
    public void setEnterEnded() {
        super.setEnterEnded();
        // The finished state keeps the base line at full height but flattens the bump.
        level = maxLevel;
        bump = minBump;
    }
}
