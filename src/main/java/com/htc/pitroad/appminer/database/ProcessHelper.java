/*
 * Gives each process id its uid, its command line and the package names behind a uid, for callers
 * such as the running-process list. The constructor looks up hidden android.os.Process methods by
 * reflection. getUid and getProcessIds read /proc directly when a lookup failed, but readCmdline
 * has no such fallback. Package names come from PackageManager and are cached per uid for a fixed
 * time. Callers share one lazily created instance from getInstance, and getPackageNames is
 * synchronized because the cache map is shared state.
 */
package com.htc.pitroad.appminer.database;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.SparseArray;

import com.htc.pitroad.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProcessHelper {
    private static final int[] padChars = {32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 8224, 8224};
    private static ProcessHelper instance = null;
    /**
     * Passed as the format argument to readProcFile when reading a cmdline file.
     */
    private static final int[] readFlags = {4096};
    private static final int[] spaceCodes = {32, 8224, 8224, 8224, 8224, 8224, 8224, 8224};
    private static final int[] statFieldCodes = {288, 8224, 10, 288, 8224, 10, 288, 8224, 10, 288, 8224, 10};
    private Field mRunningAppProcessInfo_uid;
    /**
     * Keyed by uid; entries are created on demand and never removed, only emptied when stale.
     */
    private SparseArray<UidPackageCache> packageCache;
    private Method mProcess_getPids;
    private Method mProcess_getUidForPid;
    private Method mProcess_readProcFile;

    /**
     * Holds one uid's package list plus the time it was first stored; a cachedAt of -1 means no
     * timestamp is set.
     */
    private static class UidPackageCache {
        /**
         * 1200000 ms is 20 minutes, measured with elapsedRealtime so wall-clock changes do not
         * affect expiry.
         */
        private static long CACHE_TTL_MS = 1200000;
        private long cachedAt;
        private String[] packages;

        public UidPackageCache() {
            this.cachedAt = -1;
            this.packages = null;
        }

        /**
         * The timestamp is set only on the first store after a reset, so later stores never extend
         * the 20-minute lifetime, even when a null result was stored first.
         */
        public void setPackages(String[] packages) {
            this.packages = packages;
            if (this.cachedAt == -1) {
                this.cachedAt = SystemClock.elapsedRealtime();
            }
        }

        public String[] getPackages() {
            return this.packages;
        }

        public void expireIfStale() {
            if (this.cachedAt != -1 && this.cachedAt + CACHE_TTL_MS < SystemClock.elapsedRealtime()) {
                this.cachedAt = -1;
                this.packages = null;
            }
        }
    }

    /**
     * Each lookup is tried on its own; a failure is logged and leaves that field null, which the
     * public methods treat as "use the fallback or return a failure value".
     */
    private ProcessHelper() {
        this.packageCache = new SparseArray();
        try {
            this.mRunningAppProcessInfo_uid = ActivityManager.RunningAppProcessInfo.class.getField("uid");
        } catch (Exception e) {
            LogUtil.logError("ProcessHelper", "Could not get field uid");
        }
        try {
            this.mProcess_getPids = Process.class.getMethod("getPids", new Class[]{String.class, int[].class});
        } catch (NoSuchMethodException e2) {
            LogUtil.logError("ProcessHelper", "Could not access getPids method");
        }
        try {
            this.mProcess_getUidForPid = Process.class.getMethod("getUidForPid", new Class[]{Integer.TYPE});
        } catch (NoSuchMethodException e3) {
            LogUtil.logError("ProcessHelper", "Could not access getUidForPid method");
        }
        try {
            this.mProcess_readProcFile = Process.class.getMethod("readProcFile", new Class[]{String.class, int[].class, String[].class, long[].class, float[].class});
        } catch (NoSuchMethodException e4) {
            LogUtil.logError("ProcessHelper", "Could not access readProcFile method");
        }
    }

    public static synchronized ProcessHelper getInstance() {
        ProcessHelper processHelper;
        synchronized (ProcessHelper.class) {
            if (instance == null) {
                instance = new ProcessHelper();
            }
            processHelper = instance;
        }
        return processHelper;
    }

    /**
     * Returns -1 when the uid cannot be found, parsed or read, or when the reflective call throws.
     */
    public int getUid(int pid) {
        if (this.mProcess_getUidForPid == null) {
            String line;
            String[] parts;
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/status")), 256)) {
                for (line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                    if (line.startsWith("Uid:")) {
                        // A status line such as "Uid:\t10023\t10023..." becomes
                        // "\t10023\t10023..." after substring(4), and splitting gives ["",
                        // "10023", ...]. The empty first token makes the index 1, so the first uid
                        // column, 10023, is taken.
                        parts = line.substring(4).split("[ \t]+");
                        String uidText = parts[parts[0].length() == 0 ? 1 : 0];
                        try {
                            return Integer.parseInt(uidText);
                        } catch (NumberFormatException e) {
                            return -1;
                        }
                    }
                }
                return -1;
            } catch (IOException e2) {
                LogUtil.logError("ProcessHelper", "Failed to manually read in process uid");
            }
        } else {
            try {
                return ((Integer) this.mProcess_getUidForPid.invoke(null, new Object[]{Integer.valueOf(pid)})).intValue();
            } catch (InvocationTargetException e3) {
                LogUtil.logException("ProcessHelper", "getUidByPid failed", e3);
            } catch (IllegalAccessException ex) {
                LogUtil.logException("ProcessHelper", "getUidByPid failed", ex);
            }
        }
        return -1;
    }

    /**
     * pids is an optional buffer to reuse. The result may be longer than the number of live
     * processes, and null is returned if the reflective call throws.
     */
    public int[] getProcessIds(int[] pids) {
        int[] result = null;
        if (this.mProcess_getPids == null) {
            result = listPids("/proc", pids);
        } else {
            try {
                return (int[]) this.mProcess_getPids.invoke(null, new Object[]{"/proc", pids});
            } catch (IllegalAccessException ex) {
                LogUtil.logError("ProcessHelper", "Failed to get process cpu usage");
            } catch (InvocationTargetException e) {
                LogUtil.logError("ProcessHelper", "Exception thrown while getting cpu usage");
            }
        }
        return result;
    }

    // Collects numeric entry names of the directory; unused slots are filled with -1.
    private int[] listPids(String directory, int[] outPids) {
        File[] files = new File(directory).listFiles();
        int length = files == null ? 0 : files.length;
        // The buffer is reused only if it can hold every entry and is at most twice as large. With
        // 300 entries, a 500-slot buffer is reused because 600 >= 500, while a 700-slot buffer
        // gets a fresh 300-slot array. A missing directory gives length 0.
        int[] result = (outPids == null || outPids.length < length) ? new int[length] : (length * 2 >= outPids.length ? outPids : new int[length]);
        int count = 0;
        for (int i = 0; i < length; i++) {
            try {
                result[count] = Integer.parseInt(files[i].getName());
                count++;
            } catch (NumberFormatException e) {
            }
        }
        while (count < result.length) {
            result[count] = -1;
            count++;
        }
        return result;
    }

    /**
     * Returns null when readProcFile was not found, when the read reports failure, or when the
     * call throws; there is no direct /proc fallback here.
     */
    public String readCmdline(int pid) {
        if (this.mProcess_readProcFile != null) {
            try {
                String[] strArr = new String[1];
                if ((Boolean) this.mProcess_readProcFile.invoke(null, new Object[]{"/proc/" + pid + "/cmdline", readFlags, strArr, null, null})) {
                    return strArr == null ? null : strArr[0];
                }
            } catch (InvocationTargetException ex) {
                LogUtil.logException("ProcessHelper", ex.getMessage(), ex);
            } catch (IllegalAccessException ex2) {
                LogUtil.logException("ProcessHelper", ex2.getMessage(), ex2);
            }
        }
        return null;
    }

    /**
     * Returns null when PackageManager does not know the uid; a null is not kept as a hit, so the
     * next call queries PackageManager again.
     */
    public synchronized String[] getPackageNames(int uid, PackageManager pm) {
        String[] packages;
        UidPackageCache cached = this.packageCache.get(uid);
        if (cached == null) {
            cached = new UidPackageCache();
            this.packageCache.put(uid, cached);
        }
        // Stale lists are cleared before the check, so an entry older than the TTL is reloaded
        // instead of returned.
        cached.expireIfStale();
        if (cached.getPackages() != null) {
            packages = cached.getPackages();
        } else {
            packages = pm.getPackagesForUid(uid);
            cached.setPackages(packages);
        }
        return packages;
    }
}
