/*
 * Draws one line of text that slides into place and fades in inside its own ink box. The
 * constructor reads size, color and font from a text appearance style, builds the paint, measures
 * the text and sets the slide offsets. bounds, lineBox and clipBox stay in text-local coordinates
 * until setPosition moves them. During enter the offset runs from startOffset to endOffset while
 * alpha2 goes from 0 to the style's alpha. drawContent places the baseline by their sum and clips
 * to clipBox until the slide ends.
 */
package com.htc.pitroad.result.widget.circleresult.element;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * This {@link com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator} draws a text by sliding it up or down.
 * The text can be assigned without size limit.
 */
public class TextLabelElement extends BaseTransitionAnimator {

    /**
     * Keeps the current center: it is read before computeBounds replaces bounds with new
     * text-local boxes, and setPosition then moves the new boxes back around it, so the label
     * stays centered when the text width changes.
     */
    public void setText(String text) {
        this.text = text;

        float centerX = bounds.centerX();
        float centerY = bounds.centerY();

        computeBounds();
        setPosition(centerX, centerY);
    }

    public enum Direction {
        UP,
        DOWN
    }

    private RectF bounds;
    private RectF lineBox;
    private RectF clipBox;
    private Rect textBounds;

    private Direction direction;
    private TextPaint paint;
    private String text;
    private Paint.FontMetrics fontMetrics;

    private float textSize;
    private int color;
    private int alpha;
    private String fontFamily;
    private int fontStyle;

    private int startAlpha;
    private int endAlpha;
    private int alpha2;

    private float endOffset;
    private float startOffset;
    private float currentOffset;

    /**
     * Create a new TextLabelElement for sliding text.
     *
     * @param context The context.
     * @param direction UP or DOWN, depending on which direction will the text move to
     * @param text The content of the text.
     * @param style A resource identifier of the style for this text, its value must be a
     *              {@link com.htc.pitroad.AppResources.Styleable#TextAppearance TextAppearance} styleable.
     */
    public TextLabelElement(Context context, Direction direction, String text, int style) {
        super();

        TypedArray textAppearance = context.getTheme().obtainStyledAttributes(style,
                AppResources.Styleable.TextAppearance);
        loadStyle(textAppearance);
        textAppearance.recycle();

        this.direction = direction;
        this.text = text;
        startAlpha = 0;
        // The fade ends at the alpha of the style's color, not at full opacity.
        endAlpha = alpha;
        alpha2 = startAlpha;

        setHideBeforeEnter(true);

        // Order matters: initPaint sets the size and typeface that computeBounds measures with and
        // produces fontMetrics, and initDirectionOffsets needs the height of bounds.
        initPaint();
        computeBounds();
        initDirectionOffsets();
    }

    /**
     * Load the style to its entries.
     *
     * @param attr The style you desire to load.
     */
    protected void loadStyle(TypedArray attr) {
        // Missing attributes fall back to 16 px, opaque white and style 0; the alpha of the loaded
        // color becomes the end value of the fade.
        textSize = attr.getDimension(0, 16.0f);
        color = attr.getColor(3, 0xFFFFFFFF);
        alpha = Color.alpha(color);
        fontStyle = attr.getInt(2, 0);
        fontFamily = attr.getString(12);
    }

    public RectF getBounds() {
        return bounds;
    }

    public RectF getLineBox() {
        return lineBox;
    }

    public Paint.FontMetrics getFontMetrics() {
        return fontMetrics;
    }

    /**
     * Set the text location.
     *
     * @param centerX X of the text center.
     * @param centerY Y of the text center.
     */
    public void setPosition(float centerX, float centerY) {
        // Edges are floored and ceiled to whole pixels, which can widen the box; center 100 and
        // width 41 give left 79 and right 121.
        final float left = (float) Math.floor(centerX - bounds.width() / 2f);
        final float right = (float) Math.ceil(centerX + bounds.width() / 2f);
        final float top = (float) Math.floor(centerY - bounds.height() / 2f);
        final float bottom = (float) Math.ceil(centerY + bounds.height() / 2f);

        bounds.set(left, top, right, bottom);
        // lineBox and clipBox are moved by the drawing origin relative to where they are now,
        // unlike bounds, which is set outright; they must still hold the text-local values
        // computeBounds gave them.
        lineBox.offset(bounds.left - textBounds.left, bounds.bottom - fontMetrics.bottom);
        clipBox.offset(bounds.left - textBounds.left, bounds.bottom - fontMetrics.bottom);
    }

    private void initPaint() {
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setAlpha(alpha);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.create(fontFamily, fontStyle));
        fontMetrics = paint.getFontMetrics();
    }

    private void computeBounds() {
        textBounds = new Rect();

        paint.getTextBounds(text, 0, text.length(), textBounds);
        // The horizontal extent is the ink of the glyphs and the vertical extent is the font's
        // full top to bottom, so the height is the same for any text in this font.
        bounds = new RectF(textBounds.left, fontMetrics.top, textBounds.right, fontMetrics.bottom);
        // In text-local coordinates the baseline is at zero, so lineBox spans from the top of the
        // ink down to the baseline.
        lineBox = new RectF(bounds.left, textBounds.top, bounds.right, bounds.bottom - fontMetrics.bottom);
        clipBox = new RectF(textBounds);
    }

    /**
     * The offsets add up at draw time: the text is drawn at the baseline plus startOffset plus
     * currentOffset. For UP with a height of 30 that sum runs from 60 down to 0, so the text rises
     * from below into place, and DOWN mirrors it from above. currentOffset starts equal to
     * endOffset, the resting position. A null direction makes the switch throw a
     * NullPointerException.
     */
    private void initDirectionOffsets() {
        // Translate title off canvas based on where it comes from.
        switch (direction) {
            case UP:
                currentOffset = -bounds.height();
                startOffset = bounds.height();
                endOffset = -bounds.height();
                break;
            case DOWN:
                currentOffset = bounds.height();
                startOffset = -bounds.height();
                endOffset = bounds.height();
                break;
        }
    }

    @Override
    protected AnimatorSet createEnterAnimator() {
        // Text Animator
        ValueAnimator offsetAnimator = ValueAnimator.ofFloat(startOffset, endOffset);
        offsetAnimator.setDuration(920);
        offsetAnimator.setInterpolator(new ExpoOutInterpolator());
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                currentOffset = (Float) valueAnimator.getAnimatedValue();
            }
        });

        ValueAnimator alphaAnimator = ValueAnimator.ofInt(startAlpha, endAlpha);
        alphaAnimator.setDuration(920);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                alpha2 = (Integer) valueAnimator.getAnimatedValue();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(offsetAnimator).with(alphaAnimator);

        return animatorSet;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        return null;
    }

    @Override
    protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
        canvas.save();

        // The clip applies only while the slide runs; once currentOffset equals endOffset, which
        // is also its value before enter, the text is drawn whole.
        if (currentOffset != endOffset) {
            canvas.clipRect(clipBox);
        }

        paint.setAlpha(alpha2);
        // The x value puts the left edge of the ink on bounds.left, and the y value is the
        // baseline moved by the slide.
        canvas.drawText(text, bounds.left - textBounds.left, bounds.bottom - fontMetrics.bottom + startOffset
                + currentOffset, paint);

        canvas.restore();
    }
}
