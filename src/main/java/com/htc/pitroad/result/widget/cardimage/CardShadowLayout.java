/*
 * Wraps its children in a LinearLayout that grows past its measured size by the shadow blur on
 * every side and paints a rounded shadow behind them as its background. Measuring enlarges the
 * view and sets padding from the blur and offsets. A size change or a pending rebuild renders a
 * new alpha-only shadow bitmap and installs it as the background. Drawing can swap the live
 * children for the view's cached bitmap.
 */
package com.htc.pitroad.result.widget.cardimage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.htc.pitroad.AppResources;

/**
 * 给简单卡片加阴影
 *
 */
public class CardShadowLayout extends LinearLayout{
    private static final int DEFAULT_SHADOW_COLOR = Color.parseColor("#AA000000");

    /**
     * When false, dispatchDraw paints the drawing cache instead of the children, and onDraw stops
     * building that cache.
     */
    private boolean          drawNormally         = true;
    private int               shadowColor;
    private float            shadowBlur;
    private float            cornerRadius;
    private float            shadowOffsetX;
    private float            shadowOffsetY;
    /**
     * When true every non-empty size change rebuilds the shadow bitmap; when false a rebuild
     * happens only if no background is set yet or one is pending.
     */
    private boolean          invalidateShadowOnSizeChanged = true;
    private boolean          shadowPending = false;


    public CardShadowLayout(Context context) {
        this(context, null);
    }

    public CardShadowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardShadowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleable.CardShadowLayout, defStyle, 0);

        readAttributes(a);

        a.recycle();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        // Returning zero ignores both the minimum width and the shadow background's own size, so
        // the current bitmap never forces a minimum size.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getSuggestedMinimumHeight() {
        return 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bitmap.createBitmap rejects a zero width or height, so empty sizes leave the old
        // background in place.
        if (w > 0 && h > 0) {
            if (getBackground() == null || invalidateShadowOnSizeChanged || shadowPending) {
                shadowPending = false;
                createShadowBackground(w, h);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (shadowPending) {
            shadowPending = false;
            createShadowBackground(r - l, b - t);
        }
    }
    /**
     * Sets if the shadow bitmap should be rebuilt when the size changes
     *
     * @param invalidateOnSizeChanged
     */
    public void setInvalidateShadowOnSizeChanged(boolean invalidateOnSizeChanged) {
        invalidateShadowOnSizeChanged = invalidateOnSizeChanged;
    }

    private void applyPadding() {
        // Keeps the children clear of the blur and shifts them away from the offset: blur 10 and
        // offsetX 4 give left padding 6 and right padding 14. An offset larger than the blur gives
        // negative padding on one side.
        int l = (int)Math.floor(shadowBlur  - shadowOffsetX);
        int t = (int)Math.floor(shadowBlur  - shadowOffsetY);
        int r = (int)Math.floor(shadowBlur  + shadowOffsetX);
        int b = (int)Math.floor(shadowBlur  + shadowOffsetY);
        setPadding(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // Replaces super's result with the spec size, whatever its mode, plus the rounded-up blur
        // on both sides: spec 300 and blur 10.5 give 300 + 11 * 2 = 322.
        int w = width + (int)Math.ceil(shadowBlur) * 2;
        int h = height + (int)Math.ceil(shadowBlur) * 2;
        setMeasuredDimension(w, h);

        applyPadding();
    }

    private void createShadowBackground(int w, int h) {

        Bitmap bitmap = renderShadowBitmap(w, h, cornerRadius, shadowBlur,
                shadowOffsetX, shadowOffsetY, shadowColor, 0);

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }
    }

    /**
     * Reads the attributes from the xml declaration.
     *
     * @param a
     *            the TypedArray to read the attributes from.
     */
    protected void readAttributes(TypedArray a) {
        //xml
        shadowColor = a.getColor(0, DEFAULT_SHADOW_COLOR);
        shadowBlur = a.getDimension(1, 10f);
        cornerRadius = a.getDimension(2, 1.6f);
        shadowOffsetX = a.getDimension(3, 0.0f);
        shadowOffsetY = a.getDimension(4, 0.0f);
    }

    /**
     * Whether to draw this view normally ignoring the shadow. Default is true.
     *
     * @param drawNormally
     */
    public void setDrawNormally(boolean drawNormally) {
        this.drawNormally = drawNormally;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if(drawNormally) {
            super.onDraw(canvas);
            // Built while drawing normally so that dispatchDraw has a bitmap to paint once
            // drawNormally is turned off.
            if(getDrawingCache() == null) {
                buildDrawingCache();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if(drawNormally) {
            super.dispatchDraw(canvas);
        } else {
            Bitmap cache = getDrawingCache();
            if (cache != null) {
                canvas.drawBitmap(cache, 0f, 0f, null);
            } else {
                super.dispatchDraw(canvas);
            }
        }
    }


    /**
     * Renders a rounded rectangle with a shadow layer into an alpha bitmap.
     *
     */
    private Bitmap renderShadowBitmap(int w, int h, float mCornerRadius, float shadowBlur,
                                      float dx, float dy, int shadowColor, int fillColor) {

        // ALPHA_8 stores only alpha, so the shadow color's channels are dropped and only its
        // coverage is kept.
        final Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        final Canvas canvas = new Canvas(output);

        final RectF shadowRect = new RectF(shadowBlur, shadowBlur, w - shadowBlur, h - shadowBlur);

        //to force drawing shadow on all sides
        if (dy > 0) {
            // Either sign shrinks both ends by the offset, so the shifted shadow still fits: with
            // h 200, blur 10 and dy 5 the rect spans 15 to 185, the shadow sits at 20 to 190, and
            // its blur reaches 10 to 200.
            shadowRect.top += dy;
            shadowRect.bottom -= dy;
        } else if (dy < 0) {
            shadowRect.top += Math.abs(dy);
            shadowRect.bottom -= Math.abs(dy);
        }

        if (dx > 0) {
            shadowRect.left += dx;
            shadowRect.right -= dx;
        } else if (dx < 0) {
            shadowRect.left += Math.abs(dx);
            shadowRect.right -= Math.abs(dx);
        }

        Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(fillColor);
        shadowPaint.setStyle(Paint.Style.FILL);
        // The layout editor preview skips the shadow layer, so no shadow shows there.
        if (!isInEditMode()) {
            shadowPaint.setShadowLayer(shadowBlur, dx, dy, shadowColor);
        }

        // draw shadow
        canvas.drawRoundRect(shadowRect, mCornerRadius, mCornerRadius, shadowPaint);
        return output;

    }
    }
