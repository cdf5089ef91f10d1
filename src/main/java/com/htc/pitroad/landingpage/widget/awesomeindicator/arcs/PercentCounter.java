/*
 * Draws a percentage number with its sign; the text swings into view around the center of the
 * surrounding bounds and then counts up from 0 to a target. The constructor runs in a fixed order:
 * it reads two text appearances, builds the paints from them, measures a fixed text box, and sets
 * the rotation path and the clipped half for the chosen direction. The enter animator swings the
 * text in three stages while holding the value at 0, and only then counts. drawContent clips to
 * one half of the bounds, rotates about their center and draws the number and sign next to each
 * other, with the sign after or before the number.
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
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.animation.DecelerateInterpolator;

import com.htc.pitroad.landingpage.helper.SizeFormatter;
import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;
import com.htc.pitroad.widget.amazingui.interpolator.QuadInInterpolator;
import com.htc.pitroad.widget.amazingui.interpolator.QuadOutInterpolator;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

public class PercentCounter extends BaseTransitionAnimator {

	/**
	 * Picks which half of the bounds stays visible: DOWN keeps the lower half and UP the upper
	 * half. The rotation path is the same for both.
	 */
	public enum Direction {
		UP, DOWN
	}
	
	private float fontSize;
	private int textColor;
	private int fontStyle;
	private String fontFamily;
	private int textAlpha;
	private float suffixFontSize;
	private int suffixColor;
	private int suffixFontStyle;
	private String suffixFontFamily;
	private int suffixAlpha;
	private TextPaint numberPaint;
	private TextPaint suffixPaint;
	/**
	 * When true, the sign is drawn before the number instead of after it.
	 */
	private boolean prefixed;
	private float startRotation;
	private float peakRotation;
	private float settleRotation;
	private float rotation;
	private float restRotation;
	private RectF bounds;
	private RectF textBounds;
	private RectF clipBounds;
	private int currentValue;
	/**
	 * Distance between the bounds' horizontal center line and the edge of the visible half.
	 */
	private float offset;
	private String suffix;
	private float suffixWidth;
	private int targetValue;
	private Direction direction;

	/**
	 * @param numberAppearance
	 *            TextAppearance ID to allow customizing fontSize, textColor,
	 *            fontFamily, bold and italic
	 * @param percentAppearance
	 *            TextAppearance ID to allow customizing fontSize, textColor,
	 *            fontFamily, bold and italic
	 * @param targetValue
	 *            the target percentage
	 * @param clipBounds
	 *            outer bounds of the whole component
	 */
	public PercentCounter(Context context, Direction direction,
			int numberAppearance, int percentAppearance, int targetValue,
			RectF clipBounds, float offset, boolean forcePrefixed) {
		this.prefixed = false;
		// The attribute reads must come before initPaints, which builds both paints from these
		// fields, and measureBounds needs both paints.
		TypedArray textParams = context.getTheme().obtainStyledAttributes(numberAppearance, 
				com.htc.pitroad.AppResources.Styleable.TextAppearance);
		this.readAttributes(textParams);
		textParams.recycle();

		TypedArray percentParams = context.getTheme().obtainStyledAttributes(percentAppearance, 
				com.htc.pitroad.AppResources.Styleable.TextAppearance);
		this.readSuffixAttributes(percentParams);
		percentParams.recycle();

		this.direction = direction;
		this.offset = offset;
		this.currentValue = 0;
		this.targetValue = targetValue;
		this.suffix = "%";
		// The sign's side follows the unit position reported by SizeFormatter.
		this.prefixed = SizeFormatter.getUnitPosition() == SizeFormatter.UnitPosition.Prefix ? true
				: false;
		// bounds must be set before resetPositions, which derives the clip rectangle from it.
		this.bounds = clipBounds;

		this.setHideBeforeEnter(true);
		this.initPaints();
		this.measureBounds();
		this.resetPositions();
	}

	public RectF getTextBounds() {
		return this.textBounds;
	}

	/**
	 * Moves the fixed-size text box so its center is at (x, y), rounding outward to whole pixels.
	 * A width of 101 centered at x = 50 gives left floor(-0.5) = -1 and right ceil(100.5) = 101,
	 * so the box can grow by one pixel.
	 */
	public void centerAt(float x, float y) {
		float left = (float) Math.floor(x - this.textBounds.width() / 2F);
		float right = (float) Math.ceil(x + this.textBounds.width() / 2F);
		float top = (float) Math.floor(y - this.textBounds.height() / 2F);
		float bottom = (float) Math.ceil(y + this.textBounds.height() / 2F);

		this.textBounds.set(left, top, right, bottom);
	}

	/**
	 * Sets both the shown value and the target, so the value appears at once and a later enter
	 * counts up to it. During the enter swing, the animators still force the shown value to 0.
	 */
	public void setValue(int value) {
		this.currentValue = value;
		this.targetValue = value;
	}

	private void initPaints() {
		this.numberPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		this.numberPaint.setColor(this.textColor);
		this.numberPaint.setTextSize(this.fontSize);
		this.numberPaint.setAlpha(this.textAlpha);
		this.numberPaint.setTypeface(Typeface.create(this.fontFamily,
									this.fontStyle));

		this.suffixPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		this.suffixPaint.setColor(this.suffixColor);
		this.suffixPaint.setTextSize(this.suffixFontSize);
		this.suffixPaint.setAlpha(this.suffixAlpha);
		this.suffixPaint.setTypeface(Typeface.create(this.suffixFontFamily,
									this.suffixFontStyle));
	}

	/**
	 * Reads size, color, style and family by index from the TextAppearance styleable array,
	 * defaulting to size 32 and white. The text alpha is taken from the color.
	 */
	protected void readAttributes(TypedArray textParams) {
		this.fontSize = textParams.getDimension(0,
				32.0F);
		this.textColor = textParams.getColor(3,
				Color.WHITE);
		this.textAlpha = Color.alpha(this.textColor);
		this.fontStyle = textParams.getInt(2, 0);
		this.fontFamily = textParams.getString(12);
	}

	/**
	 * Same reads for the sign, with a default size of 16.
	 */
	protected void readSuffixAttributes(TypedArray percentParams) {
		this.suffixFontSize = percentParams.getDimension(0,
				16.0F);
		this.suffixColor = percentParams.getColor(3,
				Color.WHITE);
		this.suffixAlpha = Color.alpha(this.suffixColor);
		this.suffixFontStyle = percentParams.getInt(2, 0);
		this.suffixFontFamily = percentParams.getString(12);
	}

	/**
	 * The box is measured for "100" plus the sign, so its size does not depend on the value shown,
	 * and its height follows the number only. suffixWidth is the sign's advance width, which
	 * drawContent uses for centering.
	 */
	private void measureBounds() {
		Rect numberBounds = new Rect();
		this.numberPaint.getTextBounds("100", 0, "100".length(), numberBounds);
		Rect suffixBounds = new Rect();
		this.suffixPaint.getTextBounds(this.suffix, 0, this.suffix.length(), suffixBounds);

		float width = numberBounds.width() + suffixBounds.width();
		float height = numberBounds.height();

		this.textBounds = new RectF(0, 0, width, height);
		this.suffixWidth = this.suffixPaint.measureText(this.suffix);
	}

	private void resetPositions() {
		switch (this.direction) {
		case DOWN:
			this.startRotation = -180;
			this.peakRotation = 12.2f;
			this.settleRotation = -5.4f;
			this.restRotation = 0f;
			this.rotation = this.startRotation;
		    // Keeps only the area below the center line shifted down by offset. Rotating from -180
		    // about the center keeps the text hidden until it swings into this half.
		    this.clipBounds = new RectF(this.bounds.left, this.bounds.centerY()+this.offset, this.bounds.right,this.bounds.bottom);
			break;
		case UP:
			this.startRotation = -180;
			this.peakRotation = 12.2f;
			this.settleRotation = -5.4f;
			this.restRotation = 0f;
			this.rotation = this.startRotation;
		    // Mirror case: keeps the area above the center line shifted up by offset.
		    this.clipBounds = new RectF(this.bounds.left, this.bounds.top, this.bounds.right,this.bounds.centerY()-this.offset);
			break;
		default:
			break;
		}
	}

	@Override
	protected AnimatorSet createEnterAnimator() {
		// Stage one swings from -180 past rest to 12.2 degrees in 400 ms, accelerating.
		ValueAnimator animator1 = ValueAnimator.ofFloat(this.startRotation,
				this.peakRotation);
		animator1.setDuration(400L);
		animator1.setInterpolator(new QuadInInterpolator());
		animator1.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				PercentCounter.this.rotation = (Float) animation
						.getAnimatedValue();
				// The value is held at 0 during the swing, so the count always starts from 0%.
				PercentCounter.this.currentValue = 0;
			}
		});

		// Stage two swings back past rest to -5.4 degrees in 300 ms; stage three settles at 0 in
		// 400 ms.
		ValueAnimator animator2 = ValueAnimator.ofFloat(this.peakRotation,
				this.settleRotation);
		animator2.setDuration(300L);
		animator2.setInterpolator(new QuadOutInterpolator());
		animator2.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				PercentCounter.this.rotation = (Float) animation
						.getAnimatedValue();
				PercentCounter.this.currentValue = 0;
			}
		});

		ValueAnimator animator3 = ValueAnimator.ofFloat(
				this.settleRotation, this.restRotation);
		animator3.setDuration(400L);
		animator3.setInterpolator(new QuadOutInterpolator());
		animator3.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				PercentCounter.this.rotation = (Float) animation
						.getAnimatedValue();
				PercentCounter.this.currentValue = 0;
			}
		});

		ValueAnimator animatorSpeed = ValueAnimator.ofFloat(0, 1);
		animatorSpeed.setDuration(1500L);
		animatorSpeed.setInterpolator(new DecelerateInterpolator());
		animatorSpeed.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Scales the target by the decelerated fraction. For a target of 73, a fraction of
				// 0.5 gives round(36.5) = 37, and the last frame gives exactly 73.
				PercentCounter.this.currentValue = Math.round(PercentCounter.this.targetValue
						* ((Float) animation.getAnimatedValue()));
			}
		});

		AnimatorSet set = new AnimatorSet();
		set.play(animator1).before(animator2);
		set.play(animator2).before(animator3);
		// The stages run end to end: 400 + 300 + 400 ms of swing, then 1500 ms of counting.
		set.play(animator3).before(animatorSpeed);
		return set;
	}

	@Override
	protected AnimatorSet createExitAnimator() {
		// Exit swings the text back to -180 in 500 ms and leaves the value unchanged.
		ValueAnimator animator1 = ValueAnimator.ofFloat(this.restRotation,
				this.startRotation);
		animator1.setDuration(500L);
		animator1.setInterpolator(new ExpoOutInterpolator());
		animator1.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				PercentCounter.this.rotation = (Float) animation
						.getAnimatedValue();
			}
		});
		AnimatorSet set = new AnimatorSet();
		set.play(animator1);
		return set;
	}

	@Override
	protected void drawContent(Canvas canvas, AmazingDirector.SceneStatus status) {
		canvas.save();
		// The clip is set before rotating, so it stays fixed on screen while the text turns inside
		// it.
		canvas.clipRect(this.clipBounds);
		canvas.rotate(this.rotation, this.bounds.centerX(),
				this.bounds.centerY());
		String numberString = String.format("%d", this.currentValue);
		PointF pointF = new PointF();
		// Centers the number actually shown plus the sign inside the box, so a short value such as
		// 7% also stays centered. The baseline sits on the box bottom.
		pointF.x = this.textBounds.centerX() - (this.numberPaint.measureText(numberString) + this.suffixWidth) / 2f;
		pointF.y = this.textBounds.bottom;
		// With the sign first, the sign starts at the left edge and the number is shifted right by
		// the sign's width.
		if (this.prefixed) {
			canvas.drawText(numberString,
					pointF.x + this.suffixPaint.measureText(this.suffix),
					pointF.y, this.numberPaint);
			canvas.drawText(this.suffix, pointF.x, pointF.y, this.suffixPaint);
		} else {
			canvas.drawText(numberString, pointF.x, pointF.y, this.numberPaint);
			canvas.drawText(this.suffix,
					pointF.x + this.numberPaint.measureText(numberString),
					pointF.y, this.suffixPaint);
		}
		// Undoes the clip and the rotation for whatever is drawn next.
		canvas.restore();
	}

	@Override
	public void resetExitState() {
		super.resetExitState();
		// Before an exit the text sits upright at 0 degrees.
		this.rotation = 0f;
	}
	
	@Override
	public void setEnterEnded() {
		super.setEnterEnded();
		// In the entered state the text is upright and shows the full target value.
		this.rotation = this.restRotation;
		this.currentValue = this.targetValue;
	}

}
