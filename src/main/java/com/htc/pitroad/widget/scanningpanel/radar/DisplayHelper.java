package com.htc.pitroad.widget.scanningpanel.radar;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

/**
 * Size and colour look-ups for the radar views.
 */
public class DisplayHelper {

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 gives 5 px.
     */
    public static int dpToPx(Resources resources, float dp) {
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
