/*
 * Draws one line of text that slides vertically inside a clip rectangle of its own size, so it
 * seems to roll in from below or above. The constructor reads a text appearance, builds the paint,
 * measures the text and sets the offsets. setText and centerAt later re-measure the text or move
 * both rectangles together. The animators only move offset between two values. drawContent adds
 * offset to startOffset when placing the baseline, so the shift is 0 at rest and twice the text
 * height at the start of enter.
 */
package com.htc.pitroad.landingpage.widget.awesomeindicator.arcs;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.QuadOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class SlidingText extends BaseTransitionAnimator {
	public enum Direction {
		UP, DOWN
	}

	private String text;
	private TextPaint paint;
	private float fontSize;
	private int textColor;
	private int textStyle;
	private String fontFamily;
	private int alpha;
	private int alphaOverride;
	private RectF textBounds;
	private Rect textRect;
	private RectF clipBounds;
	private boolean shown;
	private float offset;
	private Direction direction;
	private float startOffset;
	private float restOffset;

	/**
	 * Replaces the text and re-measures it while keeping the old center. The new text is used as
	 * given, whereas the constructor upper-cases its text.
	 */
	public void setText(String text, boolean shown) {
		this.text = text;
		this.shown = shown;
		float cx = this.textBounds.centerX();
		float cy = this.textBounds.centerY();
		this.updateBounds();
		this.centerAt(cx, cy);
	}

	/**
	 * @param direction
	 *            sliding direction
	 * @param text
	 *            the text
	 * @param textAppearanceID
	 *            TextAppearance ID which should contain: textSize, textColor,
	 *            textStyle, fontFamily
	 * @param alphaOverride
	 *            alpha of the text; 255 keeps the alpha of the text color
	 */
	public SlidingText(Context context, final Direction direction, String text, int textAppearanceID,int alphaOverride) {
		// This must be set before readAttributes, which reads it.
		this.alphaOverride = alphaOverride;
		TypedArray textParams = context.getTheme().obtainStyledAttributes(textAppearanceID, 
				com.htc.pitroad.AppResources.Styleable.TextAppearance);

		this.readAttributes(textParams);
		textParams.recycle();
		this.shown = false;
		this.direction = direction;
		this.text = text.toUpperCase();
		this.setHideBeforeEnter(true);
		this.setHideAfterExit(true);

		this.initPaint();
		this.updateBounds();
		this.resetOffsets();
	}
	
	protected void readAttributes(TypedArray textParams) {
		this.fontSize = textParams.getDimension(0, 16.0F);
		this.textColor = textParams.getColor(3,
				Color.WHITE);

		// 255 means no override, so the alpha comes from the text color; any other value replaces
		// it.
		this.alpha = this.alphaOverride != 255 ? this.alphaOverride : Color
				.alpha(this.textColor);
		this.textStyle = textParams.getInt(2,
				0);
		this.fontFamily = textParams.getString(12);
	}

	public RectF getTextBounds() {
		return this.textBounds;
	}

	/**
	 * Centers both the text box and the clip box on (x, y), each rounded outward to whole pixels,
	 * so the two boxes share a center.
	 */
	public void centerAt(float x, float y) {
		float mLeft = (float) Math.floor(x - this.textBounds.width() / 2F);
		float mRight = (float) Math.ceil(x + this.textBounds.width() / 2F);
		float mTop = (float) Math.floor(y - this.textBounds.height() / 2F);
		float mBottom = (float) Math.ceil(y + this.textBounds.height() / 2F);

		float cLeft = (float) Math.floor(x - this.clipBounds.width() / 2F);
		float cRight = (float) Math.ceil(x + this.clipBounds.width() / 2F);
		float cTop = (float) Math.floor(y - this.clipBounds.height() / 2F);
		float cBottom = (float) Math.ceil(y + this.clipBounds.height() / 2F);

		this.textBounds.set(mLeft, mTop, mRight, mBottom);
		this.clipBounds.set(cLeft, cTop, cRight, cBottom);
	}

	private void initPaint() {
		this.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setColor(this.textColor);
		this.paint.setTextSize(this.fontSize);
		this.paint.setAlpha(this.alpha);
		this.paint.setTypeface(Typeface
				.create(this.fontFamily, this.textStyle));
	}
	
	/**
	 * getTextBounds measures the glyphs relative to the baseline origin, so textRect.left and
	 * textRect.bottom can be nonzero; drawContent subtracts them to align the glyphs with
	 * textBounds. The clip is widened by textRect.left. Both rectangles are rebuilt at the origin,
	 * so callers must recenter them afterwards.
	 */
	private void updateBounds() {
		this.textRect = new Rect();
		this.paint.getTextBounds(this.text, 0, this.text.length(), this.textRect);

		this.textBounds = new RectF(0, 0, this.textRect.width(),
				this.textRect.height());
		this.clipBounds = new RectF(0, 0, this.textRect.width()
				+ this.textRect.left, this.textRect.height());
	}
	
	/**
	 * With a text height h, UP sets startOffset to +h and the rest value to -h, so enter starts
	 * drawing 2h below rest and slides up; h = 20 starts 40 pixels low. DOWN is the mirror case.
	 * offset begins at the rest value, so the text sits at rest before any animation.
	 */
	private void resetOffsets() {
		switch (this.direction) {
		case UP:
			this.offset = -this.textBounds.height();
			this.startOffset = +this.textBounds.height();
			this.restOffset = -this.textBounds.height();
			break;
		case DOWN:
			this.offset = +this.textBounds.height();
			this.startOffset = -this.textBounds.height();
			this.restOffset = +this.textBounds.height();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected AnimatorSet createEnterAnimator() {
		ValueAnimator animator = ValueAnimator.ofFloat(this.startOffset, this.restOffset);
		animator.setDuration(500L);
		animator.setInterpolator(new QuadOutInterpolator());
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				SlidingText.this.offset = (Float) animation.getAnimatedValue();
			}
		});
		AnimatorSet set = new AnimatorSet();
		set.play(animator);
		return set;
	}

	@Override
	protected AnimatorSet createExitAnimator() {
		// Exit runs the same path backwards, so the text slides out the way it came in.
		ValueAnimator animator = ValueAnimator.ofFloat(this.restOffset, this.startOffset);
		animator.setDuration(500L);
		animator.setInterpolator(new QuadOutInterpolator());
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				SlidingText.this.offset = (Float) animation.getAnimatedValue();
			}
		});
		AnimatorSet set = new AnimatorSet();
		set.play(animator);
		return set;
	}

	@Override
	protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
		canvas.save();
		// The clip hides the text whenever it is shifted away from rest.
		canvas.clipRect(this.clipBounds);
		canvas.drawText(this.text, this.textBounds.left - this.textRect.left, this.textBounds.bottom
				- this.textRect.bottom + this.startOffset + this.offset,
				this.paint);
		canvas.restore();
	}
	
	@Override
	public void resetExitState() {
		super.resetExitState();
		// Puts offset back at the rest value, where the text is visible.
		this.resetOffsets();
	}

	@Override
	public void setEnterEnded() {
		super.setEnterEnded();
		this.offset = this.restOffset;
	}
}
