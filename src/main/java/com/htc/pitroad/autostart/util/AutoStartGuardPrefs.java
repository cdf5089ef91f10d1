/*
 * Stores the guard list's category version, support type and upgrade stage as ints in one private
 * SharedPreferences file. Reads are synchronous, but every write goes through a new thread, so a
 * value read straight after a write may still be the old one. With nothing stored, the version
 * reads -1 and the type and stage read 0.
 */
package com.htc.pitroad.autostart.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AutoStartGuardPrefs {
    //The default value is set to -1 to do the first upgrade
    public static void setVersion(final Context appContext, final int ver) {
        saveInt(appContext, "AUTOSTART_GUARD_APP_CATEGORY_VERSION", ver);
    }

    public static int getVersion(final Context appContext) {
        return loadInt(appContext, "AUTOSTART_GUARD_APP_CATEGORY_VERSION", -1);
    }

    public static void setType(final Context appContext, final int type) {
        saveInt(appContext, "AUTOSTART_GUARD_APP_CATEGORY_TYPE", type);
    }

    public static int getType(final Context appContext) {
        return loadInt(appContext, "AUTOSTART_GUARD_APP_CATEGORY_TYPE",0);
    }

    public static void setUpgradeStage(final Context appContext,final int stage) {
        saveInt(appContext, "AUTOSTART_GUARD_UPGRADE_STAGE", stage);
    }

    public static int getUpgradeStage(final Context appContext) {
        return loadInt(appContext,"AUTOSTART_GUARD_UPGRADE_STAGE",0);
    }

    private static void saveInt(final Context appContext, final String key, final int value) {
        // commit() runs on the spawned thread, which keeps disk I/O off the caller's thread; two
        // quick writes to one key finish in no set order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = appContext.getSharedPreferences(
                        "com.htc.pitroad.autostart_guard" , Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(key, value);
                editor.commit();
            }
        }).start();
    }

    private static int loadInt(final Context appContext, final String key, final int notFoundValue) {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "com.htc.pitroad.autostart_guard", Context.MODE_PRIVATE);
        return prefs.getInt(key, notFoundValue);
    }
}
