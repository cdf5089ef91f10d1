/*
 * Scans installed apps for cache size, keeps the results as a sorted, selectable list, and hands
 * the selected packages to a CacheClearMode for clearing. scan runs on the AsyncTask thread pool:
 * it detects the clear mode first, then measures each package through PackageUtil, reporting
 * progress per package and finally the total to a ScanListener. refreshItem re-measures one
 * package and adjusts the stored total, and clean passes a snapshot of the list to the detected
 * mode. Because the mode decides how sizes are measured and caches are cleared, refreshItem and
 * clean use the external-folder mode until a scan has run. cancel and stop are polled between
 * packages.
 */
package com.htc.pitroad.clean.junkfiles.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.htc.pitroad.clean.JunkInfo;
import com.htc.pitroad.clean.PackageUtil;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CacheDataManager {
    /**
     * onScanStart3 fires before background work, onProgress once per package, and onTotalSize only
     * when the scan was not cancelled.
     */
    public interface ScanListener {
        public void onScanStart3();

        public void onProgress(JunkInfo progress);

        public void onTotalSize(long totalSize);
    }

    /**
     * Called by refreshItem after the re-measured list and total are stored.
     */
    public interface SizeCallback {
        public void onSizeChanged(long totalSize);
    }

    private final Context appContext;
    /**
     * These volatile fields are written by background tasks and read elsewhere; canDelete mirrors
     * the detected mode's getDeletesFiles.
     */
    private volatile boolean canDelete;
    private volatile CacheClearMode clearMode;
    /**
     * stopped ends a scan early but keeps what was found; cancelled discards the whole scan
     * result.
     */
    private volatile boolean stopped;
    private volatile boolean cancelled;
    /**
     * Replaced rather than edited after each scan or refresh, so a list obtained earlier from
     * getCacheItems is no longer the stored one.
     */
    private ArrayList<CacheItem> cacheItems;
    private long totalSize;
    private CacheDataManager.ScanListener scanListener;
    private CacheDataManager.SizeCallback sizeCallback;

    public CacheDataManager(Context context) {
        // Until a scan runs detectCapability, sizes are read from external cache folders only.
        this.clearMode    = CacheClearMode.DELETE_EXTERNAL_CACHE_FILE;
        this.canDelete    = false;
        this.stopped      = false;
        this.cancelled    = false;
        this.cacheItems   = new ArrayList();
        this.totalSize    = 0L;
        this.scanListener = null;
        this.sizeCallback = null;
        this.appContext   = context.getApplicationContext();
    }

    /**
     * Runs on the scan's background thread, before any package is measured.
     */
    private synchronized void detectCapability() {
        this.clearMode = CacheClearMode.detect(appContext);
        this.canDelete = this.clearMode.getDeletesFiles();
        LogUtil.logDebug("CacheDataMgr", "detectCapability:" + clearMode);
    }

    public synchronized boolean getCanDelete() {
        return this.canDelete;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public void stop() {
        this.stopped = true;
    }

    public void scan(final Context context, final ScanListener listener) {
        // Clears both flags so a new scan is not ended by an earlier cancel or stop.
        cancelled         = false;
        stopped           = false;
        this.scanListener = listener;
        (new AsyncTask <Object, JunkInfo, CacheScanResult>() {
            protected CacheScanResult doInBackground(Object... params) {
                LogUtil.logInfo("CacheDataMgr", "starts doInBackground");

                PackageManager packageManager = context.getPackageManager();
                List <PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
                CacheScanResult result = new CacheScanResult();
                // The mode must be known before sizing, since usesPackageManager depends on it.
                detectCapability();

                boolean canExecutePmMethod = usesPackageManager();
                LogUtil.logInfo("CacheDataMgr", "canExecutePmMethod = " + canExecutePmMethod);

                // Caches at or below this many bytes are not listed: 102400 before API 26, 32768
                // from API 26 on; e.g. a 50000-byte cache is dropped on API 25 but listed on API
                // 26.
                long threshHold = 102400L;
                if (Build.VERSION.SDK_INT >= 26) {
                    threshHold = 32768L;
                }

                int index = 0;

                for (PackageInfo packageInfo : packageInfoList) {
                    // Checked once per package, so a cancel takes effect after the current
                    // package; the null result makes onPostExecute skip the list update and the
                    // total callback.
                    if (true == cancelled) {
                        LogUtil.logWarning("CacheDataMgr", "Task cancelled!");
                        result = null;
                        break;
                    } else if (true == stopped) {
                        // A stop keeps the packages already measured and delivers them as a normal
                        // result.
                        LogUtil.logWarning("CacheDataMgr", "Task stopped!");
                        break;
                    }

                    long cacheSize = 0;

                    if (canExecutePmMethod) {
                        cacheSize = PackageUtil.getCacheSize(context, packageInfo.packageName);
                    }

                    // Without package-manager sizing the threshold drops to 0 for the rest of the
                    // scan, so any non-empty external cache folder is listed.
                    if (!canExecutePmMethod) {
                        threshHold = 0;
                        cacheSize  = PackageUtil.getExternalCacheSize(context, packageInfo.packageName);
                    }

                    index++;
                    String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();

                    if (cacheSize > threshHold) {
                        CacheItem newItem = new CacheItem();
                        newItem.label       = appName;
                        newItem.size        = cacheSize;
                        newItem.packageName = packageInfo.packageName;
                        result.add(newItem);
                    }

                    // JunkInfo fields carry progress: path holds the app label, size the running
                    // total of listed caches, dirCount the packages scanned so far and errorCount
                    // the total package count, e.g. 12 of 180.
                    JunkInfo junkInfo = new JunkInfo();
                    junkInfo.path       = appName;
                    junkInfo.size       = result.getTotalSize();
                    junkInfo.dirCount   = index;
                    junkInfo.errorCount = packageInfoList.size();
                    this.publishProgress(junkInfo);
                    LogUtil.logDebug("CacheDataMgr",
                        "scan: " + index + "/" + packageInfoList.size() + " ,appName = " + appName +
                        " ,cacheSize = " + cacheSize);
                }

                return result;
            }

            protected void onProgressUpdate(JunkInfo... values) {
                if (scanListener != null) {
                    scanListener.onProgress(values[0]);
                }
            }

            protected void onPreExecute() {
                super.onPreExecute();

                if (scanListener != null) {
                    scanListener.onScanStart3();
                }
            }

            protected void onPostExecute(CacheScanResult result) {
                super.onPostExecute(result);

                if (result != null) {
                    // Carries selection over from the previous list for packages found again;
                    // items new to this scan keep CacheItem's default of selected.
                    cacheItems = CacheDataManager.mergeSelection(result.getItems(), cacheItems);

                    totalSize = result.getTotalSize();
                    // Largest cache first, e.g. sizes 40000, 250000, 120000 become 250000, 120000,
                    // 40000; equal sizes compare as 0.
                    Collections.sort(cacheItems, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareItems((CacheItem)lhs, (CacheItem)rhs);
                        }

                        public int compareItems(CacheItem lhs, CacheItem rhs) {
                            int sortResult = 0;

                            if (rhs.size > lhs.size) {
                                sortResult = 1;
                            } else if (rhs.size < lhs.size) {
                                sortResult = -1;
                            }

                            return sortResult;
                        }
                    });

                    if (scanListener != null) {
                        scanListener.onTotalSize(totalSize);
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Re-measures only pkgName, reusing the mode detected by the last scan instead of detecting it
     * again.
     */
    public void refreshItem(final Context context, final String pkgName, SizeCallback callback) {
        this.sizeCallback = callback;
        (new AsyncTask <Object, Void, CacheScanResult>() {
            protected CacheScanResult doInBackground(Object... params) {
                // Works on a copy of the list so the stored list is not changed off the main
                // thread; the CacheItem objects are shared, so the item.size update below changes
                // them directly.
                CacheScanResult result = new CacheScanResult(cacheItems, totalSize);
                boolean canExecutePmMethod = usesPackageManager();
                LogUtil.logInfo("CacheDataMgr", "canExecutePmMethod = " + canExecutePmMethod);

                long threshHold = 102400L;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    threshHold = 32768L;
                }

                // The total is adjusted by the difference rather than summed again; if pkgName is
                // not in the list it stays as it was.
                long reducedCacheSize = result.getTotalSize();

                for (CacheItem item : result.getItems()) {
                    if (!item.packageName.equals(pkgName)) {
                        continue;
                    }

                    long cacheSize = 0L;

                    if (canExecutePmMethod) {
                        cacheSize = PackageUtil.getCacheSize(context, item.packageName);
                    }

                    if (!canExecutePmMethod) {
                        threshHold = 0;
                        cacheSize  = PackageUtil.getExternalCacheSize(context, item.packageName);
                    }

                    // E.g. total 500000 with this item at 200000: a new size of 50000 (above
                    // 32768) gives 350000, while a new size of 10000 removes the item and gives
                    // 300000.
                    if (cacheSize > threshHold) {
                        reducedCacheSize = (reducedCacheSize + cacheSize) - item.size;
                        item.size        = cacheSize;
                    } else {
                        reducedCacheSize -= item.size;
                        // The break right after this removal keeps the for-each from advancing
                        // over the changed list.
                        result.getItems().remove(item);
                    }

                    break;
                }

                result.setTotalSize(reducedCacheSize);
                return result;
            }

            protected void onPostExecute(CacheScanResult result) {
                super.onPostExecute(result);
                // Same merge and largest-first order as scan, applied on the main thread before
                // the callback.
                cacheItems = CacheDataManager.mergeSelection(result.getItems(), cacheItems);
                totalSize  = result.getTotalSize();
                Collections.sort(cacheItems, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareItems((CacheItem)lhs, (CacheItem)rhs);
                    }

                    public int compareItems(CacheItem lhs, CacheItem rhs) {
                        int sortResult = Long.compare(rhs.size, lhs.size);
                        return sortResult;
                    }
                });

                if (sizeCallback != null) {
                    sizeCallback.onSizeChanged(totalSize);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Marks items of the new list selected when the same package was selected in the old list.
    private static <T extends List<CacheItem>> T mergeSelection(T lhs, T rhs) {
        // A null or empty new list is returned unchanged, and with no packages selected in the old
        // list no flag is touched.
        if (lhs != null && lhs.size() != 0) {
            Set<String> selectedPkgs = new HashSet();

            if (rhs != null) {
                for (CacheItem item : rhs) {
                    if (item.selected) {
                        selectedPkgs.add(item.packageName);
                    }
                }
            }

            if (selectedPkgs.size() != 0) {
                for (CacheItem item : lhs) {
                    if (selectedPkgs.contains(item.packageName)) {
                        item.selected = true;
                    }
                }
            }
        }

        return lhs;
    }

    public void clean(final Context context) {
        // A snapshot, so a later scan or refresh replacing cacheItems does not change which items
        // are cleared; the CacheItem objects and their selected flags are still shared.
        final List<CacheItem> items = new ArrayList(this.cacheItems);
        (new AsyncTask <Object, Void, Boolean>() {
            // Runs on AsyncTask's default executor, unlike scan and refreshItem, which use the
            // thread pool.
            protected Boolean doInBackground(Object... params) {
                LogUtil.logDebug("CacheDataMgr", "execute cleanCacheAsync , mode:" + clearMode);
                // Uses the mode from the last scan, or DELETE_EXTERNAL_CACHE_FILE if none has run.
                clearMode.clear(context, items);
                return true;
            }
        }).execute(new Object[0]);
    }

    /**
     * False only for DELETE_EXTERNAL_CACHE_FILE; then sizes come from
     * PackageUtil.getExternalCacheSize instead of getCacheSize.
     */
    private boolean usesPackageManager() {
        return this.clearMode != CacheClearMode.DELETE_EXTERNAL_CACHE_FILE;
    }

    public ArrayList<CacheItem> getCacheItems() {
        return this.cacheItems;
    }

    /**
     * position indexes the sorted list; an out-of-range value throws IndexOutOfBoundsException.
     */
    public void setItemSelected(int position, boolean isChecked) {
        ((CacheItem)this.cacheItems.get(position)).selected = isChecked;
    }

    public void setAllSelected(boolean isChecked) {
        Iterator iterator = this.cacheItems.iterator();

        while (iterator.hasNext()) {
            CacheItem item = (CacheItem)iterator.next();
            item.selected = isChecked;
        }
    }

    /**
     * Returns true for an empty list and false at the first unselected item.
     */
    public boolean isAllSelected() {
        Iterator iterator = this.cacheItems.iterator();

        CacheItem item;

        do {
            if (!iterator.hasNext()) {
                return true;
            }

            item = (CacheItem)iterator.next();
        } while (item.selected);

        return false;
    }
}
