/*
 * Stores a switch number and several timestamps in one preference file for the AISB service,
 * opened in multi-process mode. Each public setter or getter maps its value to a fixed key and
 * delegates to a private typed helper. Every write runs commit on a newly started thread, while
 * every read runs on the caller's thread. Because of this, a read made right after a write can
 * still return the old value.
 */
package com.htc.pitroad.boost.process;

import android.content.Context;
import android.content.SharedPreferences;

public class AISBPreferences {

    /**
     * Only the presence of this key matters to isAiCardSent; the stored time itself is never read
     * back by this class.
     */
    public static void setAiCardSentTime(Context context, final long time) {
        putLong(context, "aicard_sent", time);
    }

    /**
     * True once any value has been stored under the key, whatever the time; no method here removes
     * it.
     */
    public static boolean isAiCardSent(Context context) {
        return contains(context, "aicard_sent");
    }

    public static void setAppPackageSwitchNo(Context context, final int switchNo) {
        putInt(context, "app_package_switch_no", switchNo);
    }

    public static int getAppPackageSwitchNo(Context context, int defVal) {
        return getInt(context, "app_package_switch_no", defVal);
    }

    /**
     * The parameter named defVal is the value written, not a default.
     */
    public static void setTriggeredTimePst(Context context, long defVal) {
        putLong(context, "triggered_time_pst", defVal);
    }

    public static long getTriggeredTimePst(Context context, long defVal) {
        return getLong(context, "triggered_time_pst", defVal);
    }

    public static void setPowerNotificationTriggeredTime(Context context, long defVal) {
        putLong(context, "power_notification_triggered_time", defVal);
    }

    public static long getPowerNotificationTriggeredTime(Context context, long defVal) {
        return getLong(context, "power_notification_triggered_time", defVal);
    }

    public static void setRarelyUsedAppNotifyTriggeredTime(Context context, long defVal) {
        putLong(context, "rarely_used_app_ai_notify_triggered_time", defVal);
    }

    public static long getRarelyUsedAppNotifyTriggeredTime(Context context, long defVal) {
        return getLong(context, "rarely_used_app_ai_notify_triggered_time", defVal);
    }

    /**
     * commit blocks until the file is written, so each call runs it on its own new Thread. Writes
     * from separate calls are not ordered against each other, so the last one started need not be
     * the last one stored.
     */
    private static void putInt(final Context context, final String key, final int value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.htc.pitroad.boost_AISBService",
                        Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(key, value);
                editor.commit();
            }
        }).start();
    }

    /**
     * Reads from the same file and mode as the writers and returns defValue when the key is
     * absent.
     */
    private static int getInt(Context context, String key, int defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.htc.pitroad.boost_AISBService", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(key, defValue);
    }

    /**
     * Same threading as putInt: the caller returns before the long is stored.
     */
    private static void putLong(final Context context, final String key, final long value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.htc.pitroad.boost_AISBService",
                        Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(key, value);
                editor.commit();
            }
        }).start();
    }

    private static long getLong(Context context, String key, long defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.htc.pitroad.boost_AISBService", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getLong(key, defValue);
    }

    /**
     * Checks only that the key exists, without reading its value or type.
     */
    private static boolean contains(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.htc.pitroad.boost_AISBService", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.contains(key);
    }

}
