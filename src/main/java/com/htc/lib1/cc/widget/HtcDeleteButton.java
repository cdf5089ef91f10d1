/*
 * Draws a delete-style compound button as a background with a delete icon on top, tinting the icon
 * by its highlighted and checked state. All three constructors end in initialize, which sets the
 * inherited delete-background, icon and checked-drawable flags before loadAttributes reads the
 * styled attributes. setDrawables resets both icon tints whenever the drawables are replaced, and
 * the draw methods then apply colour filters over that state on each frame.
 */
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.htc.lib1.cc.R;

public class HtcDeleteButton extends HtcCompoundButton {

    public HtcDeleteButton(Context context) {
        this(context, null);
    }

    public HtcDeleteButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.htcDeleteButtonStyle);
    }

    public HtcDeleteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        isDeleteButton = true;
        useDeleteBackground = true;
        useIconDrawable = true;
        useCheckedDrawable = true;
        loadAttributes(context, attrs, defStyle);
    }

    @Override
    protected int getDefStyleRes() {
        int styleRes = this.customStyleRes;
        return R.style.HtcCompoundButton_HtcDeleteButton;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        drawBackground(canvas);
        drawDeleteIcon(canvas);
    }

    @Override
    protected void drawDeleteIcon(Canvas canvas) {
        // a pending skip is consumed instead of drawing
        if ((deleteDrawable == null) || skipNextDraw) {
            skipNextDraw = false;
            return;
        }
        // When checked and not highlighted, any tint is dropped. When highlighted, the icon is
        // forced to full opacity and tinted with highlightColor using SRC_ATOP, which recolours
        // only the icon's own opaque pixels. In any other case the filter left by earlier draws or
        // by setDrawables stays in place.
        if ((isChecked()) && !highlighted) {
            deleteDrawable.clearColorFilter();
        } else if (highlighted) {
            deleteDrawable.setAlpha(255);
            deleteDrawable.setColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        }
        deleteDrawable.draw(canvas);
    }

    @Override
    protected void drawCheckedIcon(Canvas canvas) {
        // Unlike drawDeleteIcon, this check leaves skipNextDraw set. The checked icon is also
        // hidden while the button is highlighted.
        if ((checkedDrawable == null) || !isChecked() || highlighted || skipNextDraw) {
            return;
        }
        checkedDrawable.setAlpha(255);
        checkedDrawable.draw(canvas);
    }

    @Override
    public void setDrawables(Drawable barAction, Drawable segment, Drawable lightSegment,
            Drawable separate, Drawable delBackground) {
        super.setDrawables(barAction, segment, lightSegment, separate, delBackground);
        // After replacement the delete icon starts untinted and the checked icon is tinted with
        // checkedColor.
        if (deleteDrawable != null) {
            deleteDrawable.clearColorFilter();
        }
        if (checkedDrawable != null) {
            checkedDrawable.setColorFilter(checkedColor, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
