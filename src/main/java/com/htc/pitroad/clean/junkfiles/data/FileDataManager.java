/*
 * Finds junk files on the cleanable storages and deletes the ones the user selects. scanAsync
 * walks each storage root's child directories on the thread pool. It sorts files by lower-cased
 * extension into the APK, TEMP and LOG groups of a ScanResult, and for SELF-mode roots it adds
 * every file under one cache subfolder to AD. It reports running per-group sizes as it goes, then
 * on the main thread sorts each group and keeps the result. The accessors and removeSelected read
 * that kept result, and removeSelected shares the static filterTable with later scans so paths
 * being deleted are skipped.
 */
package com.htc.pitroad.clean.junkfiles.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.clean.JunkCategory;
import com.htc.pitroad.clean.JunkCategory.GroupType;
import com.htc.pitroad.clean.StorageManagerUtil;
import com.htc.pitroad.util.AppIconLoader;
import com.htc.pitroad.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans junk files off the main thread and keeps the latest scan result.
 */
public class FileDataManager
{

    /**
     * Callbacks run on the main thread: onScanStart2 before the walk, onProgress several times per
     * scanned directory, and onScanFinished2 only when the task returns a result and no cancel()
     * came after it started; a stopped scan still finishes.
     */
    public interface ScanListener
    {
        public void onScanStart2();

        public void onProgress(JunkCategory jinfo);

        /**
         * junksize is the sum of the totals of every GroupType, AD included.
         */
        public void onScanFinished2(long junksize);
    }

    /**
     * Read by the running task between directories and files; both flags are instance fields reset
     * by every scanAsync, so they also act on an older task that is still running.
     */
    private volatile boolean cancelled = false; 
    private volatile boolean stopped = false; 

    /**
     * Each scan gets the next number; cancel() records the latest number so tasks started before
     * it stay cancelled after a new scan resets the flags.
     */
    private volatile int scanCount = 0;
    /**
     * Highest scan number covered by a cancel(); a task whose number is at or below it gives no
     * result. Example: scan 1 starts, cancel() sets this to 1, scan 2 starts and clears cancelled,
     * yet scan 1 returns null at its next directory because 1 <= 1, while scan 2 goes on since 2 >
     * 1.
     */
    private volatile int cancelledUpTo = 0;
    
    /**
     * Result of the last scan that finished without being cancelled; null until then. Written on
     * the main thread in onPostExecute and read by removeSelected on a worker thread.
     */
    private ScanResult scanResult = null;

    /**
     * Static, so shared by every instance: paths of files currently being deleted. Every access is
     * synchronized on the set itself.
     */
    private final static Set<String> filterTable = new HashSet<String>();

    /**
     * Sets the worker task to 'cancelled', which means it'll stop scanning ASAP and deliver no result.
     */
    public void cancel()
    {
        cancelled = true;
        cancelledUpTo = scanCount;
    }

    /**
     * Stops the worker task; the partial result is still delivered.
     */
    public void stop()
    {
        // Unlike cancel(), this is not tied to a scan number, so the next scanAsync clears it and
        // an older task still running resumes.
        stopped = true;
    }
    
