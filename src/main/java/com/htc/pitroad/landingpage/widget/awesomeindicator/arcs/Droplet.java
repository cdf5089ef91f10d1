/*
 * Draws a white filled droplet as four cubic Bézier curves around movingPoint, whose y is animated
 * while a stretch value deforms the outline. On enter the point moves from the initial y to 0.9
 * times the end's y, then to 1.1 times it, and then back to the end's y, over 400, 200 and 200 ms.
 * Over the same 800 ms the stretch eases from three radii to zero. The position listeners only set
 * movingPoint.y, and the outline follows when the shape listener calls updatePoints, which
 * rebuilds all four outline points and eight control points from movingPoint.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.htc.pitroad.widget.amazingui.interpolator.BackOutInterpolator;
import com.htc.pitroad.widget.amazingui.interpolator.QuadOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class Droplet extends com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator{

  private PointF topPoint;
  private PointF rightPoint;
  private PointF bottomPoint;
  private PointF leftPoint;

  private PointF topLeftControl;
  private PointF topRightControl;
  private PointF rightTopControl;
  private PointF rightBottomControl;
  private PointF bottomRightControl;
  private PointF bottomLeftControl;
  private PointF leftBottomControl;
  private PointF leftTopControl;

  private PointF center;
  private PointF upperPoint;
  private PointF lowerPoint;
  private PointF endPoint;
  private PointF movingPoint;

  private float radius;
  private float controlOffset;

  private Paint fillPaint;

  private float maxStretch;

  public Droplet(float radius, PointF initial, PointF end) {
    this.radius = radius;

    center = initial;
    // The bounce targets are scaled from the end's y only and use the initial x; they are fixed at
    // construction. For example, an end.y of 200 gives 180 and 220.
    upperPoint = new PointF(center.x, end.y*0.9f);
    lowerPoint = new PointF(center.x, end.y*1.1f);
    endPoint = end;

    // This is a separate point, so animating its y never changes endPoint. It starts at the end,
    // so the droplet sits there until the enter animation moves it.
    movingPoint = new PointF(end.x, end.y);
    // Each control point sits radius / 1.8 from its outline point along the tangent, which is
    // about 5.56 for a radius of 10.
    controlOffset = this.radius * 2.0f / 3.6f;

    // This is the stretch at the start of the enter animation; a radius of 10 gives 30.
    maxStretch = this.radius * 3.0f;

    initPaint();
    updatePoints(0);

    setHideBeforeEnter(true);
    setHideAfterEnter(true);
  }

  private void initPaint() {
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setColor(Color.WHITE);
    fillPaint.setStyle(Paint.Style.FILL);
  }

  /**
   * With a stretch of 0 or more, the drop lengthens downward: the top rises by stretch/2, the
   * sides rise by stretch/2 and the bottom falls by the full stretch. With radius 10 and stretch
   * 30 the top is at y−25, the sides at y−15 and the bottom at y+40, giving a drop 65 tall and 20
   * wide.
   */
  private void updatePoints(float stretch){
    // A negative stretch, if the interpolator gives one, lengthens the drop upward instead. With
    // radius 10 and stretch −4 the top is at y−14, the sides at y+2 and the bottom at y+12.
    if(stretch<0) {
      topPoint = new PointF(movingPoint.x, movingPoint.y - radius + stretch);
      rightPoint = new PointF(movingPoint.x + radius, movingPoint.y - stretch / 2);
      bottomPoint = new PointF(movingPoint.x, movingPoint.y + radius - stretch / 2);
      leftPoint = new PointF(movingPoint.x - radius, movingPoint.y - stretch / 2);
    }else{
      topPoint = new PointF(movingPoint.x, movingPoint.y - radius - stretch / 2);
      rightPoint = new PointF(movingPoint.x + radius, movingPoint.y - stretch / 2);
      bottomPoint = new PointF(movingPoint.x, movingPoint.y + radius + stretch);
      leftPoint = new PointF(movingPoint.x - radius, movingPoint.y - stretch / 2);
    }

    // The controls are horizontal at the top and bottom and vertical at the sides, so the outline
    // meets each of the four points with a tangent parallel to an axis.
    leftTopControl = new PointF(leftPoint.x, leftPoint.y - controlOffset);
    topLeftControl = new PointF(topPoint.x - controlOffset, topPoint.y);
    topRightControl = new PointF(topPoint.x + controlOffset, topPoint.y);
    rightTopControl = new PointF(rightPoint.x, rightPoint.y - controlOffset);
    rightBottomControl = new PointF(rightPoint.x, rightPoint.y + controlOffset);
    bottomRightControl = new PointF(bottomPoint.x + controlOffset, bottomPoint.y);
    bottomLeftControl = new PointF(bottomPoint.x - controlOffset, bottomPoint.y);
    leftBottomControl = new PointF(leftPoint.x, leftPoint.y + controlOffset);
  }

  @SuppressWarnings("WeakerAccess")
  @Override
  protected AnimatorSet createEnterAnimator(){
    // This reads center.y and upperPoint.y at build time, so the motion is fixed for this
    // animator's lifetime.
    ValueAnimator upper = ValueAnimator.ofFloat(center.y,upperPoint.y);
    upper.setDuration(400);
    upper.setInterpolator(new QuadOutInterpolator());
    upper.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        movingPoint.y = (float) animation.getAnimatedValue();
      }
    });

    ValueAnimator lower = ValueAnimator.ofFloat(upperPoint.y,lowerPoint.y);
    lower.setDuration(200);
    lower.setInterpolator(new QuadOutInterpolator());
    lower.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        movingPoint.y = (float) animation.getAnimatedValue();
      }
    });

    ValueAnimator last = ValueAnimator.ofFloat(lowerPoint.y,endPoint.y);
    last.setDuration(200);
    last.setInterpolator(new QuadOutInterpolator());
    last.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        movingPoint.y = (float) animation.getAnimatedValue();
      }
    });


    ValueAnimator shape = ValueAnimator.ofFloat(maxStretch,0.0f);
    shape.setDuration(800);
    shape.setInterpolator(new BackOutInterpolator());
    shape.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        updatePoints(value);
      }
    });

    AnimatorSet set = new AnimatorSet();
    // upper and shape start together, lower follows upper, and last follows lower, so the three
    // moves (400 + 200 + 200 ms) end with the 800 ms shape animation.
    set.play(upper).with(shape);
    set.play(upper).before(lower);
    set.play(lower).before(last);
    return set;
  }

  @Override
  protected AnimatorSet createExitAnimator(){
    return null;
  }

  @Override
  protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status){
    // Nothing is drawn in any other status.
    if(status==AmazingDirector.SceneStatus.Enter) {
      // The path runs top, right, bottom, left and back to top, and each quarter uses the two
      // control points next to its ends.
      Path path = new Path();
      path.moveTo(topPoint.x, topPoint.y);
      path.cubicTo(topRightControl.x, topRightControl.y, rightTopControl.x, rightTopControl.y, rightPoint.x, rightPoint.y);
      path.cubicTo(rightBottomControl.x, rightBottomControl.y, bottomRightControl.x, bottomRightControl.y, bottomPoint.x, bottomPoint.y);
      path.cubicTo(bottomLeftControl.x, bottomLeftControl.y, leftBottomControl.x, leftBottomControl.y, leftPoint.x, leftPoint.y);
      path.cubicTo(leftTopControl.x, leftTopControl.y, topLeftControl.x, topLeftControl.y, topPoint.x, topPoint.y);
      path.close();
      canvas.drawPath(path, fillPaint);
    }
  }

  @Override
  public void resetEnterState() {
    super.resetEnterState();

    // Puts the droplet back at the end position with an unstretched outline, the same state as
    // after construction.
    movingPoint.x = endPoint.x;
    movingPoint.y = endPoint.y;

    updatePoints(0.0f);
  }
}
