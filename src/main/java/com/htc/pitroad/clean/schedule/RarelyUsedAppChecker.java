/*
 * Finds third-party apps not launched within the user's reminder period and records them as
 * recommended badges. checkRarelyUsedApps stores the callback, takes a partial wake lock capped at
 * five minutes and starts an AsyncTask. The task's findRarelyUsedApps runs in the background. Its
 * result reaches notifyResult on the UI thread, which calls the callback and releases the lock.
 * The background scan reads the day preference, the usage permission, installed apps, the ignored
 * and recommended lists and stored scan times. It then writes back recommendation statuses and
 * scan times.
 */
package com.htc.pitroad.clean.schedule;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Pair;

import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.appevent.UsageCalculator;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.badger.BadgeProvider;
import com.htc.pitroad.clean.CleanPreferences;
import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RarelyUsedAppChecker {
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Read when the task finishes, not when it starts. The result therefore goes to the callback
     * of the most recent call.
     */
    private ResultCallback listener;


    public void checkRarelyUsedApps(Context context, ResultCallback cb) {

        listener = cb;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "HSP_BOOST_APPMGR_01");
        // Without reference counting, the one release in notifyResult frees the lock. The
        // five-minute timeout frees it if the task never posts a result.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(TimeUnit.MINUTES.toMillis(5));
        new AsyncTask<Object, Void, ArrayList<String>>() {


            @Override
            // Can use UI thread here
            protected void onPostExecute(final ArrayList<String> result) {
                notifyResult(result);
            }

            @Override
            protected ArrayList<String> doInBackground(Object... patns) {
                return findRarelyUsedApps(patns);
            }

            // Reached from onPostExecute, so it runs on the UI thread. The lock is released even
            // when no listener is set.
            protected void notifyResult(final ArrayList<String> result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.onResult(context, result);
                }
                wakeLock.release();
            }

            protected ArrayList<String> findRarelyUsedApps(Object... patterns) {


                LogUtil.logDebug("RarelyUsedAppChecker", "start doInBackground!");
                try {
                    // Waits five seconds before reading any data. An interrupt only ends the wait
                    // early.
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                ArrayList<String> raruseapp = new ArrayList<>();

                // A value of 0 means never remind. It returns an empty list without touching any
                // badge store.
                long remindDays = CleanPreferences.getPreUseDays(context);
                LogUtil.logInfo("RarelyUsedAppChecker", "remindDays = " + remindDays);


                if (0 == remindDays) {
                    LogUtil.logWarning("RarelyUsedAppChecker",
                            "ignore ACTION_CHECK_RARELY_USED_APPS because never remind setting!");
                    return raruseapp;
                }

                final boolean isPermissionOn = AppInfoNotifier.getInstance().hasPermission(context);
                LogUtil.logInfo("RarelyUsedAppChecker", "isPermissionOn = " + isPermissionOn);

                if (!isPermissionOn) {// Does not have Access and usage permission.
                    LogUtil.logWarning("RarelyUsedAppChecker",
                            "ignore ACTION_CHECK_RARELY_USED_APPS because no access or usage permission!");
                    return raruseapp;
                }

                // A null or empty package array also returns an empty list, before any badge list
                // is read or written.
                String[] packages = UsageCalculator.get3rdApps(context);
                if (packages == null || packages.length == 0) {
                    LogUtil.logWarning("RarelyUsedAppChecker",
                            "ignore ACTION_CHECK_RARELY_USED_APPS because no installed app!");
                    return raruseapp;
                }

                // The ignored list is copied into a HashSet for lookups. The recommended list is
                // searched with List.contains.
                Set<String> ignoredSet = new HashSet<>(
                        BadgeHelper.getAppMgrIgnoredList(context));
                List<String> recommendedList = BadgeHelper.getAppMgrRecommendedList(context);
                LogUtil.logDebug("RarelyUsedAppChecker", "recommendedList size=" + recommendedList.size());
                // Collects already-recommended apps that were used within the period, so their
                // status can be reset to STATUS_NONE.
                ArrayList<String> recommendList = new ArrayList<>();
                List<Pair<String, Long>> scanTimestampList = BadgeHelper.getRareappScantimeList(context);
                // Maps package to its stored scan time. If the stored list repeats a package, the
                // later entry wins.
                HashMap<String, Pair<String, Long>> scanMap = new HashMap<>();
                LogUtil.logDebug("RarelyUsedAppChecker", "print scanTimestampList:");

                if (scanTimestampList != null) {
                    for (Pair<String, Long> item : scanTimestampList) {

                        LogUtil.logDebug("RarelyUsedAppChecker",
                                "item:" + item.first + ",timestamp:" + CleanUtils.formatDate(item.second));
                        scanMap.put(item.first, item);
                    }
                }


                long currentTimeStamp = System.currentTimeMillis();
                LogUtil.logDebug("RarelyUsedAppChecker",
                        "currentTimestamp:" + currentTimeStamp + ",readable format:" + CleanUtils.formatDate(currentTimeStamp));
                // Packages with no launch date from usage stats. They are saved with the current
                // time at the end.
                ArrayList<String> scanTimestampAppList = new ArrayList<>();
                Calendar currentDate = Calendar.getInstance();
                currentDate.setTimeInMillis(currentTimeStamp);
                // Skips this app, packages starting with com.google or com.android, and apps the
                // user ignored.
                for (String pack : packages) {
                    if (context.getApplicationContext().getPackageName().equals(pack)) {
                        continue;
                    }
                    if (pack.startsWith("com.google") || pack.startsWith("com.android")) {
                        LogUtil.logDebug("RarelyUsedAppChecker", "ignore package:" + pack);
                        continue;
                    }
                    if (ignoredSet.contains(pack)) {
                        LogUtil.logDebug("RarelyUsedAppChecker", "ignored set contains:" + pack);
                        continue;

                    }
                    // Only logs here. The recommended list takes effect in the branches below.
                    if (recommendedList.contains(pack)) {
                        LogUtil.logDebug("RarelyUsedAppChecker", "recommended list contains app:" + pack);

                    }

                    long lastuse = UsageCalculator.getAPPLastLaunchDate(context, pack);
                    LogUtil.logInfo("RarelyUsedAppChecker", "getAPPLastLaunchDate : " + pack + " = " + lastuse);
                    // Usage stats report 0 for this package. Fall back to the stored scan time, if
                    // any. With no stored entry, lastuse stays 0 and the app is skipped this run.
                    if (0 == lastuse) {
                        if (scanMap.containsKey(pack)) {
                            lastuse = scanMap.get(pack).second;
                        }
                        scanTimestampAppList.add(pack);
                    }

                    // Example: last used March 1 at 10:00 with remindDays 7 gives a threshold of
                    // March 8 at 10:00. At March 8 11:00 the current time is later, so the app
                    // counts as rarely used. At exactly the threshold, compareTo returns 0 and it
                    // does not count.
                    if (0 != lastuse) {
                        Calendar before7Day = Calendar.getInstance();
                        before7Day.setTimeInMillis(lastuse);
                        before7Day.add(Calendar.DATE, (int) (remindDays));
                        LogUtil.logInfo("RarelyUsedAppChecker", "last used = " + CleanUtils.formatDateTime(lastuse));

                        LogUtil.logInfo("RarelyUsedAppChecker",
                                "last used add " + remindDays + " days = " + CleanUtils.formatDateTime(before7Day.getTimeInMillis()));
                        if (currentDate.getTime().compareTo(before7Day.getTime()) > 0) {
                            LogUtil.logInfo("RarelyUsedAppChecker", "over " + remindDays + " days not used app : " + pack);
                            // An app already recommended is not added again. An
                            // already-recommended app that is still unused lands in neither list
                            // and keeps its stored status.
                            if (!recommendedList.contains(pack)) {
                                raruseapp.add(pack);
                            }
                        } else {
                            if (recommendedList.contains(pack)) {
                                recommendList.add(pack);
                            }
                        }
                    }
                }

                // Apps used again are reset to STATUS_NONE, then newly found ones are marked
                // recommended. No package can be in both lists.
                BadgeHelper.setRecommendedListWithStatus(context, recommendList, BadgeProvider.STATUS_NONE);
                BadgeHelper.setRecommendedListWithStatus(context, raruseapp, BadgeProvider.STATUS_RECOMMENDED);
                BadgeHelper.setRareappScantimeList(context, scanTimestampAppList, currentTimeStamp);
                LogUtil.logDebug("RarelyUsedAppChecker", "result size:" + raruseapp.size());
                return raruseapp;
            }

        }.execute();
    }

    public interface ResultCallback {
        void onResult(Context context, ArrayList<String> list);
    }
}
