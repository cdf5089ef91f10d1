/*
 * Static getters and setters over SharedPreferences. Almost every key lives in the "app_lock"
 * file, while the install-time key uses a separate "app_lock_service" file. The fingerprint
 * accessors open "app_lock" with MODE_MULTI_PROCESS. Setters write with commit, so the value is on
 * disk when the call returns; only setInitialized returns commit's result. The init flag and the
 * init timestamp are linked: setInitialized(true) records the first timestamp, and
 * getInitTimestamp fills one in if the flag is set but no timestamp exists.
 */
package com.htc.pitroad.applock.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppLockPrefs {
    /**
     * Returns true whatever commit reports.
     */
    public static boolean setSqType(Context context, int sqType) {
        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();

        editor.putInt("sq_type", sqType);

        editor.commit();

        return true;
    }

    public static int getSqType(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);

        // -1 means no question type has been stored yet.
        return sharePref.getInt("sq_type", -1);
    }

    public static boolean setSqAnswer(Context context, String sqAnswer) {
        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();

        editor.putString("sq_answer", sqAnswer);

        editor.commit();

        return true;
    }

    public static String getSqAnswer(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);

        // Returns null when no answer has been stored.
        return sharePref.getString("sq_answer", null);
    }

    public static void setFingerprintEnabled(Context context, boolean isEnabled) {
        SharedPreferences sharePref = context.getSharedPreferences("app_lock", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharePref.edit();

        editor.putBoolean("fingerprint_enabled", isEnabled);

        editor.commit();
    }

    public static boolean isFingerprintEnabled(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences("app_lock", Context.MODE_MULTI_PROCESS);

        // When the key has never been written, fingerprint unlock counts as enabled.
        return sharePref.getBoolean("fingerprint_enabled", true);
    }

    /**
     * A null context is logged and yields false, so callers such as readiness checks treat it as
     * not set up.
     */
    public static boolean isInitialized(Context context) {
        boolean isInitialized = false;
        if (null == context) {
            AppLockLog.logError("invalid context");
        } else {
            SharedPreferences sharedPrference = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
            isInitialized = sharedPrference.getBoolean("init", false);
            AppLockLog.logInfo("shared pref helper, finished app lock init, " + isInitialized);
        }

        return isInitialized;
    }

    /**
     * Returns -1 when the context is null or app lock is not initialized; a timestamp is only
     * reported once init is true.
     */
    public static long getInitTimestamp(Context context) {
        long initTime = -1;
        if (null == context) {
            AppLockLog.logError("invalid context");
        } else {
            SharedPreferences sharedPref =
                    context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);

            if (sharedPref.getBoolean("init", false)) {
                // If init is set but no timestamp exists, the current time is stored so later
                // calls return a stable value; for such installs the recorded time is that of this
                // first call, not the real setup time.
                if (!sharedPref.contains("init_timestamp")) {
                    AppLockLog.logError("set new init timestamp due to not exist");
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putLong("init_timestamp", System.currentTimeMillis());
                    editor.commit();
                }

                // This read comes after the synchronous commit above, so it sees the value just
                // written.
                initTime = sharedPref.getLong("init_timestamp", -1);
            }
        }

        return initTime;
    }

    public static boolean setInitialized(Context context, boolean isInitialized) {
        boolean isSuccess = false;
        if (null == context) {
            AppLockLog.logDebug("invalid context");
        } else {
            SharedPreferences sharedPrference = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrference.edit();

            // A timestamp is only recorded when switching on and none exists yet, so
            // re-initializing keeps the first time, and setting false leaves the stored timestamp
            // in place.
            if (isInitialized && !sharedPrference.contains("init_timestamp")) {
                editor.putLong("init_timestamp", System.currentTimeMillis());
            }

            // The flag and any new timestamp go out in one commit, so they are written together.
            editor.putBoolean("init", isInitialized);
            isSuccess = editor.commit();
        }

        return isSuccess;
    }

    /**
     * isEnabled is auto-unboxed by putBoolean, so passing null throws NullPointerException.
     */
    public static boolean setSystemAlertWindowPermission(Context context, Boolean isEnabled) {
        SharedPreferences sharePref = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();

        editor.putBoolean("enable_system_alert_window_permission", isEnabled);

        editor.commit();
        return true;
    }

    public static boolean isSystemAlertWindowPermission(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
        // Defaults to false until something records the permission.
        return sharePref.getBoolean("enable_system_alert_window_permission", false);
    }

    public static void setAesPassword(Context context, String password) {
        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();

        editor.putString("aes_password", password);

        editor.commit();
    }

    public static String getAesPassword(Context context) {

        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);

        // Returns null when no value has been stored.
        return sharePref.getString("aes_password", null);
    }

    public static void setAesIv(Context context, String iv) {
        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();

        editor.putString("aes_iv", iv);

        editor.commit();
    }

    public static String getAesIv(Context context) {

        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);

        // Returns null when no value has been stored.
        return sharePref.getString("aes_iv", null);
    }

    /**
     * Stored in the "app_lock_service" file rather than "app_lock", so it must be read with the
     * matching getter below.
     */
    public static void setVersion161InstallTime(Context context, long timestamp) {
        SharedPreferences sharedPref = context.getSharedPreferences("app_lock_service", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putLong("version_1_61_install_time", timestamp);

        editor.commit();
    }

    public static long getVersion161InstallTime(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("app_lock_service", Context.MODE_PRIVATE);
        // 0 means no time has been recorded.
        return sharedPref.getLong("version_1_61_install_time", 0);
    }

    public static void setRemoteSuggestionRate(Context context, double rate) {
        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();

        // The rate is stored as text; for example, 0.25 is written as "0.25".
        editor.putString(AppLockPrefs.REMOTE_SUGGESTION_RATE, String.valueOf(rate));

        editor.commit();
    }

    public static double getRemoteSuggestionRate(Context context, double defaultRate) {
        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);

        // A missing key reads as "0", so the result is the caller's default. A stored rate wins
        // only if it is above zero: for example, "0.3" with a default of 0.1 returns 0.3, while
        // "0" or "-1" returns 0.1. A non-numeric string makes Double.valueOf throw
        // NumberFormatException.
        Double rate = Double.valueOf(sharePref.getString(AppLockPrefs.REMOTE_SUGGESTION_RATE, "0"));
        if (Double.compare(rate, 0.0) > 0) {
            defaultRate = rate;
        }
        return defaultRate;
    }

    public static void setSuggestionRateSyncTime(Context context, long timeStamps) {
        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();

        editor.putLong(AppLockPrefs.SUGGESTION_RATE_SYNC_TIME, timeStamps);

        editor.commit();
    }

    public static long getSuggestionRateSyncTime(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(
                "app_lock", Context.MODE_PRIVATE);

        // 0 means the rate has never been synced.
        return sharePref.getLong(AppLockPrefs.SUGGESTION_RATE_SYNC_TIME, 0);
    }

    public static void setResetPassword(Context context, boolean isResetPassword) {
        SharedPreferences sharedPref = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IS_RESET_PASSWORD, isResetPassword);
        editor.commit();
    }

    public static boolean isResetPassword(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
        // Defaults to false when the flag was never set.
        return sharedPref.getBoolean(IS_RESET_PASSWORD, false);
    }

    /**
     * These keys are compile-time constants, so declaring them after the methods that use them has
     * no effect on their values.
     */
    private static final String REMOTE_SUGGESTION_RATE = "remote_suggestion_rate";
    private static final String IS_RESET_PASSWORD = "reset_password";
    private static final String SUGGESTION_RATE_SYNC_TIME = "suggestion_rate_sync_time";
}
