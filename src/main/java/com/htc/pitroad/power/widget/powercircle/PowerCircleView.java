/*
 * Draws an animated circular battery-time display on top of the AmazingDirector base: a pulse
 * ring, a tick dial, a progress arc, an icon, a line of extra text and an hours/minutes readout,
 * all added as actors. The first measure with a non-zero-change size sizes the circle from styled
 * attributes or the measured space, builds and lays out the actors, and builds the enter and exit
 * animator sets. When the enter set ends it starts the arc spin loop and, if minutes were set, a
 * count-up of the time labels. The count-up's end calls stopLoop, which cancels the spin so the
 * arc's finish animator runs with the listener. setTotalMinutes starts the count-up directly while
 * the director status is Cut.
 */
package com.htc.pitroad.power.widget.powercircle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.power.widget.powercircle.animation.ArcProgress;
import com.htc.pitroad.power.widget.powercircle.animation.CircleWipe;
import com.htc.pitroad.power.widget.powercircle.animation.PulseCircle;
import com.htc.pitroad.power.widget.powercircle.animation.SlidingIcon;
import com.htc.pitroad.power.widget.powercircle.animation.SlidingLabel;
import com.htc.pitroad.power.widget.powercircle.animation.SlidingText;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;

/**
 * This is the amazing power circle view
 */

public class PowerCircleView extends AmazingDirector {
	/**
	 * The power circle animation listener
	 */
	public interface PowerCircleListener {
		/**
		 * Handed to the arc's finish animator in startFinishAnimation, which decides when it is
		 * called.
		 */
		public void onComplete();
	}

	private Context context2;
	/**
	 * A value of zero from the attributes makes computeBounds derive it from the measured size;
	 * onMeasure reports twice this value as both width and height.
	 */
	private float radius; 			// Draw circle radius
	/**
	 * Zero from the attributes is replaced in computeBounds by radius minus ringMargin.
	 */
	private float tickRadius;  		// Tick circle radius
	private float tickLength;
	private float tickStroke;
	private float arcWidth;
	private float arcGap; 			// The arc gap between tick
	private float pulseRadiusX;  	// Pulse circle width
	private float pulseRadiusY;		// Pulse circle height
	private float ringMargin;
	private int baseColor;  		// Base color for background
	private int progressColor;		// Progress color for background

	private Drawable icon2;
	/**
	 * Square anchored at the origin; its center is the anchor for every actor built in buildViews.
	 */
	private RectF bounds;
	/**
	 * Compared with the new size in onMeasure together with lastWidth, so an unchanged size skips
	 * the build step.
	 */
	private float lastHeight;
	private float lastWidth;
	/**
	 * Target of the count-up animation; zero makes the end of the enter set skip the count-up.
	 */
	private int totalMinutes = 0;
	/**
	 * Set by stopLoop; if already set when the enter set ends, the spin loop is skipped and the
	 * finish animation runs without updating text.
	 */
	private boolean cancelRequested = false;
	private boolean pendingStart = false;
	private boolean autoRun = false;

	// Attributes
	private float topOffset;

	private int extendTextStyle;
	private int unitTextStyle;
	private int timeTextStyle;
	private float hourSpacing;
	private float minuteSpacing;

	private String extendText;
	private String hourUnit;
	private String minuteUnit;

	private float extendTextOffset;
	private int sweepAngle;
	private int highlightColor;

	private PowerCircleListener listener;
	private AnimatorSet loopAnimator;
	private AnimatorSet finishAnimator;
	private AnimatorSet updateAnimator;

	private PulseCircle dial;
	private ArcProgress arcAnimator;
	private CircleWipe pulseRing;
	private SlidingIcon icon;
	private SlidingText extendInfo;
	private SlidingLabel hourText;
	private SlidingLabel hourUnitText;
	private SlidingLabel minuteText;
	private SlidingLabel minuteUnitText;
	/**
	 * Number of hour digits the label row is currently positioned for; it starts at 2 to match the
	 * "%02d" format.
	 */
	private int digitCount = 2;
	/**
	 * Cleared after the first build, so later size changes update lastWidth and lastHeight but
	 * never rebuild the actors.
	 */
	private boolean needsLayout = true;

