/*
 * Reads this app's own version from PackageManager and returns a two-element array with the
 * version name at index 0 and the version code as a decimal string at index 1, or null when the
 * package lookup fails.
 */
package com.htc.pitroad.appminer.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.htc.pitroad.util.LogUtil;

public class AppVersionUtil {

    public static String[] getAppVersion(Context context) {
        String[] info = new String[2];
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info[1] = String.valueOf(pinfo.versionCode);
            info[0] = pinfo.versionName;
            LogUtil.logDebug("AppVersionUtil", "Pitroad Version: " + info[0] + ", Version Code: " + info[1]);
            return info;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logDebug("AppVersionUtil", "NameNotFoundException, package:" + context.getPackageName());
            return null;
        }
    }
}
