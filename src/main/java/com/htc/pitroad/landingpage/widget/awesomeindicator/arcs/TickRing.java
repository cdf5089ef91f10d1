/*
 * Draws a ring of 60 radial ticks, where each tick's length comes from its own Bar and a 0–100
 * level sets how many ticks are coloured. Entering rotates the ring from −60° to 0°, fades
 * unfilled ticks to alpha 0x33 and starts each Bar in turn. Once every Bar has started, a fill
 * animation marks ticks active one by one and restarts their Bars, giving overlap levels to the
 * last few before the target. The listeners, drawContent and the state setters share startedTicks
 * and filledCount. Exiting rotates the ring back, shrinks the stroke to width 1 and runs every
 * Bar's exit animation.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.htc.pitroad.widget.amazingui.interpolator.QuadOutInterpolator;
import com.htc.pitroad.widget.amazingui.interpolator.QuartOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class TickRing extends com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator {

  /**
   * Dividing 360 by 60 spaces the ticks exactly 6° apart in integer arithmetic.
   */
  private final int degrees = 360;
  private final int overlapWindow = 6;
  private final int tickCount = 60;
  private Bar[] ticks = null;
  /**
   * startedTicks counts the leading ticks whose Bar has been started, and filledCount counts those
   * drawn in the active colour; filledCount never exceeds targetCount.
   */
  private int startedTicks = 0;
  private int filledCount = 0;
  /**
   * This is always 0–60 after setLevel clamps it.
   */
  private int targetCount = 0;

  private Paint tickPaint;

  private ValueAnimator fillAnimator;

  private float centerX;
  private float centerY;
  private float lineX;
  private float lineBaseY;
  private float tickWidth;
  private float baseTickWidth;
  private float targetTickWidth;

  private float rotation;
  private float startRotation;
  private float endRotation;
  private int alpha;
  private int startAlpha;
  private int endAlpha;

  private float tickBaseRadius;
  private float tickStart;
  private float tickEnd;

  private int inactiveColor;
  private int activeColor;

  public TickRing(
      float tickBaseRadius, float tickStart, float tickEnd, float tickWidth, int inactiveColor,
      int activeColor, float centerX, float centerY, int level) {
    this.tickBaseRadius = tickBaseRadius;
    this.tickStart = tickStart;
    this.tickEnd = tickEnd;
    this.inactiveColor = inactiveColor;
    this.activeColor = activeColor;
    this.centerX = centerX;
    this.centerY = centerY;
    lineX = this.centerX;
    // Each tick is drawn upward from this point above the centre and then rotated into place
    // around the centre.
    lineBaseY = this.centerY - this.tickBaseRadius;

    this.tickWidth = tickWidth;
    baseTickWidth = tickWidth;
    targetTickWidth = 1.0f;

    startRotation = -60.0f;
    endRotation = 0.0f;
    rotation = startRotation;
    startAlpha = 0;
    endAlpha = 0x33;
    alpha = startAlpha;

    // This must come after tickStart and tickEnd are set, because the first call builds the Bars
    // from them.
    setLevel(level);
    setHideBeforeEnter(true);
    setHideAfterExit(true);

    initPaint();
  }

  /**
   * Returns null for an index outside 0–59, or after release has cleared the ticks.
   */
  public Bar getTick(int index) {
    if (ticks == null || index < 0 || index >= tickCount) {
      return null;
    }

    return ticks[index];
  }

  public void setLevel(int level) {
    // The level is scaled by 61 and then clamped to 0–60. Level 50 gives round(30.5) = 31, level
    // 99 gives 60, level 100 gives 61 clamped to 60, and negative levels give 0.
    targetCount = Math.round((float) level / 100.0f * (tickCount + 1));
    if (targetCount < 0) {
      targetCount = 0;
    }
    if (targetCount > tickCount) {
      targetCount = tickCount;
    }

    if (ticks == null) {
      createTicks();
    } else {
      // Later calls return every Bar to its base length instead of rebuilding the array.
      resetTicks();
    }

    // This keeps an enter animation that is already built in step with the new target; otherwise
    // createEnterAnimator reads targetCount itself.
    if (fillAnimator != null) {
      fillAnimator.setIntValues(0, targetCount);
    }
  }

  private void createTicks() {
    ticks = new Bar[tickCount];
    for (int i = 0; i < ticks.length; i++) {
      ticks[i] = new Bar(tickStart, tickEnd);
    }
  }

  private void resetTicks() {
    for (int i = 0; i < ticks.length; i++) {
      ticks[i].resetEnterState();
    }
  }

  private void initPaint() {
    tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    tickPaint.setColor(inactiveColor);
    tickPaint.setStrokeWidth(tickWidth);
    tickPaint.setStyle(Paint.Style.STROKE);
    tickPaint.setStrokeCap(Paint.Cap.ROUND);
  }

  @SuppressWarnings("WeakerAccess")
  @Override
  protected AnimatorSet createEnterAnimator() {
    ValueAnimator rotationAnimator = ValueAnimator.ofFloat(startRotation, endRotation);
    rotationAnimator.setDuration(500);
    rotationAnimator.setInterpolator(new QuartOutInterpolator());
    rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        rotation = (float) animation.getAnimatedValue();
      }
    });

    ValueAnimator backgroundAnimator = ValueAnimator.ofInt(startAlpha, endAlpha);
    backgroundAnimator.setDuration(500);
    backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        alpha = (int) animator.getAnimatedValue();
      }
    });

    ValueAnimator openingAnimator = ValueAnimator.ofInt(0, tickCount);
    openingAnimator.setDuration(550);
    openingAnimator.setInterpolator(new QuartOutInterpolator());
    openingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        // Every index passed since the last frame is started, so no Bar is skipped or started
        // twice even when the animated value jumps several ticks.
        for (int i = startedTicks; i < value; i++) {
          ticks[i].getEnterAnimator().start();
        }
        startedTicks = value;
      }
    });

    fillAnimator = ValueAnimator.ofInt(0, targetCount);
    fillAnimator.setDuration(1500);
    fillAnimator.setInterpolator(new QuadOutInterpolator());
    fillAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        for (int i = filledCount; i < value; i++) {
          int animIndex = i % tickCount;
          // Only indices above targetCount − 6 get a nonzero level, so the last five filled ticks
          // get levels 5 down to 1. With targetCount 31, ticks 26–30 get 5, 4, 3, 2 and 1. Level 5
          // targets base plus 1/6 of the range, and level 1 targets base plus 5/6.
          if (i > targetCount - overlapWindow) {
            ticks[animIndex].setModeWithLevel(Bar.Mode.Overlap, targetCount - i);
          } else {
            ticks[animIndex].setModeWithLevel(Bar.Mode.Overlap, 0);
          }
          // Restarting after the level change runs the Bar from its new target toward its full
          // length.
          ticks[animIndex].getEnterAnimator().start();
        }
        filledCount = value;
      }
    });

    AnimatorSet set = new AnimatorSet();
    // Rotation, fade and opening start together, and fill starts only after opening ends, so every
    // Bar has started before any is filled.
    set.play(rotationAnimator).with(backgroundAnimator);
    set.play(rotationAnimator).with(openingAnimator);
    set.play(openingAnimator).before(fillAnimator);
    return set;
  }

  @Override
  protected AnimatorSet createExitAnimator() {
    ValueAnimator rotationAnimator = ValueAnimator.ofFloat(endRotation, startRotation);
    rotationAnimator.setDuration(500);
    rotationAnimator.setInterpolator(new QuartOutInterpolator());
    rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        rotation = (float) animation.getAnimatedValue();
      }
    });

    // Animates the stroke width from the constructor's width down to 1.0.
    ValueAnimator backgroundAnimator =
        ValueAnimator.ofFloat(baseTickWidth, targetTickWidth);
    backgroundAnimator.setDuration(500);
    backgroundAnimator.setInterpolator(new QuadOutInterpolator());
    backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        tickWidth = (float) animation.getAnimatedValue();
      }
    });

    AnimatorSet set = new AnimatorSet();

    // Every tick's exit animation starts with the rotation; this reads the ticks array, so it
    // cannot run after release.
    for (int i = 0; i < tickCount; i++) {
      set.play(rotationAnimator).with(ticks[i].getExitAnimator());
    }

    set.play(rotationAnimator).with(backgroundAnimator);

    return set;
  }

  @Override
  protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
    // This is applied on every frame because the exit animation changes tickWidth.
    tickPaint.setStrokeWidth(tickWidth);

    tickPaint.setColor(activeColor);
    // setColor also replaces the alpha, so opacity is set after it: filled ticks are fully opaque
    // and unfilled ones use the animated alpha.
    tickPaint.setAlpha(0xff);
    for (int i = 0; i < filledCount; i++) {
      int animIndex = i % tickCount;
      Bar tick = ticks[animIndex];
      canvas.save();
      // Each index adds 6°, so tick 15 at rotation −60 is drawn at 30°.
      canvas.rotate(animIndex * degrees / tickCount + rotation, centerX, centerY);
      canvas.drawLine(lineX, lineBaseY, lineX, lineBaseY - tick.getCurrentLength(), tickPaint);
      canvas.restore();
    }

    tickPaint.setColor(inactiveColor);
    tickPaint.setAlpha(alpha);
    // Only ticks that have started but are not yet filled are drawn here; ticks at or beyond
    // startedTicks do not appear.
    for (int i = filledCount; i < startedTicks; i++) {
      Bar tick = ticks[i];
      canvas.save();
      canvas.rotate(i * degrees / tickCount + rotation, centerX, centerY);
      canvas.drawLine(lineX, lineBaseY, lineX, lineBaseY - tick.getCurrentLength(), tickPaint);
      canvas.restore();
    }
  }

  @Override
  public void resetEnterState() {
    super.resetEnterState();

    resetTicks();

    startedTicks = 0;
    filledCount = 0;
    rotation = startRotation;
    alpha = startAlpha;

    tickWidth = baseTickWidth;
  }

  @Override
  public void resetExitState() {
    super.resetExitState();

    // Exit starts from the complete entered state, whatever point the enter animation reached.
    setEnterEnded();
    tickWidth = baseTickWidth;
  }

  @Override
  public void setEnterEnded() {
    super.setEnterEnded();

    startedTicks = tickCount;
    filledCount = targetCount;
    rotation = endRotation;
    alpha = endAlpha;

    for (int i = 0; i < filledCount; i++) {
      // This uses ≥ where the fill listener uses >, so tick targetCount − 6 also gets level 6. Bar
      // turns level 6 into a factor of 0/6, which is the same base length as level 0.
      if (i >= targetCount - overlapWindow) {
        ticks[i].setModeWithLevel(Bar.Mode.Overlap, targetCount - i);
      } else {
        ticks[i].setModeWithLevel(Bar.Mode.Overlap, 0);
      }
      // Snaps each Bar to its target, so the ring matches the end of the fill without running any
      // animation.
      ticks[i].setEnterEnded();
    }

    // Unfilled ticks snap to their current target, which is the base length unless a level was set
    // on them earlier.
    for (int i = filledCount; i < startedTicks; i++) {
      ticks[i].setEnterEnded();
    }
  }

  @Override
  public void release() {
    // The fill animator is the only animator this class keeps in a field; each Bar cancels its own
    // in its release.
    if (fillAnimator != null) {
      fillAnimator.cancel();
      fillAnimator.removeAllUpdateListeners();
      fillAnimator = null;
    }

    if (ticks != null) {
      for (Bar tick : ticks) {
        tick.release();
      }

      ticks = null;
    }

    super.release();
  }
}
