/*
 * Animates one length value and draws nothing itself: TickRing reads getCurrentLength for each
 * tick and draws the line. The enter animation runs from targetLength to fullLength, and the exit
 * animation runs from the current length to zero. setModeWithLevel picks targetLength, and
 * applyLevel also retargets an enter animator that already exists, so restarting the enter
 * animation after a level change makes the bar rise from the new target.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;

import com.htc.pitroad.widget.amazingui.interpolator.DampedSineInterpolator;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class Bar extends com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator {

  public static enum Mode {
    Normal,
    Overlap;
  }

  private ValueAnimator animator;

  private Mode mode = Mode.Normal;
  private float baseLength = 0;
  private float fullLength = 0;
  private float targetLength = 0;
  private float currentLength = 0;
  private int overlapLevel = 0;

  public float getCurrentLength() {
    return currentLength;
  }

  /**
   * tickStart is both the resting length and the starting length; tickEnd is the length the enter
   * animation heads for.
   */
  public Bar(float tickStart, float tickEnd) {
    baseLength = tickStart;
    targetLength = tickStart;
    fullLength = tickEnd;

    currentLength = tickStart;
  }

  public void setModeWithLevel(Mode mode, int overlapLevel) {
    // Repeating the same mode and level pair leaves targetLength and the animator's range
    // untouched.
    if (this.mode == mode && this.overlapLevel == overlapLevel){
      return;
    }

    this.mode = mode;
    applyLevel(overlapLevel);
  }

  private void applyLevel(int level) {
    overlapLevel = level;
    if (overlapLevel > 0) {
      // The target depends only on baseLength, fullLength and the level, and level 0 restores
      // baseLength. From the base state with base 10, full 40 and
      // level 2: 10 + 30·4/6 = 30.
      targetLength = baseLength + (fullLength - baseLength) * (6 - level) / 6;
    } else {
      targetLength = baseLength;
    }

    // Before createEnterAnimator has run there is no animator, and that method reads targetLength
    // itself, so the new level still takes effect.
    if (animator != null) {
      animator.setFloatValues(targetLength, fullLength);
    }
  }

  @SuppressWarnings("WeakerAccess")
  @Override
  protected AnimatorSet createEnterAnimator() {
    animator = ValueAnimator.ofFloat(targetLength, fullLength);

    animator.setDuration(500);
    animator.setInterpolator(new DampedSineInterpolator());
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        currentLength = (float) animation.getAnimatedValue();
      }
    });

    AnimatorSet set = new AnimatorSet();
    set.play(animator);
    return set;
  }

  @Override
  protected AnimatorSet createExitAnimator() {
    // Starts from currentLength as it is when this animator is built, not when it starts.
    ValueAnimator animator = ValueAnimator.ofFloat(currentLength, 0.0f);
    animator.setDuration(500);
    animator.setInterpolator(new ExpoOutInterpolator());
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        currentLength = (float) animation.getAnimatedValue();
      }
    });

    AnimatorSet set = new AnimatorSet();
    set.play(animator);
    return set;
  }

  @Override
  protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {

  }

  @Override
  public void resetEnterState() {
    super.resetEnterState();

    // Returning to level 0 makes targetLength equal baseLength again, and the visible length is
    // then snapped to it.
    setModeWithLevel(Mode.Normal, 0);
    currentLength = targetLength;
  }

  @Override
  public void setEnterEnded() {
    super.setEnterEnded();
    // Snaps to targetLength rather than fullLength, so a finished bar rests at the length its
    // level chose.
    currentLength = targetLength;
  }

  @Override
  public void release() {
    // Only the enter animator is kept in a field, so only that one is cancelled and stripped of
    // its listeners here.
    if (animator != null) {
      animator.cancel();
      animator.removeAllUpdateListeners();
      animator = null;
    }

    super.release();
  }
}
