// Stand-in for the maker's device helper (com.htc.device.DeviceHelper), which is not served. It
// answers as a stock device of another maker.
package com.htc.device;

public final class DeviceHelper {

    private DeviceHelper() {
    }

    public static boolean isHtcDevice() {
        return false;
    }
}
