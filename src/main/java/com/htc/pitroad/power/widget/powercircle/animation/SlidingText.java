package com.htc.pitroad.power.widget.powercircle.animation;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * SlidingText is a multi-lined, static text that slides in from a {@link SlidingText.Direction},
 * and may or may not also perform an opacity-based fade-in. Its text is wrapped to the width
 * of the circle at the text's vertical position.
 */
public class SlidingText extends BaseTransitionAnimator {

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
    private int alphaCurrent;

    /** Whether or not this layout should also fade in while it slides in. */
    private boolean animateAlpha;

    /** Base text style properties. */
    private TextPaint paint;
    private float textSize;
    private int textColor;
    private int alpha;

    /** The layout which displays the text. */
    private StaticLayout layout;

    /** The bounds of the entire layout. */
    private RectF bounds;
    /** The bounds of the text for the first line. Used for offset positioning. */
    private Rect lineBounds;

    /** The direction of the animation. Allowed values are UP and DOWN. */
    private Direction direction;
    private String text;
    private Rect textBounds;
    private PointF center;
    private int wrapWidth;
    private int maxWidth;

    private int radius;
    private int centerX;
    private int centerY;
    private float padding;

    /**
     * The direction that the text slides in from.
     */
    public enum Direction {
        UP, DOWN
    }

    /**
     * Replaces the displayed text and lays it out again at the current position.
     *
     * @param text The new text to display.
     */
    public void setText(String text) {
        this.text = text;
        // Needs setPosition to have run at least once, since center is only assigned there; the
        // text is then re-wrapped for that same position.
        setPosition(center.x, center.y);
    }

    /**
     * Creates a new SlidingText animator. The effect is configured with the text appearance
     * attributes of the given style.
     *
     * @param direction The direction to slide in from.
     * @param text The text to display.
     * @param alpha True if this text should also fade with the animation.
     * @param layoutStyle The style to load to display the text.
     * @param radius The radius of the circle the text is wrapped in.
     * @param centerX The X center of that circle.
     * @param centerY The Y center of that circle.
     * @param padding The horizontal padding kept from the circle's edge.
     */
    public SlidingText(Context activityContext, Direction direction, String text, boolean alpha,
                       int layoutStyle, int radius, int centerX, int centerY, float padding) {

        // Read style attributes.
        TypedArray a;

        a = activityContext.getTheme().obtainStyledAttributes(layoutStyle,
                AppResources.Styleable.TextAppearance);
        readStyle(a);
        a.recycle();

        // Handle the direction.
        this.animateAlpha = alpha;
        this.direction = direction;
        this.text = text;

        // Handle the opacity animation, if required.
        this.alphaStart = animateAlpha ? 0 : this.alpha;
        // Without fading, start and end are both the style color's alpha, so the opacity never
        // changes.
        this.alphaEnd = this.alpha;
        this.alphaCurrent = alphaStart;

        this.radius = radius;
        this.centerX = centerX;
        this.centerY = centerY;
        this.padding = padding;


        setHideBeforeEnter(true);
        // createPaint needs the style fields read above, measureLayout needs the paint, and
        // setInitialOffsets needs the measured height, so these calls must stay in this order.
        createPaint();
        // At the circle's center |dy| is 0, so the first wrap width is 2 * floor(radius -
        // padding). The bounds stay at the origin until setPosition is called.
        computeWrapWidth(this.centerX, this.centerY);
        measureLayout();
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
        // Opacity comes from the style color: 0x80FFFFFF gives 128, and the white default gives
        // 255.
        alpha = Color.alpha(textColor);
        fontStyle = a.getInt(2, Typeface.NORMAL);
        // This is null when the attribute is absent; Typeface.create then falls back to the
        // default family.
        fontFamily = a.getString(12);
    }

    public Rect getBounds() {
        return lineBounds;
    }

    /**
     * Moves this animated element to an absolute position on the screen. This should displace
     * the center of this component to align with that position.
     *
     * @param x The X position, in virtual coordinates, to align with.
     * @param y The Y position, in virtual coordinates, to align with.
     */
    public void setPosition(float x, float y) {
        center = new PointF(x, y);
        // The wrap width depends on y, so a vertical move can rewrap the text into more or fewer
        // lines.
        computeWrapWidth(x, y);
        measureLayout();

        // Reads the layout-sized bounds that measureLayout just left at the origin, before
        // bounds.set overwrites them. Floor and ceil round outward, so a width of 141 at x = 200
        // gives left 129 and right 271.
        float left = (float) (Math.floor(x - bounds.width() / 2));
        float right = (float) Math.ceil(bounds.width() / 2 + x);
        // The first line, not the whole layout, is centered on y; any further lines hang below it.
        float top = (float) Math.floor(y - lineBounds.height() / 2f);
        float bottom = (float) Math.ceil(bounds.height() + y - lineBounds.height() / 2f);
        bounds.set(left, top, right, bottom);

        // Rescale the slide offsets to the new height, keeping the current progress.
        float ratio = endOffset != 0 ? currentOffset / endOffset : 1;
        setInitialOffsets();
        currentOffset = endOffset * ratio;
    }

    /**
     * Creates and configures the Paint that's used for drawing.
     */
    private void createPaint() {
        this.paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setAlpha(alpha);
        paint.setTypeface(Typeface.create(fontFamily, fontStyle));
    }

