package com.htc.pitroad.boost;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.storage.StorageManager;

import com.htc.pitroad.HostActivityManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the user's part for the boost jobs: installed apps the user opened lately, each running
 * in a background process that holds some memory, as the device reports it to the start's
 * {@link HostActivityManager}.
 */
public final class RunningApps {

    private static int nextPid = 5000;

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

    /** An app the user opened in the last day, as usage stats report it, that runs on. */
    public static void usedRecently(String packageName, String label, int uid, long bytes) {
        install(packageName, label, uid);
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 3600000L).setLastTimeStamp(now - 60000L)
                        .setLastTimeUsed(now - 60000L).build());
        run(packageName, uid, bytes);
    }

    /** The app runs (again) in a background process of its own that holds the given memory. */
    public static void run(String packageName, int uid, long bytes) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(packageName, nextPid++, new String[] {packageName});
        process.uid = uid;
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        List<RunningAppProcessInfo> processes = processes();
        processes.add(process);
        shadowOf(activityManager()).setProcesses(processes);
        HostActivityManager.reportMemory(process.pid, (int) (bytes / 1024));
    }

    /** Whether the app has a process running. */
    public static boolean running(String packageName) {
        for (RunningAppProcessInfo process : processes()) {
            if (Arrays.asList(process.pkgList).contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    /** Sets the device's free memory and the low-memory threshold. */
    public static void memory(long availBytes, long thresholdBytes) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = availBytes;
        memory.threshold = thresholdBytes;
        memory.totalMem = 4L * 1024 * 1024 * 1024;
        shadowOf(activityManager()).setMemoryInfo(memory);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host's running processes (Robolectric answers null for none). */
    private static List<RunningAppProcessInfo> processes() {
        List<RunningAppProcessInfo> running = activityManager().getRunningAppProcesses();
        return running == null ? new ArrayList<>() : new ArrayList<>(running);
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
    }
}
