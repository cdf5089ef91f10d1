/*
 * Gets the device serial from EnhancerServiceManager on API 26 and higher and from Build.SERIAL
 * below that, and treats a null, empty or "unknown" serial as invalid.
 */
package com.htc.pitroad.appminer.database;

import android.os.Build;
import android.text.TextUtils;

import com.htc.pitroad.appminer.appevent.EnhancerServiceManager;

public class DeviceSerialUtil {
    public static boolean isValidSerial(String sn) {
        return !TextUtils.isEmpty(sn) && !"unknown".equals(sn);
    }

    public static String getDeviceSerial() {
        if (Build.VERSION.SDK_INT >= 26) {
            return EnhancerServiceManager.getInstance().getDeviceSn();
        }
        return Build.SERIAL;
    }
}
