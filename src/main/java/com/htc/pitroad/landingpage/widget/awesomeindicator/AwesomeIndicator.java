/*
 * Draws a storage gauge and a memory gauge with stacked text labels in the upper part of the view,
 * and animates them in and out through the AmazingDirector actor machinery. The constructor only
 * reads styled attributes. The first measure with a new size computes the circle bounds, rebuilds
 * every actor and builds the enter animator, in that order. The enter animation then starts from
 * onLayout. setUsage and state restore store the byte counts, derive percentages and text, and
 * push them into the actors once these exist. Exit and cancel animators are built on first use and
 * cached until resetAnimators clears them.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.ArcProgress;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.ArcSweep;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.Bar;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.CirclePulse;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.CurveIndicator;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.Droplet;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.FilledArcPulse;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.FilledArcPulseReverse;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.LineSpoke;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.PercentCounter;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.RingPulse;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.SlidingText;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.SplitBar;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.TickRing;
import com.htc.pitroad.landingpage.widget.awesomeindicator.arcs.ViewTranslator;
import com.htc.pitroad.widget.amazingui.util.DensityUtil;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * Storage usage drives the tick dial and the upper text stack, and memory usage drives the arc and
 * the lower text stack; both share one center point inside topBounds.
 */
public class AwesomeIndicator extends AmazingDirector {
    // region Fields
    private int primaryColor;
    private int accentColor;
    private float dialStrokeWidth;
    private float dialRadiusPadding;
    private float dialMaxOffset;
    private float dialInset;
    private float innerMargin;
    private float outerRadius;
    private float middleRadius;
    private float ringWidth;
    private float innerGap;
    private float barRadius;
    private float centerY;
    /**
     * The three *Attr copies keep the values read from attributes, so that zero can later mean
     * "derive from the measured size" even after outerRadius, middleRadius and centerY are
     * overwritten.
     */
    private float outerRadiusAttr;
    private float middleRadiusAttr;
    private float centerYAttr;
    // separator line
    private float dividerWidth;
    private int dividerColor;
    // data
    private long storageUsage;
    private long storageTotal;
    private int storagePercent;
    private long memoryUsage;
    private long memoryTotal;
    private int memoryPercent;
    /**
     * Size seen by the last onMeasure; both start at 0, so nothing is built until a non-zero size
     * is measured, and every actor field stays null until then.
     */
    private int lastWidth;
    private int lastHeight;
    // icon and label
    private int storageIconNormal;
    private int storageIconPressed;
    private int storageIconSelected;
    private int storageIconDisabled;
    private String storageLabel;
    private int memoryIconNormal;
    private int memoryIconPressed;
    private int memoryIconSelected;
    private int memoryIconDisabled;
    private String memoryLabel;
    private int labelColorAlt;
    private float strokeWidth;
    private float labelGap;
    private float centerOffset;
    private int ticksColor;
    private float tickWidth;
    // storage
    private String storageUsageText = "0/0";
    private int secondaryColor;
    private int tertiaryColor;
    private int ringColor;
    // memory
    private String memoryUsageText = "0/0";
    private float topBoundOverride;
    private float topPadding;
    private float titleOffset;
    private float memoryLabelOffset;
    // halo
    private int haloColor;
    /**
     * Extra pixels added below topBounds when clipping in onDraw; 0 turns clipping off entirely.
     */
    private int clipYOffset = 0;
    private float titleSpacing;
    private float valueSpacing;
    // text
    private PercentCounter memoryValueLabel;
    private PercentCounter storageValueLabel;
    private SlidingText storageTitle;
    private SlidingText storageCaption;
    private SlidingText memoryTitle;
    private SlidingText memoryCaption;
    private ArcProgress gaugeArc;
    private FilledArcPulse outerRing;
    private FilledArcPulseReverse outerPulse;
    private RectF bottomBounds;
    private ViewTranslator  memoryFader;
    private ViewTranslator storageFader;
    private View memoryTarget;
    private CurveIndicator halo;
    private Droplet connector;
    private RingPulse needle;
    private ArcSweep tickMarks;
    private TickRing dial;
    private RectF topBounds;
    private RectF storageCircleBound;
    private RectF memoryCircleBounds;
    private RectF innerCircleBounds;
    private RectF outerCircleBounds;
    private LineSpoke wave;
    private View storageTarget;
    private SplitBar sweep;
    private CirclePulse dots;
    /**
     * Cached exit sets, built lazily by startExitAnimation and startCancelAnimation and dropped by
     * resetAnimators.
     */
    private AnimatorSet exitAnimator2;
    /**
     * Becomes false when the halo enter animation starts and true when it ends or is cancelled, or
     * on cutToEnter.
     */
    private boolean menuLaidOut = false;
    private AnimatorSet cancelExitAnimator;
    private MenuLayoutListener menuLayoutListener = null;
    /**
     * Only assigned here and passed to both PercentCounter labels when they are created.
     */
    private boolean mirrored = false;
    // endregion
    public AwesomeIndicator(Context ctx) {
        this(ctx, null);
    }

