/*
 * Draws one PIN indicator: a stroked ring sized to the view, plus a filled inner dot while in the
 * pressed state. The ring color, stroke width and inner dot radius come from styled attributes at
 * construction. onMeasure fixes the center and ring radius that onDraw then uses. press and
 * release only flip a flag, so the caller must invalidate the view to see the change.
 */
package com.htc.pitroad.applock.ui.pin;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.htc.pitroad.AppResources.Styleable;

public class PinCircleView extends ImageView {

    private float strokeWidth = 0;

    private static final int DEFAULT_COLOR = Color.parseColor("#049F88");

    private int color = DEFAULT_COLOR;

    /**
     * Outer ring radius, recomputed on every measure; it is not taken from the radius attribute.
     */
    private float radius = 0;

    // Press State Radius
    private float innerRadius = 13;
    private float centerX = 0;
    private float centerY = 0;

    // Ring Draw Tool
    private Paint ringPaint = null;

    // Press circle Draw Tool
    private Paint fillPaint = null;

    /**
     * Read only in onDraw; toggling it does not redraw by itself.
     */
    private boolean pressed = false;

    public void setColor(int color) {
        this.color = color;
    }

    public void press() {
        pressed = true;
    }

    public void release() {
        pressed = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The color is reapplied on every draw, so a setColor call shows at the next redraw.
        ringPaint.setColor(color);
        canvas.drawCircle(centerX, centerY, radius, ringPaint);

        if (pressed) {
            fillPaint.setColor(color);
            canvas.drawCircle(centerX, centerY, innerRadius, fillPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The int halving happens before the float assignment. For a 55x60 view with a 5px stroke
        // this gives 27 - 2.5 = 24.5; subtracting half the stroke keeps the stroked edge inside
        // the view.
        radius = Math.min(width, height) / 2;
        radius -= strokeWidth / 2;

        centerX = width / 2;
        centerY = height / 2;

        // The spec sizes are taken as given whatever the measure mode, so an AT_MOST spec fills
        // the whole offered size.
        setMeasuredDimension(width, height);
    }

    public PinCircleView(Context context) {
        this(context, null);
    }

    public PinCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinCircleView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setFocusable(false);

        setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        setClickable(false);

        Resources.Theme theme = context.getTheme();
        TypedArray tArray = theme.obtainStyledAttributes(attrs,
            Styleable.PinCircleView, 0, 0);
        try {
            color = tArray.getColor(0,
                DEFAULT_COLOR);
            // Defaults to 5px when the attribute is absent.
            strokeWidth = tArray
                .getDimensionPixelSize(
                    1, 5);

            int radius = tArray.getDimensionPixelSize(
                    2, 27);
            // The attribute (default 27px) sets only the pressed dot's radius, halved with integer
            // division: 27 gives 13. A zero or negative value falls back to 13.
            innerRadius = radius > 0 ? radius / 2 : 13;
        } finally {
            tArray.recycle();
        }

        // The paints are built after the attributes are read, so they start with the resolved
        // color and stroke width.
        ringPaint = new Paint();
        ringPaint.setColor(color);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setColor(color);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }
}
