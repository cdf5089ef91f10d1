package com.htc.pitroad.power;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.htc.pitroad.autostart.guard.AutoStartGuardManager;
import com.htc.pitroad.power.background.PowerDaoManager;
import com.htc.pitroad.power.monitor.BatteryMonitor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Helpers for the power and auto-start tests.
 *
 * Robolectric keeps the static fields of the app's classes from one test to the next, while each
 * test gets a new application with its own data folder. {@link #freshProcess()} drops the
 * process-wide singletons of this area, as a new process would, so that the app builds them again
 * on the test's own application and files.
 */
public final class PowerTestSupport {

    private PowerTestSupport() {
    }

    /** Forgets this area's singletons, as a process start does. Call before the app starts. */
    public static void freshProcess() {
        set(BatteryMonitor.class, "mInstance", null);
        set(PowerDaoManager.class, "instance", null);
        set(AutoStartGuardManager.class, "instance", null);
        set(AutoStartGuardManager.class, "appContext", null);
        set(AutoStartGuardManager.class, "supported", null);
        for (Class<?> stage : AutoStartGuardManager.class.getDeclaredClasses()) {
            if (stage.isEnum()) {
                set(AutoStartGuardManager.class, "stage", stage.getEnumConstants()[0]);
            }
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

    /** Installs a plain third-party app on the device. */
    public static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 9000);
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Lets the main looper and the app's worker threads run until the condition holds (at most ~6 s). */
    public static void await(String what, Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 120; i++) {
                ShadowLooper.idleMainLooper();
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
