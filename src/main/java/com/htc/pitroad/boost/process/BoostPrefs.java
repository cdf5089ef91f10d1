/*
 * Reads and writes boost settings in one preference file opened in multi-process mode: the
 * quick-tips flag, the white list and the list of temporarily killed apps. Unlike AISBPreferences,
 * every write calls apply on the caller's thread. apply updates the in-memory values at once and
 * writes to disk in the background. Both string lists default to an empty string when unset, and
 * AlertDialogHelper stores the white list as labels that each end in '#'.
 */
package com.htc.pitroad.boost.process;

import android.content.Context;
import android.content.SharedPreferences;

public class BoostPrefs {

    public static void setShowQuickTips(Context context, final boolean showTips) {
        putBoolean(context, "show_quick_tips", showTips);
    }

    public static boolean isShowQuickTips(Context context) {
        // Defaults to true, so tips are shown until false is stored.
        return getBoolean(context, "show_quick_tips", true);
    }

    public static void setWhiteList(Context context, String whiteList) {
        putString(context, "boost_white_list", whiteList);
    }

    public static String getWhiteList(Context context) {
        // Returns an empty string rather than null when unset, so callers can split or append
        // without a null check.
        return getString(context, "boost_white_list", "");
    }

    public static void setTmpKilledApps(Context context, String tmpKilledApps) {
        putString(context, "boost_tmp_killed_apps", tmpKilledApps);
    }

    public static String getTmpKilledApps(Context context) {
        return getString(context, "boost_tmp_killed_apps", "");
    }

    /**
     * Public, unlike the typed helpers, so callers can store longs under their own keys in this
     * same file.
     */
    public static void putLong(final Context context, final String key, final long value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.htc.pitroad_preferences",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        // apply returns before the disk write finishes, but later reads in this process see the
        // new value immediately.
        editor.apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.htc.pitroad_preferences", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getLong(key, defValue);
    }

    private static void putBoolean(final Context context, final String key, final boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.htc.pitroad_preferences",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.htc.pitroad_preferences", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(key, defValue);
    }

    private static void putString(final Context context, final String key, final String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.htc.pitroad_preferences",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static String getString(Context context, String key, String defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.htc.pitroad_preferences", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(key, defValue);
    }

}
