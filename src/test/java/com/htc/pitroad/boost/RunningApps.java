package com.htc.pitroad.boost;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the device's part for the boost jobs: installed apps the user opened lately, each holding
 * some memory, and an ActivityManager that gives that memory back to the available pool when the
 * app's background processes are killed. Use with
 * {@code @Config(shadows = RunningApps.Shadow.class)}.
 */
public final class RunningApps {

    private static final Map<String, Long> bytesByPackage = new HashMap<>();
    private static final List<String> killed = new ArrayList<>();
    /** The app (one per test) the state above belongs to. */
    private static Context owner;

    private RunningApps() {
    }

    /** Installs an app (label, uid). */
    public static void install(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /** An app the user opened in the last day, as usage stats report it. */
    public static void usedRecently(String packageName, String label, int uid, long bytes) {
        install(packageName, label, uid);
        long now = System.currentTimeMillis();
        synchronized (RunningApps.class) {
            bytesByPackage.put(packageName, bytes);
        }
        UsageStatsManager usm = (UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 3600000L).setLastTimeStamp(now - 60000L)
                        .setLastTimeUsed(now - 60000L).build());
    }

    /** Sets the device's free memory and the low-memory threshold. */
    public static void memory(long availBytes, long thresholdBytes) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = availBytes;
        memory.threshold = thresholdBytes;
        memory.totalMem = 4L * 1024 * 1024 * 1024;
        shadowOf(activityManager()).setMemoryInfo(memory);
    }

    /** The packages whose background processes were killed, in order. */
    public static synchronized List<String> killed() {
        context();
        return new ArrayList<>(killed);
    }

    /** Forgets the state of an earlier test's app. */
    private static synchronized Context context() {
        Context app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            bytesByPackage.clear();
            killed.clear();
        }
        return app;
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Implements(ActivityManager.class)
    public static class Shadow extends ShadowActivityManager {

        @Override
        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            super.killBackgroundProcesses(packageName);
            synchronized (RunningApps.class) {
                context();
                killed.add(packageName);
                Long bytes = bytesByPackage.remove(packageName);
                if (bytes != null) {
                    ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
                    getMemoryInfo(after);
                    after.availMem += bytes;
                    setMemoryInfo(after);
                }
            }
        }
    }
}
