package com.htc.pitroad.power;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.autostart.guard.AutoStartGuardManager;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.power.background.ForegroundHistoryManager;
import com.htc.pitroad.power.background.PowerDaoManager;
import com.htc.pitroad.power.dao.BackgroundHistory;
import com.htc.pitroad.power.dao.StatRecord;
import com.htc.pitroad.power.db.BatteryDbHelper;
import com.htc.pitroad.power.helper.ForegroundHistoryHelper;
import com.htc.pitroad.power.monitor.BatteryMonitor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for the power and auto-start tests.
 *
 * Robolectric keeps the static fields of the app's classes from one test to the next, while each
 * test gets a new application with its own data folder. {@link #freshProcess()} drops the
 * process-wide singletons of this area (and the app database helper they read), as a new process
 * would, so that the app builds them again on the test's own application and files.
 */
public final class PowerTestSupport {

    public static final long HOUR = 3600000L;

    private PowerTestSupport() {
    }

    /** Forgets this area's singletons, as a process start does. Call before the app starts. */
    public static void freshProcess() {
        // the old foreground recorder stops listening, as its process would be gone
        if (get(ForegroundHistoryManager.class, "instance") != null) {
            ForegroundHistoryManager.getInstance().unregister();
        }
        set(AppInfoDbHelper.class, "instance", null);
        set(BatteryMonitor.class, "mInstance", null);
        set(PowerDaoManager.class, "instance", null);
        set(ForegroundHistoryManager.class, "instance", null);
        set(ForegroundHistoryHelper.class, "instance", null);
        set(AutoStartGuardManager.class, "instance", null);
        set(AutoStartGuardManager.class, "appContext", null);
        set(AutoStartGuardManager.class, "supported", null);
        for (Class<?> stage : AutoStartGuardManager.class.getDeclaredClasses()) {
            if (stage.isEnum()) {
                set(AutoStartGuardManager.class, "stage", stage.getEnumConstants()[0]);
            }
        }
    }

    private static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Leaves the battery levels the monitor would have kept over the last hours: one at half past
     * each hour, 20 + k percent k hours ago (the newest, half an hour ago, is 21).
     */
    public static void keepBatteryHistory(Context context, int hours) {
        long hour = PowerDaoManager.getMinuteSlot(System.currentTimeMillis());
        long[] times = new long[hours];
        int[] levels = new int[hours];
        for (int k = hours; k >= 1; k--) {
            times[hours - k] = hour - k * HOUR + HOUR / 2;
            levels[hours - k] = 20 + k;
        }
        keepBatteryLevels(context, times, levels);
    }

    /**
     * Leaves the power history of an app that draws the given mAh per ms in the background, where
     * it ran half an hour a day over the last three days.
     */
    public static void keepBackgroundPower(String pkg, int uid, double mAhPerMs) {
        PowerDaoManager.getInstance().putUidPowerUsage(new StatRecord(uid, 0.0, 1L, mAhPerMs, 0L), false);
        long slot = PowerDaoManager.getMinuteSlot(System.currentTimeMillis()) - 6 * HOUR;
        for (int day = 0; day < 3; day++) {
            PowerDaoManager.getInstance().putBackgroundHistory(new BackgroundHistory(null, pkg, pkg,
                    slot - day * 24 * HOUR, 1800000, 0L), false);
        }
    }

    /** Leaves exactly these battery levels, kept at these times, in the monitor's table. */
    public static void keepBatteryLevels(Context context, long[] times, int[] levels) {
        SQLiteDatabase db = new BatteryDbHelper(context).getWritableDatabase();
        db.delete("BATTERY_HISTORY", null, null);
        for (int i = 0; i < times.length; i++) {
            ContentValues row = new ContentValues();
            row.put("_TIME", times[i]);
            row.put("_LEVEL", levels[i]);
            db.insert("BATTERY_HISTORY", null, row);
        }
        db.close();
    }

    /** Installs a plain third-party app on the device. */
    public static void install(String pkg, String label) {
        install(pkg, label, 0);
    }

    /** Installs an app with the given ApplicationInfo flags. */
    public static void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 9000);
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Waits until the app's service has read the installed apps into its database, asking for the
     * status as the app's own screens do (the question itself starts the first scan).
     */
    public static void awaitAppDatabase() {
        await("the app database", () -> AppInfoServiceHelper.getInstance().getSearchAppsStatus()
                == AppInfoService.FirstLaunchStatus.FINISH);
    }

    /** Taps the child row of an expandable list that shows the given text. */
    public static void tapChild(ExpandableListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getFirstVisiblePosition() + i;
            if (ExpandableListView.getPackedPositionType(list.getExpandableListPosition(position))
                    == ExpandableListView.PACKED_POSITION_TYPE_CHILD && AppHost.texts(row).contains(text)) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        fail("no row shows " + text);
    }

    /**
     * Lets time pass on the main looper as it passes on the wall clock, and the app's worker threads
     * run, until the condition holds (at most ~20 s).
     */
    public static void await(String what, Callable<Boolean> condition) {
        try {
            long last = System.currentTimeMillis();
            for (int i = 0; i < 400; i++) {
                long now = System.currentTimeMillis();
                ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
                last = now;
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        fail("timed out waiting for " + what);
    }
}
