/*
 * Animated result display that draws a ring, corner lines, an icon, and value, unit and info texts
 * inside a circle, and slides several outside views into place. The first measure at a new spec
 * size derives the circle geometry, builds the elements, registers them as actors and assembles
 * one enter animation, which onLayout can replay. Views, range, display height, hideCircle and XML
 * attributes are read only during that rebuild, so they must be set before the measure meant to
 * use them. setTexts and setCircleMargin also update elements that are already built.
 */
package com.htc.pitroad.result.widget.circleresult;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.result.widget.circleresult.element.CornerLinesElement;
import com.htc.pitroad.result.widget.circleresult.element.CircleRingElement;
import com.htc.pitroad.result.widget.circleresult.element.DrawableFadeElement;
import com.htc.pitroad.result.widget.circleresult.element.TextLabelElement;
import com.htc.pitroad.result.widget.circleresult.element.TextSlideElement;
import com.htc.pitroad.result.widget.circleresult.element.ViewMarginElement;
import com.htc.pitroad.result.widget.circleresult.element.ViewTranslateElement;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class CircleResult extends AmazingDirector {
    /**
     * Start delay that setRange picks when its two values differ; equal values use 0.
     */
    private static final int DEFAULT_START_DELAY = 60;
    /**
     * Passed to each view translate element; stays 1920 unless setDisplayHeight changes it.
     */
    private int              displayHeight = 1920;

    /**
     * Length in ms of the driver animator, whose only job is to invalidate the view on each frame.
     */
    private static final int DURATION_TOTAL = 4000;

    // drawables
    private DrawableFadeElement      icon;

    private Drawable                 iconDrawable;

    private CircleRingElement ringArc;
    private CornerLinesElement       ringBackground;

    // texts
    private TextSlideElement         infoText;
    private TextLabelElement         valueText;
    private TextLabelElement         unitText;
    /**
     * Shown until setTexts or a restored state replaces them; all three are saved with the
     * instance state.
     */
    private String                   valueString = "100";
    private String                   unitString = "MB";
    private String                   infoString = "of junk cleared";
    private float                    startValue = 0f;
    private float                    endValue = 0f;

    /**
     * Spec size of the last rebuild. Both start at 0, so a first measure with a 0 x 0 spec builds
     * nothing and leaves the elements null.
     */
    private float                    lastHeight, lastWidth;
    private boolean        animateOnMeasure = true;

    //animators
    private ViewTranslateElement     infoAnimator, circleAnimator, icon_info_Animator, tip_banner_Animator;
    private ViewMarginElement        textAnimator;
    /**
     * Base delay for the enter animations, read when createEnterAnimator runs; setRange resets it
     * to 0 or 60.
     */
    private int                      startDelay = 90;
    private boolean autoRunAnimation = false;
    private View                     infoView, circleView, iconViewInfo, tipBannerView;
    /**
     * When true the view measures 1 x 1, and only the view translate elements are animated.
     */
    private boolean                  hideCircle = false;

    // attrs
    private int                      ringColor;
    private int                      ringAlpha;
    private float                    circleRadius;
    private float                    ringThickness;
    private float                    ringInset;
    private float                    iconOffset;
    private float                    iconWidth;
    private float                    topPadding;
    private float                    iconSpacing;
    private int                      valueTextAppearance;
    private int                      unitTextAppearance;
    private int                      infoTextAppearance;
    private float                    infoTextSize;
    private float                    textGap;
    private float                    textOffset;
    private float                    unitSpacing;
    private RectF                    circleBounds;

    public void setAutoRunAnimation(boolean autoRunAnimation){
        this.autoRunAnimation = autoRunAnimation;
    }

    public void setHideCircle(boolean hideCircle){
        this.hideCircle = hideCircle;
    }

    public void setDisplayHeight(int displayHeight){
        this.displayHeight = displayHeight;
    }


    // MARGIN
    public void setCircleMargin(float margin) {
        // textAnimator exists only after the first rebuild, so an earlier call just invalidates.
        // The margin is rounded, so 12.6 becomes 13.
        if (textAnimator != null) {
            textAnimator.setTopMargin(Math.round(margin));
        }
        invalidate();
    }

    public void setRange(float startValue, float endValue) {
        this.startValue = startValue;
        this.endValue = endValue;
        // setRange(5, 5) sets 0, so the ring's animator gets 80; setRange(0, 5) sets 60, which
        // gives 140. Call it before the measure that builds the animator.
        if (this.endValue == this.startValue){
            startDelay = 0;
        } else{
            startDelay = DEFAULT_START_DELAY;
        }
    }

    /**
     * Only stored here; layoutElements creates the translate elements with these views.
     */
    public void setViews(View info, View tipBanner, View iconInfo, View circle) {
        infoView = info;
        tipBannerView = tipBanner;
        iconViewInfo = iconInfo;
        circleView = circle;
    }

    public void setTexts(String value, String unit, String info) {
        valueString = value;
        unitString = unit;
        infoString = info;

        // Elements exist only after the first rebuild; before that, the stored strings are used
        // when the elements are created.
        if (valueText != null) {
            valueText.setText(valueString);
        }

        if (unitText != null) {
            unitText.setText(unitString);
        }

        if (infoText != null) {
            infoText.setText(infoString);
        }

        invalidate();
    }

    /**
     * Context used to create the text elements.
     */
    private Context context3;
    public CircleResult(Context context) {
        this(context, null);
    }

    /**
     * Creates a new instance.
     *
     * @param context
     *            the context.
     * @param attrs
     *            the xml attributes.
     */
    public CircleResult(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a new instance.
     *
     * @param context
     *            the context.
     * @param attrs
     *            the xml attributes.
     * @param defStyle
     *            the default style.
     */
    public CircleResult(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Kept for layoutElements, which creates the text elements later, during measuring.
        context3 = context;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleable.CircleResult, defStyle, 0);

        readAttributes(a);

        a.recycle();

    }

    /**
     * Reads the attributes from the xml declaration.
     *
     * @param a
     *            the TypedArray to read the attributes from.
     */
    protected void readAttributes(TypedArray a) {

        // Indexes follow the CircleResult styleable, not the order read. A radius or ring
        // thickness of 0 means computeBounds derives it, and missing text appearances give -1.
        // layoutElements calls getIntrinsicHeight on the icon drawable, so the XML must supply
        // one.
        ringColor = a.getColor(0, Color.WHITE);
        ringAlpha = a.getInt(1, 51);
        circleRadius = a.getDimension(2, 0f);
        ringThickness = a.getDimension(3, 0f);
        ringInset = a.getDimension(4, 5f);
        valueTextAppearance = a.getResourceId(13, -1);
        unitTextAppearance = a.getResourceId(14, -1);
        infoTextAppearance = a.getResourceId(15, -1);
        unitSpacing = a.getDimension(5, 0f);
        topPadding = a.getDimension(6, 0f);
        textGap = a.getDimension(7, 0f);
        textOffset = a.getDimension(8, 0f);
        iconSpacing = a.getDimension(9, 0f);
        infoTextSize = a.getDimension(10, 0f);
        iconDrawable = a.getDrawable(16);
        iconWidth = a.getDimension(11, 0f);
        iconOffset = a.getDimension(12, 0f);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // Super's state is nested under its own key so onRestoreInstanceState can unwrap it.
        bundle.putParcelable("instance_state", super.onSaveInstanceState());
        bundle.putString("released_bytes", valueString);
        bundle.putString("released_units", unitString);
        bundle.putString("released_info", infoString);
        return bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Only the fields change; elements already built keep their old texts until
            // layoutElements runs again.
            valueString = bundle.getString("released_bytes");
            unitString = bundle.getString("released_units");
            infoString = bundle.getString("released_info");
            super.onRestoreInstanceState(bundle.getParcelable("instance_state"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private void computeBounds(int width, int height) {
        // A 600 x 800 spec gives size 600, radius 300, bounds 0 to 600 and ring thickness 75. Once
        // derived, radius and thickness are no longer 0, so later size changes reuse them.
        int size = Math.min(width, height);

        if (circleRadius == 0f) {
            circleRadius = size / 2f;
            circleBounds = new RectF(0f, 0f, size, size);
        } else {
            circleBounds = new RectF(0f, 0f, circleRadius * 2f, circleRadius * 2f);
        }

        if (ringThickness == 0f) {
            ringThickness = circleRadius / 4f;
        }

    }

    private void layoutElements() {
        ringArc = new CircleRingElement(ringColor, ringAlpha, circleBounds.centerX(), circleBounds.centerY(), ringThickness, circleRadius, ringInset);

        infoText = new TextSlideElement(context3, TextSlideElement.Direction.DOWN, infoString, infoTextAppearance, (int) (circleRadius - ringInset),
                (int) circleBounds.centerX(), (int) circleBounds.centerY(), infoTextSize);

        valueText = new TextLabelElement(context3, TextLabelElement.Direction.UP, valueString, valueTextAppearance);

        unitText = new TextLabelElement(context3, TextLabelElement.Direction.UP, unitString, unitTextAppearance);

        // layout

        // 计算高度，让文字居中显示
        float textAreaHeight = valueText.getBounds().height() + infoText.getLineBounds().height() + textOffset - textGap + topPadding
                + iconDrawable.getIntrinsicHeight();
        // Centers the text block in the circle's diameter: radius 300 and a 200 px text area give
        // startY 200. The icon goes at startY + ringInset, and the value goes below it, past the
        // icon height and topPadding.
        float startY = (circleRadius * 2 - textAreaHeight) / 2;

        valueText.setPosition(circleBounds.centerX(),  ringInset + startY + iconDrawable.getIntrinsicHeight() + topPadding
                + valueText.getLineBox().height() / 2f);

        // place the unit right after the value, aligned to its baseline
        unitText.setPosition(valueText.getBounds().right + unitText.getBounds().width() / 2f + unitSpacing,
                valueText.getLineBox().bottom - unitText.getFontMetrics().descent / 2f -
                (unitText.getBounds().height() - unitText.getLineBox().height()) / 2f);

        // The info line starts textGap above the value's bottom edge and moves down by half its
        // own line height.
        infoText.setPosition(circleBounds.centerX(), valueText.getBounds().bottom - textGap + infoText.getLineBounds().height() / 2f);

        // icon
        icon = new DrawableFadeElement(iconDrawable, circleBounds.centerX() + iconOffset, startY +ringInset);

        // The inner square reaches radius / 4 from the center; the outer one bounds the whole
        // circle. With radius 300 centered at 300 they span 225 to 375 and 0 to 600.
        RectF firstRectF = new RectF(circleBounds.centerX() - circleRadius / 4f, circleBounds.centerY() - circleRadius / 4f, circleBounds.centerX() + circleRadius / 4f,
            circleBounds.centerY() + circleRadius / 4f);
        RectF secondRectF = new RectF(circleBounds.centerX() - circleRadius, circleBounds.centerY() - circleRadius, circleBounds.centerX() + circleRadius,
            circleBounds.centerY() + circleRadius);
        ringBackground = new CornerLinesElement(secondRectF, firstRectF, ringColor, 2.0f);

        // Every translate element gets displayHeight and 0f; the views come from setViews.
        infoAnimator = new ViewTranslateElement(450L, infoView, displayHeight, 0f);
        tip_banner_Animator = new ViewTranslateElement(750L, tipBannerView, displayHeight, 0f);
        icon_info_Animator = new ViewTranslateElement(600L, iconViewInfo, displayHeight, 0f);
        circleAnimator = new ViewTranslateElement(450L, circleView, displayHeight, 0f);
        textAnimator = new ViewMarginElement(675L, this, startValue, endValue);



        // Cleared first because each size change runs layoutElements again and creates new
        // elements.
        clearActors();
        if (hideCircle){
            // The circle view is animated only in this mode; the circle elements and textAnimator
            // only in the other.
            addActors(infoAnimator, tip_banner_Animator, icon_info_Animator, circleAnimator);
        } else{
            addActors(ringArc, ringBackground, infoText, valueText, unitText, icon, infoAnimator, tip_banner_Animator, icon_info_Animator, textAnimator);
        }
    }

    private void createEnterAnimator() {
        // The 0 to 1 values are unused; the listener only invalidates, so the elements are redrawn
        // while the set runs.
        ValueAnimator vg = ValueAnimator.ofInt(0, 1);
        vg.setDuration(DURATION_TOTAL);
        vg.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator arg0) {
                invalidate();
            }
        });


        AnimatorSet animator = new AnimatorSet();

        if (this.hideCircle){
            animator.play(vg).with(circleAnimator.getEnterAnimator(startDelay));
        } else{
            // Each play(vg).with call links one more animator to start together with vg, and each
            // element gets startDelay plus its own offset: with startDelay 60 the ring gets 140,
            // and the texts and icon get 260.
            animator.play(vg).with(ringArc.getEnterAnimator(startDelay + 80));
            animator.play(vg).with(ringBackground.getEnterAnimator(startDelay));
            animator.play(vg).with(infoText.getEnterAnimator(startDelay + 200));
            animator.play(vg).with(valueText.getEnterAnimator(startDelay + 200));
            animator.play(vg).with(unitText.getEnterAnimator(startDelay + 200));
            animator.play(vg).with(icon.getEnterAnimator(startDelay + 200));
            animator.play(vg).with(textAnimator.getEnterAnimator());
        }
        // These three run in both modes with the base delay.
        animator.play(vg).with(infoAnimator.getEnterAnimator(startDelay));
        animator.play(vg).with(tip_banner_Animator.getEnterAnimator(startDelay));
        animator.play(vg).with(icon_info_Animator.getEnterAnimator(startDelay));
        // Handed to setEnterAnimator rather than started here.
        setEnterAnimator(animator);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // Rebuilds only when the spec size differs from the last rebuild, so measuring again at
        // the same size keeps the elements and the animator.
        if (lastHeight != height || lastWidth != width) {
            lastWidth = width;
            lastHeight = height;

            if (animateOnMeasure) {
                computeBounds(width, height);
                layoutElements();
                createEnterAnimator();
            }
        }
        // Ignores the spec mode and skips super: the view is a square of the circle's diameter, so
        // radius 300.4 gives 601; hideCircle shrinks it to 1 x 1.
        int size = (int) Math.ceil(circleRadius * 2f);
        if (hideCircle){
            size = 1;
        }
        setMeasuredDimension(size, size);

    }
    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b){
        super.onLayout(changed, l, t, r, b);
        // With auto-run enabled, every layout change that moves or resizes the view replays the
        // enter animation from the start.
        if (changed && autoRunAnimation){
            resetToEnter();
            playEnter();
        }
    }
}
