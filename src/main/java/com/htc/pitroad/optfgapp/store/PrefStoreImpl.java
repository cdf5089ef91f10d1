/*
 * Keeps per-package flags in three private SharedPreferences files, keyed by package name: one for
 * apps optimized but not yet launched, one for the user's last switch setting, and one for
 * auto-disabled apps. Every method skips its work when the context is null or the package name is
 * null or empty, and the queries then return false. Writes use apply, which updates the in-memory
 * copy at once, so a read right after a write in the same process sees the new value.
 */
package com.htc.pitroad.optfgapp.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

class PrefStoreImpl implements PrefStore {
    private final String TAG = OfaUtils.buildTag("SaveAppSharedPref");
    private LogUtil logger;

    @Override
    public void setOptimized(Context context, boolean enabled, String packageName) {
        if (context != null && packageName != null && !packageName.isEmpty()) {
            SharedPreferences pref = context.getSharedPreferences("OFA_OPT_NOT_LAUNCHED_APPS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            if(enabled){
                editor.putBoolean(packageName, true);
            } else {
                // Turning optimization off drops the key, so a later first-launch query returns
                // false.
                editor.remove(packageName);
            }
            editor.apply();
            logger.logDebug(TAG, "[appOptimized] packageName = " + packageName + ", enabled = " + enabled);
        }
    }

    @Override
    public boolean isFirstLaunchedAfterOptimized(Context context, String packageName) {
        boolean result = false;
        if(context != null && packageName != null && !packageName.isEmpty()) {
            SharedPreferences pref = context.getSharedPreferences("OFA_OPT_NOT_LAUNCHED_APPS", Context.MODE_PRIVATE);
            result = pref.getBoolean(packageName, false);
            // After setOptimized(ctx, true, pkg), the first query returns true and any second one
            // returns false, until setOptimized(true) runs again.
            if(result) {
                // Remove the record once it has been read
                SharedPreferences.Editor editor = pref.edit();
                editor.remove(packageName);
                editor.apply();
            }
            logger.logDebug(TAG, "[isAppFirstLaunchedAfterOptimized] packageName = " + packageName + ", result = " + result);
        }
        return result;
    }

    @Override
    public void setSwitchedByUser(Context context, String pkgName, boolean switchOn) {
        if (context != null && pkgName != null && !pkgName.isEmpty()) {
            SharedPreferences pref = context.getSharedPreferences("OFA_SWITCHED_APPS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Record app status
            int appStatus = 0;
            if (switchOn == true) {
                appStatus = 1;
            }
            editor.putInt(pkgName, appStatus);
            editor.apply();

            logger.logDebug(TAG, "[appSwitchedByUser] pkgName = " + pkgName + ", switchOn = " + switchOn +
                    ", appStatus = " + appStatus);
        }
    }

    @Override
    public boolean isOnceSwitchedByUser(Context context, String pkgName) {
        boolean result = false;
        if (context != null && pkgName != null && !pkgName.isEmpty()) {
            SharedPreferences pref = context.getSharedPreferences("OFA_SWITCHED_APPS", Context.MODE_PRIVATE);
            // -1 marks a package that was never recorded; since setSwitchedByUser writes only 0 or
            // 1, any stored value, including 0 for switched off, makes the result true.
            int appStatus = pref.getInt(pkgName, -1);
            logger.logDebug(TAG, "[isAppOnceSwitchedByUser] pkgName = " + pkgName + ", Result = " + appStatus);
            if (appStatus != -1) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void markAutoDisabled(Context context, String packageName) {
        if (context != null && !TextUtils.isEmpty(packageName)) {
            SharedPreferences pref = context.getSharedPreferences("OFA_OPT_AUTO_DISABLED", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Only true is ever written here, and this class has no call that clears it.
            editor.putBoolean(packageName, true);
            editor.apply();
            logger.logDebug(TAG, "[appAutoDisableOptimized] packageName = " + packageName);
        }
    }
}
