package com.htc.pitroad.result.widget.circleresult.element;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * This {@link com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator} draws a static text by sliding it up
 * or down. The width of the text automatically adjusts itself to fit the bounding of a circle.
 */
public class TextSlideElement extends BaseTransitionAnimator {

    /**
     * Lays the text out again at the stored position, so setPosition must have run first. The
     * slide offsets are not recomputed and keep the height from construction.
     */
    public void setText(String text) {
        this.text = text;
        setPosition(position.x, position.y);
    }

    public enum Direction {
        UP,
        DOWN
    }

    private StaticLayout layout;
    private TextPaint paint;
    private PointF position;
    private String text;
    private RectF bounds;
    private Rect textBounds;
    private Rect lineBounds;
    private Direction direction;

    private float textSize;
    private int color;
    private int alpha;
    private String fontFamily;
    private int fontStyle;

    private int startAlpha;
    private int endAlpha;
    private int currentAlpha;

    private float endOffset;
    private float startOffset;
    private float currentOffset;

    private int radius;
    private int centerX;
    private int centerY;
    private float padding;
    private int maxWidth;
    private int textWidth;

    /**
     * Create a new TextSlideElement. It uses the text template to bound the text into a circle's bounding, and slide up
     * or down according to the direction specified.
     *
     * @param context The context.
     * @param direction UP or DOWN, depending on which direction you desire to slide. Note that the text is slid within
     *                  itself and not to the top/bottom boundary of the screen.
     * @param text The content of the text.
     * @param style The text style template.
     * @param radius The radius of the circle bounding which the text will be drawn.
     * @param centerX X of the circle center.
     * @param centerY Y of the circle center.
     * @param padding The margin of text from the bounding circle.
     */
    public TextSlideElement(Context context, Direction direction, String text, int style, int radius, int centerX,
                            int centerY, float padding) {
        super();

        // loadStyle reads this TextAppearance array by index, so its indices must follow the
        // array's order.
        TypedArray textAppearance = context.getTheme().obtainStyledAttributes(style,
                AppResources.Styleable.TextAppearance);
        loadStyle(textAppearance);
        textAppearance.recycle();
        this.direction = direction;
        this.text = text;
        startAlpha = 0;
        // The fade ends at the alpha of the style colour.
        endAlpha = alpha;
        currentAlpha = startAlpha;

        this.radius = radius;
        this.centerX = centerX;
        this.centerY = centerY;
        this.padding = padding;

        setHideBeforeEnter(true);

        initPaint();
        // Measured at the circle centre, so the first width limit is the diameter minus twice the
        // padding.
        computeMaxWidth(centerX, centerY);
        layoutText();

        // Must follow layoutText, because the offsets use the laid-out height.
        initDirectionOffsets();
    }

    /**
     * Load the styleable text style into this object.
     *
     * @param attr The styleable text style.
     */
    protected void loadStyle(TypedArray attr) {
        textSize = attr.getDimension(0, 16.0f);
        color = attr.getColor(3, 0xFFFFFFFF);
        alpha = Color.alpha(color);
        fontStyle = attr.getInt(2, 0);
        fontFamily = attr.getString(12);
    }

    public Rect getLineBounds() {
        return lineBounds;
    }

    /**
     * Set the text position.
     *
     * @param centerX X of the text center.
     * @param centerY Y of the text center.
     */
    public void setPosition(float centerX, float centerY) {
        // Stored so setText can lay the text out again at the same spot.
        position = new PointF(centerX, centerY);
        computeMaxWidth(centerX, centerY);
        layoutText();
        // Horizontally centred on centerX. Vertically, centerY is the middle of the first line and
        // further lines hang below it. Floor and ceil widen the box to whole pixels. With a 30 px
        // first line, a 90 px layout and centerY 200, top is 185 and bottom 275.
        final float left = (float) Math.floor(centerX - bounds.width() / 2f);
        final float right = (float) Math.ceil(centerX + bounds.width() / 2f);
        final float top = (float) Math.floor(centerY - lineBounds.height() / 2f);
        final float bottom = (float) Math.ceil(centerY + bounds.height() - lineBounds.height() / 2f);

        bounds.set(left, top, right, bottom);
    }

    private void initPaint() {
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setAlpha(alpha);
        paint.setTypeface(Typeface.create(fontFamily, fontStyle));
    }

    private void computeMaxWidth(float centerX, float centerY) {
        // Twice the half-chord of the circle at this height, less padding on each side. Radius
        // 100, 60 px off centre and padding 10 give 2 × floor(80 - 10) = 140. Beyond the radius
        // the root is NaN and the int cast yields 0.
        maxWidth = Math.max(0, (int) Math.floor(Math.sqrt((float) Math.pow(radius, 2) - (float) Math.pow(
                Math.abs(centerY - this.centerY), 2)) - padding) * 2);
    }

    private void layoutText() {

        textBounds = new Rect();
        lineBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        textWidth = (int) paint.measureText(text);
        // Text wider than the chord is clamped, and StaticLayout wraps it onto extra lines, which
        // grows the bounds downward.
        if (textWidth > maxWidth) {
            textWidth = maxWidth;
        }

        layout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        bounds = new RectF(0, 0, layout.getWidth(), layout.getHeight());
        // Only the first line's bounds are kept; setPosition centres on that line.
        layout.getLineBounds(0, lineBounds);
    }

    /**
     * Drawing shifts by startOffset + currentOffset. currentOffset starts at endOffset, so the sum
     * is 0 at rest. During enter it runs from 2 × height to 0 for UP, sliding the text up into
     * place, and from -2 × height to 0 for DOWN.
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
                currentOffset = (float) valueAnimator.getAnimatedValue();
            }
        });

        ValueAnimator alphaAnimator = ValueAnimator.ofInt(startAlpha, endAlpha);
        alphaAnimator.setDuration(920);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                currentAlpha = (Integer) valueAnimator.getAnimatedValue();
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
        // Clipped only while moving, so text that starts two heights away stays hidden until it
        // slides into bounds. At rest nothing is clipped.
        if (currentOffset != endOffset) {
            canvas.clipRect(bounds);
        }
        canvas.translate(bounds.left, bounds.top + startOffset + currentOffset);
        // The layout draws with this same paint, so setting alpha here fades the laid-out text.
        paint.setAlpha(currentAlpha);

        layout.draw(canvas);

        canvas.restore();
    }
}
