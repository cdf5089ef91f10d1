package com.htc.pitroad.power.widget.powercircle.animation;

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
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * SlidingLabel is a single line of text that slides in from a {@link SlidingLabel.Direction}.
 */
public class SlidingLabel extends BaseTransitionAnimator {

    private String fontFamily;
    private int fontStyle;

    /** The start offset of the current animation. */
    private float startOffset;
    /** The end offset of the current animation. */
    private float endOffset;
    /** The current offset of the layout. */
    private float currentOffset;

    /** The start alpha of the current animation. */
    private int alphaStart;
    /** The end alpha of the current animation. */
    private int alphaEnd;
    /** The current alpha of the text. */
    private int currentAlpha;

    /** Base text style properties. */
    private TextPaint paint;
    private float textSize;
    private int textColor;
    private int alpha;

    /** The bounds of the entire label, spanning the full font height. */
    private RectF bounds;
    /** The bounds of the label without the font's bottom descent. */
    private RectF inkBounds;
    /** The bounds that the text is clipped to while it slides. */
    private RectF clipBounds;
    private Paint.FontMetrics fontMetrics;

    /** The direction of the animation. Allowed values are UP and DOWN. */
    private Direction direction;
    private Rect textBounds;

    private String text;


    /**
     * The direction that the text slides in from.
     */
    public enum Direction {
        UP, DOWN
    }

    /**
     * Replaces the displayed text.
     *
     * @param text The new text to display.
     * @param remeasure True to measure the new text and keep it centered on the current position.
     */
    public void setText(String text, boolean remeasure) {
        this.text = text;
        // Without remeasure, the bounds, the clip and the draw position keep the previous text's
        // measurements.
        if (remeasure) {
            // The center must be captured first, because measureBounds replaces bounds with a
            // rectangle at the origin.
            float centerX = bounds.centerX();
            float centerY = bounds.centerY();
            measureBounds();
            setPosition(centerX, centerY);
        }
    }

    /**
     * Creates a new SlidingLabel animator. The effect is configured with the text appearance
     * attributes of the given style.
     *
     * @param direction The direction to slide in from.
     * @param text The text to display.
     * @param layoutStyle The style to load to display the text.
     */
    public SlidingLabel(Context activityContext, Direction direction, String text, int layoutStyle) {

        // Read style attributes.
        TypedArray a;

        a = activityContext.getTheme().obtainStyledAttributes(layoutStyle,
                AppResources.Styleable.TextAppearance);
        readStyle(a);
        a.recycle();

        // Handle the direction.
        this.direction = direction;
        this.text = text;

        // Set up the opacity values.
        this.alphaStart = this.alpha;
        this.alphaEnd = this.alpha;
        // Start and end alpha are equal, so the label keeps the style color's opacity throughout.
        this.currentAlpha = alphaStart;

        setHideBeforeEnter(true);
        createPaint();
        // Measuring needs the paint, and the offsets need the measured height, so this order must
        // be kept.
        measureBounds();
        setInitialOffsets();
    }

    /**
     * Reads most styling from an attribute struct.
     *
     * @param a The typed array to read style from.
     */
    protected void readStyle(TypedArray a) {
        // Indices into the text appearance attributes.
        textSize = a.getDimension(0, 16);
        textColor = a.getColor(3, Color.WHITE);
        alpha = Color.alpha(textColor);
        fontStyle = a.getInt(2, Typeface.NORMAL);
        fontFamily = a.getString(12);
    }

    /**
     * Returns the rectangle that encloses this label, spanning the full font height. Used
     * for determining where to place the next label.
     *
     * @return A rectangle that encloses these bounds.
     */
    public RectF getBounds() {
        return bounds;
    }

    /**
     * Returns the bounds of the label without the font's bottom descent.
     */
    public RectF getInkBounds() {
        return inkBounds;
    }

    /**
     * Moves this animated element by a relative offset. This should sum relative movements from
     * their current positions,
     *
     * @param dx The delta X value to move by.
     * @param dy The delta Y value to move by.
     */
    public void move(float dx, float dy) {
        // All three rectangles shift together so the clip and the reported bounds follow the text.
        bounds.offset(dx, dy);
        inkBounds.offset(dx, dy);
        clipBounds.offset(dx, dy);
    }

