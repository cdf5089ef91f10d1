/*
 * Builds ObjectAnimators that fade a view's alpha and attach listeners that also write each
 * animated value onto the view directly. Both animateAlpha variants create the animator and then
 * call bindAlphaListeners with the final value, so the end listener can snap the view to it. The
 * update listener keeps its own timestamp per animator and cancels the animation once the view has
 * no parent.
 */
package com.htc.lib1.cc.widget.reminder.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;

public class AlphaAnimator 
{
	
    public static ObjectAnimator animateAlpha(final View view, final String property, final float startAlpha, final float endAlpha)
    { 
        // Only the two endpoints are given, so endAlpha is also the value applied when the
        // animation ends.
        ObjectAnimator ret = ObjectAnimator.ofFloat(view, property, new float[]{startAlpha, endAlpha});    
        bindAlphaListeners(ret, view, endAlpha, property);
        return ret;
    }


    public static ObjectAnimator animateAlpha(final View view, final String property, final float[] values)
    {
        ObjectAnimator ret = null;
        // A null or empty values array yields null rather than an animator, so callers must check
        // before starting it.
        if((values != null) && (values.length != 0))
        {
            ret = ObjectAnimator.ofFloat(view, property, values);
            // The last element is the target alpha, e.g. {0f, 1f, 0.5f} ends at 0.5.
            bindAlphaListeners(ret, view, values[values.length -1], property);    
        }
        return ret;
    }

    
    
    private static void bindAlphaListeners(ObjectAnimator animator, final View view, final float endAlpha, final String property)
    {
        if ((view == null) || (animator == null)) {
            return;
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Starting at 0 means the first update is effectively always applied, since elapsed
            // realtime since boot is far beyond 32 ms.
            private long lastUpdateTime = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator aniamtor) {
                long currentTime = SystemClock.elapsedRealtime();
                // throttle updates to at most one every 32 ms
                if ((currentTime - lastUpdateTime) >= 32) {
                    lastUpdateTime = currentTime;
                    if (aniamtor != null) {
                        if (view.getParent() == null) {
                            // checks here and cancel the animation if the view has been removed.
                            aniamtor.cancel();
                        } else {
                            Object value = aniamtor.getAnimatedValue(property);
                            if (value != null) {
                                float alpha = (Float) value;
                                view.setAlpha(alpha);
                            }
                        }
                    }
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
            
            @Override
            public void onAnimationEnd(Animator a) {
                // apply the final alpha
                view.setAlpha(endAlpha);
                
            }
            
            @Override
            public void onAnimationCancel(Animator arg0) {
                // ignore
                
            }
        });
    }    
}
