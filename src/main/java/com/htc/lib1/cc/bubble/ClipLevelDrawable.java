package com.htc.lib1.cc.bubble;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A variant of {@link Drawable} that offsets its wrapped drawable inside its bounds
 * according to the current level [0-10000]. Orientation 0 moves the drawable along
 * the vertical range, orientation 1 along the horizontal range.
 *
 * {@hide}
 */

public class ClipLevelDrawable extends Drawable {
	private Drawable drawable;
	private int topStart, bottomEnd, leftStart, rightEnd;
	private int orientation;
	
	public ClipLevelDrawable(Drawable d, int orientation) {
		drawable = d;
		this.orientation = orientation;
	}
	
	@Override
	protected boolean onLevelChange(int level) {
		// Level changes only move the wrapped drawable within the range already captured from the
		// bounds.
		layoutForLevel(level, getBounds());
		invalidateSelf();
		
		return true;
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		/*
		 *  Capture the ends of the range from the new bounds first, then lay out
		 *  the inner drawable for the current level.
		 */
		captureRange(orientation);
		// setBounds has already stored the new bounds, so captureRange reads them through
		// getBounds().
		layoutForLevel(getLevel(), bounds);

		super.onBoundsChange(bounds);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (drawable != null) {
			drawable.draw(canvas);
		}
	}
		
	@Override
	public int getIntrinsicWidth() {
		// Intrinsic size is the current bounds, so it is 0 until bounds are set.
		return getBounds().width();
	}
	
	@Override
	public int getIntrinsicHeight() {
		return getBounds().height();
	}
	
	@Override
	public void setAlpha(int alpha) {
		drawable.setAlpha(alpha);
	}

	@Override
	public int getAlpha() {
		return drawable.getAlpha();
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		drawable.setColorFilter(cf);
	}
	
	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}
	
	private void layoutForLevel(int level, Rect bounds) {
		int xOffset=0, yOffset=0;
		
		if (drawable != null) {
			// The level is clamped to 0..10000 before it is scaled to a fraction.
			if (level<0) {
				level = 0;
			}
			else if (level>10000) {
				level = 10000;
			}
			
			double percentage = (double)level/10000;
		
			switch (orientation) {
				case 0:
					// With a range of 150 px and level 5000, yOffset = ceil(75.0) = 75. Rounding
					// up gives ceil(49.995) = 50 at level 3333. Any other orientation gives no
					// offset.
					yOffset = (int) Math.ceil((bottomEnd-topStart) * percentage);
					
					break;
					
				case 1:
					xOffset = (int)Math.ceil((rightEnd-leftStart) * percentage);
					
					break;
			}
			
			// The wrapped drawable keeps its intrinsic size. Only its position follows the level.
			drawable.setBounds(bounds.left + xOffset,
							   bounds.top + yOffset,
							   bounds.left + xOffset + drawable.getIntrinsicWidth(),
							   bounds.top + yOffset + drawable.getIntrinsicHeight());
		}
	}
	
	/**
	 * The range is the travel left after the drawable's own size. For example, a top of 0, a
	 * bottom of 200 and an intrinsic height of 50 give a range from 0 to 150.
	 */
	private void captureRange(int gravity) {
		if (drawable != null) {
			Rect bounds = getBounds();
			
			switch (gravity) {
				case 0:
					topStart = bounds.top;
					bottomEnd = bounds.bottom-drawable.getIntrinsicHeight();
					
					break;
		    
				case 1:
					leftStart = bounds.left;
					rightEnd = bounds.right-drawable.getIntrinsicWidth();
					
					break;
			}
		}
	}
}
