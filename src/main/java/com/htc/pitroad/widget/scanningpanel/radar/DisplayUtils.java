package com.htc.pitroad.widget.scanningpanel.radar;

import android.content.res.Resources;

/**
 * Size conversion for the scan dots view; rounds the same way as DisplayHelper.
 */
public class DisplayUtils {

    public static int dpToPx(Resources resources, float dp) {
        return DisplayHelper.dpToPx(resources, dp);
    }
}
