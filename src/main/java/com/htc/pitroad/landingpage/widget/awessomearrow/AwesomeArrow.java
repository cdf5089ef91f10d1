/*
 * Shows an animated arrow that fades in over 250 ms, runs its frame animation, and fades out 3000
 * ms after the fade-in ends. The constructor hides the view and builds the handler, the drawable
 * and both fades. showArrow and hideArrow start the fades, and their listeners set visibility,
 * start or stop the frames, and queue or cancel the delayed hide. Neither show nor hide does
 * anything until setCanShowed(true).
 */
package com.htc.pitroad.landingpage.widget.awessomearrow;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.pitroad.R;

public class  AwesomeArrow extends ImageView {
    private Animation fadeIn = null;
    private Animation fadeOut = null;
    /**
     * Set when a fade-out starts and cleared only when a fade-in starts, so once hiding begins,
     * further hideArrow calls do nothing until the next show.
     */
    private boolean fadingOut = false;
    /**
     * Starts false, so show and hide are no-ops until it is enabled; if it is cleared while the
     * arrow is visible, it also blocks the delayed hide.
     */
    private boolean canShowed = false;
    private AnimationDrawable arrowDrawable = null;
    private ArrowHandler handler = null;
    /**
     * Created without a Looper, so it runs on the thread that built the view; message 10001
     * becomes hideArrow, which still checks both flags.
     */
    private class ArrowHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Hide the arrow some time after it was shown
                case 10001:
                    hideArrow();
                    break;
            }

            super.handleMessage(msg);
        }
    }

    public AwesomeArrow(Context context) {
        this(context, null);
    }

    public AwesomeArrow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AwesomeArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initHandler();
        initDrawable();
        initFadeIn();
        initFadeOut();
    }

    private void initHandler() {
        setVisibility(View.INVISIBLE);
        handler = new ArrowHandler();
    }

    private void initDrawable() {
        if (getDrawable() == null) {
            // An image supplied by the layout must also be an AnimationDrawable, or the cast
            // throws.
            arrowDrawable = (AnimationDrawable) ContextCompat.getDrawable(
                    getContext(), R.drawable.pitroad_arrow);
            setImageDrawable(arrowDrawable);
        } else {
            arrowDrawable = (AnimationDrawable) getDrawable();
        }
    }

    private void initFadeIn() {
        fadeIn = new AlphaAnimation(0.f, 1.f);
        fadeIn.setDuration(250L);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setVisibility(View.VISIBLE);
                fadingOut = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (arrowDrawable != null) {
                    arrowDrawable.start();
                }

                if (handler != null) {
                    // Each fade-in queues its own hide, so showing twice queues two; the first to
                    // fire starts the fade-out, whose start callback removes the rest.
                    handler.sendEmptyMessageDelayed(
                            10001,
                            3000L);
                }
            }
        });
    }

    private void initFadeOut() {
        fadeOut = new AlphaAnimation(1.f, 0.f);
        fadeOut.setDuration(250L);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fadingOut = true;

                if (handler != null) {
                    handler.removeMessages(10001);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.INVISIBLE);

                if (arrowDrawable != null) {
                    arrowDrawable.stop();
                }
            }
        });
    }

    public void release() {
        if (handler != null) {
            handler.removeMessages(10001);
            handler = null;
        }

        arrowDrawable = null;
        fadeIn.cancel();
        fadeIn = null;
        fadeOut.cancel();
        fadeOut = null;
    }

    public void showArrow() {
        if (isCanShowed()) {
            startAnimation(fadeIn);
        }
    }

    public void hideArrow() {
        if (!isFadingOut() && isCanShowed()) {
            startAnimation(fadeOut);
        }
    }

    public boolean isFadingOut() {
        return fadingOut;
    }

    public void setCanShowed(boolean canShowed) {
        this.canShowed = canShowed;
    }

    public boolean isCanShowed() {
        return canShowed;
    }

    public void setPosition(int x, int y) {
        RelativeLayout.LayoutParams param =
                (RelativeLayout.LayoutParams) getLayoutParams();
        // setMargins takes left, top, right, bottom, so the top margin is y minus half the height
        // and the right margin is x minus half the width. For a 40 by 40 view at (100, 60), right
        // is 80 and top is 40. Before the view is measured, both sizes are 0 and the margins equal
        // x and y.
        param.setMargins(0, (int) (y - (getMeasuredHeight() / 2.f)),
                (int) (x - (getMeasuredWidth() / 2.f)), 0);
        setLayoutParams(param);
    }
}
