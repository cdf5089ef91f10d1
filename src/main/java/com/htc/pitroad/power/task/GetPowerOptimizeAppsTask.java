/*
 * Loads, in the background, the data shown by the power optimizer screen and writes the results
 * straight into the activity, which draws them in onPostExecute. It first waits up to five seconds
 * for the auto-start data to be ready; a listener that notifies a shared lock can end the wait
 * early. It then sets the charging flag, the remaining battery time and the recommendation-button
 * flag. Next it fetches one status record per power app and copies its fields onto each
 * PowerPolicy. It adds three-day extension times and regroups the apps by apply state into the
 * activity's own grouped map. Cancellation is checked between stages and inside the app loop, and
 * the task returns early when it is set.
 */
package com.htc.pitroad.power.task;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.power.helper.PowerOptimizerUtils;
import com.htc.pitroad.power.model.PowerPolicy;
import com.htc.pitroad.power.object.PowerOptStatus;
import com.htc.pitroad.power.ui.PowerOptimizerActivity;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GetPowerOptimizeAppsTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "GetPowerOptimizeAppsTask";

    private PowerOptimizerActivity activity = null;
    /**
     * The same map instance the activity returns from getGroupedData, so clearing and filling it
     * here changes the activity's data directly.
     */
    private TreeMap<Integer, List<PowerPolicy>> appListsByType = null;

    /**
     * Monitor shared by doInBackground, which waits on it, and dbReadyListener, which notifies it.
     */
    private Object waitLock = new Object();
    public GetPowerOptimizeAppsTask(PowerOptimizerActivity a) {
        this.activity = a;
        this.appListsByType = this.activity.getGroupedData();
    }

    @Override
    protected Void doInBackground(Void... params) {

        if (!isCancelled()) {
            LogUtil.logDebug(TAG, "doInBackground+");
            // The readiness check and the listener registration happen while holding the lock, and
            // the listener needs the same lock to notify. A ready signal from another thread
            // therefore cannot land between the check and the wait.
            synchronized (this.waitLock) {
                if (!AppInfoServiceHelper.getInstance().isAutoStartAppsReady()) {
                    LogUtil.logDebug(TAG, "doInBackground to wait DB ready");
                    AppInfoServiceHelper.getInstance().setAutoStartListener(this.dbReadyListener);

                    //Set timeout
                    final long timeout = 5000;
                    // Waits at most 5000 ms. A timeout or an interrupt simply continues with
                    // whatever data is ready, and the listener is removed either way.
                    try {
                        this.waitLock.wait(timeout);
                    } catch (InterruptedException e) {
                        LogUtil.logException(TAG, e.getMessage(), e);
                    }
                    LogUtil.logDebug(TAG, "doInBackground, waiting is over");
                    AppInfoServiceHelper.getInstance().setAutoStartListener(null);
                }
            }

            // The result of isSmartBoostEnabled is what the activity receives as its charging
            // flag; remaining time is computed only when it is false.
            boolean isCharging = AppInfoServiceHelper.getInstance().isSmartBoostEnabled();
            LogUtil.logDebug(TAG, "isCharging:" + isCharging);
            activity.setIsCharging(isCharging);

            if (!isCharging) {
                long remainingTime = PowerOptimizerUtils.getBatteryRemainingTime(
                        this.activity.getApplicationContext());
                // A non-positive estimate clears the remaining-time text by passing null.
                if (remainingTime > 0) {
                    String formatText = PowerOptimizerUtils.formatBatteryTime(
                            this.activity.getApplicationContext(), remainingTime);
                    activity.setRemainingTime(formatText);
                    LogUtil.logDebug(TAG, "RemainingTime:" + formatText);
                } else {
                    activity.setRemainingTime(null);
                }
            }

            if (!isCancelled()) {
                // Reads the flag that ComputeSavingTimeTask stores when a saving threshold is met;
                // it is false when absent.
                boolean bool_settings = CommonUtil.readSettingProvider(
                        this.activity.getApplicationContext(),
                        "UNREAD_COUNT_FLAG", false);
                activity.setShowRecommendationButton(bool_settings);
                LogUtil.logDebug(TAG, "isTurnOnRecommendation:" + bool_settings);
            } else {
                return null;
            }

            // A null or empty list skips all per-app work and leaves the grouped map as it was.
            List<PowerPolicy> powerAppsList = PowerOptimizerUtils.getPowerAppsList(this.activity);
            if (powerAppsList == null || powerAppsList.size() == 0) {
                LogUtil.logWarning(TAG, "No any power apps");
            } else {
                LogUtil.logDebug(TAG, "doInBackground+ powerAppsList size: " + powerAppsList.size());

                List<String> pnList = new ArrayList<String>();
                for (PowerPolicy pi : powerAppsList) {
                    pnList.add(pi.name);
                }

                if (!isCancelled()) {
                    // One batch call covers every package name. The records are then keyed by
                    // package name so each policy can look up its own, and a duplicate name in the
                    // result keeps the last record.
                    List<PowerOptStatus> resultTmp = AppInfoServiceHelper.getInstance().getPowerOptStatus(pnList);

                    Map<String, PowerOptStatus> resultMap = new HashMap<String, PowerOptStatus>();

                    if (resultTmp == null) {
                        LogUtil.logError(TAG, "doInBackground+ get app list as null, return");

                    } else {
                        // construct as HashMap
                        for(PowerOptStatus pos : resultTmp) {
                            resultMap.put(pos.getPackageName(), pos);
                            LogUtil.logDebug(TAG,
                                    String.format(
                                            "PackageName:%s, " +
                                                    "getAvgForegroundPower:%s, " +
                                                    "getAvgBackgroundPower:%s, " +
                                                    "getOFA:%s, " +
                                                    "getOBA:%s, " +
                                                    "getOBAType:%s, " +
                                                    "get getPolicy:%s",
                                                    pos.getPackageName(),
                                                    pos.getStartLevel(),
                                                    pos.getEndLevel(),
                                                    pos.isEnabled(),
                                                    pos.isSuggested(),
                                                    pos.getState(),
                                                    pos.getRemainingMinutes()));
                        }

                        LogUtil.logDebug(TAG, "PowerOptStatus map size: " + resultMap.size());


                        for (PowerPolicy pi : powerAppsList) {
                            PowerOptStatus pos = resultMap.get(pi.name);

                            // A policy with no status record keeps its earlier field values but
                            // still goes through the grouping below.
                            if (pos != null) {
                                pi.whitelisted = pos.isSuggested();
                                pi.priority = pos.getState();
                                pi.forced = pos.isEnabled();
                                pi.hits = pos.getRemainingMinutes();
                                // getAppStatus runs after the four fields above are set, so it
                                // sees the fresh values; threshold and limit are set after it.
                                pi.state = PowerOptimizerUtils.getAppStatus(pi);
                                pi.threshold = pos.getEndLevel();
                                pi.limit = pos.getStartLevel();
                            } else {
                                LogUtil.logWarning(TAG, "Get PowerOptStatus failed of " + pi.name);
                            }
                        }

                        // One list per apply state, indexed by ordinal. getState must return 0 or
                        // 1, or the add below throws ArrayIndexOutOfBoundsException.
                        @SuppressWarnings("unchecked")
                        List<PowerPolicy>[] appsByApplyType = new ArrayList[2];

                        for (int i = 0; i < appsByApplyType.length; i++) {
                            appsByApplyType[i] = new ArrayList<PowerPolicy>();
                        }

                        // Cleared before refilling, so a state with no apps is absent from the map
                        // rather than holding an empty list.
                        this.appListsByType.clear();

                        PackageManager pm = this.activity.getPackageManager();

                        if (!isCancelled()) {
                            for (PowerPolicy app : powerAppsList) {
                                if (isCancelled()) {
                                    break;
                                }
                                // Apps with an empty name, an unknown package or an empty label
                                // are left out of every group.
                                if (app.name == null || app.name.length() == 0) {
                                    continue;
                                }
                                ApplicationInfo info = null;
                                try {
                                    info = pm.getApplicationInfo(app.name, 0);
                                    LogUtil.logDebug(TAG, "doInBackground+ info:" + info);
                                } catch (PackageManager.NameNotFoundException e) {
                                    LogUtil.logException(TAG, e.getMessage(), e);
                                    continue;
                                }

                                app.description = info.loadLabel(pm).toString();
                                if (app.description == null || app.description.length() == 0) {
                                    continue;
                                }
                                LogUtil.logDebug(TAG, "doInBackground+  app.appName:" + app.description);
                                // The window is the last 72 hours (259200000 ms) from a time taken
                                // per app. Each flag adds its extension time to wakeups only when
                                // its status field allows it: whitelisted for the background
                                // figure, forced for the foreground figure, and hits equal to 1
                                // for the cloud figure.
                                long now = System.currentTimeMillis();
                                long start = now - 259200000L;
                                if (app.autoKill) {
                                    app.fixes = PowerOptimizerUtils
                                            .calculateOBAExtendTime(app.name, start, now);
                                    if (app.whitelisted) {
                                        app.wakeups += app.fixes;
                                    }
                                }

                                if (app.notify) {
                                    app.errors = PowerOptimizerUtils
                                            .calculateOFAExtendTime(app.name, start, now);

                                    if (app.forced) {
                                        app.wakeups += app.errors;
                                    }
                                }

                                if (app.locked) {
                                    app.retries = PowerOptimizerUtils
                                            .calculateCloudExtendTime(app.name, start, now);

                                    if (app.hits == 1) {
                                        app.wakeups += app.retries;
                                    }
                                }
                                // get text message of status
                                if (app.getState() == PowerPolicy.ApplyState.APPLIED.ordinal()) {
                                    app.packageName = PowerOptimizerUtils.buildAppliedStatusText(
                                            this.activity.getApplicationContext(), app);
                                }
                                appsByApplyType[app.getState()].add(app);
                            }

                            if (isCancelled()) {
                                return  null;
                            }

                            // Each non-empty group is sorted by name and stored under its state
                            // index.
                            for (int i = 0; i < appsByApplyType.length; i++) {
                                if (appsByApplyType[i].size() > 0) {
                                    if (i == PowerPolicy.ApplyState.APPLIED.ordinal()) {
                                        PowerOptimizerUtils.sortAppsByName(appsByApplyType[i]);
                                    } else {
                                        PowerOptimizerUtils.sortAppsByName(appsByApplyType[i]);
                                    }
                                    this.appListsByType.put(i, appsByApplyType[i]);
                                }
                            }
                            // Reads back the map just filled, the same instance as appListsByType,
                            // to total the applied extension times.
                            int savingTime = PowerOptimizerUtils.sumAppliedExtendTime(this.activity.getGroupedData());
                            activity.setTotalExtendTime(savingTime);
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        LogUtil.logDebug(TAG, "onPostExecute+");
        // Hands control back to the activity to draw what was stored; AsyncTask skips this method
        // when the task was cancelled.
        activity.onPostExecute();
    }

    /**
     * Registered only while doInBackground waits; notify wakes the single waiter on waitLock.
     */
    private AppInfoServiceHelper.AutoStartListener dbReadyListener = new AppInfoServiceHelper.AutoStartListener() {
        @Override
        public void onAutoStartReady() {
            LogUtil.logDebug(TAG, "onDataBaseReady+");
            synchronized (GetPowerOptimizeAppsTask.this.waitLock) {
                GetPowerOptimizeAppsTask.this.waitLock.notify();
            }
        }
    };
}
