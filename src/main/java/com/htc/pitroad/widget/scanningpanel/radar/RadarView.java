/*
 * Draws a ring of colored dots around the view's center, each at a random angle and at a random
 * distance between an inner and an outer radius, and fades each dot out once onSweep reports a
 * sweep angle that has reached it. The constructor converts the dp sizes to pixels, then builds
 * the dots and the shared Paint. regenerate and clearDots replace or drop the dot list, and onDraw
 * and onSweep skip their work while that list is null. Each RadarDot owns its own animator, whose
 * updates write the dot's alpha and invalidate the whole view.
 */
package com.htc.pitroad.widget.scanningpanel.radar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.htc.pitroad.R;

import java.util.ArrayList;
import java.util.List;

public class RadarView extends View {
    /**
     * Ring geometry in dp: dots lie between the inner and outer radius, both measured from the
     * center.
     */
    private final float innerRadiusDp = 49;
    private final float outerRadiusDp = 107;
    private final float dotSizeDp = 2.7f;
    /**
     * Fade length in milliseconds for each dot's animator.
     */
    private final long animationDuration = 300;

    private int dotCount = 0;
    private List<RadarDot> dots;
    private int innerRadiusPx;
    private int outerRadiusPx;
    /**
     * Ring width in pixels, the range that a dot's 0 to 99 percent distance maps into.
     */
    private int radiusSpanPx;
    private int dotRadiusPx;
    private Paint paint;
    private PointF center;

    public RadarView(Context context, int width, int height, int dotCount) {
        super(context);

        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // This is integer division, so an odd size puts the center half a pixel left or up; for
        // example, width 301 gives x 150.
        center = new PointF(width/2, height/2);

        innerRadiusPx = DisplayHelper.dpToPx(getResources(), innerRadiusDp);
        outerRadiusPx = DisplayHelper.dpToPx(getResources(), outerRadiusDp);
        radiusSpanPx = outerRadiusPx - innerRadiusPx;
        dotRadiusPx = DisplayHelper.dpToPx(getResources(), dotSizeDp);

        this.dotCount = dotCount;

        // dotRadiusPx must already be set because createDots reads it; initPaint builds the Paint
        // that onDraw needs.
        createDots();
        initPaint();

        invalidate();
    }

    /**
     * Builds a new random set of dots, each unswept and fully visible again, so the next sweep
     * fades them anew.
     */
    public void regenerate() {
        createDots();
        invalidate();
    }

    /**
     * Setting the list to null, not just emptying it, makes onDraw and onSweep skip it until
     * regenerate runs.
     */
    public void clearDots() {
        if(dots != null) {
            dots.clear();
            dots = null;
        }
        invalidate();
    }

    // Spreads the dots over the four quadrants in turn, each quadrant with its own color.
    private void createDots() {
        dots = new ArrayList<RadarDot>();
        int color = 0;
        int angle = 0;
        int distance = 0;
        int radius = dotRadiusPx;
        for(int i=0; i<dotCount; ++i) {
            switch (i % 4) {
                case 0:
                    // Casting 91 times random to int yields 0 to 90, so each quadrant's range
                    // includes both of its edges; here that is 270 to 360.
                    angle = (int) (270 + 91.0 * Math.random());
                    color = DisplayHelper.getColor(getContext(), R.color.widget_smart_boost_radar_dot_color_left_top);
                    break;
                case 1:
                    angle = (int) (0 + 91 * Math.random());
                    color = DisplayHelper.getColor(getContext(), R.color.widget_smart_boost_radar_dot_color_right_top);
                    break;
                case 2:
                    angle = (int) (90 + 91 * Math.random());
                    color = DisplayHelper.getColor(getContext(), R.color.widget_smart_boost_radar_dot_color_right_bottom);
                    break;
                case 3:
                    angle = (int) (180 + 91 * Math.random());
                    color = DisplayHelper.getColor(getContext(), R.color.widget_smart_boost_radar_dot_color_left_bottom);
                    break;
            }
            // Percent of the ring width, 0 to 99 after truncation.
            distance = (int) (100.0 * Math.random());
            // The dot radius lies between dotRadiusPx and about 1.5 times it. With dotRadiusPx 8
            // the result is 8 plus 5 times random, which gives 8 to 12 after truncation.
            radius = (int) (dotRadiusPx + (1.5f * dotRadiusPx - dotRadiusPx + 1) * Math.random());

            dots.add(new RadarDot(angle, distance, color, radius));
        }
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(dots != null) {
            for(RadarDot dot : dots) {
                dot.draw(canvas, paint, center);
            }
        }
    }

    /**
     * Expects the sweep angle in the same clockwise-from-top degrees as the dots. Each dot starts
     * its fade only once, so calling this on every frame does not restart fades.
     */
    public void onSweep(float angle) {
        if(dots != null) {
            for (RadarDot dot : dots) {
                dot.startIfSwept(angle);
            }
        }
    }

    // A dot that fades out once the radar sweep has passed its angle.
    private class RadarDot {
        private float angle;
        private int alpha;
        private int color;
        private int radius;
        private PointF position;
        private ValueAnimator animator;
        private boolean started;

        public RadarDot(float angle, int distance, int color, int radius) {
            this.angle = angle;
            // 255 times 0.7 truncates to 178, the same value the fade animator starts from, so a
            // dot does not jump when its fade begins.
            alpha = (int) (255 * 0.7f);
            this.color = color;
            this.radius = radius;
            position = computePosition(angle, distance);
            started = false;
            animator = ValueAnimator.ofInt((int) (255 * 0.7f), 0);
            animator.setDuration(animationDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    alpha = (int)valueAnimator.getAnimatedValue();
                    // Calls the outer view's invalidate, which redraws every dot, because a dot
                    // has no view of its own.
                    invalidate();
                }
            });
        }

        public void startIfSwept(float sweepAngle) {
            if(animator != null && !started) {
                // The one-degree slack lets a sweep that lands just short of the dot's integer
                // angle still trigger it; a sweep below angle minus 1 leaves the dot waiting.
                if(sweepAngle >= angle - 1) {
                    started = true;
                    animator.start();
                }
            }
        }

        // Angle is measured clockwise from the top; distance is a percentage of the ring width.
        private PointF computePosition(float angle, int distance) {
            PointF point = new PointF();
            // Subtracting 90 makes angle 0 point straight up: cos(-90°) is 0 and sin(-90°) is -1,
            // and screen y grows downward, so the point sits above the center. Larger angles move
            // clockwise.
            double rad = Math.toRadians(angle - 90);
            // At density 1 the ring spans 49 to 107 px, so distance 50 gives 58 × 0.5 + 49 = 78 px
            // from the center.
            double distanceInPx = radiusSpanPx * distance / 100.0 + innerRadiusPx;
            point.x = (float)(distanceInPx * Math.cos(rad));
            point.y = (float)(distanceInPx * Math.sin(rad));
            return point;
        }

        public void draw(Canvas canvas, Paint paint, PointF center) {
            // The shared Paint is recolored for each dot. setAlpha must come after setColor,
            // because setColor also replaces the alpha.
            paint.setColor(color);
            paint.setAlpha(alpha);
            canvas.drawCircle(center.x + position.x, center.y + position.y, radius, paint);
        }
    }
}