    public AwesomeIndicator(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public AwesomeIndicator(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        // defStyle is passed as the default style attribute, so theme values apply when the XML
        // omits them; the array is recycled once all values are copied into fields.
        TypedArray typedArray = ctx.getTheme().obtainStyledAttributes(attrs, AppResources.Styleable.AwesomeIndicator, defStyle, 0);
        loadAttributes(typedArray);
        typedArray.recycle();
    }

    /**
     * Reads attributes by position in the styleable array; each dimension default is a dp value
     * converted to pixels for the current screen density.
     */
    private void loadAttributes(TypedArray array) {
        primaryColor = array.getColor(0, Color.WHITE);
        accentColor = array.getColor(1, Color.GREEN);
        dialStrokeWidth = array.getDimension(2, DensityUtil.dpToPx(getResources(), 5f));
        dialRadiusPadding = array.getDimension(3, DensityUtil.dpToPx(getResources(), 10f));
        dialMaxOffset = array.getDimension(4, DensityUtil.dpToPx(getResources(), 25f));
        dialInset = array.getDimension(5, DensityUtil.dpToPx(getResources(), 10f));
        innerMargin = array.getDimension(6, DensityUtil.dpToPx(getResources(), 12f));
        outerRadius = array.getDimension(7, 0);
        // The attribute is halved, so it is read as a diameter; the default 0 stays 0 and later
        // means the radius is derived in layoutBounds.
        outerRadius /= 2;
        outerRadiusAttr = outerRadius;
        storageIconNormal = array.getResourceId(9, -1);
        storageIconPressed = array.getResourceId(10, -1);
        storageIconSelected = array.getResourceId(11, -1);
        storageIconDisabled = array.getResourceId(12, -1);
        storageLabel = array.getString(8);
        // A missing or empty label falls back to a fixed English word.
        if (storageLabel == null || storageLabel.isEmpty()) {
            storageLabel = "Storage";
        }
        ringColor = array.getColor(14, Color.WHITE);
        secondaryColor = array.getColor(15, Color.YELLOW);
        tertiaryColor = array.getColor(16, Color.YELLOW);
        ringWidth = array.getDimension(17, DensityUtil.dpToPx(getResources(), 5f));
        innerGap = array.getDimension(18, DensityUtil.dpToPx(getResources(), 10f));
        middleRadius = array.getDimension(19, 0);
        middleRadius /= 2;
        middleRadiusAttr = middleRadius;
        memoryIconNormal = array.getResourceId(21, -1);
        memoryIconPressed = array.getResourceId(22, -1);
        memoryIconSelected = array.getResourceId(23, -1);
        memoryIconDisabled = array.getResourceId(24, -1);
        memoryLabel = array.getString(20);
        if (memoryLabel == null || memoryLabel.isEmpty()) {
            memoryLabel = "Memory";
        }
        dividerWidth = array.getDimension(26, DensityUtil.dpToPx(getResources(), 0.5f));
        dividerColor = array.getColor(27, Color.WHITE);
        labelColorAlt = array.getColor(28, Color.WHITE);
        strokeWidth = array.getDimension(29, DensityUtil.dpToPx(getResources(), 1f));
        labelGap = array.getDimension(30, DensityUtil.dpToPx(getResources(), 10f));
        centerOffset = array.getDimension(31, DensityUtil.dpToPx(getResources(), 10f));
        ticksColor = array.getColor(32, Color.WHITE);
        tickWidth = array.getDimension(33, DensityUtil.dpToPx(getResources(), 0.5f));
        topBoundOverride = array.getDimension(36, 0);
        centerY = array.getDimension(35, 0);
        haloColor = array.getColor(34, Color.WHITE);
        titleSpacing = array.getDimension(38, DensityUtil.dpToPx(getResources(), 2f));
        valueSpacing = array.getDimension(39, DensityUtil.dpToPx(getResources(), 10f));
        topPadding = array.getDimension(37, 0);
        // The padding is added before centerYAttr is saved, so a nonzero topPadding disables
        // automatic centering even when the center attribute itself is 0. For example, a center
        // attribute of 0 with a padding of 8px fixes centerY at 8 instead of the middle of
        // topBounds.
        centerY += topPadding;
        centerYAttr = centerY;
        titleOffset = array.getDimension(13, 0);
        memoryLabelOffset = array.getDimension(25, 0);
    }

    /**
     * Must run before createDrawables, which reads every bound and radius set here. Example:
     * 1080x1500 with no overrides at density 2 gives topBounds bottom 750, outerRadius
     * 375-50-20=305, middleRadius 305-24=281 and barRadius 281-20-1=260.
     */
    private void layoutBounds(int width, int height) {
        // create the bounds
        if (topBoundOverride == 0) {
            // Without an override, the gauge area is the upper half of the view, rounded to whole
            // pixels for odd heights.
            topBounds = new RectF(0, 0, width, Math.round(height / 2f));
        } else {
            // The override height is measured without the top padding, so the padding is added to
            // keep the same space below the shifted center.
            topBounds = new RectF(0, 0, width, topBoundOverride + topPadding);
        }
        bottomBounds = new RectF(0, topBounds.bottom, width, height);

        // adjust the radius so it will always fit on any screen size
        if (outerRadiusAttr == 0) {
            outerRadius = Math.min(topBounds.width(), topBounds.height()) / 2 - dialMaxOffset - dialInset;
        }

        if (middleRadiusAttr == 0) {
            middleRadius = outerRadius - innerMargin;
        }

        // The inner bar circle always follows middleRadius, with no attribute of its own.
        barRadius = middleRadius - innerGap - dividerWidth;

        // ensure the drawable is centered inside the top bounds
        if (centerYAttr == 0) {
            centerY = topBounds.centerY();
        }

        // Each box is snapped outward with floor and ceil so it fully contains its circle on whole
        // pixels.
        storageCircleBound = new RectF((int) Math.floor(topBounds.centerX() - outerRadius), (int) Math.floor(centerY - outerRadius), (int) Math.ceil(topBounds.centerX() + outerRadius), (int) Math.ceil(centerY + outerRadius));
        memoryCircleBounds = new RectF((int) Math.floor(topBounds.centerX() - middleRadius), (int) Math.floor(centerY - middleRadius), (int) Math.ceil(topBounds.centerX() + middleRadius), (int) Math.ceil(centerY + middleRadius));
        innerCircleBounds = new RectF((int) Math.floor(topBounds.centerX() - barRadius), (int) Math.floor(centerY - barRadius), (int) Math.ceil(topBounds.centerX() + barRadius), (int) Math.ceil(centerY + barRadius));
        // This smaller box, with a quarter of the outer radius, is shared by both pulse arcs and
        // the circle pulse.
        outerCircleBounds = new RectF((int) Math.floor(topBounds.centerX() - outerRadius / 4), (int) Math.floor(centerY - outerRadius / 4), (int) Math.ceil(topBounds.centerX() + outerRadius / 4), (int) Math.ceil(centerY + outerRadius / 4));
    }

    /**
     * Creates a fresh set of actors from the current bounds, colors and data, so values set before
     * the first measure are carried into the new actors. The target views are captured here, so
     * setTargetViews only takes effect when it is called before the next size change.
     */
    private void createDrawables() {
        dial = new TickRing(outerRadius, dialRadiusPadding, dialMaxOffset, dialStrokeWidth, primaryColor, accentColor, storageCircleBound.centerX(), storageCircleBound.centerY(), storagePercent);
        gaugeArc = new ArcProgress(memoryCircleBounds, ringWidth, ringColor, tertiaryColor, secondaryColor, memoryPercent);
        connector = new Droplet(middleRadius / 4, new PointF(bottomBounds.centerX(), bottomBounds.bottom), new PointF(storageCircleBound.centerX(), storageCircleBound.centerY()));
        needle = new RingPulse(-1, innerCircleBounds.centerX(), innerCircleBounds.centerY(), middleRadius / 4, barRadius, dividerWidth);
        tickMarks = new ArcSweep(innerCircleBounds, dividerWidth, dividerColor);
        outerRing = new FilledArcPulse(outerCircleBounds, Color.WHITE, 5f, 2f, 15f, 30f);
        outerPulse = new FilledArcPulseReverse(outerCircleBounds, Color.WHITE, 5f, 2f, 15f, 30f);
        dots = new CirclePulse(outerCircleBounds.centerX(), outerCircleBounds.centerY(), outerCircleBounds.width() / 2, outerCircleBounds.width(), Color.WHITE);
        wave = new LineSpoke((middleRadius - centerOffset) * 2, strokeWidth, labelColorAlt, innerCircleBounds.centerX(), innerCircleBounds.centerY());
        sweep = new SplitBar(tickWidth, storageCircleBound.height(), ticksColor, storageCircleBound.centerX(), storageCircleBound.centerY());
        halo = new CurveIndicator(bottomBounds, haloColor);
        // The two translators get different durations and travel distances: the memory target
        // moves the full bottom height and the storage target moves half of it.
        memoryFader = new ViewTranslator(400, memoryTarget, bottomBounds.height(), 0);
        storageFader = new ViewTranslator(300, storageTarget, bottomBounds.height() / 2, 0);

        // The storage texts are stacked upward from the circle center: caption, then title above
        // the caption's top, then value above the title. Each placement reads the bounds of the
        // item placed before it, so the creation order cannot change.
        storageCaption = new SlidingText(context, SlidingText.Direction.DOWN, storageUsageText, storageIconSelected, 128);
        storageCaption.centerAt(memoryCircleBounds.centerX(), memoryCircleBounds.centerY() - storageCaption.getTextBounds().centerY() - labelGap - titleOffset);
        storageTitle = new SlidingText(context, SlidingText.Direction.UP, storageLabel, storageIconPressed, 255);
        storageTitle.centerAt(memoryCircleBounds.centerX(), storageCaption.getTextBounds().top - storageTitle.getTextBounds().centerY() - titleSpacing);
        storageValueLabel = new PercentCounter(context, PercentCounter.Direction.UP, storageIconNormal, storageIconDisabled, storagePercent, storageCircleBound, labelGap + titleOffset, mirrored);
        storageValueLabel.centerAt(memoryCircleBounds.centerX(), storageTitle.getTextBounds().top - storageValueLabel.getTextBounds().centerY() - valueSpacing);
        // The memory texts mirror the storage stack downward, each one placed below the bottom of
        // the previous one.
        memoryCaption = new SlidingText(context, SlidingText.Direction.UP, memoryUsageText, memoryIconSelected, 128);
        memoryCaption.centerAt(memoryCircleBounds.centerX(), memoryCircleBounds.centerY() + memoryCaption.getTextBounds().centerY() + labelGap);
        memoryTitle = new SlidingText(context, SlidingText.Direction.DOWN, memoryLabel, memoryIconPressed, 255);
        memoryTitle.centerAt(memoryCircleBounds.centerX(), memoryCaption.getTextBounds().bottom + memoryTitle.getTextBounds().centerY() + titleSpacing);
        memoryValueLabel = new PercentCounter(context, PercentCounter.Direction.DOWN, memoryIconNormal, memoryIconDisabled, memoryPercent, storageCircleBound, labelGap + memoryLabelOffset, mirrored);
        memoryValueLabel.centerAt(memoryCircleBounds.centerX(), memoryTitle.getTextBounds().bottom + memoryValueLabel.getTextBounds().centerY() + valueSpacing);

        // Clearing first makes the list below the complete actor set after every rebuild, instead
        // of adding to the actors from an earlier size.
        clearActors();
        // outerRing, outerPulse and dots have no enter animator; they only appear in the exit or
        // cancel sets.
        addActors(dial, gaugeArc, connector, needle, tickMarks, wave, sweep, halo,
                memoryFader, storageFader, storageCaption, storageValueLabel, storageTitle,
                memoryCaption, memoryValueLabel, memoryTitle, outerRing, outerPulse, dots);
    }

    /**
     * A 4200 ms master animator pushes its fraction into the director and redraws. Every actor
     * animator is attached with play(counts).with(...), so all of them start together with the
     * master.
     */
    private void buildEnterAnimator() {
        ValueAnimator counts = ValueAnimator.ofInt(0, 1);
        counts.setDuration(4200);
        counts.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setDirectorFraction(animation.getAnimatedFraction());
                invalidate();
            }
        });

        AnimatorSet haloAnimator = halo.getEnterAnimator();
        haloAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The flag and callbacks are only touched when a listener is registered; without
                // one, menuLaidOut changes only through cutToEnter.
                if (menuLayoutListener != null) {
                    menuLaidOut = false;
                    menuLayoutListener.onLayoutStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (menuLayoutListener != null) {
                    menuLaidOut = true;
                    menuLayoutListener.onLayoutEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (menuLayoutListener != null) {
                    // A cancelled halo animation also counts as laid out, so a caller polling
                    // isMenuLaidOut sees true after either ending.
                    menuLaidOut = true;
                    menuLayoutListener.onLayoutCancel();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        AnimatorSet enterAnimator = new AnimatorSet();
        enterAnimator.play(counts).with(haloAnimator);
        enterAnimator.play(counts).with(connector.getEnterAnimator());
        enterAnimator.play(counts).with(memoryFader.getEnterAnimator(100));
        enterAnimator.play(counts).with(storageFader.getEnterAnimator(250));
        enterAnimator.play(counts).with(needle.getEnterAnimator(800));
        enterAnimator.play(counts).with(storageValueLabel.getEnterAnimator(1120));
        enterAnimator.play(counts).with(memoryValueLabel.getEnterAnimator(1120));
        enterAnimator.play(counts).with(wave.getEnterAnimator(1160));
        enterAnimator.play(counts).with(storageCaption.getEnterAnimator(1180));
        enterAnimator.play(counts).with(storageTitle.getEnterAnimator(1180));
        enterAnimator.play(counts).with(memoryCaption.getEnterAnimator(1180));
        enterAnimator.play(counts).with(memoryTitle.getEnterAnimator(1180));
        enterAnimator.play(counts).with(sweep.getEnterAnimator(1200));
        enterAnimator.play(counts).with(tickMarks.getEnterAnimator(1310));
        enterAnimator.play(counts).with(dial.getEnterAnimator(1650));
        enterAnimator.play(counts).with(gaugeArc.getEnterAnimator(1650));
        setEnterAnimator(enterAnimator);
    }

    /**
     * Call this after the actors are rebuilt, so the next exit or cancel builds its set from the
     * current actors instead of the cached ones.
     */
    public void resetAnimators() {
        exitAnimator2 = null;
        cancelExitAnimator = null;
    }

    /**
     * The set is handed to the director through setExitAnimator and is reused on later calls until
     * resetAnimators clears it.
     */
    public void startExitAnimation() {
        if (exitAnimator2 == null) {
            buildExitAnimator();
        }
        setExitAnimator(exitAnimator2);
    }

    public void startCancelAnimation() {
        if (cancelExitAnimator == null) {
            buildCancelAnimator();
        }
        setExitAnimator(cancelExitAnimator);
    }

    /**
     * The 800 ms master animator here only redraws and does not set the director fraction. The
     * connector, needle, tick marks, sweep and halo are not included.
     */
    public void buildExitAnimator() {
        ValueAnimator counts = ValueAnimator.ofInt(0, 1);
        counts.setDuration(800);
        counts.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        }
        );

        exitAnimator2 = new AnimatorSet();
        exitAnimator2.play(counts).with(dial.getExitAnimator());
        exitAnimator2.play(counts).with(gaugeArc.getExitAnimator());
        exitAnimator2.play(counts).with(storageCaption.getExitAnimator());
        exitAnimator2.play(counts).with(storageTitle.getExitAnimator());
        exitAnimator2.play(counts).with(memoryCaption.getExitAnimator());
        exitAnimator2.play(counts).with(memoryTitle.getExitAnimator());
        exitAnimator2.play(counts).with(storageValueLabel.getExitAnimator());
        exitAnimator2.play(counts).with(memoryValueLabel.getExitAnimator());
        exitAnimator2.play(counts).with(wave.getExitAnimator());
        exitAnimator2.play(counts).with(outerRing.getExitAnimator());
        // The regular exit uses outerRing and the dots pulse, while the cancel exit uses
        // outerPulse instead; this is the only difference between the two sets.
        exitAnimator2.play(counts).with(dots.getExitAnimator(400));
        exitAnimator2.play(counts).with(memoryFader.getExitAnimator());
        exitAnimator2.play(counts).with(storageFader.getExitAnimator());
    }

    /**
     * Same as buildExitAnimator except that the outer pulse plays in reverse and the dots are left
     * out.
     */
    public void buildCancelAnimator() {
        ValueAnimator counts = ValueAnimator.ofInt(0, 1);
        counts.setDuration(800);
        counts.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });

        cancelExitAnimator = new AnimatorSet();
        cancelExitAnimator.play(counts).with(dial.getExitAnimator());
        cancelExitAnimator.play(counts).with(gaugeArc.getExitAnimator());
        cancelExitAnimator.play(counts).with(storageCaption.getExitAnimator());
        cancelExitAnimator.play(counts).with(storageTitle.getExitAnimator());
        cancelExitAnimator.play(counts).with(memoryCaption.getExitAnimator());
        cancelExitAnimator.play(counts).with(memoryTitle.getExitAnimator());
        cancelExitAnimator.play(counts).with(storageValueLabel.getExitAnimator());
        cancelExitAnimator.play(counts).with(memoryValueLabel.getExitAnimator());
        cancelExitAnimator.play(counts).with(wave.getExitAnimator());
        cancelExitAnimator.play(counts).with(outerPulse.getExitAnimator());
        cancelExitAnimator.play(counts).with(memoryFader.getExitAnimator());
        cancelExitAnimator.play(counts).with(storageFader.getExitAnimator());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Rebuilding bounds, actors and the enter animator only when the size changes keeps
        // repeated measure passes from restarting the animation.
        if (lastHeight != h || lastWidth != w) {
            lastWidth = w;
            lastHeight = h;
            layoutBounds(w, h);
            createDrawables();
            buildEnterAnimator();
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // if a new layout was requested reset and animate everything
        // otherwise just make sure that we are actually in the cut state
        if (changed && getSceneStatus() == SceneStatus.Enter && getDirectorStatus() == DirectorStatus.Init) {
            // Restarts the enter sequence only when the bounds changed and the director still
            // reports Init.
            resetToEnter();
            playEnter();
        } else if (getDirectorStatus() == DirectorStatus.Cut) {
            cutToEnter();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instance_state", super.onSaveInstanceState());
        bundle.putLong("memory_usage", memoryUsage);
        bundle.putLong("memory_total", memoryTotal);
        bundle.putLong("storage_usage", storageUsage);
        bundle.putLong("storage_total", storageTotal);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Restoring goes through the update methods, which store the values even when no
            // actors exist yet, so createDrawables picks them up later.
            updateMemory(bundle.getLong("memory_usage"), bundle.getLong("memory_total"));
            updateStorage(bundle.getLong("storage_usage"), bundle.getLong("storage_total"));
            state = bundle.getParcelable("instance_state");
            super.onRestoreInstanceState(state);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * The two views are only passed on to the translators in createDrawables, so they must be set
     * before the first size change.
     */
    public void setTargetViews(View networkUtilityHost, View batteryFillHost) {
        this.memoryTarget = networkUtilityHost;
        this.storageTarget = batteryFillHost;
    }

    /**
     * Rounds to the nearest whole percent, for example 3 of 8 gives 37.5 and then 38. There is no
     * upper clamp, so 12 of 10 gives 120. A max of 0 gives NaN or infinity, and both end up as 0
     * through the cast and the negative clamp.
     */
    protected int toPercent(long amount, long max) {
        int percent = (int) Math.round(amount / (double) max * 100);
        return percent < 0 ? 0 : percent;
    }

    /**
     * Sets the current storage and memory usage.
     *
     * @param storageUsage the currently used storage (in bytes)
     * @param storageTotal the maximum storage (in bytes)
     * @param memoryUsage  the currently used memory (in bytes)
     * @param memoryTotal  the maximum memory (in bytes)
     */
    public void setUsage(long storageUsage, long storageTotal, long memoryUsage, long memoryTotal) {
        updateStorage(storageUsage, storageTotal);
        updateMemory(memoryUsage, memoryTotal);
        // While the enter scene is cut to its end state, jumping to the end state again shows the
        // new values at once instead of leaving the old frame.
        if (getSceneStatus() == SceneStatus.Enter && getDirectorStatus() == DirectorStatus.Cut) {
            cutToEnter();
        }
        invalidate();
    }

    /**
     * Helper method to update the storage progress bar and text.
     *
     * @param usage the usage
     * @param total the total data
     */
    private void updateStorage(long usage, long total) {
        storageUsage = usage;
        storageTotal = total;
        storagePercent = toPercent(storageUsage, storageTotal);
        // formatShortFileSize gives a short size string for the current locale, joined as
        // used/total.
        storageUsageText = formatSize(storageUsage) + "/" + formatSize(storageTotal);

        // Actors are null before the first non-zero measure; the stored percent and text are then
        // used when createDrawables builds them.
        if (storageValueLabel != null) {
            storageValueLabel.setValue(storagePercent);
        }
        if (dial != null) {
            // The storage percent drives the tick dial's level, while the memory percent in
            // updateMemory drives the arc progress.
            dial.setLevel(storagePercent);
        }
        if (storageCaption != null) {
            storageCaption.setText(storageUsageText, false);
        }
    }

    /**
     * Helper method to update the memory progress bar and text.
     *
     * @param usage the usage
     * @param total the total data
     */
    private void updateMemory(long usage, long total) {
        memoryUsage = usage;
        memoryTotal = total;
        memoryPercent = toPercent(memoryUsage, memoryTotal);
        memoryUsageText = formatSize(memoryUsage) + "/" + formatSize(memoryTotal);

        if (memoryValueLabel != null) {
            memoryValueLabel.setValue(memoryPercent);
        }
        if (gaugeArc != null) {
            gaugeArc.setProgress(memoryPercent);
        }
        if (memoryCaption != null) {
            memoryCaption.setText(memoryUsageText, false);
        }
    }

    private String formatSize(long bytes) {
        return Formatter.formatShortFileSize(context, bytes);
    }

    /**
     * A positive offset lets drawing extend that many pixels below topBounds, and a negative one
     * cuts it shorter; 0 removes the clip.
     */
    public void setIndicatorClipYOffset(int yOffset) {
        clipYOffset = yOffset;
        invalidate();
    }

    public void setOnMenuLayoutListener(MenuLayoutListener listener) {
        menuLayoutListener = listener;
    }

    /**
     * Returns the current length of the dial's bar at the given index, or 0 when the dial is not
     * built yet or has no bar there.
     */
    public float getTickPosition(int tick) {
        float position = 0;
        if (dial != null) {
            Bar bar = dial.getTick(tick);
            if (bar != null) {
                position = bar.getCurrentLength();
            }
        }
        return position;
    }

    /**
     * Null until the first measure with a non-zero size.
     */
    public RectF getStorageCircleBound() {
        return storageCircleBound;
    }

    public boolean isMenuLaidOut() {
        return menuLaidOut;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (clipYOffset != 0) {
            // topBounds is only set by layoutBounds, so a nonzero offset relies on a size having
            // been measured before drawing.
            final RectF boundary = new RectF(topBounds.left, topBounds.top, topBounds.right, topBounds.bottom + clipYOffset);
            canvas.clipRect(boundary);
        }
        super.onDraw(canvas);
    }

    @Override
    public void cutToEnter() {
        // Jumping straight to the end state counts as finished layout whether or not a listener is
        // registered.
        super.cutToEnter();
        menuLaidOut = true;
    }

    /**
     * Listener provides menu layout events.
     * <p>
     * onLayoutStart -> onLayoutEnd or onLayoutCancel
     */
    public interface MenuLayoutListener {
        /**
         * Called when the halo enter animation starts, with menuLaidOut already set to false.
         */
        void onLayoutStart();

        /**
         * Called when the halo enter animation ends, with menuLaidOut already set to true.
         */
        void onLayoutEnd();

        /**
         * Called when the halo enter animation is cancelled, with menuLaidOut already set to true,
         * as after an end.
         */
        void onLayoutCancel();
    }
}
