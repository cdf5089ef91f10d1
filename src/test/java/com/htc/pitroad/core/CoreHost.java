package com.htc.pitroad.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.appevent.AppInfoSyncManager;
import com.htc.pitroad.appminer.appevent.ServerSyncManager;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helpers for the core jobs. Robolectric keeps the app's static singletons from one test to
 * the next in the same JVM, while each test gets a new application and data directory; fresh()
 * clears the ones that hold the app-info service connection and database, as a new process starts
 * without them.
 */
final class CoreHost {

    private CoreHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void fresh() {
        clear(AppInfoServiceHelper.class, AppInfoDbHelper.class, AppInfoNotifier.class,
                AppInfoSyncManager.class, ServerSyncManager.class);
    }

    private static void clear(Class<?>... singletons) {
        try {
            for (Class<?> type : singletons) {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The records in the native BI client's log store, read through its own database helper (the
     * one its provider writes through).
     */
    static List<String> nativeLogs() {
        try {
            Class<?> type = Class.forName("com.htc.BiLogClient.core.LogDatabase");
            Method getInstance = type.getDeclaredMethod("getInstance", Context.class);
            getInstance.setAccessible(true);
            Object database = getInstance.invoke(null, app());
            Method getLogs = type.getDeclaredMethod("getLogs", String.class, int.class, boolean.class);
            getLogs.setAccessible(true);
            List<?> records = (List<?>) getLogs.invoke(database, "default", 1000, false);
            List<String> contents = new ArrayList<>();
            Field content = Class.forName("com.htc.BiLogClient.core.LogDatabase$LogRecord")
                    .getDeclaredField("content");
            content.setAccessible(true);
            for (Object record : records) {
                contents.add((String) content.get(record));
            }
            return contents;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same time of day, the given number of calendar days back. */
    static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    /** Installs a plain (non-system) app into the device's package manager. */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.2";
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = 10000 + Math.abs(packageName.hashCode() % 5000);
        info.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Polls the condition, letting the main looper run, for at most twenty seconds. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return Boolean.TRUE.equals(condition.call());
    }

    /** Waits until the bound AppInfoService reports its first launch finished. */
    static boolean awaitFirstLaunch() throws Exception {
        return await(() -> AppInfoServiceHelper.getInstance().getSearchAppsStatus()
                == AppInfoService.FirstLaunchStatus.FINISH);
    }

    /**
     * Delivers, as Android does, the AppInfoService start that the app asked for last with the
     * given action: to the running service, or to a new one when none runs. False when the app
     * started none.
     */
    static boolean runStartedService(String action) {
        Intent started;
        Intent match = null;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (action.equals(started.getAction())) {
                match = started;
            }
        }
        if (match == null) {
            return false;
        }
        AppInfoService running = runningAppInfoService();
        if (running != null) {
            running.onStartCommand(match, 0, 1);
        } else {
            Robolectric.buildService(AppInfoService.class, match).create().startCommand(0, 1);
        }
        return true;
    }

    /**
     * The AppInfoService instance behind the landing page helper's binder: the one a start
     * request reaches while the service is bound and running. Null while nothing is bound.
     */
    static AppInfoService runningAppInfoService() {
        try {
            Field binderField = AppInfoServiceHelper.class.getDeclaredField("appInfoService");
            binderField.setAccessible(true);
            Object binder = binderField.get(AppInfoServiceHelper.getInstance());
            if (binder == null) {
                return null;
            }
            for (Field field : binder.getClass().getDeclaredFields()) {
                if (field.getType() == AppInfoService.class) {
                    field.setAccessible(true);
                    return (AppInfoService) field.get(binder);
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
