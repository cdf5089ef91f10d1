/*
 * Sets the overlay app op for one package through hidden AppOpsManager methods reached by
 * reflection. setSawPermissionMode checks its inputs and asks getAppOpCode to turn the op name
 * into a numeric code. It then invokes setMode with the package uid and either MODE_ALLOWED or
 * MODE_ERRORED. Integer.MIN_VALUE is the shared marker for a code that could not be found, and
 * each failure is logged rather than thrown.
 */
package com.htc.pitroad.applock.util;

import android.app.AppOpsManager;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Pitroad AppOps helper.
 */
public class AppOpsHelper {

    /**
     * Set SAW permission mode to allowed or errored depending on the permission flag.
     *
     * @param application
     * @param appOps
     * @param packageName
     * @param enable
     */
    public static void setSawPermissionMode(ApplicationInfo application, AppOpsManager appOps,
                                            String packageName, boolean enable) {
        do {
            // Below API 23 the method returns silently. Each null argument after this logs an
            // error and returns.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                break;
            }

            if (application == null) {
                AppLockLog.logError("change SAW permission, invalid app info");
                break;
            }

            if (appOps == null) {
                AppLockLog.logError("change SAW permission, invalid app ops manager");
                break;
            }
            if (packageName == null) {
                AppLockLog.logError("change SAW permission, invalid package");
                break;
            }

            try {
                // Get SAW op code
                final int opCode = getAppOpCode("android:system_alert_window");
                // MIN_VALUE means the name lookup failed, so setMode is skipped.
                if (opCode != Integer.MIN_VALUE) {
                    final Class<?>[] params = {int.class, int.class, String.class, int.class};
                    final Object[] values = {
                            opCode, application.uid, packageName,
                            enable ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED
                    };
                    // Looks up setMode(int, int, String, int) on the runtime class of appOps. The
                    // boxed Integer values are unboxed to the int parameters by reflection.
                    appOps.getClass().getDeclaredMethod("setMode", params).invoke(appOps, values);
                }
            } catch (Exception ex) {
                AppLockLog.logException(ex.getMessage(), ex);
            }

        } while (false);

    }

    /**
     * Get AppOp code by string operation name.
     * This method calls AppOpsManager#strOpToOp(String) by reflection.
     *
     * @param sOp  operation name
     * @return AppOp code
     */
    private static int getAppOpCode(String sOp) {
        int code = Integer.MIN_VALUE;
        do {
            if (sOp == null) {
                AppLockLog.logError("to op, invalid op");
                break;
            }

            final Class<?>[] params = {String.class};
            final Object[] values = {sOp};
            try {
                Method m = AppOpsManager.class.getDeclaredMethod("strOpToOp", params);
                // strOpToOp is hidden and static, so it is made accessible and invoked with a null
                // receiver.
                m.setAccessible(true);
                Object ret = m.invoke(null, values);
                if (ret != null) {
                    Integer res = (Integer) ret;
                    code = res.intValue();
                }
            } catch (Exception ex) {
                AppLockLog.logException(ex.getMessage(), ex);
            }

        } while (false);

        return code;
    }

}
