/*
 * Base for drawable actors that own a lazily built enter AnimatorSet and exit AnimatorSet, each
 * tracked by its own Init/Start/End state. Listeners attached at creation advance the state, and
 * draw also promotes Init to Start when it finds the animator already running. Each hide flag
 * suppresses drawContent only in its matching state of the scene passed to draw. Subclasses supply
 * the two animators and the drawing; the clear, reset and release methods let the owner discard or
 * rewind them.
 */
package com.htc.pitroad.widget.amazingui.actor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Canvas;

import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public abstract class BaseTransitionAnimator {

    public enum AnimationState {
        Init,
        Start,
        End
    }

    abstract protected AnimatorSet createEnterAnimator();
    abstract protected AnimatorSet createExitAnimator();

    abstract protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status);

    private AnimationState enterState = AnimationState.Init;
    private AnimationState exitState = AnimationState.Init;

    private boolean hideBeforeEnter = false;
    private boolean hideAfterEnter = false;
    private boolean hideBeforeExit = false;
    private boolean hideAfterExit = false;

    private AnimatorSet enterAnimator;
    private AnimatorSet exitAnimator;

    /**
     * onAnimationStart moves to Start only if the animator already reports running; otherwise draw
     * promotes it later. Cancel leaves the state unchanged.
     */
    private Animator.AnimatorListener enterListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if(animation.isRunning()) {
                enterState = AnimationState.Start;
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            enterState = AnimationState.End;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private Animator.AnimatorListener exitListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            exitState = AnimationState.Start;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            exitState = AnimationState.End;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * All hide flags default to false, so an actor draws in every state unless a subclass opts
     * out.
     */
    protected void setHideBeforeEnter(boolean hide) { hideBeforeEnter = hide; }
    protected void setHideAfterEnter(boolean hide) { hideAfterEnter = hide; }
    protected void setHideBeforeExit(boolean hide) { hideBeforeExit = hide; }
    protected void setHideAfterExit(boolean hide) { hideAfterExit = hide; }

    /**
     * The set is built and the listener attached once; later calls return the same set and only
     * change its start delay, so the no-argument overload resets any earlier delay to 0 for the
     * next start.
     */
    public AnimatorSet getEnterAnimator(long startDelay) {
        if (enterAnimator == null) {
            enterAnimator = createEnterAnimator();
            enterAnimator.addListener(enterListener);
        }

        enterAnimator.setStartDelay(startDelay);
        return enterAnimator;
    }

    public AnimatorSet getEnterAnimator() { return getEnterAnimator(0); }

    public AnimatorSet getExitAnimator(long startDelay) {
        if (exitAnimator == null) {
            exitAnimator = createExitAnimator();
            exitAnimator.addListener(exitListener);
        }

        exitAnimator.setStartDelay(startDelay);
        return exitAnimator;
    }

    public AnimatorSet getExitAnimator() { return getExitAnimator(0); }

    /**
     * Cancels before dropping listeners; the next getEnterAnimator rebuilds from
     * createEnterAnimator and picks up current subclass values. The enter state is not reset here.
     */
    public void clearEnterAnimator() {
        if(enterAnimator != null) {
            enterAnimator.cancel();
            enterAnimator.removeAllListeners();
            enterAnimator = null;
        }
    }

    public void clearExitAnimator() {
        if(exitAnimator != null) {
            exitAnimator.cancel();
            exitAnimator.removeAllListeners();
            exitAnimator = null;
        }
    }

    // Skips drawing while hidden before or after the running scene's animation.
    public void draw(Canvas canvas, AmazingDirector.SceneStatus status) {
        // Example: with hideBeforeEnter set and status Enter, an idle Init animator skips drawing;
        // once it runs, the state becomes Start and content draws until End, where hideAfterEnter
        // decides. A status other than Enter or Exit always draws.
        if (status == AmazingDirector.SceneStatus.Enter) {
            if (enterState == AnimationState.Init) {
                if (enterAnimator != null && enterAnimator.isRunning()) {
                    enterState = AnimationState.Start;
                } else {
                    if (hideBeforeEnter) { return; }
                }
            } else if (enterState == AnimationState.End) {
                if (hideAfterEnter) { return; }
            }
        } else if (status == AmazingDirector.SceneStatus.Exit) {
            if (exitState == AnimationState.Init) {
                if (exitAnimator != null && exitAnimator.isRunning()) {
                    exitState = AnimationState.Start;
                } else {
                    if (hideBeforeExit) { return; }
                }
            } else if (exitState == AnimationState.End) {
                if (hideAfterExit) { return; }
            }
        }

        drawContent(canvas, status);
    }

    /**
     * Cancels both animators and drops the listener fields; enterState and exitState keep their
     * last values.
     */
    public void release() {
        clearEnterAnimator();
        clearExitAnimator();

        enterListener = null;
        exitListener = null;
    }

    /**
     * Rewinds only the state; HeaderFooterPainter overrides this to restore its geometry as well.
     * setEnterEnded marks the enter done without running it, which brings hideAfterEnter into
     * effect.
     */
    public void resetEnterState() { enterState = AnimationState.Init; }
    public void setEnterEnded() { enterState = AnimationState.End; }
    public void resetExitState() { exitState = AnimationState.Init; }
}
