/*
 * Splits the view's measured area into a header rectangle and a footer rectangle, hands copies of
 * them to a new HeaderFooterPainter registered as an actor, and pairs the painter's enter
 * animation with a redraw driver. onMeasure and setHeaderHeight run the same order: updateRects,
 * then createPainter, then createEnterAnimator, because each step reads what the one before it
 * built. onLayout rewinds the enter state on every layout change and starts playback only when
 * autoPlay is set.
 */
package com.htc.pitroad.widget.amazingbackground;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.R;
import com.htc.pitroad.widget.amazingbackground.painter.HeaderFooterPainter;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * Draws a header in the primary colour over a footer in the secondary colour. The painter and the
 * enter animation are rebuilt when the measured size changes or setHeaderHeight is called.
 */
public class AmazingBackground extends AmazingDirector {

    private int primaryColor;
    private int secondaryColor;
    private float headerHeight;

    private RectF headerRect;
    private RectF footerRect;

    private HeaderFooterPainter painter;

    private boolean autoPlay = false;

    private float width;
    private float height;

    public void setAutoPlay(boolean play) { autoPlay = play; }
    /**
     * Before the first rebuild the painter is null, so only the stored value changes; onMeasure
     * picks it up once it sees a size different from the cached one. The trailing measure passes
     * the cached size as raw specs, which decode as UNSPECIFIED with the same size, so onMeasure
     * sees no change and does not rebuild a second time.
     */
    public void setHeaderHeight(float value) {
        headerHeight = value;
        if (painter != null) {
            updateRects((int)width, (int)height);
            createPainter();
            createEnterAnimator();
            invalidate();
        }
        measure((int)width, (int)height);
    }

    public float getHeaderHeight() { return headerHeight; }
    public AmazingBackground(Context context) {
        this(context, null);
    }

    public AmazingBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AmazingBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(attrs, AppResources.Styleable.AmazingBackground, defStyle, 0);
        readAttributes(typedArray);
        typedArray.recycle();
    }

    /**
     * Index 0 is the header colour, falling back to the app's colorPrimary; index 2 is the footer
     * colour, default white; index 1 is the header height in pixels, default 0, which updateRects
     * treats as full height.
     */
    protected void readAttributes(TypedArray typedArray) {
        int primary = android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary);
        primaryColor = typedArray.getColor(0, primary);

        int secondary = Color.WHITE;
        secondaryColor =
                typedArray.getColor(2, secondary);

        headerHeight = typedArray.getDimension(1, 0f);
    }

    private void updateRects(int width, int height) {
        // A header height of 0 means the whole view is header.
        float header = headerHeight == 0 ? height : headerHeight;
        // Example: a 1080x1920 view with headerHeight 600 gives a header of 0..600 and a footer of
        // 600..1920; a headerHeight of 2500 is clamped to 1920, leaving an empty footer at the
        // bottom edge.
        float splitHeight = Math.min(height, header);

        headerRect = new RectF(0, 0, width, splitHeight);
        footerRect = new RectF(0, splitHeight, width, height);
    }

    private void createPainter() {
        // The painter copies headerRect and footerRect, so updateRects must run before this.
        painter = new HeaderFooterPainter(primaryColor, secondaryColor, headerRect, footerRect);
        clearActors();
        addActors(painter);
    }

    /**
     * The painter's own update listener only stores the animated bounds and never invalidates, so
     * this 0-to-1 animator runs for the painter's duration (600 ms) alongside it and calls
     * invalidate on every frame.
     */
    private void createEnterAnimator() {
        ValueAnimator delay = ValueAnimator.ofInt(0, 1);
        delay.setDuration(painter.getDuration());
        delay.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });

        AnimatorSet enter = new AnimatorSet();
        enter.play(delay).with(painter.getEnterAnimator());
        setEnterAnimator(enter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec modes are ignored: the view always takes the full size offered, even for AT_MOST or
        // UNSPECIFIED.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Rebuilds only on a real size change; a second pass at the same 1080x1920 keeps the
        // existing painter and animation. The comparison is against the float copies cached at the
        // last change.
        if (height != h || width != w) {
            width = w;
            height = h;

            updateRects(w, h);
            createPainter();
            createEnterAnimator();
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // With autoPlay false the rewound view waits for an explicit playEnter, such as the one
        // LandingPageTransition issues.
        if (changed) {
            resetToEnter();

            if (autoPlay) {
                playEnter();
            }
        }
    }
}
