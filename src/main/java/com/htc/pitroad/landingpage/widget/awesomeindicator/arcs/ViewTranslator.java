/*
 * Moves an Android View vertically as part of a transition. Enter animates its translation from
 * startY to endY, and exit animates it back over the same duration. The animators only update a
 * field, and the View is moved only when drawContent runs, so it moves only as often as this
 * object is drawn.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Canvas;
import android.view.View;

import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.QuadOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class ViewTranslator extends BaseTransitionAnimator {

	private View target;
	private float startY;
	private float endY;
	private float translationY;
	private long duration;
	
	public ViewTranslator(long duration, View target,
			float startY, float endY) {
		super();
		this.target = target;
		this.startY = startY;
		this.endY = endY;
		// Starts at endY, so the first draw before any animation leaves the view in its entered
		// position.
		this.translationY = endY;
		this.duration = duration;
	}
	
	@Override
	protected AnimatorSet createEnterAnimator() {
		ValueAnimator animator = ValueAnimator.ofFloat(this.startY, this.endY);
		animator.setDuration(this.duration);
		animator.setInterpolator(new QuadOutInterpolator());
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ViewTranslator.this.translationY = (Float) animation.getAnimatedValue();
			}
		});
		AnimatorSet set = new AnimatorSet();
		set.play(animator);
		return set;
	}


	@Override
	protected AnimatorSet createExitAnimator() {
		ValueAnimator animator = ValueAnimator.ofFloat(this.endY, this.startY);
		animator.setDuration(this.duration);
		animator.setInterpolator(new QuadOutInterpolator());
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ViewTranslator.this.translationY = (Float) animation.getAnimatedValue();
			}
		});
		AnimatorSet set = new AnimatorSet();
		set.play(animator);
		return set;
	}

	@Override
	protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
		// A null target is allowed; the translation is then only tracked and applied to no View.
		if(this.target != null){
			this.target.setTranslationY(this.translationY);
		}
	}
	
	/**
	 * Before enter the view is placed at startY; before exit (resetExitState) and after enter it
	 * is placed at endY.
	 */
	@Override
	public void resetEnterState() {
		super.resetEnterState();
		this.translationY = this.startY;
	}

	@Override
	public void setEnterEnded() {
		super.setEnterEnded();
		this.translationY = this.endY;
	}


	@Override
	public void resetExitState() {
		super.resetExitState();
		this.translationY = this.endY;
	}
}
