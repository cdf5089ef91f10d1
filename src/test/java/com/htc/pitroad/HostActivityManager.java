package com.htc.pitroad;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.os.Debug;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's ActivityManager as a phone answers the two calls that Robolectric's own leaves out:
 * the memory that each running process holds (what a test reports with {@link #reportMemory}),
 * and background kills that end the package's background processes and give their memory back
 * to the available pool. robolectric.properties names it.
 */
@Implements(ActivityManager.class)
public class HostActivityManager extends ShadowActivityManager {

    /** Total PSS in kB by pid, as reported for the app that runs now. */
    private static final Map<Integer, Integer> pssByPid = new HashMap<>();
    private static Application owner;

    /** The device measured the process holding this much memory (total PSS in kB). */
    public static synchronized void reportMemory(int pid, int totalPssKb) {
        reports().put(pid, totalPssKb);
    }

    /** The reports of this test's app: an earlier test's are forgotten. */
    private static Map<Integer, Integer> reports() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            pssByPid.clear();
        }
        return pssByPid;
    }

    /** One answer for each pid: its reported memory, 0 for a process that nobody reported. */
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] answers = new Debug.MemoryInfo[pids.length];
        synchronized (HostActivityManager.class) {
            for (int i = 0; i < pids.length; i++) {
                answers[i] = new Debug.MemoryInfo();
                Integer kb = reports().get(pids[i]);
                answers[i].otherPss = kb == null ? 0 : kb;
            }
        }
        return answers;
    }

    /**
     * The package's background processes (not those in the foreground, visible or perceptible)
     * end, and the memory reported for them goes back to the available memory.
     */
    @Override
    @Implementation
    protected void killBackgroundProcesses(String packageName) {
        super.killBackgroundProcesses(packageName);
        synchronized (HostActivityManager.class) {
            // Robolectric answers null for no processes
            List<RunningAppProcessInfo> running = getRunningAppProcesses();
            List<RunningAppProcessInfo> left = new ArrayList<>();
            long freed = 0;
            for (RunningAppProcessInfo process : running == null ? new ArrayList<RunningAppProcessInfo>() : new ArrayList<>(running)) {
                if (process.importance >= RunningAppProcessInfo.IMPORTANCE_SERVICE
                        && process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName)) {
                    Integer kb = reports().remove(process.pid);
                    freed += kb == null ? 0 : kb * 1024L;
                } else {
                    left.add(process);
                }
            }
            setProcesses(left);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            getMemoryInfo(memory);
            memory.availMem += freed;
            setMemoryInfo(memory);
        }
    }
}