    /**
     * Computes the width of the circle's chord at the given height, less the padding on each side.
     */
    private void computeWrapWidth(float x, float y) {
        // Half-chord at distance |y - centerY| from the circle's center, less padding, then
        // doubled, so the padding applies to each side. For radius 100, |dy| 60 and padding 10:
        // sqrt(10000 - 3600) = 80, 80 - 10 = 70, so wrapWidth is 140. When |dy| exceeds the radius
        // the root is NaN and the int cast yields 0.
        wrapWidth = Math.max(0, (int) (Math.floor(Math.sqrt((float) Math.pow(radius, 2) - (float) Math.pow(Math.abs(y - centerY), 2)) - padding)) * 2);
    }

    /**
     * A utility method that takes in the text to display and the width to wrap, and
     * computes a StaticLayout to render that text. Also sets the {@code bounds} data member to
     * encompass the entire layout.
     */
    private void measureLayout() {
        // Calculate wrapping properties.
        textBounds = new Rect();
        lineBounds = new Rect();

        paint.getTextBounds(text, 0, text.length(), textBounds);
        maxWidth = (int) (paint.measureText(text));
        // Short text keeps its natural width, so the centered layout is no wider than its text;
        // longer text wraps at the chord width.
        if (maxWidth > wrapWidth) {
            maxWidth = wrapWidth;
        }

        // Configure the layout renderer.
        layout = new StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        // Measure the layout.
        bounds = new RectF(0, 0, layout.getWidth(), layout.getHeight());
        // lineBounds is in layout coordinates with the first line at the top. It is a new object
        // on every measure, so a Rect returned earlier by getBounds is not updated by setText or
        // setPosition.
        layout.getLineBounds(0, lineBounds);
    }

    /**
     * Sets up the initial text offsets based on the enter direction. All will be a multiple
     * of the height of the layout.
     */
    private void setInitialOffsets() {
        // drawContent translates by startOffset + currentOffset. With layout height h and UP, that
        // is h + h = 2h below at the start of enter and h - h = 0 at rest; DOWN mirrors this from
        // 2h above. currentOffset starts at endOffset, so the text draws at rest until a reset.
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

        // The animator runs a fraction and the range is read on each frame, so offsets that
        // setPosition rescales after this animator was built still apply.
        ValueAnimator moveAnimator = ValueAnimator.ofFloat(0f, 1f);
        moveAnimator.setDuration(920);
        moveAnimator.setInterpolator(new ExpoOutInterpolator());
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                currentOffset = startOffset + (Float) animation.getAnimatedValue() * (endOffset - startOffset);
            }
        });

        // Move.
        AnimatorSet animator = new AnimatorSet();
        if (animateAlpha) {
            ValueAnimator alphaAnimator = ValueAnimator.ofInt(alphaStart, alphaEnd);
            // Same 920 ms as the move, so the fade and the slide end together.
            alphaAnimator.setDuration(920);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    alphaCurrent = (Integer)animation.getAnimatedValue();
                }
            });
            animator.play(moveAnimator).with(alphaAnimator);
        } else {
            animator.play(moveAnimator);
        }

        return animator;
    }

    @Override protected AnimatorSet createExitAnimator() {

        // Exit runs the enter range backwards. For UP the translation goes from 0 back to 2h
        // below, leaving the way it came in.
        ValueAnimator moveAnimator = ValueAnimator.ofFloat(0f, 1f);
        moveAnimator.setDuration(620);
        moveAnimator.setInterpolator(new ExpoOutInterpolator());
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {

                // Update the offset value.
                currentOffset = endOffset + (Float) animation.getAnimatedValue() * (startOffset - endOffset);
            }
        });

        // Move.
        AnimatorSet animator = new AnimatorSet();
        if (animateAlpha) {
            ValueAnimator alphaAnimator = ValueAnimator.ofInt(alphaEnd, alphaStart);
            alphaAnimator.setDuration(620);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Update the alpha value.
                    alphaCurrent = (Integer)animation.getAnimatedValue();
                }
            });
            animator.play(moveAnimator).with(alphaAnimator);
        } else {
            animator.play(moveAnimator);
        }

        return animator;
    }

    @Override protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus sceneStatus) {
        canvas.save();

        // Clips only while sliding, so the moving text shows only inside its resting box. At rest
        // it draws unclipped.
        if (currentOffset != endOffset) {
            // Prevent rendering outside the region.
            canvas.clipRect(bounds);
        }

        // Translate to place the text properly.
        canvas.translate(bounds.left, bounds.top + startOffset + currentOffset);

        // Draw the text.
        paint.setAlpha(alphaCurrent);
        // The layout draws with this class's paint, so the alpha set just above takes effect here.
        layout.draw(canvas);

        canvas.restore();
    }

    @Override public void resetEnterState() {
        super.resetEnterState();

        // Reset the opacity and offset.
        alphaCurrent = alphaStart;
        // The text is 2h from rest at the starting alpha, which matches the first enter frame.
        currentOffset = startOffset;
    }

    @Override public void resetExitState() {
        super.resetExitState();

        // Reset the opacity and offset.
        alphaCurrent = alphaEnd;
        // The text is at rest with the full style alpha, which matches the last enter frame.
        currentOffset = endOffset;
    }
}
