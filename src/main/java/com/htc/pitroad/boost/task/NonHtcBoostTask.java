package com.htc.pitroad.boost.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.htc.pitroad.R;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.AppInfoServiceController;
import com.htc.pitroad.boost.process.BoostAppUtil;
import com.htc.pitroad.boost.process.RamSizeUtil;
import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.boost.service.SmartBoostService;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Variant of SmartBoostTask that draws on recently used apps. It counts measured freed memory
 * instead of reported sizes.
 */
public class NonHtcBoostTask extends AsyncTask<Long, Void, Long> {
    private SmartBoostService service = null;
    private boolean force = false;
    private String packageName;
    private long requiredMemory = 0;
    public NonHtcBoostTask(SmartBoostService service, boolean force,
            String requestPackageName) {
        this.service = service;
        this.force = force;
        this.packageName = requestPackageName;
    }

    @Override
    protected Long doInBackground(Long... params) {
        return killProcesses(params);
    }

    @Override
    protected void onPostExecute(Long result) {
        showResult(result);
    }

    
    protected Long killProcesses(Long... params) {
        Calendar calendar = Calendar.getInstance();
        long requestTime = calendar.getTimeInMillis();
        // Kept in a field so showResult can use it on the UI thread.
        requiredMemory = params[0];
        List<RunningAppInfo> appList = new ArrayList<RunningAppInfo>();
        for (RunningAppInfo info : BoostAppUtil.getRecentUsageApps(service)) {
            // Skips null entries, apps in the top-3 queue and suggested packages.
            if (info != null && !service.isInTop3Queue(info.label) && !BoostAppUtil.isSuggestedPackage(info.label)) {
                appList.add(info);
            }
        }
        // Earliest launched apps first
        Collections.sort(appList, new Comparator() {
            // Equal launch times compare as 0. Collections.sort is stable, so such apps keep their
            // list order.
            public int compareItems(RunningAppInfo lhsPInfo, RunningAppInfo rhsPInfo) {
                int result = 0;
                if (lhsPInfo.memorySize > rhsPInfo.memorySize) {
                    result = 1;
                } else if (lhsPInfo.memorySize < rhsPInfo.memorySize) {
                    result = -1;
                } else {
                    result = 0;
                }
                return result;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareItems((RunningAppInfo)lhs, (RunningAppInfo)rhs);
            }
        });
        long totalMemory = 0;
        LogUtil.logDebug("SmartBoostNonhTCSdkNTask", "SB_ appList size="+appList.size());
        for (RunningAppInfo info : appList) {
            LogUtil.logDebug("SmartBoostNonhTCSdkNTask", "SB_ pkg "+info.label+" launched time "+info.memorySize);
            // Measuring stops once the target is met. The rest are only logged. A freed amount can
            // overshoot the target, as in SmartBoostTask.
            if (totalMemory < requiredMemory) {
                long measurement = BoostAppUtil.measureFreedMemory(service, info.label);
                // Zero or negative measurements add nothing.
                if (measurement > 0) {
                    totalMemory += measurement;
                }
            }
        }
        
        
            // Records only at 512000 (500*1024) or more. showResult needs strictly more, so
            // exactly 512000 is recorded without a toast.
            if (totalMemory >= (500 * 1024)) {
                PackageManager pm = service.getPackageManager();
                ApplicationInfo ai = null;
                // Falls back to the package name when the package cannot be found.
                String nameStr = packageName;
                try {
                    ai = pm.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.logDebug("SmartBoostNonhTCSdkNTask", e.getMessage());
                }    
                if (ai != null) {
                    nameStr = ai.loadLabel(pm).toString();
                }
                LogUtil.logDebug("SmartBoostNonhTCSdkNTask", "SB_ app "+nameStr+" r memory "+params[0]
                        +" pkgname  "+packageName + " all mem "+totalMemory);
                service.saveBoostRecord(nameStr, packageName, requestTime, totalMemory, requiredMemory);
                service.onThresholdTrigger(requestTime);
           
            }else{
                LogUtil.logDebug("SmartBoostNonhTCSdkNTask", "killed memory size ="+totalMemory);
            }   
        return totalMemory;
    }

    protected void showResult(Long result) {
        String ramStr = RamSizeUtil.formatFileSize(service, result);

        LogUtil.logDebug("SmartBoostNonhTCSdkNTask", "onPostExecute pkg=[" + packageName + "] ["
                + RamSizeUtil.formatFileSize(service, requiredMemory) + "] ramStr=[" + ramStr + "]");

        // Uses the requested target, not the requester's own size, against 209715200
        // (200*1024*1024).
        if (result > 500 * 1024 && (requiredMemory >= 200 * 1024 * 1024 || 
                (AppInfoServiceController.getInstance().isGameApp(packageName)))) {
            String toast_old_str = service.getString(R.string.sb_toast_new);
            String toast_Str = new StringBuffer(String.format(toast_old_str, ramStr)).toString();
            LogUtil.logInfo("SmartBoostNonhTCSdkNTask", toast_Str);

            Context c = service;
            DateUtils.showToast(c, toast_Str);
        }
    }

}
