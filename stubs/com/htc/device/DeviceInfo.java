// Stand-in for the maker's device facts (com.htc.device.DeviceInfo), which are not served. It
// answers from the device's manufacturer; window parameters have no custom flags.
package com.htc.device;

import android.os.Build;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static boolean isHtcDevice() {
        return "HTC".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean supportsCustomFlags() {
        return false;
    }
}
