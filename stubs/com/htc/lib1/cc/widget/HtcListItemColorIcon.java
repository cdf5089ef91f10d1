// Stand-in for HTC common controls' HtcListItemColorIcon: the icon component of a list row, a
// frame whose child 0 is the icon's ImageView, one icon size square.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class HtcListItemColorIcon extends FrameLayout {

    private static final int ICON_SIZE_DP = 48;

    private final ImageView icon;

    public HtcListItemColorIcon(Context context) {
        this(context, null);
    }

    public HtcListItemColorIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtcListItemColorIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int size = (int) (ICON_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(icon, 0, new LayoutParams(size, size, Gravity.CENTER));
    }

    public void setColorIconImageDrawable(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        icon.setScaleType(scaleType);
    }
}
