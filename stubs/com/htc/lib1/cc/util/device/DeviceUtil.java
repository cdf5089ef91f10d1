// Stand-in for HTC common controls' DeviceUtil: whether the screen is a phone-sized one.
package com.htc.lib1.cc.util.device;

import android.content.Context;

public class DeviceUtil {

    private DeviceUtil() {
    }

    /** True on screens narrower than 600dp at their smallest width. */
    public static boolean isCompactMode(Context context) {
        return context != null
                && context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
