// Replacement for the Sharp SVG library's drawable (com.pixplicity.sharp.SharpDrawable), which no
// registry serves. It draws the shapes Sharp read from an SVG, with the SVG's viewBox scaled to the
// drawable's bounds.
package com.pixplicity.sharp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharpDrawable extends Drawable {

    /**
     * One filled shape in SVG user units.
     */
    static final class Shape {
        final RectF box;
        final float cornerRadius;
        final boolean oval;
        final int color;

        private Shape(RectF box, float cornerRadius, boolean oval, int color) {
            this.box = box;
            this.cornerRadius = cornerRadius;
            this.oval = oval;
            this.color = color;
        }

        static Shape rect(RectF box, float cornerRadius, int color) {
            return new Shape(box, cornerRadius, false, color);
        }

        static Shape oval(RectF box, int color) {
            return new Shape(box, 0f, true, color);
        }
    }

    static final class Builder {
        float width = -1f;
        float height = -1f;
        RectF viewBox;
        final List<Shape> shapes = new ArrayList<Shape>();

        SharpDrawable build() {
            RectF box = viewBox;
            if (box == null) {
                box = new RectF(0f, 0f, width > 0 ? width : 1f, height > 0 ? height : 1f);
            }
            int w = Math.round(width > 0 ? width : box.width());
            int h = Math.round(height > 0 ? height : box.height());
            return new SharpDrawable(box, w, h, shapes);
        }
    }

    private final RectF viewBox;
    private final int intrinsicWidth;
    private final int intrinsicHeight;
    private final List<Shape> shapes;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF scratch = new RectF();
    private int alpha = 255;

    private SharpDrawable(RectF viewBox, int intrinsicWidth, int intrinsicHeight, List<Shape> shapes) {
        this.viewBox = viewBox;
        this.intrinsicWidth = intrinsicWidth;
        this.intrinsicHeight = intrinsicHeight;
        this.shapes = Collections.unmodifiableList(new ArrayList<Shape>(shapes));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        if (viewBox.width() <= 0 || viewBox.height() <= 0) {
            return;
        }
        android.graphics.Rect bounds = getBounds();
        float sx = bounds.width() / viewBox.width();
        float sy = bounds.height() / viewBox.height();
        for (Shape shape : shapes) {
            scratch.set(bounds.left + (shape.box.left - viewBox.left) * sx,
                    bounds.top + (shape.box.top - viewBox.top) * sy,
                    bounds.left + (shape.box.right - viewBox.left) * sx,
                    bounds.top + (shape.box.bottom - viewBox.top) * sy);
            paint.setColor(shape.color);
            paint.setAlpha(paint.getAlpha() * alpha / 255);
            if (shape.oval) {
                canvas.drawOval(scratch, paint);
            } else if (shape.cornerRadius > 0) {
                canvas.drawRoundRect(scratch, shape.cornerRadius * sx, shape.cornerRadius * sy, paint);
            } else {
                canvas.drawRect(scratch, paint);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
