/*
 * Draws a row of four filled, rounded strips, each labelled with a month-day date that counts back
 * from a stored time: the leftmost strip shows three days before that time and the rightmost shows
 * the day of that time. The first measure fixes the base width, and the view reports itself one
 * strip wider than that width. The first strip's length shrinks as the stored time's hour grows,
 * while the other three strips each take a third of the base width. Dates are worked out from
 * currentTime, which setCurrentTime replaces and then redraws.
 */
package com.htc.pitroad.power.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.util.LogUtil;

public class DateStripView extends View {

    private static final String LOG_TAG = "[Pw_widget]DateStripView";

    private int oddColor;
    private int evenColor;
    private int tailColor;
    private int textColor;
    private int labelSpacing;
    private int stripInset;
    private int fontSize;
    private int fontStyle;
    private String fontFamily;
    /**
     * Set together on the first measure only (see onMeasure) and kept after that; stripWidth is a
     * third of totalWidth.
     */
    private int totalWidth;
    private int stripWidth;

    /**
     * Starts as the construction time, so the strips show dates around "now" until setCurrentTime
     * is called.
     */
    private long currentTime;

    private Paint oddPaint;

    private Paint evenPaint;

    private Paint tailPaint;

    private Paint textPaint;

    public DateStripView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    /**
     * Reads the styled attributes and builds all four paints once, so every later measure and draw
     * reuses them.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttrs = context.getTheme()
                .obtainStyledAttributes(attrs, AppResources.Styleable.DateStripView, 0, 0);

        // Attributes are read by their position in AppResources.Styleable.DateStripView, so
        // reordering that array changes what each index means; colours and sizes that are left
        // unset default to 0.
        try {
            oddColor = styledAttrs.getInteger(0, 0);
            evenColor = styledAttrs.getInteger(1, 0);
            tailColor = styledAttrs.getInteger(2, 0);
            textColor = styledAttrs.getInteger(3, 0);
            fontSize = styledAttrs.getDimensionPixelSize(4, 0);
            fontStyle = styledAttrs.getInteger(6, 0);
            fontFamily = styledAttrs.getString(5);
            labelSpacing = styledAttrs.getDimensionPixelSize(7, 0);
            stripInset = styledAttrs.getDimensionPixelSize(8, 0);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            styledAttrs.recycle();
        }

        LogUtil.logDebug(LOG_TAG,
                "mOddColor=[" + Integer.toHexString(oddColor) + "] mEvenColor=[" +
                        Integer.toHexString(evenColor) + "]");

        LogUtil.logDebug(LOG_TAG,
                "mFontStyle=[" + fontStyle + "] mFontFamily=[" + fontFamily + "] mFontSize=[" +
                        fontSize + "]");

        currentTime = System.currentTimeMillis();

        oddPaint = createPaint(oddColor);
        evenPaint = createPaint(evenColor);
        tailPaint = createPaint(tailColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(fontSize);
        // fontFamily is null when the attribute is missing, and Typeface.create then falls back to
        // the default family in the given style.
        textPaint.setTypeface(Typeface.create(fontFamily, fontStyle));
    }

    //create a paint instance and set params
    private Paint createPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        return paint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //don't call super.onMeasure() here
        int size = MeasureSpec.getSize(widthMeasureSpec);

        //widths are fixed at the first measure; the view is one strip wider than the given width
        if (stripWidth == 0) {
            // Example: a given width of 300 gives stripWidth 100 and totalWidth 300, so the view
            // measures 400 wide; later width specs are ignored. A width under 3 gives stripWidth
            // 0, so the widths are taken again on the next measure.
            stripWidth = size / 3;
            totalWidth = size;
        }

        int actualWidth = totalWidth + stripWidth;
        int actualHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(actualWidth, actualHeight);
    }

    private int measureHeight(int measureSpec) {
        int specSize;

        LogUtil.logDebug(LOG_TAG, "top=[" + getPaddingTop() + "] bottom=[" + getPaddingBottom() + "]");

        specSize = getPaddingTop() + getPaddingBottom();

        //expand to show our text label
        float fontSpacing = textPaint.getFontSpacing();
        LogUtil.logDebug(LOG_TAG, "getFontSpacing=[" + fontSpacing + "]");
        // The compound assignment truncates the float spacing, so a spacing of 18.7 adds 18.
        specSize += fontSpacing;

        // Lets an exact or at-most height spec override the padding-plus-text height.
        return resolveSizeAndState((int) specSize, measureSpec, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        logViewBounds();

        int stripHeight = 0;
        int allWidth = 0;

        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int lf = getPaddingStart();

        // Only totalWidth is reduced by padding; stripWidth stays a third of the unpadded width.
        allWidth = totalWidth - lf;
        allWidth -= getPaddingEnd();

        stripHeight = bottom - top;
        LogUtil.logDebug(LOG_TAG,
                "stripHeight=[" + stripHeight + "] allWidth=[" + allWidth + "]");

        int strip_width = stripWidth;
        int strip1_width = 0;

        int hour = DateUtils.getHourOfDay(currentTime);
        // Multiplies before dividing so integer division loses little. Example: allWidth 300 at
        // hour 6 gives 300*18/72 = 75; at hour 0 it gives 100, a full third.
        strip1_width = allWidth;
        strip1_width *= (24 - hour);
        strip1_width /= 72;
        LogUtil.logDebug(LOG_TAG, "hour=[" + hour + "]");
        LogUtil.logDebug(LOG_TAG,
                "hour=[" + hour + "] strip1_width=[" + strip1_width + "]");

        int right = lf + strip1_width;
        LogUtil.logDebug(LOG_TAG,
                "lf=[" + lf + "] top =[" + top + "] right=[" + right + "] bottom=[" + bottom + "]");

        //the label of the last strip is skipped when the first strip shows its label
        boolean drawTail = false;
        // The first strip has no tail arc at its start. If it comes out 0 wide, it is skipped and
        // the next strip starts at the left padding.
        if (strip1_width > 0) {
            //Strip 1 length != 0
            drawNoTailStrip(canvas, lf, top, right, bottom, oddPaint);
            String date = getDateString(3);
            // drawLabel reports whether the label fit, and that result decides whether the last
            // strip gets its label.
            drawTail = drawLabel(canvas, strip1_width, right, top, bottom, date, labelSpacing);
        } else {
            right = lf;
        }

        lf = right;
        right = lf + strip_width;
        LogUtil.logDebug(LOG_TAG,
                "lf=[" + lf + "] top =[" + top + "] right=[" + right + "] bottom=[" + bottom +
                        "]");
        // stripInset moves each following strip's start to the right, so the previous strip's
        // rounded end shows in the gap.
        drawTailStrip(canvas, lf + stripInset, top, right, bottom, evenPaint);
        drawLabel(canvas, right - lf, right, top, bottom, getDateString(2), labelSpacing);

        lf = right;
        right = lf + strip_width;
        LogUtil.logDebug(LOG_TAG,
                "lf=[" + lf + "] top =[" + top + "] right=[" + right + "] bottom=[" + bottom +
                        "]");
        drawTailStrip(canvas, lf + stripInset, top, right, bottom, oddPaint);
        drawLabel(canvas, right - lf, right, top, bottom, getDateString(1), labelSpacing);

        lf = right;
        right = lf + strip_width;
        LogUtil.logDebug(LOG_TAG,
                "lf=[" + lf + "] top =[" + top + "] right=[" + right + "] bottom=[" + bottom +
                        "]");
        drawTailStrip(canvas, lf + stripInset, top, right, bottom, evenPaint);
        if (!drawTail) {
            // This label is right-aligned against totalWidth with stripInset as its margin, rather
            // than against the strip's own right edge with labelSpacing.
            drawLabel(canvas, right - lf, totalWidth, top, bottom, getDateString(0), stripInset);
        }

    }

    private void logViewBounds() {
        LogUtil.logDebug(LOG_TAG, "top=[" + getTop() + "] bottom=[" + getBottom() + "]");
        LogUtil.logDebug(LOG_TAG, "left=[" + getLeft() + "] right=[" + getRight() + "]");
        LogUtil.logDebug(LOG_TAG,
                "paddingtop=[" + getPaddingTop() + "] PaddingBottom=[" + getPaddingBottom() +
                        "]");
        LogUtil.logDebug(LOG_TAG,
                "paddingStart=[" + getPaddingStart() + "] PaddingEnd=[" + getPaddingEnd() + "]");
        LogUtil.logDebug(LOG_TAG, "w=[" + getWidth() + "] h=[" + getHeight() + "]");
        LogUtil.logDebug(LOG_TAG, "mw=[" + getMeasuredWidth() + "] mh=[" + getMeasuredHeight() + "]");
    }

    //draw a strip with a tail arc at its start
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drawTailStrip(Canvas canvas, int lf, int top, int right, int bottom, Paint paint) {
        Rect bound = new Rect(lf, top, right, bottom);
        int height = bound.height();
        int tail_width = height / 2;
        canvas.drawRect(lf, top, right - tail_width, bottom, paint);
        int oval_right = right - height;
        canvas.drawArc(oval_right, top, right, bottom, 270, 180, false, paint);
        canvas.drawArc(lf - tail_width, top, lf + tail_width, bottom, 270, 180, false,
                tailPaint);
    }

    /**
     * Same body and cap as drawTailStrip, without the tail half disc at its start; the first strip
     * uses it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drawNoTailStrip(Canvas canvas, int lf, int top, int right, int bottom,
            Paint paint) {

        LogUtil.logDebug(LOG_TAG, "DrawNoTailStrip+");
        Rect bound = new Rect(lf, top, right, bottom);
        int height = bound.height();
        int tail_width = height / 2;
        canvas.drawRect(lf, top, right - tail_width, bottom, paint);

        int oval_right = right - height;
        canvas.drawArc(oval_right, top, right, bottom, 270, 180, false, paint);
    }

    /**
     * Draws the text only if its measured width is strictly less than allocateWidth - margin. It
     * right-aligns the text at right - margin and centres it vertically by its bounds height.
     * Returns whether the text was drawn.
     */
    private boolean drawLabel(Canvas canvas, int allocateWidth, int right, int top,
            int bottom, String string, int margin) {
        Rect bound = new Rect();
        textPaint.getTextBounds(string, 0, string.length(), bound);
        if (bound.width() < (allocateWidth - margin)) {
            // Example: top 0, bottom 40 and a text height of 12 give textTop 14 and baseline 26,
            // so the bounds box sits in the middle; descenders fall below that box.
            int textTop = (bottom - top - bound.height()) / 2;
            textTop += top;
            //draw date text
            int x = right - margin - bound.width();
            int y = textTop + bound.height();

            LogUtil.logDebug(LOG_TAG,
                    "x=[" + x + "] y =[" + y + "] " + "spacing= [" + margin + "] width=[" +
                            bound.width() + "] bh=[" + bound.height() + "] textTop=[" + textTop +
                            "]"
            );
            canvas.drawText(string, x, y, textPaint);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Steps back whole 24-hour periods from currentTime. Example: an offset of 3 subtracts
     * 259,200,000 ms before formatting.
     */
    private String getDateString(int offset) {
        // 86,400,000 fits in an int. It is widened to long here, so multiplying by offset is done
        // in long.
        final long millisPerDay = 86400 * 1000; //1000 = 1sec

        long targetMs = currentTime - (millisPerDay * offset);
        String datestr = DateUtils.formatMonthDay(targetMs);
        LogUtil.logDebug(LOG_TAG, "datestr=[" + datestr + "]");
        return datestr;
    }

    /**
     * Update the date according to specified time
     */
    public void setCurrentTime(long timeInMillis) {
        LogUtil.logDebug(LOG_TAG, "setCurrentTime + currentTime=[" + timeInMillis + "] [" +
                DateUtils.formatDateTime(timeInMillis) + "]");
        // Only the dates and the first strip's hour-based length change; the widths fixed at first
        // measure stay. invalidate schedules the redraw.
        currentTime = timeInMillis;
        invalidate();
    }
}
