// Stand-in for HTC common controls' HtcOverlapLayout: a frame that, while it insets the status
// bar, keeps its content below the status bar.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class HtcOverlapLayout extends FrameLayout {

    private boolean insetStatusBar = true;
    private final int basePaddingTop;

    public HtcOverlapLayout(Context context) {
        super(context);
        basePaddingTop = getPaddingTop();
        applyInset();
    }

    public void setInsetStatusBar(boolean inset) {
        if (insetStatusBar != inset) {
            insetStatusBar = inset;
            applyInset();
        }
    }

    private void applyInset() {
        int statusBar = 0;
        if (insetStatusBar) {
            int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                statusBar = getResources().getDimensionPixelSize(resId);
            }
        }
        setPadding(getPaddingLeft(), basePaddingTop + statusBar, getPaddingRight(), getPaddingBottom());
    }
}
