/*
 * Records whether the auto-start feature has been launched, as one boolean in a SharedPreferences
 * file opened in multi-process mode. isLaunched reports false both when the key is unset and when
 * false is stored, and hasLaunchedRecord tells these cases apart by checking for the key.
 */
package com.htc.pitroad.autostart.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AutoStartLaunchPrefs {

    public static void setLaunched(final Context appContext, final boolean isLaunched) {
        saveBoolean(appContext, "autostart_launched", isLaunched);
    }

    public static boolean isLaunched(final Context appContext) {
        return loadBoolean(appContext, "autostart_launched", false);
    }

    public static boolean hasLaunchedRecord(final Context appContext) {
        return containsKey(appContext, "autostart_launched");
    }

    private static void saveBoolean(final Context appContext, final String key, final boolean value) {
        // Each write spawns a thread that commits, so a read right after setLaunched may still see
        // the old value or no record.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = appContext.getSharedPreferences(
                        "com.htc.pitroad.autostart", Context.MODE_MULTI_PROCESS);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(key, value);
                editor.commit();
            }
        }).start();
    }

    private static boolean loadBoolean(final Context appContext, final String key, final boolean notFoundValue) {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "com.htc.pitroad.autostart", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean(key, notFoundValue);
    }

    private static boolean containsKey(final Context appContext, final String key) {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "com.htc.pitroad.autostart", Context.MODE_MULTI_PROCESS);
        return prefs.contains(key);
    }
}