    /**
     * Moves this animated element to an absolute position on the screen. This should displace
     * the center of this component to align with that position.
     *
     * @param x The X position, in virtual coordinates, to align with.
     * @param y The Y position, in virtual coordinates, to align with.
     */
    public void setPosition(float x, float y) {
        // Centers bounds on (x, y), rounding outward so the fractional extent stays covered.
        float left = (float) (Math.floor(x - bounds.width() / 2));
        float right = (float) Math.ceil(bounds.width() / 2 + x);
        float top = (float) (Math.floor(y - bounds.height() / 2));
        float bottom = (float) Math.ceil(bounds.height() / 2 + y);
        bounds.set(left, top, right, bottom);
        // These are first reset to the baseline-relative position measureBounds gives them and
        // then offset, so repeated calls land in place. Later moves go through move(). The
        // baseline is bounds.bottom - fontMetrics.bottom: metrics top -40 and bottom 10 centered
        // at y = 200 give top 175, bottom 225 and baseline 215.
        inkBounds.set(textBounds.left, textBounds.top, textBounds.right, 0);
        clipBounds.set(textBounds);
        inkBounds.offset(bounds.left - textBounds.left, bounds.bottom-fontMetrics.bottom);
        clipBounds.offset(bounds.left - textBounds.left, bounds.bottom-fontMetrics.bottom);
    }

    /**
     * Creates and configures the Paint that's used for drawing.
     */
    private void createPaint() {
        this.paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setAlpha(alpha);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.create(fontFamily, fontStyle));
        // Metrics are read once here. They depend only on size and typeface, so a text change
        // needs no refresh.
        fontMetrics = paint.getFontMetrics();
    }

    /**
     * Measures the text and computes the label, ink and clip bounds from it.
     */
    private void measureBounds() {
        textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);

        // All three rectangles are baseline-relative, with the baseline at y = 0. bounds spans the
        // font's full top-to-bottom metrics and the ink's left-to-right extent, inkBounds runs
        // from the ink top down to the baseline, and clipBounds is the ink box.
        bounds = new RectF(textBounds.left, fontMetrics.top, textBounds.right, fontMetrics.bottom);

        inkBounds = new RectF(bounds.left, textBounds.top, bounds.right, bounds.bottom-fontMetrics.bottom);

        clipBounds = new RectF(textBounds);
    }

    /**
     * Sets up the initial text offsets based on the enter direction. All will be a multiple
     * of the height of the label.
     */
    private void setInitialOffsets() {
        // Offsets are multiples of the full font height. currentOffset starts at endOffset, so the
        // label draws at rest until a reset.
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
            default:break;
        }
    }

    @Override protected AnimatorSet createEnterAnimator() {

        ValueAnimator moveAnimator = ValueAnimator.ofFloat(startOffset, endOffset);
        moveAnimator.setDuration(920);
        moveAnimator.setInterpolator(new ExpoOutInterpolator());
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                currentOffset = (Float) animation.getAnimatedValue();
            }
        });

        // Move.
        AnimatorSet animator = new AnimatorSet();
        animator.play(moveAnimator);

        return animator;
    }

    @Override protected AnimatorSet createExitAnimator() {

        // Runs the enter range backwards, so the label leaves the way it came in.
        ValueAnimator moveAnimator = ValueAnimator.ofFloat(endOffset, startOffset);
        moveAnimator.setDuration(620);
        moveAnimator.setInterpolator(new ExpoOutInterpolator());
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                currentOffset = (Float) animation.getAnimatedValue();
            }
        });

        // Move.
        AnimatorSet animator = new AnimatorSet();
        animator.play(moveAnimator);

        return animator;
    }

    @Override protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus sceneStatus) {
        canvas.save();

        // Clips to the ink box only while sliding. The drawn baseline is the resting one plus
        // startOffset + currentOffset, so for UP with height h it starts 2h below and ends at 0.
        // The x origin bounds.left - textBounds.left puts the ink's left edge on bounds.left:
        // textBounds.left 2 and bounds.left 100 draw at 98.
        if (currentOffset != endOffset) {
            // Prevent rendering outside the region.
            canvas.clipRect(clipBounds);
        }

        // Draw the text.
        canvas.drawText(text, bounds.left - textBounds.left, bounds.bottom-fontMetrics.bottom + startOffset + currentOffset, paint);
        canvas.restore();
    }

    @Override public void resetEnterState() {
        super.resetEnterState();

        // Reset the opacity and offset.
        currentAlpha = alphaStart;
        currentOffset = startOffset;
    }

    @Override public void resetExitState() {
        super.resetExitState();

        // Reset the opacity and offset.
        currentAlpha = alphaEnd;
        currentOffset = endOffset;
    }
}
