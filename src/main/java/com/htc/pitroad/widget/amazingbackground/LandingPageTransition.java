/*
 * Plays an entry effect when the activity was opened with the "launch_from_landingpage" extra: the
 * content view slides up from the background's header height to 0 while fading in, and the
 * background runs its enter animation. Without an intent, or without the flag, the background is
 * hidden and nothing animates.
 */
package com.htc.pitroad.widget.amazingbackground;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;

public class LandingPageTransition {

    public static void animateFromLandingPage(Activity activity, final AmazingBackground background, final ViewGroup view, Animator.AnimatorListener listener) {
        final Intent intent = activity.getIntent();
        if(intent == null){
            background.setVisibility(View.GONE);
            return;
        }
        // The window transition is suppressed, and the flag is written back as false on the
        // activity's intent, so a later call on the same activity hides the background instead of
        // replaying.
        if (intent.getBooleanExtra("launch_from_landingpage", false)) {
            activity.overridePendingTransition(0, 0);
            intent.putExtra("launch_from_landingpage", false);
            activity.setIntent(intent);

            // Example: a header height of 600 moves the view from translationY 600 to 0 over 600
            // ms on an ExpoOut curve.
            ValueAnimator translateAnim = ValueAnimator.ofFloat(background.getHeaderHeight(), 0f);
            ValueAnimator fadeAnim = ValueAnimator.ofFloat(0f, 1f);

            // With a null view neither animator gets an update listener, so the set still runs and
            // notifies the listener without touching any view.
            if (view != null) {
                view.setAlpha(0f); // always set the fade start alpha as 0
                translateAnim.setDuration(600);
                translateAnim.setInterpolator(new ExpoOutInterpolator());
                translateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        view.setTranslationY((float) valueAnimator.getAnimatedValue());
                    }
                });

                fadeAnim.setDuration(600);
                fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        view.setAlpha((float) valueAnimator.getAnimatedValue());
                    }
                });
            }

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(translateAnim, fadeAnim);
            animatorSet.setStartDelay(50);
            animatorSet.start();
            if (background != null) {
                background.setVisibility(View.VISIBLE);
                // autoPlay also makes later changed layouts of the background replay its enter
                // animation.
                background.setAutoPlay(true);
                background.playEnter();
            }

            if(listener != null){
                animatorSet.addListener(listener);
            }
        }else{
            background.setVisibility(View.GONE);
        }
    }
}
