// Stand-in for the maker's device facts (com.htc.device.DeviceInfo), which are not served. It
// answers as a stock device of another maker, whose window parameters have no custom flags.
package com.htc.device;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static boolean isHtcDevice() {
        return false;
    }

    public static boolean supportsCustomFlags() {
        return false;
    }
}
