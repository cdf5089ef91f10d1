/*
 * Draws its children clipped to a circle centred in the layout, with a white circle of varying
 * opacity drawn over them. Expanding or collapsing animates that circle's radius and the overlay's
 * alpha together. Each draw renders the children into an offscreen bitmap and paints it through a
 * circle-shaped shader. Resizing the layout recomputes the full radius and rebuilds the animator,
 * and reset returns the layout to showing its whole content with no overlay.
 */
package com.htc.pitroad.landingpage.widget.awesomeslider;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.R;
import com.htc.pitroad.result.widget.cardimage.CardShadowLayout;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;

public class AwesomePagerLayout extends LinearLayout {

    private int minAlpha = 0;
    private int maxAlpha = 255;
    private Paint paint;
    /**
     * The current alpha of the white overlay circle, from 0 to 255, written by the alpha animator.
     */
    private int alpha = 0;
    /**
     * The radius that covers the whole view. It is set from the view's diagonal in onSizeChanged.
     */
    private float fullRadius;
    private float expandedRadius;
    private float targetRadius;
    private float collapsedRadius;
    private float currentRadius;
    private RectF bounds = new RectF(0, 0, 0, 0);
    /**
     * Records which state the last animateExpansion call asked for, so a repeat request reuses the
     * existing animator.
     */
    private boolean expanded = false;
    private AnimatorSet animatorSet = null;

    public AwesomePagerLayout(final Context context) {
        this(context, null);
    }

    public AwesomePagerLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AwesomePagerLayout(final Context context, final AttributeSet attrs,
                              final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                AppResources.Styleable.AwesomePagerLayout, defStyle, 0);
        readAttributes(typedArray);
        typedArray.recycle();
        initPaint();
        this.setWillNotDraw(false);
    }

    protected void readAttributes(final TypedArray typedArray) {
        // The expanded radius comes from the first attribute in the styleable array and defaults
        // to 0. A collapsed target radius is always 0.
        expandedRadius = typedArray.getDimension(0, 0);
        collapsedRadius = 0;
    }

    protected void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    protected void createAnimator() {
        // Always starts from the full radius and shrinks or grows to targetRadius over 650 ms.
        // Each frame invalidates the view so dispatchDraw redraws the circle.
        final ValueAnimator radiusAnimator = ValueAnimator.ofFloat(fullRadius,
                targetRadius);
        radiusAnimator.setInterpolator(new ExpoOutInterpolator());
        radiusAnimator.setDuration(650);
        radiusAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(
                            final ValueAnimator animation) {
                        currentRadius = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });

        // Fades the white overlay from transparent to opaque over 350 ms. There is no invalidate
        // here, so the new alpha appears on the next redraw triggered by the radius animator.
        final ValueAnimator alphaAnimator = ValueAnimator.ofInt(minAlpha,
                maxAlpha);
        alphaAnimator.setDuration(350);
        alphaAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(
                            final ValueAnimator animation) {
                        alpha = (int) animation.getAnimatedValue();
                    }
                });
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(radiusAnimator, alphaAnimator);
    }

    public AnimatorSet animateExpansion(final boolean expand) {
        // Only a change of state recomputes the target and rebuilds the animator. Otherwise the
        // set built last time is returned, with its previous target.
        if (expand != this.expanded) {
            this.expanded = expand;
            targetRadius = this.expanded ? expandedRadius : collapsedRadius;
            createAnimator();
        }
        // The set may be reused, so old listeners are removed first to stop them from piling up.
        animatorSet.removeAllListeners();
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(final Animator animation) {
                // Normal shadow drawing is switched off while the radius is animating and switched
                // back on when the animation ends or is cancelled.
                CardShadowLayout shadowLayout = (CardShadowLayout) findViewById(R.id.result_layout_ad_shadow);
                if (shadowLayout != null) {
                    shadowLayout.setDrawNormally(false);
                }
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                CardShadowLayout shadowLayout = (CardShadowLayout) findViewById(R.id.result_layout_ad_shadow);
                if (shadowLayout != null) {
                    shadowLayout.setDrawNormally(true);
                }
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                CardShadowLayout shadowLayout = (CardShadowLayout) findViewById(R.id.result_layout_ad_shadow);
                if (shadowLayout != null) {
                    shadowLayout.setDrawNormally(true);
                }
            }
        });
        return animatorSet;
    }

    public void reset() {
        // Cancelling first stops a running animator from writing radius or alpha after they are
        // restored.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        alpha = minAlpha;
        currentRadius = fullRadius;
        invalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
                                 final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For a 300 x 400 view, sqrt(90000 + 160000) = 500, so fullRadius is 500. This exceeds the
        // half-diagonal of 250, so a circle from the centre covers every corner.
        if (w != oldw || h != oldh) {
            bounds = new RectF(0, 0, w, h);
            fullRadius = (float) Math
                    .ceil(Math.sqrt(w * w + h * h));
            currentRadius = fullRadius;
            // The animator captures fullRadius when it is built, so it is rebuilt after every size
            // change.
            createAnimator();
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        //建立一個空的bitmap
        final Bitmap temp = Bitmap.createBitmap(
                (int) bounds.width(), (int) bounds.height(),
                Bitmap.Config.ARGB_8888);
        //建立一個canvas把layout畫在bitmap上
        final Canvas second = new Canvas(temp);
        //先畫bitmap
        super.dispatchDraw(second);
        //建立一個bitmapshader, 用來填上shader
        final BitmapShader shader = new BitmapShader(temp,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        //填上shader畫上整個layout的範圍
        final Paint shaderPaint = new Paint();
        // The shader paints the offscreen copy of the children, so filling a circle with it shows
        // the content only inside currentRadius.
        shaderPaint.setAntiAlias(true);
        shaderPaint.setShader(shader);
        //畫在原本的twisty layout上
        canvas.drawCircle(bounds.centerX(), bounds.centerY(),
                currentRadius, shaderPaint);

        // A white circle of the same radius is laid over the content. At alpha 255 it hides the
        // content completely.
        paint.setAlpha(alpha);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(),
                currentRadius, paint);
    }
}
