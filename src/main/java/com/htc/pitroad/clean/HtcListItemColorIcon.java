/*
 * Wraps the first child ImageView of the base list icon and controls how its image is scaled. When
 * the image view is wider than this container, a matrix shrinks the drawable to fit the container
 * and centres it in the image view; otherwise FIT_CENTER is used. Rescaling runs on each new
 * drawable and on each layout change, and each pass records the image view's right and bottom
 * edges for badge placement.
 */
package com.htc.pitroad.clean;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HtcListItemColorIcon extends com.htc.lib1.cc.widget.HtcListItemColorIcon {
    /**
     * Both stay -1 until the image view has been laid out with a positive edge.
     */
    private int mBadgeRight = -1;
    private int mBadgeBottom = -1;
    private ImageView mColorIconView;

    public HtcListItemColorIcon(Context context) {
        super(context);
        bindIconView();
    }

    public HtcListItemColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindIconView();
    }

    public HtcListItemColorIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindIconView();
    }

    private void bindIconView() {
        // Relies on the base widget placing its icon ImageView at child index 0; any other child
        // type fails the cast.
        mColorIconView = (ImageView) getChildAt(0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if(changed) {
            updateIconScale();
        }
    }

    @Override
    public void setColorIconImageDrawable(Drawable drawable) {
        mColorIconView.setImageDrawable(drawable);
        updateIconScale();
    }


    /**
     * Left empty so outside callers cannot override the scale type chosen by updateIconScale.
     */
    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
    }


    private void updateIconScale(){
        Drawable drawable = mColorIconView.getDrawable();
        if(drawable != null && mColorIconView.getWidth() > getWidth()){
            // Example: a 48x48 container, a 64x64 image view and a 96x96 drawable give offsets of
            // -16 and a scale of 0.5. Scaling about (48,48) puts the drawable at 24..72, and the
            // shift moves it to 8..56, centred in the view.
            float offsetx = (mColorIconView.getWidth()-drawable.getIntrinsicWidth()) / 2f;
            float offsety = (mColorIconView.getHeight()-drawable.getIntrinsicHeight()) / 2f;

            float scale = Math.min(
                    (float)getWidth()/(float)drawable.getIntrinsicWidth(),
                    (float)getHeight()/(float)drawable.getIntrinsicHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale, drawable.getIntrinsicWidth() / 2f, drawable.getIntrinsicHeight() / 2f);
            // With postTranslate, points are scaled about the drawable centre first and then
            // shifted by the offset.
            matrix.postTranslate(offsetx, offsety);

            mColorIconView.setScaleType(ImageView.ScaleType.MATRIX);
            mColorIconView.setImageMatrix(matrix);

            updateBadgePosition();
        }else{
            mColorIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            updateBadgePosition();
        }
    }

    public ImageView getBadge(){
        return mColorIconView;
    }

    public int getmBadgeRight() {
        return mBadgeRight;
    }

    public int getmBadgeBottom() {
        return mBadgeBottom;
    }

    private void updateBadgePosition(){
        if(mColorIconView != null && mColorIconView.getRight()> 0){
            mBadgeRight = mColorIconView.getRight();
        }
        if(mColorIconView != null && mColorIconView.getBottom()> 0){
            mBadgeBottom = mColorIconView.getBottom();
        }
    }
}