    /***
     * Used to scan all junk files, asynchronously.
     * @param context context used to reach the file system (e.g. your parent Activity)
     * @param listener callback used to report scan progress and scan completion
     */
    public void scanAsync(final Context context, final ScanListener listener)
    {
        this.cancelled = false;
        this.stopped = false;
        // Pre-increment gives this task a number above any earlier cancelledUpTo, so a cancel()
        // made before this call does not affect it.
        final int scanId = ++scanCount;

        // Runs on the thread pool executor, so it can run in parallel with other AsyncTasks,
        // including an older scan.
        new AsyncTask<Object, JunkCategory, ScanResult>() {
            @Override
            protected ScanResult doInBackground(Object... params)
            {
                LogUtil.logInfo("FileDataMgr", "starts doInBackground");
                
                List<FileWrapper> folders = 
                        StorageManagerUtil.getCleanableStorages(context);

                ScanResult res = new ScanResult();
                
                // The filter set is copied once under the lock and the walk then reads only the
                // copy; paths that a removeSelected adds after this point are not skipped by this
                // scan.
                Set<String> tmpFilterTable = new HashSet<String>();
                synchronized (filterTable)
                {
                    tmpFilterTable.addAll(filterTable);
                }
                
                // Total number of top-level directories over all roots, sent as selectedCount for
                // progress. Example: roots with 3 and 5 children give 8.
                int NumOfdireDirCount = 0;
                for (FileWrapper root : folders)
                {
                    NumOfdireDirCount += root.getChildren().size();
                }
                LogUtil.logInfo("FileDataMgr", "total dir count = " + NumOfdireDirCount);
                int dirCount = 0;
                // loop all & scan all under the root folder
                
                for (final FileWrapper root : folders)
                {
                    // A cancel seen before a root makes the task end with res set to null; a stop
                    // ends it with the partial res.
                    if(true == cancelled)
                    {
                        LogUtil.logWarning("FileDataMgr", "Task cancelled!");
                        res = null;
                        break;
                    }
                    if(true == stopped)
                    {
                        LogUtil.logWarning("FileDataMgr", "Task stopped!");
                        break;
                    }
                    final List<FileWrapper> dirs = root.getChildren();
                   
                    for (FileWrapper dir : dirs)
                    {
                        // Of the checks in the walk, only this one also compares the scan number,
                        // so a superseded task is caught here even after a newer scanAsync reset
                        // cancelled.
                        if(true == cancelled || scanId <= cancelledUpTo)
                        {
                            LogUtil.logWarning("FileDataMgr", "Task cancelled!");
                            return null;
                        }
                        if(true == stopped)
                        {
                            LogUtil.logWarning("FileDataMgr", "Task stopped!");
                            // break leaves only this root's directory loop; the stopped check
                            // below then returns res without scanning the ad cache.
                            break;
                        }
                        LogUtil.logInfo("FileDataMgr", "scanning dir = " + dir.toString());
                        scanDirectory(context, dir, res, tmpFilterTable);
                        
                        // Counts only directories that were actually scanned.
                        dirCount++;
                        
                        // update progress
                        {
                            // After each directory, one snapshot per group with its cumulative
                            // size; fileCount is directories done and selectedCount the total.
                            // Example: after the 4th of 8 directories, all three carry fileCount 4
                            // and selectedCount 8.
                            for (GroupType gt : 
                                new GroupType[] { GroupType.APK, GroupType.TEMP, GroupType.LOG }) 
                            {
                                JunkCategory info = new JunkCategory();
                                info.type = gt;
                                info.size = res.getTotalSize(gt);
                                info.selectedCount = NumOfdireDirCount;
                                info.fileCount = dirCount;
                                publishProgress(info);
                            }
                        }
                    }
                    
                    if(true == cancelled)
                    {
                        LogUtil.logWarning("FileDataMgr", "Task cancelled!");
                        return null;
                    }
                    if(true == stopped)
                    {
                        LogUtil.logWarning("FileDataMgr", "Task stopped!");
                        return res;
                    }
                    
                    // Only SELF-mode roots get the extra cache folder scan, after all of that
                    // root's directories; every file found there goes to AD whatever its
                    // extension.
                    if(root.getMode() == FileWrapper.DeleteMode.SELF)
                    {
                        final String IMAGE_CACHE_SUBDIR = "/.data/CacheManager";
                        String scanPath = root.getPath() + IMAGE_CACHE_SUBDIR;
                        
                        LogUtil.logInfo("FileDataMgr", "try scanning image cache dir = " + scanPath);
                        scanAdCache( context,
                                    FileWrapperFactory.create(context, new File(scanPath), root.getMode()),
                                    res,
                                    tmpFilterTable);
                        // update progress
                        {
                            // One AD snapshot per SELF root, using the same directory counters as
                            // the other groups.
                            JunkCategory ad = new JunkCategory();
                            ad.type = GroupType.AD;
                            ad.size = res.getTotalSize(GroupType.AD);
                            ad.selectedCount = NumOfdireDirCount;
                            ad.fileCount = dirCount;
                            publishProgress(ad);
                        }
                    }
                    
                    
                    // Checked after each root so a cancel or stop during the ad cache scan ends
                    // the task before the next root.
                    if(true == cancelled)
                    {
                        LogUtil.logWarning("FileDataMgr", "Task cancelled!");
                        return null;
                    }
                    else if(true == stopped)
                    {
                        LogUtil.logWarning("FileDataMgr", "Task stopped!");
                        return res;
                    }
                    
                }
                // Also reached after the outer-loop checks break, in which case res is null for a
                // cancel and partial for a stop.
                return res;
            }
            @Override
            protected void onProgressUpdate(JunkCategory... values)
            {
                if (listener != null)
                {
                    // Only the first element is used; each publishProgress call passes a single
                    // item.
                    listener.onProgress(values[0]);
                }
            }
            @Override
            protected void onPreExecute()
            {
                if (listener != null)
                {
                    listener.onScanStart2();
                }
            }
            @Override
            protected void onPostExecute(ScanResult result)
            {
                super.onPostExecute(result);
                // Null, or an id covered by a later cancel(), means the scan was cancelled.
                // scanResult keeps its old value and onScanFinished2 is not called.
                if(result == null || scanId <= cancelledUpTo)
                {
                    return ;
                }
                
                // Stored before sorting, but the lists are sorted in place, so scanResult ends up
                // sorted too.
                scanResult = result;
                
                //before calls success callback, should sort the file first
                for (GroupType gt : GroupType.values()) 
                {
                    // Largest size first, ties by name ignoring case. Example: 30 'b', 10 'c', 30
                    // 'A' become 30 'A', 30 'b', 10 'c'.
                    Collections.sort(result.getEntries(gt), new Comparator<FileWrapper>() {
                        @Override
                        public int compare(FileWrapper f1, FileWrapper f2)
                        {
                            int sign = Long.compare(f2.getSize(), f1.getSize()); // descending
                            if (sign == 0)
                            {
                                sign = f1.getName().compareToIgnoreCase(f2.getName());
                            }
                            return sign;
                        }
                    });
                }
                
                if (listener != null)
                {
                    // Summed over every GroupType, so AD is included alongside the three extension
                    // groups.
                    long totalSize = 0;
                    for (GroupType gt : GroupType.values()) 
                    {
                        totalSize += result.getTotalSize(gt);
                    }
                    listener.onScanFinished2(totalSize); // final result
                }
                
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * Used to remove all selected junk files from the storage device.
     * @param context context used to reach the file system (e.g. your parent activity)
     */
    public void removeSelected(final Context context)
    {
        // Runs on AsyncTask's default executor via execute(), not on the thread pool the scan
        // uses.
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params)
            {
                // iterate all groups
                ArrayList<FileWrapper> tmpRemoveFiles = new ArrayList<FileWrapper>();
                // Collects the selected files of every group and marks their paths under a single
                // lock; nothing is collected if no scan has finished.
                synchronized (filterTable)
                {
                    for (GroupType gt : GroupType.values())
                    {
                        // iterate all files in the group
                        if (scanResult != null)
                        {
                            for (FileWrapper f : scanResult.getEntries(gt))
                            {
                                if (f.isSelected())
                                {
                                    // ignored by scans while it is being removed
                                    filterTable.add(f.getPath());
                                    tmpRemoveFiles.add(f);
                                }
                            }
                        }
                    }
                }
                
                for(FileWrapper f : tmpRemoveFiles)
                {
                    String path = f.getPath();
                    // Each delete runs outside the lock, so a scan can copy filterTable meanwhile;
                    // the media scanner broadcast is sent only when delete() succeeds.
                    if (f.delete())
                    {
                        LogUtil.logDebug("FileDataMgr", "remove file success:" + path);
                        // for media scanner to de-index the file
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(new File(path)));
                        context.sendBroadcast(intent);
                    }
                    else
                    {
                        LogUtil.logDebug("FileDataMgr", "failed to remove file:" + path);
                    }
                    
                    // The path leaves filterTable after each attempt, whether it succeeded or not,
                    // so a file that failed to delete is found again by a later scan.
                    synchronized (filterTable)
                    {
                        filterTable.remove(path);
                    }
                }
                return true;
            }
        }.execute();
    }

