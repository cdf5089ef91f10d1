package com.htc.pitroad.boost.task;

import android.content.Context;
import android.os.AsyncTask;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.UsageCalculator;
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
 * Kills background apps, earliest launched first, until the freed memory reaches params[0]. The
 * result is credited to the requesting app.
 */
public class SmartBoostTask extends AsyncTask<Long, Void, Long> {
    private SmartBoostService service = null;
    private boolean force = false;
    private long startTime = System.currentTimeMillis();
    private RunningAppInfo requestInfo = null;

    public SmartBoostTask(SmartBoostService service, boolean force,
            RunningAppInfo requestPInfo) {
        this.service = service;
        this.force = force;
        this.requestInfo = requestPInfo;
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
        // Taken before the scan, so the recorded time is when the boost began.
        long requestTime = calendar.getTimeInMillis();
        List<RunningAppInfo> appList = new ArrayList<RunningAppInfo>();
        for (RunningAppInfo info : BoostAppUtil.getKillableApps(service)) {
            if (info != null) {
                // Apps in the top-3 queue are never killed.
                if (!service.isInTop3Queue(info.label)) {
					info.launchTime = UsageCalculator.getAPPLastLaunchDate(service, info.label);

					// A launch time of 0 means no launch date was found. Such apps are skipped
					// along with disabled ones.
					if ((0 != info.launchTime) && info.enabled) {
						appList.add(info);
					}
                }
            }

        }
        // The raw Comparator casts every element, so appList must hold only RunningAppInfo.
        Collections.sort(appList, new Comparator() {
            public int compareItems(RunningAppInfo lhsPInfo, RunningAppInfo rhsPInfo) {
                int ret = 0;
                if (lhsPInfo.launchTime > rhsPInfo.launchTime) {// earlier launches first, larger memory first on ties
                    ret = 1;
                } else if (lhsPInfo.launchTime < rhsPInfo.launchTime) {
                    ret = -1;
                } else {
                    if (lhsPInfo.lastActiveTime < rhsPInfo.lastActiveTime) {
                        ret = 1;
                    } else if (lhsPInfo.lastActiveTime > rhsPInfo.lastActiveTime) {
                        ret = -1;
                    } else {
                        ret = 0;
                    }
                }
                return ret;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareItems((RunningAppInfo) lhs, (RunningAppInfo) rhs);
            }
        });
        long totalMemory = 0;
        for (RunningAppInfo info : appList) {
            LogUtil.logDebug("SmartBoostAsyncTask", "SB process " + info.label + " Memory "
                    + info.lastActiveTime + " launch time " + info.launchTime + " checked "
                    + info.enabled);
            // The check comes before adding, so the app that crosses the target is still killed.
            // With a target of 100 and sizes 60, 60, 60, two are killed and the total is 120.
            // params[0] must be present.
            if (totalMemory < params[0]) {
                totalMemory += info.lastActiveTime;
                BoostAppUtil.killBackgroundApp(service, info.label);
            }
        }

        // Recording happens only if something was freed and the requester's size is known and
        // positive.
        if (requestInfo != null && totalMemory > 0 && requestInfo.lastActiveTime > 0) {
            LogUtil.logDebug("SmartBoostAsyncTask", "SB app " + requestInfo.label
                    + " req memory " + requestInfo.lastActiveTime + " pkgname  " + requestInfo.packageName
                    + " all " + totalMemory);
            service.saveBoostRecord(requestInfo, requestTime, totalMemory);
            service.onThresholdTrigger(requestTime);
        }
        return totalMemory;
    }

    protected void showResult(Long result) {
        String ramStr = RamSizeUtil.formatFileSize(service, result);
        // With no requester, nothing is shown. The size string above is still computed.
        if (requestInfo == null) {
            LogUtil.logError("SmartBoostAsyncTask", "The mRequestProcessInfo is null");
            return;
        }
        LogUtil.logDebug("SmartBoostAsyncTask", "onPostExecute + [" + requestInfo.label
                + "] pkg=[" + requestInfo.packageName + "] ["
                + RamSizeUtil.formatFileSize(service, requestInfo.lastActiveTime) + "] ramStr=["
                + ramStr + "]");

        // Toasts only when more than 512000 (500*1024) was freed. The requester must also have at
        // least 209715200 (200*1024*1024) or be a game.
        if (result > 500 * 1024
                && (requestInfo.lastActiveTime >= 200 * 1024 * 1024
                || (AppInfoServiceController.getInstance().isGameApp(requestInfo.label)))) {
            String toast_old_str = service.getString(R.string.sb_toast_new);
            String toast_Str = new StringBuffer(String.format(toast_old_str, ramStr)).toString();
            LogUtil.logInfo("SmartBoostAsyncTask", toast_Str);

            Context c = service;
            DateUtils.showToast(c, toast_Str);
        }
    }

}
