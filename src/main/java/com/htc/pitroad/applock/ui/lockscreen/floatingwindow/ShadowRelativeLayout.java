/*
 * Paints a soft drop shadow behind the layout's content by using a generated bitmap as its
 * background. After each size change and each layout pass it draws a transparent rounded rectangle
 * with a shadow layer, inset from the edges, into a bitmap of the view's size. Measuring adds room
 * for the inset: twice across the width and once down the height. Every dimension is given in dp
 * and converted to pixels in the constructor.
 */
package com.htc.pitroad.applock.ui.lockscreen.floatingwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ShadowRelativeLayout extends RelativeLayout {
    /**
     * Black with an alpha of 0x4D, which is 77 of 255, or about 30%.
     */
    private static final int SHADOW_COLOR = Color.parseColor("#4D000000");

    /** Drop shadow radius. */
    private float shadowRadius = 4.0f;

    /** Inset of the shadowed rectangle, also added to the measured size. */
    private float shadowInset = 3.75f;

    /** Drop shadow offset in X direction. Defaults to 0. */
    private float shadowDx = 0.0f;

    /** Drop shadow offset in Y direction. Defaults to 1.25f. */
    private float shadowDy = 1.25f;

    /** Radius for drawing rounded corner of shadow. Defaults to 1.5f. */
    private float cornerRadius = 1.5f;

    public ShadowRelativeLayout(Context context) {
        this(context, null);
    }

    public ShadowRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // After these conversions the fields hold pixels. At density 2, for example, the inset of
        // 3.75 dp becomes 7.5 px.
        shadowRadius = dpToPx(shadowRadius);
        shadowInset = dpToPx(shadowInset);
        shadowDx = dpToPx(shadowDx);
        shadowDy = dpToPx(shadowDy);
        cornerRadius = dpToPx(cornerRadius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateBackground(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The background bitmap is rebuilt on every layout pass, even when the size is unchanged.
        updateBackground(r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the sizes given by the specs rather than the size measured from the children.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int inset = (int) Math.ceil(shadowInset);
        // With a 200 px width spec and a 7.5 px inset, ceil gives 8, so the view measures 216 px
        // wide and h + 8 tall.
        setMeasuredDimension(w + (inset * 2), h + inset);
    }

    private void updateBackground(int w, int h) {
        Rect frame = new Rect(0, 0, w, h);
        Bitmap template = createShadowBitmap(frame);

        Drawable bg = new BitmapDrawable(getResources(), template);
        setBackground(bg);
    }

    public Bitmap createShadowBitmap(Rect frame) {
        // The rectangle is inset on all four sides by the exact float inset, while measuring
        // reserved the rounded-up value.
        RectF inner = new RectF(
                shadowInset, shadowInset, frame.width() - shadowInset, frame.height() - shadowInset);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The rectangle itself is filled with transparent; its color comes from the shadow layer
        // settings below.
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, SHADOW_COLOR);

        // Bitmap.createBitmap requires a width and a height above zero.
        Bitmap bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawRoundRect(inner, cornerRadius, cornerRadius, paint);

        return bitmap;
    }

    private float dpToPx(float dp) {
        // Converts dp to pixels using the display density of this view's resources.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