    /**
     * Returns the kept group list itself, so changes through it change scanResult; before any
     * finished scan, a new empty list.
     */
    public List<FileWrapper> getFiles(GroupType gt)
    {
        return scanResult != null ? scanResult.getEntries(gt) : new ArrayList<FileWrapper>();
    }

    /**
     * 0 before any scan has finished.
     */
    public long getTotalSize(GroupType gt)
    {
        return scanResult != null ? scanResult.getTotalSize(gt) : 0;
    }

    public void setAllSelected(GroupType gt, boolean selected)
    {
        // Does nothing before a completed scan, since getFiles then returns an empty list.
        for (FileWrapper r : getFiles(gt))
        {
            r.setChecked(selected);
        }
    }

    public boolean isAllSelected(GroupType gt)
    {
        // Also true for an empty group or before any completed scan.
        for (FileWrapper r : getFiles(gt))
        {
            if (!r.isSelected())
            {
                return false;
            }
        }
        return true;
    }

    /*
     * Recursively collects APK, temp and log files below rootFile, skipping white-listed paths.
     */
    private void scanDirectory(Context context, FileWrapper rootFile, ScanResult result, Set<String> tFilterTable)
    {
        // Guards against null; an existing root is not required here, unlike in scanAdCache.
        if(rootFile == null)
        {
            LogUtil.logError("FileDataMgr", "rootFile is null!");
            return ;
        }
        
        final String rootPath = rootFile.getPath();
        // A directory whose path ends with one of these names is skipped with its whole subtree;
        // the check runs at every level of the recursion.
        final String[] WHITE_LIST = new String[] {
            "com.htc.launcher", // theme
            "com.htc.home.personalize" // wallpaper
        };

        // white list check
        for (String forbidden : WHITE_LIST)
        {
            if (rootPath.endsWith(forbidden))
            {
                LogUtil.logWarning("FileDataMgr", "ignore white list path : " + rootPath);
                return;
            }
        }

        // Depth-first: each subdirectory is scanned when met, before its later siblings. Cancel
        // and stop are checked before each child, but the scan number is not.
        for (FileWrapper file : rootFile.getChildren())
        {
            if(true == cancelled)
            {
                return;
            }
            if(true == stopped)
            {
                return;
            }
            if (file == null || !file.exists())
            {
                continue;
            }
            
            if(file.isDirectory()) // directory
            {
                scanDirectory(context, file, result, tFilterTable);
            }
            else if(file.isFile()) // file
            {
                final String path = file.getPath();
                // Paths in the snapshot of files being deleted are left out of the result.
                if (tFilterTable.contains(path))
                {
                    LogUtil.logDebug("FileDataMgr", "ignore by filterTable:" + path);
                    continue;
                }
                
                // Files with no extension are never classified; the extension is lower-cased
                // before any set lookup.
                String posfix = CleanUtils.getFileExtension(path);
                String lowerFix = "";
                if(TextUtils.isEmpty(posfix) == false)
                {
                    lowerFix = posfix.toLowerCase();
                }
                else
                {
                    continue;
                }
                
                // Groups are tried in the order APK, TEMP, LOG, and the first set that holds the
                // extension decides.
                Set<String> extSet = GroupType.APK.getExtensions();

                if(extSet.contains(lowerFix))
                {
                    LogUtil.logDebug("FileDataMgr", "detect APK:" + path);
                    PackageManager pm = context.getPackageManager();
                    // An archive that does not parse gives null; the file is still listed as APK,
                    // only without an icon.
                    PackageInfo info = pm.getPackageArchiveInfo(path,0);
                    if(info != null)
                    {
                        ApplicationInfo appInfo = info.applicationInfo;

                        // Pointing both source paths at the archive lets loadIcon read the icon
                        // from the file instead of from an installed package.
                        if(Build.VERSION.SDK_INT >= 8)
                        {
                            appInfo.sourceDir = path;
                            appInfo.publicSourceDir = path;
                        }
                        
                        // Falls back to the APK group icon when the scaled icon is null.
                        Drawable tmpIcon = AppIconLoader.scaleIcon(context, appInfo.loadIcon(pm));
                        
                        if(tmpIcon != null)
                        {
                            file.setIcon(tmpIcon);
                        }
                        else
                        {   
                            file.setIcon(GroupType.APK.loadIcon(context));
                        }
                    }
                    
                    result.addEntry(file, GroupType.APK);
                }
                else if(GroupType.TEMP.getExtensions().contains(lowerFix))
                {
                    LogUtil.logDebug("FileDataMgr", "detect temp file:" + path);
                    file.setIcon(GroupType.TEMP.loadIcon(context));
                    result.addEntry(file, GroupType.TEMP);
                }
                else if(GroupType.LOG.getExtensions().contains(lowerFix))
                {
                    LogUtil.logDebug("FileDataMgr", "detect log file:" + path);
                    file.setIcon(GroupType.LOG.loadIcon(context));
                    result.addEntry(file, GroupType.LOG);
                }
            }
        }
    }
    
    /*
     * Recursively collects every file below rootFile as ad cache.
     */
    private void scanAdCache(Context context, FileWrapper rootFile, ScanResult result, Set<String> tFilterTable)
    {
        // Also checks existence, since the cache path is built from a string and may not be there;
        // there is no white list or extension test in this walk.
        if(rootFile == null || rootFile.exists() == false)
        {
            return ;
        }
        
        for (FileWrapper file : rootFile.getChildren())
        {
            if(true == cancelled)
            {
                return;
            }
            if(true == stopped)
            {
                return;
            }
            if (file == null || !file.exists())
            {
                continue;
            }
            
            if(file.isDirectory()) // directory
            {
                scanAdCache(context, file, result, tFilterTable);
            }
            else if(file.isFile()) // file
            {
                final String path = file.getPath();
                if (tFilterTable.contains(path))
                {
                    continue;
                }
                
                // Every file that is not filtered counts as AD, whatever its extension.
                file.setIcon(GroupType.AD.loadIcon(context));
                result.addEntry(file, GroupType.AD);
            }
        }
    }
}
