/*
 * Collects device memory and storage usage on a background thread and reports it to one listener.
 * A process-wide instance keeps the application context and a shared IndicatorInfo. startScan
 * launches an AsyncTask that calls onScanStarted, fills the shared object with storage then memory
 * figures while holding the manager's lock, and delivers a copy through onScanFinished. Storage
 * comes from the first of three sources that works: volumes from StorageManager.getVolumes,
 * volumes from StorageManager.getVolumeList (both reached by reflection), or the data directory
 * alone. stopScan cancels the most recent task.
 */
package com.htc.pitroad.landingpage.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.htc.pitroad.util.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class IndicatorInfoManager {

    /**
     * onScanStarted runs synchronously on the thread that calls startScan; onScanFinished runs on
     * the main thread with a copy that later scans do not change.
     */
    public static interface ScanListener {
        void onScanStarted();
        void onScanFinished(IndicatorInfo info);
    }

    /**
     * Byte counts. Totals start at 1 and used values at 0, so a used/total ratio read before any
     * scan is 0 rather than a division by zero; a scan can still store a storage total of 0 when
     * every source fails.
     */
    public class IndicatorInfo {
        public long usedMemory = 0;
        public long totalMemory = 1;
        public long usedStorage = 0;
        public long totalStorage = 1;
    }

    private Context context;
    /**
     * Held weakly, so the caller must keep its own reference to the listener or the callbacks are
     * silently skipped.
     */
    private WeakReference<ScanListener> listenerRef = null;
    private IndicatorInfo info = null;
    /**
     * Only the task from the latest startScan; earlier tasks keep running but can no longer be
     * cancelled through stopScan.
     */
    private AsyncTask scanTask = null;
    
    private static IndicatorInfoManager sInstance = null;

    /**
     * Created once per process; the first call's context is reduced to its application context,
     * and contexts passed later are ignored.
     */
    public static synchronized IndicatorInfoManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IndicatorInfoManager(context);
        }
        return sInstance;
    }
    
    private IndicatorInfoManager(Context context) {
        this.context = context.getApplicationContext();
        this.info = new IndicatorInfo();
    }

    /**
     * Each call builds a new task and replaces the stored listener. The callbacks read listenerRef
     * when they fire, so a task still running from an earlier call reports to the newest listener.
     */
    public void startScan(ScanListener listener) {
        LogUtil.logDebug("IndicatorInfoManager", "startScan");
        this.listenerRef = new WeakReference<ScanListener>(listener);

        try {
            scanTask = new AsyncTask<Object, Void, IndicatorInfo>() {

                @Override
                protected IndicatorInfo doInBackground(Object... params) {
                    LogUtil.logDebug("IndicatorInfoManager", "[mScanAsyncTask] doInBackground");

                    // Both steps write into the single shared info object under a lock, and every
                    // scan returns its own copy of it.
                    IndicatorInfo snapshot = new IndicatorInfo();
                    synchronized (IndicatorInfoManager.this) {
                        collectStorageInfo();
                        collectMemoryInfo();
                        snapshot.usedMemory = IndicatorInfoManager.this.info.usedMemory;
                        snapshot.totalMemory = IndicatorInfoManager.this.info.totalMemory;
                        snapshot.usedStorage = IndicatorInfoManager.this.info.usedStorage;
                        snapshot.totalStorage = IndicatorInfoManager.this.info.totalStorage;
                    }

                    return snapshot;
                }

                @Override
                protected void onPreExecute() {
                    LogUtil.logDebug("IndicatorInfoManager", "[mScanAsyncTask] onPreExecute");
                    super.onPreExecute();
                    if (IndicatorInfoManager.this.listenerRef != null && IndicatorInfoManager.this.listenerRef.get() != null) {
                        IndicatorInfoManager.this.listenerRef.get().onScanStarted();
                    }
                }
                
                @Override
                protected void onPostExecute(IndicatorInfo result) {
                    LogUtil.logDebug("IndicatorInfoManager", "[mScanAsyncTask] onPostExecute");
                    super.onPostExecute(result);
                    if (IndicatorInfoManager.this.listenerRef != null && IndicatorInfoManager.this.listenerRef.get() != null) {
                        IndicatorInfoManager.this.listenerRef.get().onScanFinished(result);
                    }
                }

            };
            // Runs on the shared thread pool rather than the serial default executor, so scans can
            // overlap; the lock in doInBackground keeps their writes to info from interleaving.
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (IllegalStateException e) {
            LogUtil.logDebug("IndicatorInfoManager", "task has already been executed");
        }
    }

    /**
     * cancel(true) may interrupt the running work, and a cancelled task skips onPostExecute, so no
     * onScanFinished arrives for it. Does nothing when no scan was started.
     */
    public void stopScan() {
        LogUtil.logDebug("IndicatorInfoManager", "stopScan");
        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }
    }
    
    /**
     * Called under the manager's lock from doInBackground, as it writes the shared info. Used
     * memory is total minus available: 4,000,000,000 total and 1,500,000,000 available give
     * usedMemory 2,500,000,000.
     */
    private void collectMemoryInfo() {
        LogUtil.logDebug("IndicatorInfoManager", "getMemoryInfo");
        
        android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
        ActivityManager actManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        actManager.getMemoryInfo(memInfo);
        
        info.totalMemory = memInfo.totalMem;
        info.usedMemory = memInfo.totalMem - memInfo.availMem;
    }
    
    /**
     * A non-null path list is used even when empty, which leaves both totals 0; only a null list
     * moves on to the volume list, and only a null volume list moves on to the data directory. A
     * failing entry is logged and adds nothing. Volumes of 32 GB with 10 GB free and 64 GB with 50
     * GB free give totalStorage 96 GB and usedStorage 36 GB.
     */
    private void collectStorageInfo() {
        LogUtil.logDebug("IndicatorInfoManager", "[getStorageInfo] start");
        long totalStorageBytes = 0;
        long availableStorageBytes = 0;
        
        List<File> pathList = getAvailablePathList(context);
        if (pathList != null) {
            LogUtil.logDebug("IndicatorInfoManager", "[getStorageInfo] available path, size: " + pathList.size());
            for (int index = 0; index < pathList.size(); index++) {
                try {
                    File path = pathList.get(index);
                    // File.getFreeSpace counts all unallocated bytes, while the StatFs branches
                    // use getAvailableBytes, which leaves out blocks reserved from apps, so the
                    // used figure can differ by source.
                    availableStorageBytes += path.getFreeSpace();
                    totalStorageBytes += path.getTotalSpace();
                } catch (Exception e) {
                    LogUtil.logException("IndicatorInfoManager", "[getStorageInfo] error: " + e.getMessage(), e);
                }
            }
        } else {
            List<VolumeInfo> volList = getVolumeList(context);
            if (volList != null) {
                LogUtil.logDebug("IndicatorInfoManager", "[getStorageInfo] available storage, size: " + volList.size());
                for (int index = 0; index < volList.size(); index++) {
                    try {
                        VolumeInfo volInfo = volList.get(index);
                        StatFs statFs = new StatFs(volInfo.path);
                        availableStorageBytes += statFs.getAvailableBytes();
                        totalStorageBytes += statFs.getTotalBytes();
                    } catch (Exception e) {
                        LogUtil.logException("IndicatorInfoManager", "[getStorageInfo] error: " + e.getMessage(), e);
                    }
                }
            } else {
                LogUtil.logDebug("IndicatorInfoManager", "[getStorageInfo] Environment.getDataDirectory");
                File path = Environment.getDataDirectory();
                try {
                    StatFs statFs = new StatFs(path.getPath());
                    availableStorageBytes = statFs.getAvailableBytes();
                    totalStorageBytes = statFs.getTotalBytes();
                } catch (Exception e) {
                    LogUtil.logException("IndicatorInfoManager", "[getStorageInfo] error: " + e.getMessage(), e);
                }
            }
        }
        
        info.totalStorage = totalStorageBytes;
        info.usedStorage = totalStorageBytes - availableStorageBytes;
    }

    
    /**
     * state holds the string from StorageManager.getVolumeState; a null state counts as not
     * mounted.
     */
    private class VolumeInfo {
        public String path;
        public boolean removable;
        public String state;
        public VolumeInfo(String path) {
            this.path = path;
        }
        public boolean isMounted() {
            return Environment.MEDIA_MOUNTED.equals(state);
        }
    }
    
    /**
     * Keeps volumes whose state equals MEDIA_MOUNTED, recording each one's removable flag. A
     * volume whose state lookup throws is skipped; any other reflection failure abandons the whole
     * list and returns null, which sends the caller to the data directory.
     */
    private List getVolumeList(Context context) {
        LogUtil.logInfo("IndicatorInfoManager", "[getAvailableVolumeList] start");
        
        ArrayList<VolumeInfo> result = new ArrayList<VolumeInfo>();
        
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        try {
            Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
            getVolumeList.setAccessible(true);
            Object[] volumes = (Object[]) getVolumeList.invoke(storageManager);
            if (volumes != null) {
                for (int i = 0; i < volumes.length; i++) {
                    Object volume = volumes[i];
                    Method getPath = volume.getClass().getMethod("getPath");
                    String path = (String) getPath.invoke(volume);
                    VolumeInfo volInfo = new VolumeInfo(path);
                    LogUtil.logInfo("IndicatorInfoManager", "[getVolumeState] path:" + volInfo.path + ", check");
                    // Looked up before the state check, so a missing isRemovable method fails the
                    // whole list rather than just this volume.
                    Method isRemovable = volume.getClass().getMethod("isRemovable");
                    
                    try {
                        Method getState = StorageManager.class.getMethod("getVolumeState", String.class);
                        volInfo.state = (String) getState.invoke(storageManager, volInfo.path);
                    } catch (Exception e) {
                        LogUtil.logException("IndicatorInfoManager", "[getVolumeState] path:" + volInfo.path, e);
                        continue;
                    }
                    
                    if (volInfo.isMounted()) {
                        volInfo.removable = (Boolean) isRemovable.invoke(volume);
                        result.add(volInfo);
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            LogUtil.logException("IndicatorInfoManager", "[getAvailableVolumeList] NoSuchMethodException", e);
            return null;
        } catch (IllegalArgumentException e) {
            LogUtil.logException("IndicatorInfoManager", "[getAvailableVolumeList] IllegalArgumentException", e);
            return null;
        } catch (IllegalAccessException e) {
            LogUtil.logException("IndicatorInfoManager", "[getAvailableVolumeList] IllegalAccessException", e);
            return null;
        } catch (InvocationTargetException e) {
            LogUtil.logException("IndicatorInfoManager", "[getAvailableVolumeList] InvocationTargetException", e);
            return null;
        }
        result.trimToSize();
        return result;
    }
    
    /**
     * Returns null below API 23 or on any reflection failure, letting the caller fall back to
     * getVolumeList. Volumes of type 1 are kept only when isMountedReadable is true, type 0
     * volumes are kept unconditionally, and every other type is skipped.
     */
    private List<File> getAvailablePathList(Context context) {
        LogUtil.logInfo("IndicatorInfoManager", "[getAvailablePathList] start");
        if (Build.VERSION.SDK_INT < 23) {
            LogUtil.logDebug("IndicatorInfoManager", "[getAvailablePathList] not support this method");
            return null;
        }
        
        List<File> result = new ArrayList<File>();
        
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumes = StorageManager.class.getMethod("getVolumes");
            getVolumes.setAccessible(true);
            List volumes = (List) getVolumes.invoke(storageManager);
            if (volumes != null) {
                for (int i = 0; i < volumes.size(); i++) {
                    Object volume = volumes.get(i);
                    
                    Method getType = volume.getClass().getMethod("getType");
                    int type = (Integer) getType.invoke(volume);
                    if (type == 1) {
                        Method isMountedReadable = volume.getClass().getMethod("isMountedReadable");
                        boolean isStorageMounted = (Boolean) isMountedReadable.invoke(volume);
                        if (isStorageMounted) {
                            Method getPath = volume.getClass().getMethod("getPath");
                            File volumePath = (File) getPath.invoke(volume);
                            LogUtil.logInfo("IndicatorInfoManager", "[getAvailablePathList] path:" + volumePath.getAbsolutePath());
                            result.add(volumePath);
                        }
                    } else if (type == 0) {
                        Method getPath = volume.getClass().getMethod("getPath");
                        File volumePath = (File) getPath.invoke(volume);
                        result.add(volumePath);
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            LogUtil.logException("IndicatorInfoManager", "[getAvailablePathList] NoSuchMethodException", e);
            return null;
        } catch (IllegalArgumentException e) {
            LogUtil.logException("IndicatorInfoManager", "[getAvailablePathList] IllegalArgumentException", e);
            return null;
        } catch (IllegalAccessException e) {
            LogUtil.logException("IndicatorInfoManager", "[getAvailablePathList] IllegalAccessException", e);
            return null;
        } catch (InvocationTargetException e) {
            LogUtil.logException("IndicatorInfoManager", "[getAvailablePathList] InvocationTargetException", e);
            return null;
        }
        return result;
    }
}
