/*
 * Drives the return of a dragged reminder view with property animators and reports progress
 * through a view-animation listener. Each of the three methods reads pixel positions from a Bundle
 * and builds an ObjectAnimator over named integer or float values. It then applies those values
 * itself in an update listener, scrolling the view's content and, for the fade, setting its alpha.
 * Animator callbacks are forwarded to the supplied Animation.AnimationListener with a null
 * Animation, and a cancel is forwarded as an end. Each method returns true only once its animator
 * has been started.
 */
package com.htc.lib1.cc.widget.reminder.drag;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;

/**
 * Overrides three animation hooks of BaseDragAnimation and keeps no per-call state beyond the
 * interpolator field.
 */
public class DragReturnAnimation extends BaseDragAnimation {

    /**
     * One curve instance is reused by every fade and slide animator; the vibration animator never
     * sets it.
     */
    private CubicBezierInterpolator interpolator =
            new CubicBezierInterpolator(0.34f, 0.74f, 0.0f, 1.0f);

    /**
     * Moves the content vertically from its dragged offset to a point a full view height above the
     * original position while fading alpha from 1 to 0, and holds the horizontal offset fixed.
     * Returns false without animating if the view, listener or bundle is null.
     */
    @Override
    public boolean animateFadeToOrigin(final View view,
            final Animation.AnimationListener listener, Bundle param) {

        boolean result = false;

        if (view != null && listener != null && param != null) {

            // Missing keys read as 0, so an empty bundle gives zero for every value: nothing moves
            // and only alpha changes.
            int originalY = param.getInt("OriginalY", 0);
            int dragViewTop = param.getInt("DragViewTop", 0);
            int originalX = param.getInt("OriginalX", 0);
            int dragViewLeft = param.getInt("DragViewLeft", 0);
            int dragViewHeight = param.getInt("DragViewHeight", 0);

            // Start and end are equal, so the horizontal offset stays at dragViewLeft - originalX
            // for the whole animation instead of returning to 0.
            PropertyValuesHolder moveXHolder = PropertyValuesHolder.ofInt(
                    "moveX", dragViewLeft - originalX, dragViewLeft - originalX);
            // With DragViewTop 300, OriginalY 100 and DragViewHeight 50, moveY goes from 200 to
            // -150. The update listener negates it, so scroll Y goes from -200 to 150 and the
            // content rises past its original spot.
            PropertyValuesHolder moveYHolder = PropertyValuesHolder.ofInt(
                    "moveY", dragViewTop - originalY, -dragViewHeight-originalY);
            PropertyValuesHolder alphaHolder =
                    PropertyValuesHolder.ofFloat("myAlpha", 1f, 0f);
            // The names moveY, myAlpha and moveX are the keys the update listener reads back with
            // getAnimatedValue, so renaming a holder here needs the same change there.
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                    view, moveYHolder, alphaHolder, moveXHolder);

            if (animator != null) {
                animator.setDuration(400);
                if (interpolator != null) {
                    animator.setInterpolator(interpolator);
                }

                // Bridges animator events to the view-animation listener, passing null because no
                // Animation object exists; a cancel is reported through onAnimationEnd.
                animator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        listener.onAnimationStart((Animation)null);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        listener.onAnimationRepeat((Animation)null);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listener.onAnimationEnd((Animation)null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        listener.onAnimationEnd((Animation)null);
                    }
                });

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        if (animation != null && view != null) {

                            // Cancelling here goes through onAnimationCancel, so the listener is
                            // still told the animation ended.
                            if (view.getParent() == null) {
                                // view is detached, stop animating
                                animation.cancel();
                            } else {
                                // Alpha is set directly on each frame from the animated value
                                // rather than by the animator itself.
                                float animatedAlpha = (Float) animation.getAnimatedValue("myAlpha");
                                view.setAlpha(animatedAlpha);

                                int offsetX = (Integer)animation.getAnimatedValue("moveX");
                                int offsetY = (Integer)animation.getAnimatedValue("moveY");
                                // scrollTo moves the content opposite to its argument, so negating
                                // the offsets draws the content shifted by the offset. An offset
                                // of 60 gives scrollTo(-60, ...) and the content appears 60 pixels
                                // to the right.
                                view.scrollTo(-offsetX, -offsetY); // offset positive means to translate to negative
                            }
                        }
                    }
                });
                animator.start();
                // Set only after start, so a null animator leaves the result false.
                result = true;
            }
        }
        return result;
    }

    /**
     * Animates both offsets from the dragged position back to 0, ending at scrollTo(0, 0) with no
     * alpha change. Requires a non-null view, listener and bundle, like the fade.
     */
    @Override
    public boolean animateSlideToOrigin(View view, final Animation.AnimationListener listener,
            Bundle param) {

        boolean result = false;

        if (view != null && listener != null && param != null) {

            int originalX = param.getInt("OriginalX", 0);
            int originalY = param.getInt("OriginalY", 0);
            int dragViewLeft = param.getInt("DragViewLeft", 0);
            int dragViewTop = param.getInt("DragViewTop", 0);

            // With DragViewLeft 80 and OriginalX 20, moveX runs from 60 to 0, so scroll X goes
            // from -60 back to 0.
            PropertyValuesHolder moveXHolder = PropertyValuesHolder.ofInt(
                    "moveX", dragViewLeft - originalX, 0); // shift to origin position
            PropertyValuesHolder moveYHolder = PropertyValuesHolder.ofInt(
                    "moveY", dragViewTop - originalY, 0);
            ObjectAnimator animator =
                    ObjectAnimator.ofPropertyValuesHolder(view, moveYHolder, moveXHolder);

            if (animator != null) {
                animator.setDuration(400);
                if (interpolator != null) {
                    animator.setInterpolator(interpolator);
                }

                animator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        listener.onAnimationStart((Animation)null);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        listener.onAnimationRepeat((Animation)null);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listener.onAnimationEnd((Animation)null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        listener.onAnimationEnd((Animation)null);
                    }
                });

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        if (animation != null && view != null) {

                            if (view.getParent() == null) {
                                // view is detached, stop animating
                                animation.cancel();
                            } else {
                                // Only the two position values exist here; there is no alpha
                                // holder to read.
                                int offsetX = (Integer)animation.getAnimatedValue("moveX");
                                int offsetY = (Integer)animation.getAnimatedValue("moveY");
                                view.scrollTo(-offsetX, -offsetY); // offset positive means to translate to negative
                            }
                        }
                    }
                });
                animator.start();
                result = true;
            }
        }
        return result;
    }

    /**
     * Shakes the content vertically through a table of pixel offsets stored under the bundle key
     * vibration. A null view or listener returns false at once, and a null bundle, a missing array
     * or an array whose length is neither 15 nor 30 also returns false.
     */
    @Override
    public boolean animateVibration(final View view, final Animation.AnimationListener listener, Bundle param) {

        boolean result = false;

        if (view == null || listener == null) {
            return result;
        }

        if (param != null) {
            // getIntArray yields null when the key is absent, which skips the block and returns
            // false.
            int[] pixels = param.getIntArray("vibration");

            if (pixels != null) {
                ObjectAnimator animator = null;
                int duration = 0;

                // Fifteen offsets are placed at keyframe fractions spaced about 1/14 apart over
                // 837 - 375 = 462 ms. For example, pixels[7] is the value at fraction 0.5.
                if (pixels.length == 15) {
                    duration = 837 - 375;
                    PropertyValuesHolder vibrationHolder = PropertyValuesHolder.ofKeyframe(
                            "moveY",
                            Keyframe.ofInt(0f, pixels[0]),
                            Keyframe.ofInt(0.071f, pixels[1]),
                            Keyframe.ofInt(0.142f, pixels[2]),
                            Keyframe.ofInt(0.214f, pixels[3]),
                            Keyframe.ofInt(0.285f, pixels[4]),
                            Keyframe.ofInt(0.357f, pixels[5]),
                            Keyframe.ofInt(0.428f, pixels[6]),
                            Keyframe.ofInt(0.5f, pixels[7]),
                            Keyframe.ofInt(0.571f, pixels[8]),
                            Keyframe.ofInt(0.642f, pixels[9]),
                            Keyframe.ofInt(0.714f, pixels[10]),
                            Keyframe.ofInt(0.785f, pixels[11]),
                            Keyframe.ofInt(0.857f, pixels[12]),
                            Keyframe.ofInt(0.928f, pixels[13]),
                            Keyframe.ofInt(1.0f, pixels[14]));

                    animator = ObjectAnimator.ofPropertyValuesHolder(view, vibrationHolder);

                } else if (pixels.length == 30) {
                    // Thirty offsets are spaced about 1/29 apart over 2330 - 1330 = 1000 ms.
                    duration = 2330 - 1330;

                    PropertyValuesHolder vibrationHolder = PropertyValuesHolder.ofKeyframe("moveY",
                            Keyframe.ofInt(0f, pixels[0]),
                            Keyframe.ofInt(0.034f, pixels[1]),
                            Keyframe.ofInt(0.069f, pixels[2]),
                            Keyframe.ofInt(0.103f, pixels[3]),
                            Keyframe.ofInt(0.138f, pixels[4]),
                            Keyframe.ofInt(0.172f, pixels[5]),
                            Keyframe.ofInt(0.207f, pixels[6]),
                            Keyframe.ofInt(0.241f, pixels[7]),
                            Keyframe.ofInt(0.276f, pixels[8]),
                            Keyframe.ofInt(0.31f, pixels[9]),
                            Keyframe.ofInt(0.345f, pixels[10]),
                            Keyframe.ofInt(0.379f, pixels[11]),
                            Keyframe.ofInt(0.414f, pixels[12]),
                            Keyframe.ofInt(0.448f, pixels[13]),
                            Keyframe.ofInt(0.483f, pixels[14]),
                            Keyframe.ofInt(0.517f, pixels[15]),
                            Keyframe.ofInt(0.552f, pixels[16]),
                            Keyframe.ofInt(0.586f, pixels[17]),
                            Keyframe.ofInt(0.621f, pixels[18]),
                            Keyframe.ofInt(0.655f, pixels[19]),
                            Keyframe.ofInt(0.690f, pixels[20]),
                            Keyframe.ofInt(0.724f, pixels[21]),
                            Keyframe.ofInt(0.759f, pixels[22]),
                            Keyframe.ofInt(0.793f, pixels[23]),
                            Keyframe.ofInt(0.828f, pixels[24]),
                            Keyframe.ofInt(0.862f, pixels[25]),
                            Keyframe.ofInt(0.897f, pixels[26]),
                            Keyframe.ofInt(0.931f, pixels[27]),
                            Keyframe.ofInt(0.966f, pixels[28]),
                            Keyframe.ofInt(1.0f, pixels[29]));

                    animator = ObjectAnimator.ofPropertyValuesHolder(view, vibrationHolder);
                } else {
                    // Any other length, including an empty array, returns false without animating.
                    return result;
                }

                if (animator == null) {
                    return result;
                }

                // No interpolator is set here, so the keyframes are reached on the animator's
                // default timing curve rather than the shared Bézier curve.
                animator.setDuration(duration);
                animator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        listener.onAnimationStart((Animation)null);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        listener.onAnimationRepeat((Animation)null);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listener.onAnimationEnd((Animation)null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        listener.onAnimationEnd((Animation)null);
                    }
                });

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        if (animation != null && view != null) {

                            if (view.getParent() == null) {
                                // view is detached, stop animating
                                animation.cancel();
                            } else {
                                // The no-argument getAnimatedValue returns the first holder's
                                // value, which is the single moveY holder built above.
                                int offsetY = (Integer)animation.getAnimatedValue();
                                // Horizontal scroll is forced to 0 on every frame, so any earlier
                                // horizontal offset is dropped while vibrating.
                                view.scrollTo(0, -offsetY); // offset positive means to translate to negative
                            }
                        }
                    }
                });
                animator.start();
                result = true;
            }
        }
        return result;
    }
}
