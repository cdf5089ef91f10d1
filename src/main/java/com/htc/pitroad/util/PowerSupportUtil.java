/*
 * Works out and caches a power-control support level, where 1 is full control, 2 is partial
 * control and 0 is none. The first call asks EnhancerServiceManager for support, support type,
 * version and HSP permission. Later calls return the cached value.
 */
package com.htc.pitroad.util;

import android.content.Context;

public class PowerSupportUtil {
    /**
     * Null until the first getSupportType call, and never reset afterwards.
     */
    private static volatile Integer supportType = null;
    public static int getSupportType(Context context) {
        if (supportType == null) {
            checkSupport(context);
        }

        // Each branch of checkSupport assigns supportType, so the unboxing here finds a value once
        // checkSupport returns.
        return supportType;
    }

    private static void checkSupport(Context context) {
        LogUtil.logDebug("PowerSupportUtil", "[checkSupport] start +++");
        boolean isEnhancerSupported = com.htc.pitroad.appminer.appevent.EnhancerServiceManager.getInstance().isEnhancerSupport(context);

        if (isEnhancerSupported) {
            LogUtil.logDebug("PowerSupportUtil", "[checkSupport] enhancer is supported!");
            int enhancerSupportType = com.htc.pitroad.appminer.appevent.EnhancerServiceManager.getInstance().getSupportType();
            LogUtil.logDebug("PowerSupportUtil", "[checkSupport] enhancer support type: " + enhancerSupportType);

            // For support type 2 the version picks the level: 15 or above gives 1, 12 to 14 gives
            // 2, and for example 11 gives 0.
            if (enhancerSupportType == 2) {
                int pesVer = com.htc.pitroad.appminer.appevent.EnhancerServiceManager.getInstance().getEnhancerVersion();
                LogUtil.logDebug("PowerSupportUtil", "[checkSupport] pes version: " + pesVer);

                if (pesVer >= 15) { // support full control
                    supportType = 1;
                } else if (pesVer >= 12) { // support part control
                    supportType = 2;
                } else {
                    supportType = 0;
                }
            } else if (enhancerSupportType == 1) { // Hsp support
                // Support type 1 gives partial control only when the permission check passes, and
                // otherwise none.
                if (com.htc.pitroad.appminer.appevent.EnhancerServiceManager.getInstance().checkHspPermissionGranted(context)) {
                    LogUtil.logDebug("PowerSupportUtil", "[checkSupport] hsp permission granted");
                    supportType = 2;
                } else {
                    supportType = 0;
                }
            } else {
                supportType = 0;
            }

        } else {
            supportType = 0;
        }

        LogUtil.logDebug("PowerSupportUtil", "[checkSupport] end +++");
    }
}
