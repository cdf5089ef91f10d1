/*
 * A set of static helpers, each used on its own: a cached system-app check, an accessibility
 * query, a typed read from the settings content provider, process-name checks, delayed and
 * immediate memory trims, analytics event logging and version-name lookup. The only shared state
 * is the cached system-app flag and the main-looper handler in DelayedTrimHolder.
 * scheduleDelayedTrim and cancelDelayedTrim work as a pair on that handler, and its message ends
 * in trimMemory.
 */
package com.htc.pitroad.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.htc.pitroad.appminer.database.ServerDataHelper;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues.BaseStringValue;
import com.htc.pitroad.bi.events.TypedValues.StringValue;
import com.htc.pitroad.bi.events.catalog.NotificationEvents.NotifyEvents;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CommonUtil {

    /**
     * Null until the first isSystemApp call; after that it holds the answer for the life of the
     * process.
     */
    private static Boolean systemAppCache = null;

    /**
     * Checks FLAG_SYSTEM on the fixed application package. If the package is not found, false is
     * cached and returned.
     */
    public static boolean isSystemApp(final Context context) {
        boolean result = false;

        if (systemAppCache != null)
            return systemAppCache;

        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo("com.htc.pitroad", 0);
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                result = true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logException("CommonUtil", e.getMessage(), e);
        }

        systemAppCache = new Boolean(result);
        return result;
    }

    /**
     * Reports whether the accessibility service has touch exploration turned on.
     */
    public static boolean isTouchExplorationOn(final Context context) {
        final AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isTouchExplorationEnabled();
    }

    public static<T> T readSettingProvider(Context context, String key, T defaultValue) {

        if (defaultValue == null) {
            throw new RuntimeException("please provide a default value!");
        }

        T result;
        // For example, a default of 5 is an Integer, which gives "integer", so the URI ends in
        // /key/integer and the value is read with getInt.
        String type = defaultValue.getClass().getSimpleName().toString().toLowerCase(Locale.US);
        Uri.Builder b = new Uri.Builder();
        b.scheme(ContentResolver.SCHEME_CONTENT);
        b.authority("com.htc.pitroad.settings.SettingsProvider.authority");
        b.appendPath("get_preference");
        b.appendPath(key);
        b.appendPath(type);

        Uri uri = b.build();

        result = defaultValue;

        Cursor cursor = null;
        try {

            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                // read the column with the getter matching the default value's type
                switch (type) {
                    case "long": {
                        result = (T) (Long) cursor.getLong(0);
                        break;
                    }
                    case "string": {
                        result = (T) cursor.getString(0);
                        break;
                    }
                    case "float": {
                        result = (T) (Float) cursor.getFloat(0);
                        break;
                    }
                    case "boolean": {
                        // A stored integer greater than 0 is read as true, and 0 or a negative
                        // value as false.
                        result = (T) (Boolean) (cursor.getInt(0) > 0);
                        break;
                    }
                    case "integer": {
                        result = (T) (Integer) cursor.getInt(0);
                        break;
                    }
                    default: {
                        // A default of any other type, such as Double, gives null when a row
                        // exists.
                        result = null;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on both the success path and the exception path, so the cursor is always
            // released.
            closeQuietly(cursor);
        }

        LogUtil.logDebug("CommonUtil", "readSettingProviderValue:key" + key + ",result=" + result);
        return result;
    }

    /**
     * Closes only a cursor that is open, and swallows any error from close.
     */
    public static void closeQuietly(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds this process by matching its pid in the running-process list; returns an empty string
     * when there is no match.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    public static boolean isMainProcess(Context context) {
        if (null == context)
            return false;

        String processName = getProcessName(context);
        if (TextUtils.isEmpty(processName))
            return false;

        // Only an exact match counts, so a secondary process named with a suffix, such as the
        // package name plus ":service", returns false.
        return processName.equals("com.htc.pitroad");
    }

    public static void cancelDelayedTrim() {
        // Removes every pending trim message, including ones queued by repeated
        // scheduleDelayedTrim calls.
        DelayedTrimHolder.trimHandler.removeMessages(DelayedTrimHolder.MSG_TRIM);
    }

    public static void scheduleDelayedTrim() {
        // Queues a trim 10 s from now. Each call adds another message rather than replacing the
        // earlier one.
        DelayedTrimHolder.trimHandler.sendEmptyMessageDelayed(DelayedTrimHolder.MSG_TRIM,
                TimeUnit.SECONDS.toMillis(10));
    }

    /**
     * Uses reflection to get the framework's ActivityThread, then its application thread, and
     * calls scheduleTrimMemory on it with level 85. Any failure is printed and not thrown.
     */
    public static void trimMemory() {
        try {
            final Class<?> cActivityThread = Class.forName("android.app.ActivityThread");
            final Method mcurrentActivityThread = cActivityThread.getDeclaredMethod("currentActivityThread");
            final Method mgetApplicationThread = cActivityThread.getDeclaredMethod("getApplicationThread");
            final Object cAppThread = mgetApplicationThread.invoke(mcurrentActivityThread.invoke(null));

            final Class<?> cApplicationThread = cAppThread.getClass();
            final Method mscheduleTrimMemory = cApplicationThread.getDeclaredMethod("scheduleTrimMemory", Integer.TYPE);
            mscheduleTrimMemory.invoke(cAppThread, 85);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler is created when this holder class is first used, and is bound to the main looper
     * so trims run on the main thread.
     */
    static class DelayedTrimHolder {
        private static final int MSG_TRIM = 100;
        private static Handler trimHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch(message.what) {
                    case MSG_TRIM:
                        trimMemory();
                        break;
                }
            }
        };
    }

    /**
     * Builds an accumulated analytics event and sets only the parts that are not null. The
     * category is mapped through NotifyEvents.notify, and the label is cast to BaseStringValue.
     */
    public static void sendNotifyBI(Context context, StringValue category, StringValue action, StringValue label) {
        LogUtil.logInfo("CommonUtil",
                "sendNotifyBI category(" + NotifyEvents.notify(category) + "),action(" + action + "),label(" + label + ")");
        BiBuilders.PrdAccumEventBuilder builder = new BiBuilders.PrdAccumEventBuilder();
        if (null != category)
            builder.setPrdCategory(NotifyEvents.notify(category));
        if (null != action)
            builder.setAction(action);
        if (null != label)
            builder.setLabel((BaseStringValue) label);
        BiLogger.getInstance(context).saveAccumEvent(builder);
    }

    /**
     * Returns null when the context is null, the package name is empty, or the package is not
     * installed. Otherwise it returns the version name, passed through
     * ServerDataHelper.shrinkVersionName when isTruncated is set.
     */
    public static String getVersionName(Context context, String pkgName, boolean isTruncated) {
        String versionName = null;
        if (context != null && !TextUtils.isEmpty(pkgName)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
                versionName = packageInfo.versionName;
                if (isTruncated) {
                    String truncatedVersionName = ServerDataHelper.shrinkVersionName(versionName);
                    LogUtil.logDebug("CommonUtil", "[getTruncatedVersionName] Pkg = " + pkgName + ", TruncatedVerName = " + truncatedVersionName + ", VerName = " + versionName);
                    return truncatedVersionName;
                } else {
                    LogUtil.logDebug("CommonUtil", "[getTruncatedVersionName] Pkg = " + pkgName + ", VerName = " + versionName);
                }
            } catch (PackageManager.NameNotFoundException exception) {
                LogUtil.logDebug("CommonUtil", "[getTruncatedVersionName] Name not found. Pkg = " + pkgName);
            }
        }
        return versionName;
    }
}