	/**
	 * Sets the auto run animation flag.
	 */
	public void setAutoRunAnimation(boolean isRun) {
		this.autoRun = isRun;
	}

	public PowerCircleView(Context context) {
		this(context, null);
	}

	public PowerCircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Styled attributes are read with defStyle as the default style attribute, and the TypedArray
	 * is recycled once readAttributes has copied every value out.
	 */
	public PowerCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		context2 = context;

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				AppResources.Styleable.PowerCircle, defStyle, 0);

		readAttributes(a);
		a.recycle();
	}

	/**
	 * Indices are positions in the PowerCircle styleable array; note the hour unit is at 18 and
	 * the minute unit at 17, with hour spacing at 19 and minute spacing at 20. Dimension defaults
	 * of zero let computeBounds derive radius and tickRadius, and empty strings fall back to short
	 * English defaults.
	 */
	protected void readAttributes(TypedArray a) {
		baseColor = a.getColor(0,
				Color.parseColor("#36B2A0"));
		pulseRadiusX = a
				.getDimension(1,
						0);
		tickLength = a.getDimension(2, 0);
		tickRadius = a.getDimension(3, 0);
		tickStroke = a.getDimension(4, 0);
		arcWidth = a.getDimension(5, 0);
		radius = a.getDimension(6, 0);
		arcGap = a.getDimension(7, 0);
		pulseRadiusY = a
				.getDimension(8,
						0);
		ringMargin = a.getDimension(9, 5);
		progressColor = a.getColor(10,
				Color.parseColor("#ffea01"));
		highlightColor = a.getColor(11,
				Color.parseColor("#00FFFC"));
		sweepAngle = a.getInt(12, 45);
		extendTextStyle = a.getResourceId(13, -1);
		unitTextStyle = a.getResourceId(14, -1);
		timeTextStyle = a.getResourceId(15, -1);

		extendText = a.getString(16);
		if (TextUtils.isEmpty(extendText)) {
			extendText = "battery usage extended";
		}
		hourUnit = a.getString(18);
		if (TextUtils.isEmpty(hourUnit)) {
			hourUnit = "h";
		}
		minuteUnit = a.getString(17);
		if (TextUtils.isEmpty(minuteUnit)) {
			minuteUnit = "m";
		}

		minuteSpacing = a.getDimension(20, 0);
		hourSpacing = a.getDimension(19, 0);
		topOffset = a.getDimension(21, 0);
		extendTextOffset = a.getDimension(22, 0);
		icon2 = a.getDrawable(23);

	}

	/**
	 * Example: width 400, height 300 and radius 0 give radius 150, bounds 300 by 300 and, with the
	 * default ringMargin of 5, tickRadius 145. A configured radius of 120 gives 240 by 240 bounds
	 * regardless of the view size.
	 */
	private void computeBounds(int width, int height) {
		int bound = Math.min(width, height);
		if (radius == 0) {
			radius = bound / 2.0f;
			bounds = new RectF(0, 0, bound, bound);
		} else {
			bounds = new RectF(0, 0, radius * 2.0f, radius * 2.0f);
		}

		if (tickRadius == 0) {
			tickRadius = radius - ringMargin;
		}
	}

	/**
	 * The icon must exist before layoutViews, because the label row is placed under its bounds;
	 * clearActors runs before addActors so a rebuild does not add actors twice. Both number labels
	 * start as "00".
	 */
	private void buildViews() {

		// Build the pulse ring animator
		pulseRing = new CircleWipe(-1, 255, 51, bounds.centerX(), bounds.centerY(),
				pulseRadiusX, pulseRadiusY);

		// Build the light pulse animator
		dial = new PulseCircle(baseColor, bounds.centerX(),
				bounds.centerY(), tickLength, tickRadius, tickStroke);

		// Build the arc animator
		arcAnimator = new ArcProgress(this, bounds.centerX(),
				bounds.centerY(), arcWidth, radius, arcGap, sweepAngle,
				pulseRadiusY, ringMargin, progressColor, highlightColor, baseColor);

		// Build the extend info text animator
		extendInfo = new SlidingText(getContext(),
				SlidingText.Direction.DOWN, extendText, false, extendTextStyle, (int) (radius - ringMargin),
				(int) bounds.centerX(), (int) bounds.centerY(), extendTextOffset);

		// Build the hour text animator
		hourText = new SlidingLabel(getContext(),
				SlidingLabel.Direction.UP, String.format("%02d", 0), timeTextStyle);

		// Build the minute text animator
		minuteText = new SlidingLabel(getContext(),
				SlidingLabel.Direction.UP, String.format("%02d", 0), timeTextStyle);

		minuteUnitText = new SlidingLabel(getContext(),
				SlidingLabel.Direction.UP, minuteUnit, unitTextStyle);
		hourUnitText = new SlidingLabel(getContext(),
				SlidingLabel.Direction.UP, hourUnit, unitTextStyle);

		// Horizontally centered on the circle, at topOffset plus ringMargin below the top of the
		// bounds.
		icon = new SlidingIcon(icon2, bounds.centerX(),
				bounds.top + topOffset + ringMargin);

		layoutViews();
		clearActors();

		// Add all the actors to the scene

		this.addActors(pulseRing, dial, arcAnimator, icon, extendInfo, hourText,
				minuteText, hourUnitText, minuteUnitText);
	}

	/**
	 * Places the row left to right: hour, hour unit, minute, minute unit. Each label is positioned
	 * by its center, so its x is the previous label's right edge plus half its own width plus the
	 * spacing. The whole row is then shifted to be centered on the circle.
	 */
	private void layoutViews() {
		hourText.setPosition(icon.getBounds().centerX(),
				icon.getBounds().bottom + hourText.getBounds().height() / 2f);

		hourUnitText.setPosition(hourText.getBounds().right + hourUnitText.getBounds().width()
				/ 2f + hourSpacing, hourText.getInkBounds().bottom);
		// setPosition only roughly places the unit; this move makes its ink bottom equal the hour
		// digits' ink bottom so the glyphs share a visual baseline.
		hourUnitText.move(0, hourText.getInkBounds().bottom - hourUnitText.getInkBounds().bottom);

		minuteText.setPosition(hourUnitText.getBounds().right + minuteText.getBounds().width()
				/ 2f + minuteSpacing, icon.getBounds().bottom
				+ minuteText.getBounds().height() / 2f);

		// The gap before the minute unit reuses hourSpacing, the same gap as before the hour unit.
		minuteUnitText.setPosition(minuteText.getBounds().right
				+ minuteUnitText.getBounds().width() / 2f + hourSpacing,
				minuteText.getInkBounds().bottom);
		minuteUnitText.move(0, minuteText.getInkBounds().bottom
				- minuteUnitText.getInkBounds().bottom);

		// Positioned before the row is shifted and never moved afterwards, so it stays centered on
		// the hour label's unshifted x.
		extendInfo.setPosition(hourText.getBounds().centerX(), hourText.getBounds().bottom + extendInfo.getBounds().height() / 2f);

		// Example: the row spans 80 to 280 (width 200) and the circle center is 150, so the target
		// left edge is 50 and offset is 30; every label moves left by 30.
		float totalWidth = minuteUnitText.getBounds().right - hourText.getBounds().left;
		float centerX = bounds.centerX() - totalWidth / 2f;
		float offset = hourText.getBounds().left - centerX;

		hourText.move(-offset, 0);
		hourUnitText.move(-offset, 0);
		minuteText.move(-offset, 0);
		minuteUnitText.move(-offset, 0);

	}

	public void setOnPowerCircleListener(PowerCircleListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds a string of count zeros, used by showTime to measure how wide a given number of hour
	 * digits renders.
	 */
	private String zeroPad(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append("0");
		}
		return sb.toString();
	}

	/**
	 * Before the first measure extendInfo is still null and the exception is swallowed, but
	 * extendText is already stored, so buildViews later uses it.
	 */
	public void setPowerExtendInfo(String info) {
		try {
			extendText = info;
			extendInfo.setText(extendText);
			this.invalidate();
		} catch (Exception e) {
		}
	}

	/**
	 * Example: 125 minutes gives "02" and "05". At 6000 minutes the hour is "100", whose length 3
	 * differs from digitCount 2, so the widths of "00" and "000" are measured. A 20-pixel
	 * difference gives divide 10 and quarter 5: the hour label moves left 5 and the other three
	 * labels move right 15. Returning to two digits gives -20, and Math.ceil yields -10 and -5,
	 * which reverses those moves exactly. Exceptions, such as a call before the actors exist, are
	 * swallowed.
	 */
	public void showTime(int mins) {
		try {
			int hour = mins / 60;
			int min = mins % 60;
			boolean beforePad = false;
			float beforeX = 0.0f, afterX = 0.0f;
			String hourText2 = String.format("%02d", hour);
			String minText2 = String.format("%02d", min);

			int nTextSize = hourText2.length();
			beforePad = nTextSize == digitCount ? false : true;

			hourText.setText(hourText2, false);
			minuteText.setText(minText2, false);

			// Re-center the labels when the number of hour digits changes
			if (beforePad) {
				hourText.setText(zeroPad(digitCount), true);
				beforeX = hourText.getBounds().right;
				hourText.setText(zeroPad(nTextSize), true);
				afterX = hourText.getBounds().right;
				digitCount = nTextSize;
				float offset = afterX - beforeX;
				hourText.setText(hourText2, true);

				if (offset != 0) {
					float divide = (float) Math.ceil(offset / 2.0f);
					float quarter = (float) Math.ceil(offset / 4.0f);
					hourText.move(-divide + quarter, 0f);
					hourUnitText.move(divide + quarter, 0f);
					minuteText.move(divide + quarter, 0f);
					minuteUnitText.move(divide + quarter, 0f);
				}
			}

			this.invalidate();
		} catch (Exception e) {
		}
	}

	/**
	 * Duration is 35 ms per minute, capped at 2500 ms: 60 minutes take 2100 ms, while 120 minutes
	 * would take 4200 ms and are capped. Zero minutes give a zero-length run.
	 */
	public AnimatorSet createUpdateAnimator() {
		long duration = 35 * totalMinutes;
		if (duration <= 2500L) {
			// Do nothing
		} else {
			duration = 2500L;
		}
		ValueAnimator animator = ValueAnimator.ofInt(0, totalMinutes);
		animator.setDuration(duration);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				showTime(value);
			}
		});
		AnimatorSet set = new AnimatorSet();
		set.play(animator);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// The end of the count-up ends the spin loop so the arc can play its finish
				// animation.
				stopLoop();
			}
		});

		return set;
	}

	/**
	 * In other states the value is only stored and picked up when the enter set ends.
	 */
	public void setTotalMinutes(int mins) {
		totalMinutes = mins;
		if (getDirectorStatus() == DirectorStatus.Cut) {
			startUpdateAnimation();
		}
	}

	private void startUpdateAnimation() {
		if (updateAnimator != null) {
			// Listeners are removed before cancelling, because cancelling an AnimatorSet also
			// fires onAnimationEnd, which would call stopLoop for a count-up that is only being
			// replaced.
			updateAnimator.removeAllListeners();
			updateAnimator.cancel();
			updateAnimator = null;
		}
		updateAnimator = createUpdateAnimator();
		updateAnimator.start();
	}

	private void startFinishAnimation(boolean updateText) {
		if (finishAnimator != null) {
			finishAnimator.cancel();
			finishAnimator = null;
		}
		finishAnimator = arcAnimator.createProgressAnimator(updateText,
				listener);

		finishAnimator.start();
	}

	/**
	 * A loop that ends on its own leads to the finish animation with text update.
	 */
	private void startLoopAnimation() {
		if (loopAnimator != null) {
			loopAnimator.cancel();
			loopAnimator = null;
		}
		loopAnimator = arcAnimator.createSpinAnimator();
		loopAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				startFinishAnimation(true);
			}
		});
		loopAnimator.start();
	}

	/**
	 * The end listener is swapped for a cancel listener, so cancelling starts the finish animation
	 * through onAnimationCancel. The end callback that cancel also fires then has no listener, so
	 * the finish animation starts only once. If the loop has not started yet, only the flag is
	 * set, and the end of the enter set consults it.
	 */
	public void stopLoop() {
		cancelRequested = true;
		if (loopAnimator != null) {
			// Replace the listeners
			loopAnimator.removeAllListeners();
			loopAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					startFinishAnimation(true);
				}
			});
			loopAnimator.cancel();
		}
	}

	/**
	 * This method is building the enter progress animation
	 */
	private void buildEnterAnimator() {

		// The master animator runs from 0 to 1 over 1200 ms only to invalidate on every frame;
		// each actor animator is played together with it.
		ValueAnimator master = ValueAnimator.ofInt(0, 1);
		master.setDuration(1200);
		master.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				invalidate();
			}
		});

		AnimatorSet set = new AnimatorSet();

		// Run the pulse ring
		set.play(master).with(pulseRing.getEnterAnimator());

		// Run the arc
		set.play(master).with(arcAnimator.getEnterAnimator(200));

		// Run the dial circle
		set.play(master).with(dial.getEnterAnimator(250));

		// Run other animators
		set.play(master).with(icon.getEnterAnimator(400));
		set.play(master).with(extendInfo.getEnterAnimator(400));
		set.play(master).with(hourText.getEnterAnimator(400));
		set.play(master).with(hourUnitText.getEnterAnimator(400));
		set.play(master).with(minuteText.getEnterAnimator(400));
		set.play(master).with(minuteUnitText.getEnterAnimator(400));

		// Chooses between going straight to the finish animation, when stopLoop came first, and
		// starting the spin loop plus the count-up.
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// When the enter animation is finished, we will begin the loop
				// animation
				if (cancelRequested) {
					startFinishAnimation(false);
				} else {
					startLoopAnimation();
					if (totalMinutes != 0) {
						startUpdateAnimation();
					}
				}
			}
		});

		this.setEnterAnimator(set);
	}

	private void buildExitAnimator() {
		// Like the enter set, a 700 ms master animator drives the redraws while the actor exit
		// animators play with it.
		ValueAnimator master = ValueAnimator.ofInt(0, 1);
		master.setDuration(700);
		master.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				invalidate();
			}
		});

		AnimatorSet set = new AnimatorSet();

		set.play(master).with(icon.getExitAnimator());
		set.play(master).with(extendInfo.getExitAnimator());
		set.play(master).with(minuteText.getExitAnimator());
		set.play(master).with(minuteUnitText.getExitAnimator());
		set.play(master).with(hourText.getExitAnimator());
		set.play(master).with(hourUnitText.getExitAnimator());
		set.play(master).with(dial.getExitAnimator(100));
		set.play(master).with(arcAnimator.getExitAnimator(100));

		this.setExitAnimator(set);
	}

	/**
	 * Measure spec modes are ignored; the view always reports a square of ceil(2 × radius). For
	 * example, a radius of 150.4 gives 301 by 301. The radius is fixed after the first build.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		if (lastHeight != h || lastWidth != w) {
			lastWidth = w;
			lastHeight = h;

			if (needsLayout) {
				needsLayout = false;

				// Compute the bounds of the circle ring
				computeBounds(w, h);

				// Build animators
				buildViews();

				// Build enter animator
				buildEnterAnimator();

				// Build exit animator
				buildExitAnimator();
			}

		}
		int intWidth = (int) Math.ceil(radius * 2.0f);
		setMeasuredDimension(intWidth, intWidth);
	}
}
