/*
 * Draws three horizontal lines across the view's full width: one near the top, one near the middle
 * and one near the bottom, each kept off the edges by the stroke width. Line colour and stroke
 * width come from styled attributes. The line positions are recomputed whenever the measured size
 * changes.
 */
package com.htc.pitroad.power.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.htc.pitroad.AppResources;

public class PowerChartLine extends View {
    private int lineColor;

    private int lineAlpha;

    private int strokeWidth;

    private Paint linePaint;

    private int viewWidth;
    private int viewHeight;

    // line 1, 2, 3
    private int[] positions = new int[3];

    public PowerChartLine(Context context) {
        this(context, null);
    }

    public PowerChartLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PowerChartLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleable.PowerChartLien, defStyleAttr, 0);
        readAttributes(styledAttrs);
        styledAttrs.recycle();
        initPaint();
    }

    protected void readAttributes(TypedArray styledAttrs) {
        // The default -1 has all bits set, which is opaque white; the alpha is kept from the same
        // colour.
        int color = styledAttrs.getColor(0, -1);
        lineColor = color;
        lineAlpha = Color.alpha(color);
        // The stroke width defaults to 1 pixel.
        strokeWidth = styledAttrs.getDimensionPixelSize(1, 1);
    }

    protected void initPaint() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(lineColor);
        linePaint.setAlpha(lineAlpha);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Spaces the lines evenly by h / (count - 1), starting at strokeWidth and ending strokeWidth
     * above the bottom. Example: h 100 and stroke 2 give 2, 52 and 98.
     */
    protected void computePositions(int w, int h) {
        int interval = positions.length - 1;
        int spaceY = h / interval;
        positions[0] = strokeWidth;
        for (int i = 1; i < interval; i++) {
            positions[i] = positions[0] + spaceY * i;
        }
        positions[interval] = h - strokeWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as given, whatever the measure mode.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Positions are recomputed only when the size changes, so repeated measures at the same
        // size reuse them.
        if (viewWidth != w || viewHeight != h) {
            viewWidth = w;
            viewHeight = h;
            computePositions(w, h);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = positions.length;
        for (int i = 0; i < max; i++) {
            int y = positions[i];
            canvas.drawLine(0, y, viewWidth, y, linePaint);
        }
    }
}
