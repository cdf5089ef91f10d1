/*
 * Draws a single-colour ring by filling a circle of outerRadius with a centred circle of
 * innerRadius clipped out. On enter the outer edge grows from startRadius to endRadius while the
 * hole grows from zero starting 60 ms later, both with an exponential ease-out. The shape
 * therefore starts as a solid disc and thins into a ring. No exit animation is built.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;

import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class RingPulse extends com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator {

  private int color;

  private float centerX = 0.0f;
  private float centerY = 0.0f;
  private float startRadius = 0.0f;
  private float endRadius = 0.0f;
  private float outerRadius = 0.0f;
  private float innerStartRadius = 0.0f;
  private float innerRange = 0.0f;
  private float innerRadius = 0.0f;

  private Paint fillPaint;
  private Paint clearPaint;

  public RingPulse(int color,float centerX,float centerY,float startRadius,float endRadius,float innerRadius){
    this.color = color;
    this.startRadius = startRadius;
    this.endRadius = endRadius;

    outerRadius = this.startRadius;
    innerStartRadius = 0;
    // The field innerRadius is the animated hole radius, while the constructor parameter of the
    // same name sets the ring width left at the end. For example, endRadius 100 with a parameter
    // of 20 gives innerRange 80, so the hole stops at 80 and the ring is 20 wide.
    innerRange = this.endRadius-innerRadius;
    // The hole starts at zero, so the first frames show a solid disc.
    this.innerRadius = innerStartRadius;

    this.centerX = centerX;
    this.centerY = centerY;

    setHideBeforeEnter(true);
    setHideAfterEnter(true);

    initPaints();
  }

  private void initPaints() {
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setColor(color);
    fillPaint.setStyle(Paint.Style.FILL);

    clearPaint = new Paint();
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    clearPaint.setColor(Color.TRANSPARENT);
  }

  @SuppressWarnings("WeakerAccess")
  @Override
  protected AnimatorSet createEnterAnimator(){
    ValueAnimator enterAnimator = ValueAnimator.ofFloat(startRadius,endRadius);
    enterAnimator.setDuration(533);
    enterAnimator.setInterpolator(new ExpoOutInterpolator());
    enterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        outerRadius = (float) animation.getAnimatedValue();
      }
    });

    ValueAnimator innerAnimator = ValueAnimator.ofFloat(innerStartRadius,innerRange);
    innerAnimator.setDuration(566);
    // With the delay the hole takes 626 ms in all, so it keeps growing after the outer edge stops
    // at 533 ms.
    innerAnimator.setStartDelay(60);
    innerAnimator.setInterpolator(new ExpoOutInterpolator());
    innerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        innerRadius = (float) animation.getAnimatedValue();
      }
    });

    AnimatorSet set = new AnimatorSet();
    set.play(enterAnimator).with(innerAnimator);
    return set;
  }

  @Override
  protected AnimatorSet createExitAnimator(){
    return null;
  }

  @Override
  protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status){
    if(status==AmazingDirector.SceneStatus.Enter){
      // Saving and restoring around the two clips keeps them from limiting anything drawn after
      // this.
      canvas.save();

      Path outerPath = new Path();
      outerPath.addCircle(centerX,centerY,outerRadius, Path.Direction.CW);

      Path innerPath = new Path();
      innerPath.addCircle(centerX,centerY,innerRadius, Path.Direction.CW);

      canvas.clipPath(outerPath);
      // Only the area between the two circles stays drawable, so filling the outer path paints
      // just the ring.
      canvas.clipPath(innerPath, Region.Op.DIFFERENCE);

      canvas.drawPath(outerPath,fillPaint);

      canvas.restore();
    }
  }

  @Override
  public void resetEnterState() {
    super.resetEnterState();

    // Returns to the starting disc size with no hole.
    outerRadius = startRadius;
    innerRadius = innerStartRadius;
  }
}
