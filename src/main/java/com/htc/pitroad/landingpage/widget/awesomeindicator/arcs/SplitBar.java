/*
 * Draws a vertical line at lineX as two segments mirrored about centerY. The enter animation first
 * grows upperLength to maxLength, then grows lowerLength to maxLength, each over 150 ms. The first
 * phase extends the line outward from centerY to full length. The second phase moves each
 * segment's inner end outward until both segments shrink to zero, so the bar seems to split from
 * the middle. No exit animation is built.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.htc.pitroad.widget.amazingui.interpolator.QuadOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class SplitBar extends com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator{

  private int color;
  private float lineX = 0.0f;
  private float centerY = 0.0f;
  private float strokeWidth = 0.0f;
  private float maxLength = 0.0f;

  private float upperLength = 0.0f;
  private float lowerLength = 0.0f;

  private Paint paint;

  public SplitBar(float strokeWidth,float maxLength,int color,float lineX,float centerY) {
    this.lineX = lineX;
    this.centerY = centerY;
    this.strokeWidth = strokeWidth;
    this.maxLength = maxLength;
    this.color = color;

    setHideBeforeEnter(true);
    setHideAfterEnter(true);

    initPaint();
  }

  private void initPaint() {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(color);
    paint.setStrokeWidth(strokeWidth);
    paint.setStyle(Paint.Style.STROKE);
  }

  @SuppressWarnings("WeakerAccess")
  @Override
  protected AnimatorSet createEnterAnimator(){
    ValueAnimator upper = ValueAnimator.ofFloat(0.0f,maxLength);
    upper.setDuration(150);
    upper.setInterpolator(new QuadOutInterpolator());
    upper.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        upperLength = (float) animation.getAnimatedValue();
      }
    });

    ValueAnimator lower = ValueAnimator.ofFloat(0.0f,maxLength);
    lower.setDuration(150);
    lower.setInterpolator(new QuadOutInterpolator());
    lower.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        lowerLength = (float) animation.getAnimatedValue();
      }
    });

    AnimatorSet set = new AnimatorSet();
    // lower starts only after upper ends, so lowerLength stays 0 during the first phase and both
    // segments begin at centerY.
    set.play(upper).before(lower);
    return set;
  }

  @Override
  protected AnimatorSet createExitAnimator(){
    return null;
  }

  @Override
  protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status){
    if(status==AmazingDirector.SceneStatus.Enter){
      // Each length is shared between the two halves and rounded up. With maxLength 40, after the
      // first phase the segments run from centerY to centerY ∓ 20. With lowerLength at 20 they run
      // from ∓10 to ∓20, and an upperLength of 5 gives a half of 3.
      float upperHeight = (float) Math.ceil(upperLength/2.0f);
      float lowerHeight = (float) Math.ceil(lowerLength/2.0f);
      canvas.drawLine(lineX,centerY-lowerHeight,lineX,centerY-upperHeight,paint);
      canvas.drawLine(lineX,centerY+lowerHeight,lineX,centerY+upperHeight,paint);
    }
  }

  @Override
  public void resetEnterState(){
    super.resetEnterState();

    // With both lengths at zero, both segments have zero length.
    upperLength = 0.0f;
    lowerLength = 0.0f;
  }
}
