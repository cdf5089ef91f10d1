// Stand-in for the maker's device helper (com.htc.device.DeviceHelper), which is not served. It
// answers from the device's manufacturer.
package com.htc.device;

import android.os.Build;

public final class DeviceHelper {

    private DeviceHelper() {
    }

    public static boolean isHtcDevice() {
        return "HTC".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
