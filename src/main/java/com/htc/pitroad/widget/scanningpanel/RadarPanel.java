/*
 * A simpler scanning panel whose scanner icon spins with a view RotateAnimation about its own
 * centre, once every 3100 ms, looping at a linear rate. The animation is attached to the icon at
 * construction. startRotation starts it or runs it again, and fadeOutRotation fades the icon to
 * transparent over 160 ms and then cancels the rotation.
 */
package com.htc.pitroad.widget.scanningpanel;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.pitroad.R;
import com.htc.pitroad.widget.scanningpanel.radar.ScanPanelBase;

public class RadarPanel extends ScanPanelBase {
    ImageView radarIcon;
    RotateAnimation rotationAnimation;

    public RadarPanel(Context context, AttributeSet attrs){
        super(context, attrs);
        radarIcon = new ImageView(context);
        radarIcon.setImageResource(R.drawable.pitroad_boost_scanner);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(radarIcon, params);
        inflateTextArea(context);
        // The pivot is half the icon's own width and height, so it spins in place.
        rotationAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotationAnimation.setDuration(3100);
        rotationAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rotationAnimation.setInterpolator(new LinearInterpolator());
        radarIcon.setAnimation(rotationAnimation);
    }

    public void startRotation() {
        // Three cases: never started, start now; finished or cancelled, restore full opacity and
        // run it again; still running, do nothing.
        if (!rotationAnimation.hasStarted()) {
            rotationAnimation.startNow();
        } else if (rotationAnimation.hasEnded()) {
            radarIcon.setAlpha(1f);
            radarIcon.startAnimation(rotationAnimation);
        }
    }

    public void fadeOutRotation(){
        radarIcon.animate().alpha(0)
                .setDuration(160)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Cancels only once started, so fading out a panel whose rotation never
                        // began leaves the animation untouched.
                        if (rotationAnimation.hasStarted()) {
                            rotationAnimation.cancel();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                })
                .start();
    }
}
