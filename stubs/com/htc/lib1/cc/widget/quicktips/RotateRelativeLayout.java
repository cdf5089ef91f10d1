// Stand-in for HTC common controls' RotateRelativeLayout (quick tips): a RelativeLayout that
// turns its content by quarter turns, direction 0 to 3, swapping width and height for the odd
// directions.
package com.htc.lib1.cc.widget.quicktips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RotateRelativeLayout extends RelativeLayout {

    private int direction = 0;
    private boolean rotateContent = true;

    public RotateRelativeLayout(Context context) {
        super(context);
    }

    public RotateRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Turns the content by direction quarter turns (0 to 3). With rotate false the direction is
     * kept but the content stays upright.
     */
    public void setDirection(byte direction, boolean rotate) {
        this.direction = ((direction % 4) + 4) % 4;
        rotateContent = rotate;
        float degrees = rotateContent ? this.direction * 90f : 0f;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setRotation(degrees);
        }
        requestLayout();
    }

    private boolean isSideways() {
        return rotateContent && (direction % 2) == 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isSideways()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The content is measured on the turned axes and the frame takes its turned size.
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, heightMeasureSpec, widthMeasureSpec);
            width = Math.max(width, child.getMeasuredHeight());
            height = Math.max(height, child.getMeasuredWidth());
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isSideways()) {
            super.onLayout(changed, l, t, r, b);
            return;
        }
        // Each child is centred; its turn about its centre brings it onto the frame.
        int cx = (r - l) / 2;
        int cy = (b - t) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
        }
    }
}
