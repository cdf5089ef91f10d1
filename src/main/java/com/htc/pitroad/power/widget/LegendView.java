/*
 * Draws a one-row legend of two items, each a filled circle followed by its text label. The
 * circles use their own colours, and the labels share one text paint. onMeasure adds up padding,
 * circle diameters, gaps, spacings and label widths, and onDraw places the items with those same
 * sums, so the two must change together. The height is the padding plus the larger of the font
 * spacing and the circle diameter.
 */
package com.htc.pitroad.power.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.util.LogUtil;

public class LegendView extends View {

    private static final String LOG_TAG = "[Pw_widget]LegendView";
    /**
     * Circle diameter in pixels; it counts toward both measured width and height.
     */
    private int diameter;

    private int legend1Color;

    private int legend2Color;

    private int textColor;
    private int fontSize;

    private String legend1Text;
    private String legend2Text;

    //space after each text label, logged as M2
    private int spacing;

    //always stands for M6
    private int gap;

    private Paint textPaint;

    private Paint circlePaint;

    public LegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Attributes are read by their position in AppResources.Styleable.LegendView. Both label
     * strings must be set, since measuring and drawing call length() on them.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs,
                AppResources.Styleable.LegendView,
                0, 0);

        try {
            diameter = styledAttrs.getDimensionPixelSize(0, 0);
            legend1Color = styledAttrs.getInteger(1, 0);
            legend2Color = styledAttrs.getInteger(2, 0);
            fontSize = styledAttrs.getDimensionPixelSize(3, 0);
            textColor = styledAttrs.getInteger(4, 0);
            legend1Text = styledAttrs.getString(5);
            legend2Text = styledAttrs.getString(6);
            spacing = styledAttrs.getDimensionPixelSize(7, 0);
            gap = styledAttrs.getDimensionPixelSize(8, 0);
            LogUtil.logDebug(LOG_TAG,
                    "mDiameter=[" + diameter + "] " +
                            "mFontSize=[" + fontSize + "] " +
                            "M2=[" + spacing + "] " +
                            "M6=[" + gap + "]");

        } finally {
            styledAttrs.recycle();
        }

        //circle fill
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The colour is set just before each circle is drawn, so one paint serves both legend
        // items.
        circlePaint.setStyle(Paint.Style.FILL);

        //text label
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(fontSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int actualWidth = measureWidth(widthMeasureSpec);
        int actualHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(actualWidth, actualHeight);
    }

    private int measureHeight(int measureSpec) {
        LogUtil.logDebug(LOG_TAG, "top=[" + getPaddingTop() + "] bottom=[" + getPaddingBottom() + "]");
        int specSize = getPaddingTop() + getPaddingBottom();

        //expand to show our text label
        float fontSpacing = textPaint.getFontSpacing();
        LogUtil.logDebug(LOG_TAG, "getFontSpacing=[" + fontSpacing + "]");

        // Example: no padding, a font spacing of 16.4 and a diameter of 12 give max(17, 12) = 17.
        int size = (int) (specSize + Math.max(Math.ceil(fontSpacing), diameter));
        LogUtil.logDebug(LOG_TAG, "size=[" + size + "] mDiameter=[" + diameter + "]");
        return resolveSizeAndState(size, measureSpec, 0);
    }

    /**
     * Example: diameter 10, gap 4, spacing 8 and label widths 30 and 40 give 2*(10+4+8) + 70 = 114
     * plus padding. The spacing after the second label is counted too.
     */
    private int measureWidth(int measureSpec) {
        int specSize = getPaddingLeft() + getPaddingRight();
        LogUtil.logDebug(LOG_TAG, "left=[" + getPaddingLeft() + "] right=[" + getPaddingRight() + "]");
        //Bound of circle
        specSize += diameter;
        specSize += gap;
        specSize += spacing;
        //Bound of text label
        Rect bound = new Rect();
        textPaint.getTextBounds(legend1Text, 0, legend1Text.length(), bound);
        specSize += bound.width();

        //Bound of circle
        specSize += diameter;
        specSize += gap;
        specSize += spacing;
        //Bound of text label
        bound = new Rect();
        textPaint.getTextBounds(legend2Text, 0, legend2Text.length(), bound);
        specSize += bound.width();

        LogUtil.logDebug(LOG_TAG, "size=[" + specSize + "] ");

        return resolveSizeAndState(specSize, measureSpec, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Draw circle 1st
        float circle1_cx = getPaddingLeft() + ((float) diameter / 2);

        // Circles are centred on the full view height, without regard to padding, while the labels
        // are placed from the top padding.
        float circle1_cy = ((float) getHeight()) / 2;

        circlePaint.setColor(legend1Color);

        float radius = ((float) diameter) / 2;

        canvas.drawCircle(circle1_cx, circle1_cy, radius, circlePaint);

        LogUtil.logDebug(LOG_TAG, "circle1 x=[" + circle1_cx + "] y=[" + circle1_cy + "]");

        //Draw text label1
        //y = padding_top + height of the taller label
        int maxTextHeight = maxTextHeight(legend1Text, legend2Text);

        Rect bound = new Rect();
        textPaint.getTextBounds(legend1Text, 0, legend1Text.length(), bound);

        float text1_x = getPaddingLeft() + diameter + gap;
        float text1_y = getPaddingTop() + maxTextHeight;

        LogUtil.logDebug(LOG_TAG, "text1 x=[" + text1_x + "] y=[" + text1_y + "]");

        canvas.drawText(legend1Text, text1_x, text1_y, textPaint);

        // Width of the first label; the second item starts after it plus spacing.
        int offset = bound.width();

        //Draw circle 2nd
        float circle2_cx = getPaddingLeft() + diameter + gap + offset + spacing + radius;
        float circle2_cy = ((float) getHeight()) / 2;

        circlePaint.setColor(legend2Color);
        canvas.drawCircle(circle2_cx, circle2_cy, radius, circlePaint);
        LogUtil.logDebug(LOG_TAG, "circle2 x=[" + circle2_cx + "] y=[" + circle2_cy + "]");

        //Draw text label2 2nd
        float text2_x = getPaddingLeft() + diameter + gap + offset + spacing + diameter + gap;
        float text2_y = maxTextHeight + getPaddingTop();

        LogUtil.logDebug(LOG_TAG, "text2 x=[" + text2_x + "] y=[" + text2_y + "]");
        canvas.drawText(legend2Text, text2_x, text2_y, textPaint);
    }

    /**
     * Returns the larger bounds height of the two texts in the current text paint.
     */
    private int maxTextHeight(String text1, String text2) {
        Rect bound1 = new Rect();
        textPaint.getTextBounds(text1, 0, text1.length(), bound1);

        Rect bound2 = new Rect();
        textPaint.getTextBounds(text2, 0, text2.length(), bound2);

        LogUtil.logDebug(LOG_TAG, "Legend1Text h=[" + bound1.height() + "] Legend2Text h=[" +
                bound2.height() + "]");

        return Math.max(bound1.height(), bound2.height());
    }
}
