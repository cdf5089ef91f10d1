/*
 * Finds storage that can be cleaned and frees space on it. getCleanableStorages turns each
 * mounted, non-empty volume that is not a system path into a FileWrapper. If a probe file can be
 * created there, the wrapper deletes files itself; if the probe throws, the volume goes through
 * HspBridge instead, provided the bridge can reach that path. The remaining methods use reflection
 * to reach hidden StorageManager and PackageManager calls that list volumes, delete app caches and
 * free storage. Two helpers walk directory trees to sum or delete files.
 */
package com.htc.pitroad.clean;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.htc.pitroad.clean.junkfiles.data.FileWrapper;
import com.htc.pitroad.clean.junkfiles.data.FileWrapperFactory;
import com.htc.pitroad.clean.junkfiles.data.StorageVolumeInfo;
import com.htc.pitroad.util.HspBridge;
import com.htc.pitroad.util.LogUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class StorageManagerUtil {
    /**
     * Looked up once by cleanCacheSync and reused; it stays null if the lookup fails.
     */
    private static Method freeStorageMethod = null;

    public static List<FileWrapper> getCleanableStorages(Context context) {
        List<FileWrapper> list = new ArrayList<FileWrapper>();

        List<StorageVolumeInfo> storageVolumes = StorageVolumeInfo.getVolumes(context);
        for (StorageVolumeInfo volume : storageVolumes) {

            if (!volume.isMounted()) {
                continue;
            }

            String storagePath = volume.getPath();
            LogUtil.logError("StorageManagerUtil", "path = " + storagePath + " ==> state:" + volume.getState());
            /* Skip internal storage(path = "/data") */
            if (storagePath == null
                    || storagePath.equals("/data")
                    || storagePath.equals("/system")
                    || storagePath.equals("/dev")
                    || storagePath.equals("/cache")
                    || storagePath.equals("/sys")
                    ) {
                // System mount points and volumes without a path are never offered for cleaning.
                continue;
            }

            File tmp = new File(storagePath);

            if (tmp != null && tmp.exists() && tmp.isDirectory()) {

                // listFiles returns null for an unreadable directory; that volume is treated like
                // an empty one and skipped.
                File[] files = tmp.listFiles();

                // remove sdcard if it does not have any files under it.
                if (files != null && files.length > 0) {
                    try {
                        // probe write access by creating and deleting a file
                        File tempFile = new File(new File(storagePath), "htc.txt");

                        // A file already present at the root under the probe's name is deleted
                        // too, since delete runs either way.
                        if (!tempFile.exists()) {
                            // Only a thrown exception sends the volume to the enhancer fallback.
                            // If createNewFile returns false or the delete fails, the volume is
                            // still added in SELF mode.
                            tempFile.createNewFile();
                        }
                        
                        tempFile.delete();
                        
                        LogUtil.logDebug("StorageManagerUtil", "boost+ could support:" + storagePath);
                        list.add(FileWrapperFactory.create(context, new File(storagePath), FileWrapper.DeleteMode.SELF));
                    } catch (Exception e) {
                        LogUtil.logDebug("StorageManagerUtil", "boost+ could not support:" + storagePath);
                        HspBridge hsp = HspBridge.getInstance();
                        // The fallback needs the bridge to be supported, to report support type 1
                        // and an enhancer version of at least 1.1, and to grant access to this
                        // path; otherwise the volume is dropped.
                        if (hsp.isSupported(context) && 1 == hsp.getSupportType()
                                && 1.1 <= hsp.getEnhancerVersion()) {
                            if (hsp.checkStorageAccess(context, storagePath)) {
                                list.add(FileWrapperFactory.create(context, new File(storagePath), FileWrapper.DeleteMode.ENHANCER));
                                LogUtil.logDebug("StorageManagerUtil", "enhancer could support:" + storagePath);
                            } else {
                                LogUtil.logDebug("StorageManagerUtil", "enhancer could not support:" + storagePath);
                            }
                        }
                    }
                }

            }
        }
        return list;
    }

    /**
     * Returns only volumes whose state is MEDIA_MOUNTED and that report themselves as not
     * removable. It reaches the hidden getVolumeList, getPath, getVolumeState and isRemovable by
     * reflection.
     */
    public static List<String> getMountedExternalVolumes(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        try {
            // Any reflective failure ends the loop, and the paths collected before it are still
            // returned.
            Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
            getVolumeList.setAccessible(true);
            Object getVolumeListArgs[] = {};
            Object[] retval = (Object[]) getVolumeList.invoke(storageManager, getVolumeListArgs);
            if (retval != null) {
                for (int i = 0; i < retval.length; i++) {
                    Object curVolume = retval[i];
                    Method getPath = curVolume.getClass().getMethod("getPath");
                    Object[] getPathArgs = {};
                    String curPath = (String) getPath.invoke(curVolume, getPathArgs);
                    LogUtil.logError("StorageManagerUtil", "path = " + curPath);
                    Method getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
                    Object[] getVolumeStateArgs = {curPath};
                    String state = (String) getVolumeState.invoke(storageManager, getVolumeStateArgs);
                    LogUtil.logError("StorageManagerUtil", "state = " + state);
                    Method isRemovable = curVolume.getClass().getMethod("isRemovable");
                    Object[] isRemovableArgs = {};
                    boolean isRemovableResult = (Boolean) isRemovable.invoke(curVolume, isRemovableArgs);
                    if (Environment.MEDIA_MOUNTED.equals(state) && isRemovableResult == false) {
                        list.add(curPath);
                    }
                }
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        list.trimToSize();
        return list;
    }

    /**
     * The hidden method is declared on PackageManager and invoked on the runtime instance, one
     * package at a time. The observer receives each completion, and this method returns without
     * waiting. An exception on any package stops the remaining ones.
     */
    public static void deleteAppCacheFiles(Context context, List<String> packageList, IPackageDataObserver observer) {
        PackageManager pm = context.getPackageManager();
        Method deleteCacheFiles;
        try {
            deleteCacheFiles = PackageManager.class.
                    getDeclaredMethod("deleteApplicationCacheFiles", 
                            String.class, IPackageDataObserver.class);
            for (String appPckgName : packageList) {
                deleteCacheFiles.invoke(pm, appPckgName, observer);
            }
        } catch (Exception e) {
            LogUtil.logDebug("StorageManagerUtil", "failed to invoke deleteApplicationCacheFiles:" + e.getMessage());
        }

    }

    /**
     * Asks the system to free Long.MAX_VALUE bytes of cache, that is as much as it can, and blocks
     * until the observer reports completion.
     */
    public static void cleanCacheSync(Context context) {
        LogUtil.logInfo("StorageManagerUtil", "cleanCacheSync");
        final PackageManager pm;
        if (freeStorageMethod == null) {
            try {
                pm = context.getPackageManager();
                // If the lookup fails, the field stays null and the invoke below throws. The last
                // catch logs it, and the method returns without freeing anything.
                freeStorageMethod = pm.getClass().getMethod("freeStorageAndNotify",
                        new Class[] { long.class, IPackageDataObserver.class });
            } catch (NoSuchMethodException e) {
                LogUtil.logError("StorageManagerUtil", "can't find freeStorageAndNotify method!");
                e.printStackTrace();
            }
        }
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            final Object object = new Object();
            // Holding the monitor across invoke until wait releases it keeps the observer's notify
            // from running before this thread waits.
            synchronized (object) {
                LogUtil.logInfo("StorageManagerUtil", "freeStorageAndNotify called!");
                freeStorageMethod.invoke(context.getPackageManager(), new Object[] { Long.MAX_VALUE,
                        new IPackageDataObserver.Stub() {
                            @Override
                            public void onRemoveCompleted(String packageName, boolean succeeded) {
                                LogUtil.logInfo("StorageManagerUtil", "onRemoveCompleted " + packageName + " = " + succeeded);
                                latch.countDown();
                                synchronized (object) {
                                    object.notify();
                                }
                            }
                        } });
                object.wait();
            }
            // The latch is counted down before notify. After a normal wake-up, await returns at
            // once; after a spurious wake-up of wait, it still blocks here until the callback has
            // run.
            latch.await();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Sums the lengths of regular files under a directory recursively; directories themselves add
     * nothing. Example: a.txt of 100 bytes plus sub/b.txt of 50 bytes gives 150. For a plain file
     * or an unreadable directory, listFiles returns null and the result is 0.
     */
    public static long getFileSize(File file)
    {
        long size = 0;

        File[] fileList = file.listFiles();
        if (fileList == null) {
            return size;
        }

        for (int i = 0; i < fileList.length; i++)
        {
            if (fileList[i].isFile())
            {
                size = size + fileList[i].length();
            }
            else if(fileList[i].isDirectory())
            {
                size = size + getFileSize(fileList[i]);
            }
        }
        return size;
    }

    /**
     * Removes regular files throughout the tree but leaves every directory in place, including the
     * given one. Failed deletes are ignored because the result of delete is not checked.
     */
    public static void deleteFiles(File file)
    {
        try {
            File files[] = file.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    files[i].delete();
                } else if (files[i].isDirectory()) {
                    deleteFiles(files[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
