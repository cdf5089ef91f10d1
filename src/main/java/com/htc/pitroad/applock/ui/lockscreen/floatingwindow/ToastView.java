/*
 * Shows a short message inside the view hierarchy in the manner of a toast. show replaces any
 * current message, makes the view visible and posts a fade-out after 2 s; the fade takes 1 s and
 * hides the view when it ends. hide cancels both the pending fade and any running one, so each
 * show starts from a reset state. The handler uses the main looper, so the fade begins on the UI
 * thread.
 */
package com.htc.pitroad.applock.ui.lockscreen.floatingwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.TextView;

public class ToastView extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single runnable instance, so that removeCallbacks can find the fade that was posted.
     */
    private final FadeOutRunnable hideRunnable = new FadeOutRunnable();
    /**
     * Non-null only once a fade has started; hide uses it to tell whether an animation needs
     * tearing down.
     */
    private Animation fadeAnimation;

    public ToastView(Context context) {
        super(context);
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void show(CharSequence string) {
        // Without this step, showing A and then B after 1.5 s would let A's fade at 2 s start
        // fading B early.
        hide();

        setText(string);
        setVisibility(View.VISIBLE);
        handler.postDelayed(hideRunnable, 2000);
    }

    public void hide() {
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation = null;
            // The started set goes too, without its end listener, which would otherwise hide a
            // toast shown after this.
            if (getAnimation() != null) {
                getAnimation().setAnimationListener(null);
            }
            clearAnimation();
        }
        // Also removes a fade that was posted but has not started yet.
        handler.removeCallbacks(hideRunnable);
        setVisibility(View.GONE);
    }

    private class FadeOutRunnable implements Runnable {
        @Override
        public void run() {
            AnimationSet animationSet = new AnimationSet(true);

            fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeAnimation.setDuration(1000);
            animationSet.addAnimation(fadeAnimation);

            // The alpha stays at 0 after the fade ends; the end listener additionally sets the
            // view to GONE.
            animationSet.setFillAfter(true);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(animationSet);
        }
    }
}
