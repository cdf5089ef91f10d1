package com.htc.pitroad.autostart.util;

import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.autostart.object.AppAutoStartInfo;

public class AutoStartInfoConverter {
    /**
     * Returns null for null input. Type and enabled state both come from the autoStartGuard value:
     * autoStartGuard 2 gives type 2, enabled; autoStartGuard 13 gives type 2, not enabled.
     */
    public static AppAutoStartInfo toAppAutoStartInfo(AppInfoPackage appInfo) {
        if (appInfo == null) {
            return null;
        }

        AppAutoStartInfo appAutoStartInfo = new AppAutoStartInfo();
        appAutoStartInfo.setPackageName(appInfo.getPackageName());
        appAutoStartInfo.setAppType(decodeType(appInfo.getAutoStartGuard()));
        appAutoStartInfo.setEnabled(isValidCode(appInfo.getAutoStartGuard()));
        appAutoStartInfo.setLabel(appInfo.getAppCategory());
        appAutoStartInfo.setLastStartTime(appInfo.getLastUsed()==null ? 0 : appInfo.getLastUsed());
        appAutoStartInfo.setLastStopTime(appInfo.getInstalledDate()==null?0:appInfo.getInstalledDate());
        appAutoStartInfo.setAutoStart(appInfo.isAutoStopNotification());

        return appAutoStartInfo;
    }



    /**
     * A value is valid when it is nonzero, not -1 and below 10. Every value made by
     * encodeType(false, ...) for a type of 0 or more is 11 or higher, so it fails.
     */
    public static boolean isValidCode(int appInfo_alarm) {
        return (appInfo_alarm != 0 &&
                appInfo_alarm != -1 &&
                appInfo_alarm < 10);
    }


    public static int decodeType(int appCategory) {
        // Types not overridden by the user are stored with an offset of 11
        if (appCategory >= 10) {
            // For example, encodeType(false, 2) = 13 decodes back to 2, and a stored 10 decodes to
            // -1.
            appCategory -= 11;
        }
        return appCategory;
    }

    public static int encodeType(boolean userOverride, int type) {
        if (!userOverride) {
            type += 11;
        }
        return type;
    }
}
