/*
 * Lists killable running apps and kills the background processes of the ones the user selects.
 * scanAsync runs BoostAppUtil's scan on the thread pool with a local callback object that turns
 * each reported or ignored app into a JunkInfo progress update. It saves a text snapshot of the
 * enabled apps to BoostPrefs, sorts the apps by rank and wraps them as JunkItems in a
 * MemoryScanResult. On the main thread the items and their total are kept in fields, which
 * removeSelected and the selection methods then read or change.
 */
package com.htc.pitroad.clean.junkfiles.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.BoostAppUtil;
import com.htc.pitroad.boost.process.BoostEventCallback;
import com.htc.pitroad.boost.process.BoostPrefs;
import com.htc.pitroad.clean.JunkInfo;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scans running applications off the main thread and keeps the latest scan result.
 */
public class MemoryDataManager
{

    private volatile boolean cancelled = false;
    private volatile boolean stopped = false;

    public interface MemoryScanListener
    {
        public void onScanStart();

        public void onItemScanned(JunkInfo jinfo);

        public void onScanFinished(long totalSize);
    }

    /**
     * Replaced as a whole by each scan that returns a result; empty until then.
     */
    private ArrayList<JunkItem> items = new ArrayList<JunkItem>();
    private long totalSize = 0;
    /**
     * Handed to getKillableAppsWithCancel; set by both cancel() and stop() and cleared by each
     * scanAsync.
     */
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);

    /**
     * Kept in a field rather than captured, so callbacks of an older task still running go to the
     * listener given to the latest scanAsync.
     */
    private MemoryScanListener listener = null;

    /**
     * Sets the worker task to 'cancelled', which means it'll stop scanning ASAP.
     */
    public void cancel()
    {
        cancelled = true;
        cancelFlag.set(true);
    }

    /**
     * Stops the worker task; the partial result is still delivered.
     */
    public void stop()
    {
        stopped = true;
        cancelFlag.set(true);
    }

    /***
     * Used to get a list of currently running applications.
     * @param context context used to reach the running applications (e.g. your parent Activity)
     * @param listener event listener used for callbacks
     */
    public void scanAsync(final Context context, final MemoryScanListener listener)
    {
        LogUtil.logInfo("MemoryDataMgr", "scanMemoryDataAsync");
        this.cancelled = false;
        this.stopped = false;
        cancelFlag.set(false);
        this.listener = listener;

        new AsyncTask<Object, JunkInfo, MemoryScanResult>() {
            @Override
            protected MemoryScanResult doInBackground(Object... params)
            {
                LogUtil.logInfo("MemoryDataMgr", "starts doInBackground");
                // Serves as the Context for the scan call and receives its callbacks on the worker
                // thread, publishing progress from there.
                class ScanProgressWrapper extends ContextWrapper implements BoostEventCallback
                {
                    int completeListSize = 0;
                    long memorySum = 0;
                    int processedCount = 0;

                    ScanProgressWrapper(Context c)
                    {
                        super(c);
                    }

                    @Override
                    public void updateCompleteListSize(int size)
                    {
                        LogUtil.logInfo("MemoryDataMgr", "updateCompleteListSize:" + size);
                        completeListSize = size;
                    }

                    @Override
                    public void addProcessItem(RunningAppInfo getAppinfoList)
                    {
                        LogUtil.logInfo("MemoryDataMgr", "updateProcessList:" + getAppinfoList.label);
                        // keep sum memory & counter
                        memorySum += getAppinfoList.enabled ? getAppinfoList.lastActiveTime : 0; // skip unchecked item
                        processedCount++;
                        // send progress
                        JunkInfo info = new JunkInfo();
                        info.path = getAppinfoList.processName;
                        info.size = memorySum;
                        info.dirCount = processedCount;
                        info.errorCount = completeListSize;
                        publishProgress(info);
                    }

                    @Override
                    public void updateScanProgress(Float process, String label)
                    {
                    }

                    @Override
                    public void removeProcessItem(RunningAppInfo process)
                    {
                    }

                    @Override
                    public void onPackageIgnored(String ignoredPkg)
                    {
                        LogUtil.logInfo("MemoryDataMgr", "onPackageIgnored:" + ignoredPkg);
                        // Ignored packages raise the count but leave the sum unchanged, so
                        // dirCount can still reach completeListSize.
                        processedCount++; // acc & report when ignored
                        JunkInfo info = new JunkInfo();
                        info.path = ignoredPkg;
                        info.size = memorySum;
                        info.dirCount = processedCount;
                        info.errorCount = completeListSize;
                        publishProgress(info);
                    }
                }

                ScanProgressWrapper wrapper = new ScanProgressWrapper(context);

                List<RunningAppInfo> infos = null;
                // Scans only when HSP is not required or permission is held; otherwise the list is
                // empty and the result has no items and total 0.
                boolean HSPEnable = (BoostAppUtil.isHspRequired(context) == false || AppInfoNotifier.getInstance().hasPermission(context));
                if (HSPEnable)
                {
                    infos = BoostAppUtil.getKillableAppsWithCancel(wrapper, cancelFlag);
                }
                else
                {
                    infos = new ArrayList<RunningAppInfo>();
                }
                // save snapshot
                StringBuilder sb = new StringBuilder();
                // The format is millis, '#', then 'label:lastActiveTime#' for each enabled app.
                // Example: enabled app A with 5 appends 'A:5#'. It is written before sorting, so
                // in scan order.
                sb.append(System.currentTimeMillis()).append("#");
                for (RunningAppInfo info : infos)
                {
                    if (info.enabled)
                    {
                        sb.append(info.label).append(":").append(info.lastActiveTime).append("#");
                    }
                }
                BoostPrefs.setTmpKilledApps(context, sb.toString());

                // sort by app rank
                Collections.sort(infos, new Comparator<RunningAppInfo>() {
                    @Override
                    public int compare(RunningAppInfo lhs, RunningAppInfo rhs)
                    {
                        return lhs.compareRank(rhs);
                    }
                });

                MemoryScanResult res = new MemoryScanResult();
                for (RunningAppInfo info : infos)
                {
                    JunkItem item = new JunkItem();
                    item.label = info.packageName;
                    item.size = info.lastActiveTime;
                    item.packageName = info.label;
                    item.icon = info.icon;
                    // selected starts as the app's enabled state, so MemoryScanResult totals only
                    // enabled apps.
                    item.selected = info.enabled;
                    res.addItem(item);
                }
                return res;
            }

            @Override
            protected void onProgressUpdate(JunkInfo... values)
            {
                if (MemoryDataManager.this.listener != null)
                {
                    MemoryDataManager.this.listener.onItemScanned(values[0]);
                }
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                if (MemoryDataManager.this.listener != null)
                {
                    MemoryDataManager.this.listener.onScanStart();
                }
            }

            @Override
            protected void onPostExecute(MemoryScanResult result)
            {
                super.onPostExecute(result);
                // A null result leaves the earlier items and total in place and sends no callback.
                if (result != null)
                {
                    // save scan result
                    items = result.getItems();
                    totalSize = result.getTotalSize();

                    if (MemoryDataManager.this.listener != null)
                    {
                        MemoryDataManager.this.listener.onScanFinished(totalSize);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * Kills the background processes of all selected applications.
     * @param context context used to reach the activity manager (e.g. your parent Activity)
     */
    public void removeSelected(final Context context)
    {
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params)
            {
                ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                // Reads the kept list on a worker thread and kills by each selected item's
                // packageName field.
                for (JunkItem item : items)
                {
                    if (item.selected)
                    {
                        am.killBackgroundProcesses(item.packageName);
                    }
                }
                return true;
            }
        }.execute();
    }

    public ArrayList<JunkItem> getItems()
    {
        return items;
    }

    public void setItemSelected(int index, boolean selected)
    {
        // index must be within the kept items list.
        items.get(index).selected = selected;
    }

    public void setAllSelected(boolean selected)
    {
        for (JunkItem r : items)
        {
            r.selected = selected;
        }
    }

    /**
     * True for an empty list, including before any scan.
     */
    public boolean isAllSelected()
    {
        for (JunkItem r : items)
        {
            if (!r.selected)
            {
                return false;
            }
        }
        return true;
    }
}
