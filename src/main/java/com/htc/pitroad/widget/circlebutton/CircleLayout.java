/*
 * Clips a RelativeLayout and all of its children to the largest circle that fits centred in the
 * view. onSizeChanged rebuilds the circular clip path for each new size, and draw applies that
 * path as a clip around the normal drawing.
 */
package com.htc.pitroad.widget.circlebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CircleLayout extends RelativeLayout {
    Path clipPath;
    float cornerRadius = 20;

    public CircleLayout(Context context) {
        super(context);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float x = w / 2f;
        float y = h / 2f;
        RectF rectF = new RectF(0, 0, w, h);
        clipPath = new Path();
        // The radius is half the shorter side, so a 200x100 view gets a circle of radius 50
        // centred at (100, 50), and the rest of the width is cut away.
        clipPath.addCircle(x, y, Math.min(x, y), Path.Direction.CW);
        clipPath.close();
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving before clipping and restoring afterwards keeps the circular clip from affecting
        // anything the canvas draws after this view.
        canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }

}
