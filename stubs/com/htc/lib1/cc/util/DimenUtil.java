// Stand-in for HTC common controls' DimenUtil: the margin between content and the screen edge.
package com.htc.lib1.cc.util;

import android.content.Context;

import com.htc.lib1.cc.R;

public class DimenUtil {

    private DimenUtil() {
    }

    /** The large margin on a full screen; the medium one inside a pane. */
    public static int getEdgeMargin(Context context, boolean isPane) {
        return context.getResources().getDimensionPixelSize(isPane ? R.dimen.margin_m : R.dimen.margin_l);
    }
}
