/*
 * Draws a wrapped drawable flipped within its bounds: left to right when mirrored is true, and top
 * to bottom otherwise. onBoundsChange offsets the inner bounds so that the translate and negative
 * scale in draw bring the image back onto the outer bounds.
 */
package com.htc.lib1.cc.bubble;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * {@hide}
 */
public class MirroredDrawable extends Drawable {
	private Drawable drawable;
	private boolean mirrored;

	public MirroredDrawable(Drawable drawable, boolean flipHorizontal) {
		this.drawable = drawable;
		mirrored = flipHorizontal;
	}

	@Override
	public void draw(Canvas canvas) {
		if (drawable != null) {
			// Translating by the full width or height before scaling by -1 maps the far edge onto
			// the near one.
			int x = 0, y = 0;
			float sx = 1.0f, sy=1.0f;
			
			if (mirrored) {
				x = getBounds().width();
				sx = -1.0f;
				
			}
			else {
				y = getBounds().height();
				sy = -1.0f;
			}
			
			canvas.save();
			canvas.translate(x, y);
			canvas.scale(sx, sy);
			drawable.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		int left = 0;
		int top = 0;
		
		// For outer bounds (10,20,110,70) with mirrored set, the inner bounds become
		// (-10,20,90,70); draw then maps x to 100 - x, which gives 110 down to 10.
		if (mirrored) {
			left = -bounds.left;
			top = bounds.top;
		}
		else {
			left = bounds.left;
			top = -bounds.top;
		}
		
		drawable.setBounds(left, top, bounds.width()+left, bounds.height()+top);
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
	public int getIntrinsicWidth() {
		return drawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return drawable.getIntrinsicHeight();
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}
}
