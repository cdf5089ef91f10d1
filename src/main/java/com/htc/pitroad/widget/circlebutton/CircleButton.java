/*
 * Builds a round tappable button as a compound LinearLayout. It inflates a layout holding a
 * CircleImageView background, a main icon, a second icon, a swap icon, a red dot and title and
 * info text, all sized from styled attributes in the constructor. Taps on the circle background go
 * through onClick to notifyClick, which calls the stored listener and hides the red dot. Three
 * factories build AnimatorSets without starting them, and they read measured heights, so they need
 * a laid-out view. createOverlayAnimator moves the button into the window's decor overlay and sets
 * inOverlay and parentGroup, which restoreFromOverlay later uses to put everything back.
 */
package com.htc.pitroad.widget.circlebutton;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.R;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.evaluator.ArgbEvaluator2;

public class CircleButton extends LinearLayout implements View.OnClickListener{
    private Context context;

    /**
     * Current fill colour, always mirrored into circleBg; the colour animators overwrite it on
     * every frame.
     */
    private int circleColor;
    /**
     * Colour that restoreFromOverlay puts back; createOverlayAnimator captures it before its
     * colour animation starts.
     */
    private int savedCircleColor;
    private Drawable icon;
    private Drawable icon2;
    private Drawable changedIcon;
    private String title;
    private String info;
    /**
     * Sizes here are pixels from getDimension; the default LayoutParams.WRAP_CONTENT (-2) survives
     * the int casts in initViews and so still means wrap content in the layout params.
     */
    private float iconPadding;
    private float iconWidth;
    private float iconHeight;
    private float icon2Width;
    private float icon2Height;
    private float circleSize;
    private boolean circleShadow;
    private boolean rippleEffect;
    private int rippleColor;
    private Animation icon2Animation;

    private CircleImageView circleBg;
    private ImageView iconView;
    private ImageView icon2View;
    private ImageView changedIconView;
    private ImageView redDotView;
    private TextView titleView;
    private TextView infoView;
    private CircleLayout circleLayout;

