/*
 * Draws a filled circle behind its image, with an optional drop shadow and optional touch
 * feedback. While pressed, a translucent tint pulses in over the circle, and on release a ripple
 * grows from the touch point, clipped to the circle. onMeasure centres the circle and adds room
 * for the shadow, and onDraw reads the centre, radius and bounds it stores. The touch handler, the
 * animators and startRipple share the ripple fields, and every animator frame calls invalidate to
 * redraw.
 */
package com.htc.pitroad.widget.circlebutton;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.htc.pitroad.AppResources;

public class CircleImageView extends ImageView {
    /**
     * Fill colour used when the attribute is missing.
     */
    private static final int DEFAULT_COLOR = Color.parseColor("#36b2a0");
    /**
     * Black at 100 of 255 alpha, used only for the optional shadow layer.
     */
    private static final int SHADOW_COLOR  = Color.argb(100, 0, 0, 0);

    private int circleColor;
    private int rippleColor;

    /**
     * The pulse tint goes between these alphas, 0 and 63, and pulseAlpha holds the current value.
     */
    private int minPulseAlpha;
    private int maxPulseAlpha;
    private int pulseAlpha;
    /**
     * Ripple origin in view coordinates, set from a touch or from startRipple.
     */
    private int rippleX;
    private int rippleY;
    private int centerX;
    private int centerY;
    /**
     * Distance from the ripple origin to the farthest corner of bounds, so the full ripple covers
     * the whole circle.
     */
    private int maxRippleRadius;
    private int rippleRadius;
    private int rippleAlpha;
    private int circleRadius;
    /**
     * While true, onDraw draws no ripple; it stays true while a finger is down and turns false
     * from release until the ripple animator ends.
     */
    private boolean rippleFinished = true;
    private boolean rippleEffect = false;
    private boolean circleShadow;
    private Paint circlePaint;
    private Paint ripplePaint;
    /**
     * Square around the circle, filled in onMeasure and used for the ripple radius.
     */
    private final Rect bounds = new Rect();
    private ValueAnimator pulseInAnimator = null;
    private ValueAnimator pulseOutAnimator = null;
    private ValueAnimator rippleAnimator = null;

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        // Paints are rebuilt, so the shadow setting is kept; CircleButton calls this on every
        // frame of its colour animations.
        initPaints();
        invalidate();
    }

    public void setRippleColor(int rippleColor) {
        this.rippleColor = rippleColor;
        // No invalidate here; the new colour shows on the next draw.
        initPaints();
    }

    public void setCircleShadow(boolean shadow) {
        this.circleShadow = shadow;
        initPaints();
        invalidate();
    }

    public void setRippleEffect(boolean isRipple) {
        // Pulse animators are only created when the effect is on; turning it off leaves them, but
        // onDraw and onTouchEvent then skip all ripple work.
        this.rippleEffect = isRipple;
        initPulseAnimators();
    }

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A software layer is used so the paint's shadow layer is drawn around the circle shape.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleable.CircleImageView, defStyleAttr, 0);
        readAttributes(a);
        a.recycle();
        initPaints();
        initPulseAnimators();
    }

    protected void initPulseAnimators() {
        // Each pulse direction takes 500 ms; onDraw applies pulseAlpha to the ripple paint over
        // the whole circle.
        if (rippleEffect) {
            minPulseAlpha = 0;
            maxPulseAlpha = 63;
            pulseAlpha = minPulseAlpha;
            pulseInAnimator = ValueAnimator.ofInt(minPulseAlpha, maxPulseAlpha);
            pulseInAnimator.setDuration(500);
            pulseInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pulseAlpha = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });

            pulseOutAnimator = ValueAnimator.ofInt(maxPulseAlpha, minPulseAlpha);
            pulseOutAnimator.setDuration(500);
            pulseOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pulseAlpha = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
    }

    protected void readAttributes(TypedArray a) {
        // Indices refer to positions in AppResources.Styleable.CircleImageView.
        circleColor     = a.getColor(0, DEFAULT_COLOR);
        circleShadow    = a.getBoolean(1, false);
    }

    protected void initPaints() {
        // Fresh Paint objects each time; the shadow's radius of 10 and y offset of 3.5 match the
        // extra space added in onMeasure.
        circlePaint = new Paint();
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        if (circleShadow) {
            circlePaint.setShadowLayer(10, 0, 3.5f, SHADOW_COLOR);
        }

        ripplePaint = new Paint();
        ripplePaint.setColor(rippleColor);
        ripplePaint.setAntiAlias(true);
        ripplePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order is circle, then image, then pulse tint, then ripple, so the feedback tints
        // over the icon.
        circlePaint.setColor(circleColor);
        canvas.drawCircle(centerX, centerY, circleRadius, circlePaint);
        // The image goes over the circle, which would otherwise cover it.
        super.onDraw(canvas);

        if (rippleEffect) {
            ripplePaint.setAlpha(pulseAlpha);
            canvas.drawCircle(centerX, centerY, circleRadius, ripplePaint);

            if (!rippleFinished) {
                // setAlpha replaces the alpha in the ripple colour, so both pulse and ripple
                // strength come only from the animated values.
                ripplePaint.setAlpha(rippleAlpha);

                Path clickPath = new Path();
                clickPath.addCircle((float)rippleX, (float)rippleY, (float)rippleRadius, Path.Direction.CW);
                Path path = new Path();
                path.addCircle((float)centerX, (float)centerY, (float)circleRadius, Path.Direction.CW);
                // Intersecting the touch circle with the button circle keeps the ripple inside the
                // button while it grows.
                canvas.clipPath(clickPath);
                canvas.clipPath(path, Region.Op.INTERSECT);
                canvas.drawPath(path, ripplePaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are used whatever the mode, so the circle fills the space offered and the
        // view grows beyond it for the shadow.
        final int minWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int minHeight = MeasureSpec.getSize(heightMeasureSpec);

        // extra room around the circle for the shadow layer
        int shadowSpace = (int) Math.ceil(10 * 2);
        // A 100x100 spec gives w=120 and h=124 (20 plus ceil(3.5)=4), centre (60,62), radius 50
        // and bounds (10,12) to (110,112).
        int w = minWidth + shadowSpace;
        int h = shadowSpace + minHeight + (int) Math.ceil(3.5);

        centerX = w / 2;
        centerY = h / 2;
        circleRadius = Math.min(minWidth, minHeight) / 2;
        bounds.left = centerX - circleRadius;
        bounds.right = centerX + circleRadius;
        bounds.top = centerY - circleRadius;
        bounds.bottom = centerY + circleRadius;

        setMeasuredDimension(w, h);
    }

    private void computeMaxRadius() {
        // Distances to the four corners, each truncated to int; a touch at the centre of the
        // bounds above gives sqrt(50²+50²)=70.7, so 70.
        int x1, x2, x3, x4;
        x1 = (int)Math.sqrt((bounds.left - rippleX)*(bounds.left - rippleX) + (bounds.top - rippleY)*(bounds.top - rippleY));
        x2 = (int)Math.sqrt((bounds.right - rippleX)*(bounds.right - rippleX) + (bounds.top - rippleY)*(bounds.top - rippleY));
        x3 = (int)Math.sqrt((bounds.left - rippleX)*(bounds.left - rippleX) + (bounds.bottom - rippleY)*(bounds.bottom - rippleY));
        x4 = (int)Math.sqrt((bounds.right - rippleX)*(bounds.right - rippleX) + (bounds.bottom - rippleY)*(bounds.bottom - rippleY));
        maxRippleRadius = maxValue(x1, x2, x3, x4);
    }

    private void createRippleAnimator() {
        // Over 200 ms the alpha goes from 64 to minPulseAlpha and the radius from a seventh of the
        // maximum to the maximum, so a maximum of 70 starts at 10.
        PropertyValuesHolder holder_alpha = PropertyValuesHolder.ofInt("alpha", 64, minPulseAlpha);
        PropertyValuesHolder holder_radius = PropertyValuesHolder.ofInt("radius", maxRippleRadius / 7, maxRippleRadius);

        rippleAnimator = ValueAnimator.ofPropertyValuesHolder(holder_alpha, holder_radius);
        rippleAnimator.setDuration(200);
        rippleAnimator.setInterpolator(new LinearInterpolator());
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleRadius = (int) animation.getAnimatedValue("radius");
                rippleAlpha = (int) animation.getAnimatedValue("alpha");
                invalidate();
            }
        });
        rippleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) { rippleFinished = true; }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }

    private int maxValue(int... values) {
        // Returns 0 when no values are given.
        int max = 0;
        if (values.length == 0) return max;
        max = values[0];
        for (int n : values) { if (n > max) max = n; }
        return max;
    }

    /**
     * Starts a ripple from code at (x, y) without touch and fades any pulse out; nothing is drawn
     * unless rippleEffect is on.
     */
    public void startRipple(int x, int y) {
        this.rippleX = x;
        this.rippleY = y;
        computeMaxRadius();
        createRippleAnimator();
        rippleFinished = false;
        if (rippleAnimator != null) rippleAnimator.start();
        if (pulseOutAnimator != null) pulseOutAnimator.start();
    }

    public Point getRipplePoint() {
        // Returns the last origin, which lets a caller replay the same point on another view
        // through startRipple.
        return new Point(rippleX, rippleY);
    }

    public boolean getRippleFinish(){
        return rippleFinished;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (!rippleEffect) {
            ret =  super.onTouchEvent(event);
        } else {
            // On press, any running ripple is stopped and the pulse fades in; on release or cancel
            // the prepared ripple plays and the pulse fades out.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (rippleAnimator != null) rippleAnimator.cancel();
                    if (pulseInAnimator != null) pulseInAnimator.start();
                    if (pulseOutAnimator != null) pulseOutAnimator.cancel();

                    int pointerIndex = MotionEventCompat.getActionIndex(event);
                    // A new ripple is prepared at the touch point but kept hidden until release;
                    // if no valid pointer is found, the release replays the previous animator, or
                    // none on the first touch.
                    if (MotionEventCompat.getPointerId(event, pointerIndex) != MotionEvent.INVALID_POINTER_ID) {
                        rippleX = (int) MotionEventCompat.getX(event, pointerIndex);
                        rippleY = (int) MotionEventCompat.getY(event, pointerIndex);
                        computeMaxRadius();
                        createRippleAnimator();
                        rippleFinished = true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP :
                    if (rippleAnimator != null) rippleAnimator.start();
                    if (pulseInAnimator != null) pulseInAnimator.cancel();
                    if (pulseOutAnimator != null) pulseOutAnimator.start();
                    rippleFinished = false;
                    break;
            }
            // The superclass still handles every event, so press state and click delivery work as
            // usual.
            ret =  super.onTouchEvent(event);
        }
        return ret;
    }
}
