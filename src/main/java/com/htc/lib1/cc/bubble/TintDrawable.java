/*
 * Wraps a drawable and tints it from a ColorStateList only while the state includes pressed or
 * focused, and clears its color filter otherwise. Bounds pass straight through to the wrapped
 * drawable. isStateful reports true so that state changes reach onStateChange. The nested Triplet
 * holds three ints that never change after construction.
 */
package com.htc.lib1.cc.bubble;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

/**
 * {@hide}
 */
public class TintDrawable extends Drawable {    
	/**
	 * Single-state patterns; stateSetMatches is true when the current state set contains that
	 * state.
	 */
	private static final int[] pressedState = new int[] {android.R.attr.state_pressed};
    private static final int[] focusedState = new int[] {android.R.attr.state_focused};
    	
    ColorStateList tint;
	Drawable drawable;
	
	public static Drawable wrapWithTint(Drawable d, ColorStateList tint) {
		return new TintDrawable(d, tint);
	}

	private TintDrawable(Drawable d, ColorStateList tint) {
		this.tint = tint;
		drawable = d;
	}
	
	@Override
	protected boolean onStateChange(int[] stateSet) {
		if (tint != null) {
			// The fallback color is used when no state spec in the list matches this state set.
			int color = tint.getColorForState(stateSet, 0xffff0000);
			
			if (drawable != null) {
				/*
				 * Set the tint color filter on the wrapped drawable while pressed
				 * or focused, otherwise clear its current filter.
				 */
				if (StateSet.stateSetMatches(pressedState, stateSet) ||
					StateSet.stateSetMatches(focusedState, stateSet)) {
					// SRC_IN keeps the drawable's own alpha but replaces its color with the tint.
					drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
				else {
					drawable.setColorFilter(null); 
				}

				invalidateSelf();
			}
		}

		return super.onStateChange(stateSet);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (drawable != null) {
			drawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		if (drawable != null) {
			drawable.setBounds(bounds);
		}
	}
	
	@Override
	public boolean isStateful() {
		return true;
	}
	
	public static class Triplet {
		private int first;
		private int second;
		private int third;

		public Triplet(int i, int j, int k) {
			first = i;
			second = j;
			third = k;
		}

		public int getFirst() {
			return first;
		}

		public int getSecond() {
			return second;
		}

		public int getThird() {
			return third;
		}
	}	
}
