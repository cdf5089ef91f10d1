// Stand-in for HTC common controls' BubbleDrawable: a rounded bubble with an arrow on the side
// its gravity names (TOP, BOTTOM, LEFT or RIGHT), at an offset along that side. Its colour is the
// android:color of the element it is inflated from.
package com.htc.lib1.cc.bubble;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import org.xmlpull.v1.XmlPullParser;

public class BubbleDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Rect padding = new Rect();
    private final float radius;
    private final int arrowHeight;
    private int arrowWidth;
    private int arrowOffset = -1;
    private int gravity = Gravity.TOP;

    public BubbleDrawable(Resources r) {
        float density = r.getDisplayMetrics().density;
        radius = 4 * density;
        arrowHeight = (int) (8 * density);
        arrowWidth = (int) (16 * density);
        paint.setColor(Color.DKGRAY);
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) {
        TypedArray a = r.obtainAttributes(attrs, new int[] { android.R.attr.color });
        paint.setColor(a.getColor(0, paint.getColor()));
        a.recycle();
    }

    /** Sets the arrow's side before the drawable is shown. */
    public void initGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        if (this.gravity != gravity) {
            this.gravity = gravity;
            invalidateSelf();
        }
    }

    /** Sets the padding of the content inside the bubble, beside the arrow's room. */
    public void applyPadding(Rect contentPadding) {
        padding.set(contentPadding);
        invalidateSelf();
    }

    /** Sets where the arrow's middle sits along its side; -1 centres it. */
    public void setArrowOffset(int offset) {
        arrowOffset = offset;
        invalidateSelf();
    }

    public void setArrowWidth(int width) {
        arrowWidth = width;
        invalidateSelf();
    }

    private int side() {
        return gravity & (Gravity.VERTICAL_GRAVITY_MASK | Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Override
    public boolean getPadding(Rect out) {
        out.set(padding);
        switch (side()) {
            case Gravity.BOTTOM:
                out.bottom += arrowHeight;
                break;
            case Gravity.LEFT:
                out.left += arrowHeight;
                break;
            case Gravity.RIGHT:
                out.right += arrowHeight;
                break;
            default:
                out.top += arrowHeight;
                break;
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        RectF body = new RectF(b);
        path.reset();
        int side = side();
        boolean horizontalSide = side == Gravity.LEFT || side == Gravity.RIGHT;
        float length = horizontalSide ? b.height() : b.width();
        float middle = arrowOffset < 0 ? length / 2f : arrowOffset;
        float half = arrowWidth / 2f;
        middle = Math.max(radius + half, Math.min(middle, length - radius - half));
        switch (side) {
            case Gravity.BOTTOM:
                body.bottom -= arrowHeight;
                path.moveTo(b.left + middle - half, body.bottom);
                path.lineTo(b.left + middle, b.bottom);
                path.lineTo(b.left + middle + half, body.bottom);
                break;
            case Gravity.LEFT:
                body.left += arrowHeight;
                path.moveTo(body.left, b.top + middle - half);
                path.lineTo(b.left, b.top + middle);
                path.lineTo(body.left, b.top + middle + half);
                break;
            case Gravity.RIGHT:
                body.right -= arrowHeight;
                path.moveTo(body.right, b.top + middle - half);
                path.lineTo(b.right, b.top + middle);
                path.lineTo(body.right, b.top + middle + half);
                break;
            default:
                body.top += arrowHeight;
                path.moveTo(b.left + middle - half, body.top);
                path.lineTo(b.left + middle, b.top);
                path.lineTo(b.left + middle + half, body.top);
                break;
        }
        path.close();
        path.addRoundRect(body, radius, radius, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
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