    /**
     * Receives only taps on the circle background, because setOnClickListener is overridden to
     * store the listener here.
     */
    private View.OnClickListener clickListener;
    /**
     * Parent captured when entering the overlay, so restoreFromOverlay can put the button back
     * into it.
     */
    private ViewGroup parentGroup;
    private boolean inOverlay = false;
    private boolean overlayMode = false;
    /**
     * One-shot listener: it unregisters itself, then adds this button to the decor view's overlay
     * just before the next draw; returning true lets that draw go ahead.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            ((ViewGroup)((Activity)getContext()).getWindow().getDecorView()).getOverlay().add(CircleButton.this);
            return true;
        }
    };

    public Point getRipplePoint() {
        // Null when there is no background view to ask.
        return circleBg != null ? circleBg.getRipplePoint() : null;
    }

    public void startRipple(Point point) {
        if (circleBg != null && point != null) {
            circleBg.startRipple(point.x, point.y);
        }
    }

    public boolean getRippleFinish(){
        // Reports finished when there is no background, so a caller waiting on the ripple does not
        // wait forever.
        return circleBg != null ? circleBg.getRippleFinish() : true;
    }

    public Drawable getCircleImage() {
        return icon;
    }

    public CircleImageView getCircleBG() {
        return circleBg;
    }

    public int getCircleColor() {
        return circleColor;
    }

    /**
     * circleBg is assigned in initViews during construction, so this relies on being called only
     * after the constructor has finished.
     */
    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        circleBg.setCircleColor(this.circleColor);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // The null check covers calls made before initViews has assigned circleBg, for example
        // during the superclass constructor; initViews copies the description across afterwards.
        super.setContentDescription(contentDescription);
        if (circleBg != null) {
            circleBg.setContentDescription(contentDescription);
        }
    }

    public void setIcon(Drawable drawable) {
        // A null drawable is stored, but the view keeps showing its previous image.
        icon = drawable;
        if (iconView != null && icon != null) {
            iconView.setImageDrawable(icon);
        }
    }

    public void setRedDot(boolean visible) {
        if (redDotView != null) {
            if (visible) {
                redDotView.setVisibility(VISIBLE);
            } else {
                redDotView.setVisibility(GONE);
            }
        }
    }

    public void setOverlayMode(boolean overlay) {
        // The circle shadow is drawn only while the button is in overlay mode.
        overlayMode = overlay;
        if (overlayMode) {
            circleBg.setCircleShadow(true);
        } else {
            circleBg.setCircleShadow(false);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        // Null or empty text uses GONE rather than INVISIBLE, so the text view takes no space.
        if (this.title != null && !this.title.isEmpty()) {
            titleView.setText(this.title);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(GONE);
        }
    }

    public void setInfo(String info) {
        this.info = info;
        if (this.info != null && !this.info.isEmpty()) {
            infoView.setText(this.info);
            infoView.setVisibility(VISIBLE);
        } else {
            infoView.setVisibility(GONE);
        }
    }

    public void setIcon2Visibility(int visibility) {
        // The drawable is removed whenever the view is not VISIBLE, and put back from icon2 when
        // it is shown again.
        if (visibility == VISIBLE) {
            icon2View.setImageDrawable(icon2);
        } else {
            icon2View.setImageDrawable(null);
        }
        icon2View.setVisibility(visibility);
    }

    public void setIcon2Animation(Animation animation) {
        icon2Animation = animation;
    }

    public void startIcon2Animation() {
        // Runs for VISIBLE and INVISIBLE alike; only GONE skips it.
        if (icon2Animation != null && icon2View.getVisibility() != GONE) {
            icon2View.setAnimation(icon2Animation);
            icon2Animation.start();
        }
    }

    public void cancelIcon2Animation() {
        if (icon2Animation != null && icon2View.getVisibility() != GONE) {
            icon2Animation.cancel();
        }
    }

    public CircleButton(Context context) {
        this(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // Attributes must be read before initViews, because initViews applies them to the inflated
        // children.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleable.CircleButton, defStyleAttr, 0);
        readAttributes(a);
        a.recycle();
        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With a wrap-content circle size, the background takes the icon's measured size;
        // setLayoutParams asks for another layout pass so the new size is used.
        if (circleSize == LayoutParams.WRAP_CONTENT) {
            ViewGroup.LayoutParams p = circleBg.getLayoutParams();
            p.height = iconView.getMeasuredHeight();
            p.width = iconView.getMeasuredWidth();
            circleBg.setLayoutParams(p);
        }
    }

    protected void readAttributes(TypedArray a) {
        // Indices refer to positions in AppResources.Styleable.CircleButton; the defaults are a
        // fixed teal colour, 8dp icon padding, wrap-content sizes, no shadow, no ripple and a
        // white ripple colour.
        circleColor     = a.getColor(4, Color.parseColor("#36b2a0"));
        savedCircleColor = circleColor;
        icon            = a.getDrawable(1);
        icon2           = a.getDrawable(2);
        changedIcon     = a.getDrawable(3);
        title           = a.getString(5);
        info           = a.getString(6);
        iconPadding     = a.getDimension(7, dpToPx(getResources(), 8f));
        iconWidth       = a.getDimension(9, LayoutParams.WRAP_CONTENT);
        iconHeight      = a.getDimension(10, LayoutParams.WRAP_CONTENT);
        icon2Width     = a.getDimension(11, LayoutParams.WRAP_CONTENT);
        icon2Height    = a.getDimension(12, LayoutParams.WRAP_CONTENT);
        circleSize      = a.getDimension(8, LayoutParams.WRAP_CONTENT);
        circleShadow    = a.getBoolean(0, false);
        rippleEffect    = a.getBoolean(13, false);
        rippleColor     = a.getColor(14, Color.WHITE);
    }

    protected void initViews() {
        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.widget_circlebutton, this, true);

        circleBg = (CircleImageView) findViewById(R.id.widget_circlebutton_img_bg);
        circleBg.setCircleColor(circleColor);
        circleBg.setCircleShadow(circleShadow);
        circleBg.setRippleColor(rippleColor);
        circleBg.setRippleEffect(rippleEffect);
        circleBg.setContentDescription(getContentDescription());
        // The background and circleLayout get the same square size; a wrap-content size (-2) is
        // passed through here and then corrected in onMeasure.
        ViewGroup.LayoutParams CIv_params = circleBg.getLayoutParams();
        CIv_params.height = (int) circleSize;
        CIv_params.width = (int) circleSize;
        circleBg.setLayoutParams(CIv_params);
        circleBg.setOnClickListener(this);

        circleLayout = (CircleLayout) findViewById(R.id.widget_circlebutton_layout_circle);
        ViewGroup.LayoutParams CL_params = circleLayout.getLayoutParams();
        CL_params.height = (int) circleSize;
        CL_params.width = (int) circleSize;
        circleLayout.setLayoutParams(CL_params);

        iconView = (ImageView) findViewById(R.id.widget_circlebutton_img_icon);
        iconView.setPadding((int) iconPadding, (int) iconPadding, (int) iconPadding, (int) iconPadding);
        ViewGroup.LayoutParams Iv_params = iconView.getLayoutParams();
        Iv_params.height = (int) iconHeight;
        Iv_params.width = (int) iconWidth;
        iconView.setLayoutParams(Iv_params);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }

        icon2View = (ImageView) findViewById(R.id.widget_circlebutton_img_icon2);
        ViewGroup.LayoutParams Iv2_params = icon2View.getLayoutParams();
        Iv2_params.height = (int) icon2Height;
        Iv2_params.width = (int) icon2Width;
        icon2View.setLayoutParams(Iv2_params);
        if (icon2 != null) {
            icon2View.setImageDrawable(icon2);
        }

        changedIconView = (ImageView) findViewById(R.id.widget_circlebutton_img_icon_changed);
        // The swap icon view is optional in the layout; the other views are used without a null
        // check.
        if (changedIconView != null) {
            changedIconView.setImageDrawable(changedIcon);
        }

        redDotView = (ImageView) findViewById(R.id.widget_circlebutton_img_dot);
        redDotView.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.widget_circlebutton_text_title);
        setTitle(title);

        infoView = (TextView) findViewById(R.id.widget_circlebutton_text_info);
        setInfo(info);
    }

    private float dpToPx(Resources resources, float dp) {
        // Adds 0.5 so a later int cast rounds to nearest; with density 2.0, 8dp gives 16.5, which
        // setPadding truncates to 16.
        return (resources.getDisplayMetrics().density * dp) + 0.5f;
    }

    /**
     * Public, so a click can also be triggered from code; the red dot is cleared whether or not a
     * listener is set.
     */
    public void notifyClick() {
        if (clickListener != null) {
            clickListener.onClick(CircleButton.this);
        }
        setRedDot(false);
    }

    @Override
    public void onClick(View v) {
        // Only clicks from the circle background are handled, since it is the only child given
        // this listener.
        switch (v.getId()) {
            case R.id.widget_circlebutton_img_bg:
                notifyClick();
                break;
            default:
                break;
        }
    }

    public Animator getFabShowAnimation() {
        // Read when the animator is built: on an unmeasured view this is 0 and the icon does not
        // jump.
        float distance = circleBg.getMeasuredHeight();

        // Over 1000 ms the background and circleLayout scale from 0 to full size.
        ValueAnimator scaleAnim = ValueAnimator.ofFloat(0, 1);
        scaleAnim.setDuration(1000);
        scaleAnim.setInterpolator(new ExpoOutInterpolator());
        scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();

                circleBg.setScaleX(val);
                circleBg.setScaleY(val);
                circleLayout.setScaleX(val);
                circleLayout.setScaleY(val);
            }
        });

        // After a 200 ms delay, the icon rises over 900 ms from one circle height below its place
        // back to 0.
        ValueAnimator jumpAnim = ValueAnimator.ofFloat(distance, 0);
        jumpAnim.setDuration(900);
        jumpAnim.setStartDelay(200);
        jumpAnim.setInterpolator(new ExpoOutInterpolator());
        jumpAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float)animation.getAnimatedValue();

                iconView.setTranslationY(val);
            }
        });

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(scaleAnim, jumpAnim);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The start state is set here so nothing shows at full size at first, and the icon
                // stays offset below during the jump's start delay.
                circleBg.setScaleX(0);
                circleBg.setScaleY(0);
                circleLayout.setScaleX(0);
                circleLayout.setScaleY(0);
                iconView.setTranslationY(circleBg.getMeasuredHeight());
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Snaps the icon home at the end; cancellation leaves it wherever it was.
                iconView.setTranslationY(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        return animSet;
    }

    /**
     * Makes this button take over from source: source's icon is shown in the swap view, the colour
     * blends from source's colour to this button's, and both icons slide up one circle height.
     * With a height of 120, the swap icon goes from 0 to -120 and the main icon from 120 to 0, so
     * the old icon leaves at the top as the new one enters from below.
     */
    public Animator createChangeAnimator(final CircleButton source) {
        float distance = circleBg.getMeasuredHeight();

        changedIconView.setImageDrawable(source.getCircleImage());
        changedIconView.setVisibility(View.VISIBLE);

        // The end colour is this button's colour when the animator is built, so the last frame
        // leaves the colour where it started.
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator2(), source.getCircleColor(), getCircleColor());
        colorAnim.setDuration(900);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircleButton.this.setCircleColor((Integer) animation.getAnimatedValue());
            }
        });

        ValueAnimator translationAnim = ValueAnimator.ofFloat(0, -distance);
        translationAnim.setDuration(900);
        translationAnim.setInterpolator(new ExpoOutInterpolator());
        translationAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float)animation.getAnimatedValue();
                iconView.setTranslationY(circleBg.getMeasuredHeight() + val);
                changedIconView.setTranslationY(val);
            }
        });

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(colorAnim, translationAnim);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Makes the swap visible: source is hidden and this button shown at the same
                // moment the animation begins.
                CircleButton.this.setVisibility(View.VISIBLE);
                source.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets the swap view so a later animation starts from a clean state.
                changedIconView.setTranslationY(0);
                changedIconView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return animSet;
    }

    /**
     * Moves this button onto dest's position inside the window overlay while it takes on dest's
     * colour and icon. The icon argument overrides dest's icon when it is not null. It also
     * registers the pre-draw listener, so the button moves into the decor overlay on the next
     * frame. A view added to an overlay leaves its parent, which is why the parent is saved here.
     */
    public Animator createOverlayAnimator(final Activity activity, final CircleButton dest, Drawable icon, Animator.AnimatorListener callBack) {
        int[] loc1 = new int[2];
        int[] loc2 = new int[2];
        circleBg.getLocationInWindow(loc1);
        dest.getCircleBG().getLocationInWindow(loc2);

        parentGroup = (ViewGroup) getParent();
        if (icon == null) {
            changedIconView.setImageDrawable(dest.getCircleImage());
        } else {
            changedIconView.setImageDrawable(icon);
        }
        changedIconView.setVisibility(View.VISIBLE);

        setOverlayMode(true);
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        inOverlay = true;

        // The translation is the difference of the two window positions: with loc1 (100, 400) and
        // loc2 (300, 200), X runs 0 to 200 and Y runs 0 to -200.
        PropertyValuesHolder holder_X = PropertyValuesHolder.ofFloat("pointX", 0.0f, loc2[0] - loc1[0]);
        PropertyValuesHolder holder_Y = PropertyValuesHolder.ofFloat("pointY", 0.0f, loc2[1] - loc1[1]);

        ValueAnimator moveAnim = ValueAnimator.ofPropertyValuesHolder(holder_X, holder_Y);
        moveAnim.setDuration(900);
        moveAnim.setInterpolator(new ExpoOutInterpolator());
        moveAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircleButton.this.setTranslationX((Float) animation.getAnimatedValue("pointX"));
                CircleButton.this.setTranslationY((Float) animation.getAnimatedValue("pointY"));
            }
        });

        // Captured before any colour frame runs, so restoreFromOverlay gets back the starting
        // colour.
        savedCircleColor = getCircleColor();
        ValueAnimator colorAnim = ValueAnimator.ofInt(getCircleColor(), dest.getCircleColor());
        colorAnim.setDuration(900);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircleButton.this.setCircleColor((Integer) animation.getAnimatedValue());
            }
        });

        float hideDistance = circleBg.getMeasuredHeight();
        // The main and second icons slide up out of the circle while the swap icon moves from one
        // height below to 0, mirroring createChangeAnimator.
        ValueAnimator hideAnim = ValueAnimator.ofFloat(0, -hideDistance);
        hideAnim.setDuration(900);
        hideAnim.setInterpolator(new ExpoOutInterpolator());
        hideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float)animation.getAnimatedValue();
                iconView.setTranslationY(val);
                icon2View.setTranslationY(val);
                changedIconView.setTranslationY(val + circleBg.getMeasuredHeight());
            }
        });

        ValueAnimator fadeAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
        // Title and info fade out in 150 ms, well before the 900 ms move ends.
        fadeAnim.setDuration(150);
        fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                infoView.setAlpha(val);
                titleView.setAlpha(val);
            }
        });

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(moveAnim, colorAnim, hideAnim, fadeAnim);

        if (callBack != null) {
            // A dummy 800 ms animator carries callBack, so its end callback fires about 100 ms
            // before the 900 ms animations finish.
            ValueAnimator delayAnimator = ValueAnimator.ofInt(0, 1);
            delayAnimator.setDuration(800);
            delayAnimator.addListener(callBack);
            animSet.playTogether(delayAnimator);
        }

        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {
                // Only cancellation restores automatically; after a normal end the button stays in
                // the overlay until restoreFromOverlay is called.
                restoreFromOverlay();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        return animSet;
    }

    public void restoreFromOverlay() {
        // Does nothing unless createOverlayAnimator has run since the last restore, so repeated
        // calls are harmless.
        if (inOverlay) {
            ViewGroup vg = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            ViewTreeObserver observer = getViewTreeObserver();
            setOverlayMode(false);
            vg.getOverlay().remove(CircleButton.this);
            if (parentGroup != null) {
                // Every child of the saved parent is removed before the button is re-added, so the
                // parent is expected to hold only this button.
                parentGroup.removeAllViews();
                parentGroup.addView(CircleButton.this);
            }
            // Also covers the case where no draw happened and the one-shot listener is still
            // registered.
            observer.removeOnPreDrawListener(preDrawListener);
            infoView.setAlpha(1.0f);
            titleView.setAlpha(1.0f);
            iconView.setTranslationY(0);
            icon2View.setTranslationY(0);
            changedIconView.setVisibility(View.INVISIBLE);
            setTranslationX(0);
            setTranslationY(0);
            setCircleColor(savedCircleColor);
            inOverlay = false;
        }
    }
}
