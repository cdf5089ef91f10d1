/*
 * RelativeLayout that limits its children's drawing to a rectangle made from its left, top, right
 * and bottom, with clipY added to the bottom. The parallax views set clipY from the rounded scroll
 * offset on each update.
 */
package com.htc.pitroad.widget.parallaxlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomRelativeWrapper extends RelativeLayout {

    private int clipY;

    public CustomRelativeWrapper(Context context) {
        super(context);
    }
    
    public CustomRelativeWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CustomRelativeWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A negative clipY shrinks the drawn area from the bottom and a positive one extends it.
        canvas.clipRect(new Rect(getLeft(), getTop(), getRight(), getBottom()+clipY));
        super.dispatchDraw(canvas);
    }
    
    public void setClipY(int clipY) {
        // The invalidate forces a redraw so the new clip takes effect on the next frame.
        this.clipY = clipY;
        invalidate();
    }

}
