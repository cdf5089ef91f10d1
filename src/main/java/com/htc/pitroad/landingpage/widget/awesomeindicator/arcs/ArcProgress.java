/*
 * Draws an animated ring indicator made of three arcs: a faint full-circle track, a fading gap arc
 * that sweeps away, and a highlight arc that grows to the progress value. The animators built in
 * createEnterAnimator and createExitAnimator only write into fields. drawContent reads those
 * fields on every frame and draws all three arcs with one shared Paint. The progress animator is
 * kept in a field so that setProgress can retarget it and release can cancel it. resetEnterState,
 * resetExitState and setEnterEnded snap every animated field to its start or end value.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.QuartOutInterpolator;
import com.htc.pitroad.widget.amazingui.interpolator.QuadOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class ArcProgress extends BaseTransitionAnimator {
	/**
	 * Angles are in degrees as Canvas.drawArc takes them, clockwise from three o'clock, so -90
	 * puts each arc's start at twelve o'clock before rotation is added.
	 */
	private final int startAngle = -90;
	private final int fullAngle = 360;
	/**
	 * Current sweep of the highlight arc in degrees, animated from startProgress to endProgress;
	 * it is not a percentage.
	 */
	private float progress;
	private float startProgress;
	private float endProgress;
	private float sweepStart;
	private float sweepMid;
	private float sweepEnd;
	private float baseStrokeWidth;
	private float minStrokeWidth;
	private float strokeWidth;
	private float sweep;
	private Paint paint;
	private RectF arcBounds;
	private int color;
	private int highlightColor;
	private int trackColor;
	private int alpha;
	private int alphaStart;
	private int alphaEnd;
	private float rotationStart;
	private float rotationEnd;
	private float rotation;
	/**
	 * The gap arc starts as a half circle and shrinks to nothing while turning a full 360 degrees
	 * during enter.
	 */
	private float gapSweepStart;
	private float gapSweepEnd;
	private float gapSweep;
	private float gapRotationStart;
	private float gapRotationEnd;
	private float gapRotation;
	private int gapAlphaStart;
	private int gapAlphaEnd;
	private int gapAlpha;
	private ValueAnimator progressAnimator;


	public ArcProgress(RectF bounds, float baseStrokeWidth, int progressColor, int trackColor, int highlightColor, int progress) {
		this.arcBounds = bounds;
		this.color = progressColor;
		this.trackColor = trackColor;
		this.highlightColor = highlightColor;
		this.baseStrokeWidth = baseStrokeWidth;
		// Exit thins the stroke toward this value rather than to zero.
		this.minStrokeWidth = 0.01f;
		this.strokeWidth = this.baseStrokeWidth;
		this.startProgress = 0;
		this.endProgress = 0;
		this.progress = this.startProgress;
		this.sweepStart = this.fullAngle;
		// Integer arithmetic: 360*3/4 = 270 degrees.
		this.sweepMid = this.fullAngle*3/4;
		this.sweepEnd = this.fullAngle;
		this.sweep = this.sweepStart;
		this.rotationStart = -60;
		this.rotationEnd = 0;
		this.rotation = this.rotationStart;
		this.alphaStart = 0;
		this.alphaEnd = 51;
		this.alpha = this.alphaStart;
		this.gapSweepStart = 180;
		this.gapSweepEnd = 0;
		this.gapSweep = this.gapSweepStart;
		this.gapRotationStart = 0;
		this.gapRotationEnd = 360;
		this.gapRotation = this.gapRotationStart;
		this.gapAlphaStart = 0;
		this.gapAlphaEnd = 153;
		this.gapAlpha = this.gapAlphaStart;
		// progressAnimator is still null here, so this call only sets endProgress.
		this.setProgress(progress);
		this.setHideBeforeEnter(true);
		this.setHideAfterExit(true);
		this.initPaint();
	}

	/**
	 * Converts a percentage into degrees of highlight, rounded up to a whole degree: 33 gives
	 * 360*0.33 = 118.8, so 119. Negative input gives 0. Before the enter animator is built, only
	 * endProgress changes. After that, the stored animator is retargeted so that its next run
	 * counts from startProgress (0) to the new angle.
	 */
	public void setProgress(int progress) {
		this.endProgress = (int) Math.ceil(this.fullAngle*(progress/100f));
		if (this.endProgress < 0) {
			this.endProgress = 0;
		}
		if(this.progressAnimator != null)
			this.progressAnimator.setFloatValues(this.startProgress, this.endProgress);
	}

	private void initPaint() {
		// One Paint serves all three arcs, so drawContent resets width, color, alpha and cap
		// before drawing.
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setColor(this.color);
		this.paint.setStrokeWidth(this.strokeWidth);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeCap(Paint.Cap.ROUND);
	}


	@Override
	protected AnimatorSet createEnterAnimator() {
		// Rotation and alpha take 500 ms, and the two sweep stages add up to the same 500 ms (360
		// to 270 in 220 ms, then 270 to 360 in 280 ms), so the ring settles in one motion.
		ValueAnimator rotationAnimator = ValueAnimator.ofFloat(this.rotationStart, this.rotationEnd);
		rotationAnimator.setDuration(500L);
		rotationAnimator.setInterpolator(new QuartOutInterpolator());
		rotationAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ArcProgress.this.rotation = (Float) animation.getAnimatedValue();
			}
		});
		
		ValueAnimator alphaAnimator = ValueAnimator.ofInt(this.alphaStart, this.alphaEnd);
		alphaAnimator.setDuration(500L);
		alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ArcProgress.this.alpha = (Integer) animation.getAnimatedValue();
			}
		});


		ValueAnimator sweepStartAnimator = ValueAnimator.ofFloat(this.sweepStart, this.sweepMid);
		sweepStartAnimator.setDuration(220L);
		sweepStartAnimator.setInterpolator(new QuartOutInterpolator());
		sweepStartAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ArcProgress.this.sweep = (Float) animation.getAnimatedValue();
			}
		});

		ValueAnimator sweepEndAnimator = ValueAnimator.ofFloat(this.sweepMid, this.sweepEnd);
		sweepEndAnimator.setDuration(280L);
		sweepEndAnimator.setInterpolator(new QuartOutInterpolator());
		sweepEndAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ArcProgress.this.sweep = (Float) animation.getAnimatedValue();
			}
		});
		
		// The property names only label the two values inside this animator, which has no target
		// object; the update listener reads each value back by the same name.
		PropertyValuesHolder rotatePVH = PropertyValuesHolder.ofFloat("mGapRotateCurrent", this.gapRotationStart, this.gapRotationEnd);
		PropertyValuesHolder anglePVH = PropertyValuesHolder.ofFloat("mGapAngleCurrent", this.gapSweepStart, this.gapSweepEnd);
		
		ValueAnimator gapAnimator = ValueAnimator.ofPropertyValuesHolder(anglePVH, rotatePVH);
		gapAnimator.setDuration(500L);
		// The gap animators start 220 ms in, when the track sweep has reached 270 and begins to
		// grow back.
		gapAnimator.setStartDelay(220L);
		gapAnimator.setInterpolator(new QuartOutInterpolator());
		gapAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ArcProgress.this.gapRotation = (Float) animation.getAnimatedValue("mGapRotateCurrent");
				ArcProgress.this.gapSweep = (Float) animation.getAnimatedValue("mGapAngleCurrent");
			}
		});
		
		ValueAnimator gapAlphaAnimator = ValueAnimator.ofInt(this.gapAlphaStart, this.gapAlphaEnd);
		gapAlphaAnimator.setDuration(500L);
		gapAlphaAnimator.setStartDelay(220L);
		gapAlphaAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ArcProgress.this.gapAlpha = (Integer) animation.getAnimatedValue();
			}
		});
		
		// It counts from startProgress to the endProgress known when this runs, unless setProgress
		// retargets it later.
		this.progressAnimator = ValueAnimator.ofFloat(this.startProgress, this.endProgress);
		this.progressAnimator.setDuration(1500L);
		this.progressAnimator.setStartDelay(50L);
		this.progressAnimator.setInterpolator(new QuadOutInterpolator());
		this.progressAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ArcProgress.this.progress = (Float) animation.getAnimatedValue();
			}
		});

		AnimatorSet set = new AnimatorSet();
		set.play(rotationAnimator).with(alphaAnimator);
		set.play(rotationAnimator).with(sweepStartAnimator);
		// The highlight starts only after the 500 ms rotation ends, plus its own 50 ms delay, so
		// it grows for 1500 ms starting at 550 ms.
		set.play(rotationAnimator).before(this.progressAnimator);
		// Both sweep animators write the same sweep field, so they run one after the other instead
		// of overwriting each other.
		set.play(sweepStartAnimator).before(sweepEndAnimator);
		set.play(rotationAnimator).with(gapAnimator);
		set.play(rotationAnimator).with(gapAlphaAnimator);
		return set;
	}

	@Override
	protected AnimatorSet createExitAnimator() {
		// Exit leaves alpha, sweep and progress as they are; over 500 ms it only turns the ring
		// back to -60 degrees and shrinks the stroke.
		ValueAnimator rotationAnimator = ValueAnimator.ofFloat(this.rotationEnd, this.rotationStart);
		rotationAnimator.setDuration(500L);
		rotationAnimator.setInterpolator(new QuartOutInterpolator());
		rotationAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ArcProgress.this.rotation = (Float) animation.getAnimatedValue();
			}
		});

		ValueAnimator strokeAnimator = ValueAnimator.ofFloat(this.baseStrokeWidth, this.minStrokeWidth);
		strokeAnimator.setDuration(500L);
		strokeAnimator.setInterpolator(new QuartOutInterpolator());
		strokeAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ArcProgress.this.strokeWidth = (Float) animation.getAnimatedValue();
			}
		});

		AnimatorSet set = new AnimatorSet();
		set.play(rotationAnimator).with(strokeAnimator);

		return set;
	}

	@Override
	protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
		// This is applied on every frame because the exit animator changes strokeWidth.
		this.paint.setStrokeWidth(this.strokeWidth);

		// Track arc: progress color at the animated alpha (0 to 51), with square caps.
		if(this.sweep > 0){
			this.paint.setColor(this.color);
			this.paint.setAlpha(this.alpha);
			this.paint.setStrokeCap(Paint.Cap.SQUARE);
			canvas.drawArc(this.arcBounds, this.startAngle + this.rotation, this.sweep, false, this.paint);
		}


		// Gap arc: the same color with its own rotation and alpha (0 to 153); it stops being drawn
		// once gapSweep reaches 0.
		if(this.gapSweep > 0){
			this.paint.setColor(this.color);
			this.paint.setAlpha(this.gapAlpha);
			this.paint.setStrokeCap(Paint.Cap.SQUARE);
			canvas.drawArc(this.arcBounds, this.startAngle + this.gapRotation, this.gapSweep, false, this.paint);
		}

		if(this.progress > 0){
			// setColor also sets the alpha channel, so the highlight uses highlightColor's own
			// alpha and drops the alpha set for the arcs above.
			this.paint.setColor(this.highlightColor);
			this.paint.setStrokeCap(Paint.Cap.ROUND);
			// The highlight shares the track's rotation, so during enter both turn together from
			// -60 to 0.
			canvas.drawArc(this.arcBounds, this.startAngle + this.rotation, this.progress, false, this.paint);
		}
	}

	@Override
	public void resetEnterState() {
		super.resetEnterState();
		this.progress = this.startProgress;
		this.sweep = this.sweepStart;
		this.alpha = this.alphaStart;
		this.rotation = this.rotationStart;
		this.gapSweep = this.gapSweepStart;
		this.gapRotation = this.gapRotationStart;
		this.gapAlpha = this.gapAlphaStart;
		this.strokeWidth = this.baseStrokeWidth;
	}

	@Override
	public void resetExitState() {
		super.resetExitState();
		this.progress = this.endProgress;
		this.sweep = this.sweepEnd;
		this.alpha = this.alphaEnd;
		this.rotation = this.rotationEnd;
		this.gapSweep = this.gapSweepEnd;
		this.gapRotation = this.gapRotationEnd;
		this.gapAlpha = this.gapAlphaEnd;
		this.strokeWidth = this.baseStrokeWidth;
	}
	
	@Override
	public void setEnterEnded() {
		super.setEnterEnded();
		this.progress = this.endProgress;
		this.sweep = this.sweepEnd;
		this.alpha = this.alphaEnd;
		this.rotation = this.rotationEnd;
		this.gapSweep = this.gapSweepEnd;
		this.gapRotation = this.gapRotationEnd;
		this.gapAlpha = this.gapAlphaEnd;
		this.strokeWidth = this.baseStrokeWidth;
	}

	
	@Override
	public void release() {
		// Cancels and detaches the progress animator before the base class releases. The field is
		// cleared so that a later setProgress skips it.
		if(this.progressAnimator != null){
			this.progressAnimator.cancel();
			this.progressAnimator.removeAllUpdateListeners();
			this.progressAnimator = null;
		}
		super.release();
	}
}
