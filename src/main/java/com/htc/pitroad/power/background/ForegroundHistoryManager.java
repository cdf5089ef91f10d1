/*
 * Records how long each package stays in the foreground, split into hour slots of at most 3600000
 * ms each, and stores the rows through PowerDaoManager. Foreground changes, screen-off, forced
 * saves and wall-clock changes all become Runnables on one single-thread executor, so they run one
 * after another. They share currentRecord, the in-memory copy of the open interval, under LOCK. On
 * creation the singleton queues a pass that closes rows left open in storage, using
 * UsageStatsManager events. register captures the wall-clock and elapsed-realtime pair that
 * getTimeDrift measures from, and unregister saves the open record.
 */
package com.htc.pitroad.power.background;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.htc.pitroad.application.PitroadApplication;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.power.dao.BackgroundHistory2;
import com.htc.pitroad.power.helper.ForegroundHistoryHelper;
import com.htc.pitroad.util.LogUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ForegroundHistoryManager implements AppInfoNotifier.AppInfoListener {
    private static final String TAG = "ForegroundHistoryManagerEX";

    /**
     * Copy of the row for the package now being timed; its lastTime is the start of the open
     * interval, and null means no package is being timed. It is only read or replaced while LOCK
     * is held.
     */
    private BackgroundHistory2 currentRecord = null;
    /**
     * One worker thread, so queued tasks run strictly in submission order and a time-change
     * correction never interleaves with crediting an interval.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Static monitor guarding currentRecord and the DAO writes; both the queued tasks and the
     * public entry points take it.
     */
    private static final Object LOCK = new Object();

    /**
     * Wall-clock and elapsed-realtime readings taken together. Elapsed realtime is not moved by
     * clock changes, so the gap between how far each has advanced since then is the manual time
     * shift. Both stay 0 until register or a handled time change sets them.
     */
    private long baseWallClockTime = 0;
    private long baseElapsedTime = 0;

    /**
     * Keeps register and unregister from running twice; the flag itself is not guarded by LOCK.
     */
    private boolean registered = false;

    private static ForegroundHistoryManager instance = null;

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot each build one
     * and queue two startup passes.
     */
    public static synchronized ForegroundHistoryManager getInstance() {
        if (instance == null) {
            instance = new ForegroundHistoryManager();
        }

        return instance;
    }

    /**
     * Queues the startup pass at construction, so stale open rows are settled before any later
     * queued task touches currentRecord.
     */
    private ForegroundHistoryManager() {
        initialCache();
    }

    public void register() {
        if (!registered) {
            LogUtil.logDebug(TAG, "[register] start+++");

            // Taken first so drift is measured from the moment monitoring starts.
            baseWallClockTime = System.currentTimeMillis();
            baseElapsedTime = SystemClock.elapsedRealtime();
            registerTimeChangedReceiver();
            ForegroundHistoryHelper.getInstance().resumeMonitor();
            AppInfoNotifier.getInstance().registerListener(this);
            registered = true;
        }
    }

    /**
     * Stops new events first, then saves the open record as it stands: its usage is not extended
     * to now and its lastTime stays as stored.
     */
    public void unregister() {
        if (registered) {
            LogUtil.logDebug(TAG, "[unregister] start+++");

            AppInfoNotifier.getInstance().unregisterListener(this);
            ForegroundHistoryHelper.getInstance().release();
            unregisterTimeChangedReceiver();
            synchronized (LOCK) {
                flushCache();
            }
            registered = false;
        }
    }

    /**
     * Failures are logged and swallowed, so register still completes, only without time-change
     * handling.
     */
    private void registerTimeChangedReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);

            PitroadApplication.getAppContext().registerReceiver(mTimeChangedReceiver, intentFilter);
        } catch (Exception e) {
            LogUtil.logException(TAG, "[registerTimeChangedReceiver] failed", e);
        }
    }

    /**
     * Android throws when unregistering a receiver that is not registered; that case is only
     * logged here.
     */
    private void unregisterTimeChangedReceiver() {
        try {
            PitroadApplication.getAppContext().unregisterReceiver(mTimeChangedReceiver);
        } catch (Exception e) {
            LogUtil.logException(TAG, "[unregisterTimeChangedReceiver] failed", e);
        }
    }

    private BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            LogUtil.logDebug(TAG, "[mTimeChangedReceiver] intent: " + intent);
            // The filter admits only ACTION_TIME_CHANGED, so any intent that carries an action is
            // treated as a clock change.
            if (intent != null && intent.getAction() != null) {
                onTimeChanged();
            }
        }
    };

    /**
     * Settles the rows returned by getNotEndForegroundHistoryList, using usage events from just
     * after the first row's lastTime up to now to find where each interval ended.
     */
    private class InitialCacheTask implements Runnable {
        @Override
        public void run() {
            synchronized (LOCK) {
                // UsageStatsManager.queryEvents exists from API 21, so older devices skip both the
                // settlement and the re-seeding below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    List<BackgroundHistory2> notEndList = PowerDaoManager.getInstance().getNotEndForegroundHistoryList();
                    if (notEndList != null && notEndList.size() > 0) {
                        // Wall-clock time of boot, found as now minus the time since boot.
                        // Example: now 1,000,000,000 and elapsed 400,000 give 999,600,000.
                        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
                        LogUtil.logDebug(TAG, "[HandleInitialCache] boot completed time: " + bootTime);

                        BackgroundHistory2 firstRecord = notEndList.get(0);
                        // The query starts 1 ms after the first row's lastTime, so an event at
                        // that exact instant is excluded.
                        long beginTime = firstRecord.getLastTime() + 1;
                        long endTime = System.currentTimeMillis();

                        UsageStatsManager mUsageStatsManager = (UsageStatsManager) PitroadApplication.getAppContext().getSystemService("usagestats");
                        UsageEvents usageEvents = mUsageStatsManager.queryEvents(beginTime, endTime);

                        // A single Event object is refilled by each getNextEvent call.
                        UsageEvents.Event event = new UsageEvents.Event();
                        // All rows share one event stream, so each row continues reading where the
                        // previous row's scan stopped.
                        for (BackgroundHistory2 history : notEndList) {
                            String packageName = history.getPackageName();
                            long mostRecentUsageTime = history.getLastTime();

                            LogUtil.logDebug(TAG, "[HandleInitialCache] pkg: " + packageName + ", last: " + mostRecentUsageTime);

                            // These take the package and time of the last event read, for any
                            // package. The scan stops after the first foreground or background
                            // move later than this row's lastTime.
                            String matchedPackageName = null;
                            long matchedEventTimestamp = 0;
                            while (usageEvents.hasNextEvent()) {
                                usageEvents.getNextEvent(event);

                                String pkgName = event.getPackageName();
                                int eventType = event.getEventType();
                                long timestamp = event.getTimeStamp();
                                matchedPackageName = pkgName;
                                matchedEventTimestamp = timestamp;

                                LogUtil.logDebug(TAG, "[HandleInitialCache][event] type: " + eventType + ", pkg: " + pkgName + ", time: " + timestamp);

                                if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                                    if (timestamp > mostRecentUsageTime) {
                                        break;
                                    }
                                }
                            }

                            // null means the stream had no events left for this row; the row is
                            // then closed below with its usage unchanged.
                            if (matchedPackageName == null) {
                                LogUtil.logDebug(TAG, "[HandleInitialCache] pkg: " + packageName + ", not any events");
                            } else if (matchedEventTimestamp <= bootTime &&
                                    bootTime <= mostRecentUsageTime) {
                                // The boot moment lies between the event and lastTime, in either
                                // order, so the interval spans a reboot and no time is credited
                                // for it.
                                LogUtil.logDebug(TAG, "[HandleInitialCache] pkg: " + packageName + ", cross the boot completed");
                            } else if (matchedEventTimestamp >= bootTime &&
                                    bootTime >= mostRecentUsageTime) {
                                LogUtil.logDebug(TAG, "[HandleInitialCache] pkg: " + packageName + ", cross the boot completed");
                            } else {
                                // Calculate the minute slot
                                long minuteSlot = PowerDaoManager.getMinuteSlot(matchedEventTimestamp);
                                // Otherwise the interval is split across slots up to the event
                                // time, the same way ForegroundAppChangeTask does it.
                                long currentSlot = history.getTimeSlot();
                                int diffHours = PowerDaoManager.hoursBetween(currentSlot, minuteSlot);

                                LogUtil.logDebug(TAG, "[HandleInitialCache] pkg: " + packageName + ", diff slot size: " + diffHours);

                                for (int i = 0; i < diffHours; i++) {
                                    long mid = 3600000 * i + currentSlot + 3600000L;
                                    // Time from lastTime to the slot boundary, plus earlier usage,
                                    // capped at one hour per slot.
                                    int duration = (int) (mid - history.getLastTime()) + history.getUsage();
                                    if (duration > 3600000) {
                                        duration = 3600000;
                                    }
                                    history.setUsage(duration);
                                    history.setLastTime(0L);

                                    LogUtil.logDebug(TAG, "[HandleInitialCache][save][" + i + "] pkg: " + packageName + ", slot: " + history.getTimeSlot()
                                            + ", duration: " + history.getUsage() + ", total duration: " + history.getUsage());

                                    PowerDaoManager.getInstance().putForegroundHistory(history, false);

                                    // Each later slot starts as a fresh in-memory record whose
                                    // interval opens at the boundary.
                                    history = createRecord(packageName, mid);

                                    history.setLastTime(mid);
                                }

                                // Remaining time from the last boundary, or from the original
                                // lastTime, to the event; when the event comes earlier the result
                                // is negative and is clamped to 0.
                                int duration = (int) (matchedEventTimestamp - history.getLastTime());
                                if (duration < 0) {
                                    duration = 0;
                                }
                                int totalDuration = history.getUsage() + duration;

                                if (totalDuration > 3600000) {
                                    totalDuration = 3600000;
                                }
                                history.setUsage(totalDuration);

                                LogUtil.logDebug(TAG, "[HandleInitialCache][save] pkg: " + packageName + ", last: " + history.getLastTime()
                                        + ", slot: " + history.getTimeSlot()
                                        + ", duration: " + duration + ", total duration: " + history.getUsage());
                            }

                            // Every row handled here is saved with lastTime 0, marking it ended,
                            // whichever branch ran.
                            history.setLastTime(0L);
                            PowerDaoManager.getInstance().putForegroundHistory(history, false);
                        }

                    }

                    // After settling, the package now in front is sent through the normal event
                    // path so timing resumes for it.
                    if (ForegroundHistoryHelper.getInstance().isScreenOn()) {
                        AppInformation app = ForegroundHistoryHelper.getInstance().getNowForegroundApp();
                        if (app != null) {
                            onAppInfoEvent(app);
                        }
                    }
                }
            }
        }
    }

    /**
     * LOCK is held only while queuing; the task takes LOCK again when it runs.
     */
    private void initialCache() {
        LogUtil.logDebug(TAG, "[initialCache] start+++");
        synchronized (LOCK) {
            executor.execute(new InitialCacheTask());
        }
    }

    /**
     * Stores a field-by-field copy, so later changes to currentRecord do not alter the object the
     * caller built and saved.
     */
    private void setCurrentRecord(BackgroundHistory2 updateRecord) {
        if (updateRecord == null) {
            currentRecord = null;
        } else {
            currentRecord = new BackgroundHistory2();
            currentRecord.setId(updateRecord.getId());
            currentRecord.setPackageName(updateRecord.getPackageName());
            currentRecord.setTimeSlot(updateRecord.getTimeSlot());
            currentRecord.setUsage(updateRecord.getUsage());
            currentRecord.setLastTime(updateRecord.getLastTime());
        }
    }

    /**
     * Callers hold LOCK. Saves the open record as it is and drops it, so no later task credits
     * that interval.
     */
    private void flushCache() {
        if (currentRecord != null) {
            PowerDaoManager.getInstance().putForegroundHistory(currentRecord, false);
            LogUtil.logDebug(TAG, "[flushCache] save to db, pkg=" + currentRecord.getPackageName() + ", slot=" + currentRecord.getTimeSlot() + ", duration=" + currentRecord.getUsage() + ", lastStartTime:" + currentRecord.getLastTime());
            currentRecord = null;
        }
    }

    /**
     * Fresh row with no id, zero usage and lastTime 0, meaning no interval is open yet.
     */
    private BackgroundHistory2 createRecord(String packageName, long minuteSlot) {
        BackgroundHistory2 newRecord = new BackgroundHistory2();
        newRecord.setPackageName(packageName);
        newRecord.setTimeSlot(minuteSlot);
        newRecord.setUsage(0);
        newRecord.setLastTime(0L);
        return newRecord;
    }

    /**
     * Monitoring stays on only when both the reported state and the helper say the screen is on.
     * When both say off and an interval is open, a closing task with foregroundChange false is
     * queued; it credits time up to timestamp and leaves currentRecord null.
     */
    public void onScreenStatusChanged(long timestamp, boolean isScreenOn) {
        synchronized (LOCK) {
            boolean checkScreen = ForegroundHistoryHelper.getInstance().isScreenOn();
            LogUtil.logDebug(TAG, "[onScreenStatusChanged] time: " + timestamp + ", isScreenOn: " + isScreenOn
            + ", checkScreen: " + checkScreen);
            ForegroundHistoryHelper.getInstance().setMonitorEnabled(isScreenOn && checkScreen);

            if (!isScreenOn && !checkScreen) {
                if (currentRecord != null) {
                    AppInformation app = new AppInformation();
                    app.setPackageName(currentRecord.getPackageName());
                    app.setTimestamp(timestamp);
                    executor.execute(new ForegroundAppChangeTask(app, false));
                }
            }
        }
    }

    /**
     * Entry point for a new foreground app; null is ignored, and all the work happens on the
     * executor.
     */
    public void saveForegroundTime(AppInformation app) {
        if (app != null) {
            synchronized (LOCK) {
                executor.execute(new ForegroundAppChangeTask(app, true));
            }
        }
    }

    /**
     * Closes the open interval at the event's timestamp and credits it to its hour slots. Then,
     * when foregroundChange is true, it may open a new interval for the event's package.
     */
    private class ForegroundAppChangeTask implements Runnable {
        private AppInformation app = null;
        private boolean foregroundChange = true;

        public ForegroundAppChangeTask( AppInformation app, boolean foregroundChange) {
            this.app = app;
            this.foregroundChange = foregroundChange;
        }

        @Override
        public void run() {
            // Runs only on the single-thread executor and holds LOCK; its order relative
            // to other tasks comes from that executor.
            synchronized (LOCK) {
            // Events with a blank package name change nothing, not even the open interval.
            if (app == null || app.getPackageName().trim().length() <= 0) {
                return;
            }
            String packageName = app.getPackageName();
            long timestamp = app.getTimestamp();
            long minuteSlot = PowerDaoManager.getMinuteSlot(timestamp);

            // Handle the last record
            if (currentRecord != null) {
                String lastPkgName = currentRecord.getPackageName();
                long lastTimestamp = currentRecord.getLastTime();
                LogUtil.logDebug(TAG, "[HandleOnForegroundAppChanged][last] pkg: " + lastPkgName + ", timestamp: " + lastTimestamp);

                // lastTime holds the start of the open foreground interval. A value of 0 means no
                // interval is open, so nothing is credited.
                if (lastTimestamp != 0L) {
                    // Check time modification
                    long difference = getTimeDrift();
                    // If the clock was shifted by 3 s or more since the base readings, the shift
                    // is taken off the event time. Example: a forward change of 60,000 ms gives
                    // drift 60,000, so an event stamped 12:01:00 counts as 12:00:00.
                    long adjustedTimestamp = timestamp;
                    if (Math.abs(difference) >= 3000) {
                        LogUtil.logDebug(TAG, "[HandleOnForegroundAppChanged][last] different time more than 3 seconds, diff: " + difference);
                        adjustedTimestamp = timestamp - difference;
                    }

                    long diffSlot = PowerDaoManager.getMinuteSlot(adjustedTimestamp);
                    long currentSlot = currentRecord.getTimeSlot();
                    int diffHours = PowerDaoManager.hoursBetween(currentSlot, diffSlot);

                    LogUtil.logDebug(TAG, "[HandleOnForegroundAppChanged][last] pkg: " + lastPkgName
                            + ", diff slot size: " + diffHours);

                    // Each pass credits the open interval up to the end of its hour slot, saves
                    // it, and opens a record for the next hour that starts at that boundary.
                    // Example: slot 10:00, interval started 10:40, usage 0, and hoursBetween
                    // giving 2 for an event at 12:15. Then 20 min is saved to the 10:00 slot and
                    // 60 min to 11:00, and the remaining 15 min is added to the 12:00 slot below.
                    for (int i = 0; i < diffHours; i++) {
                        // Boundary that ends this pass's slot, counted from the original slot in
                        // steps of 3600000 ms.
                        long mid = 3600000 * i + currentSlot + 3600000L;
                        int duration = (int) (mid - currentRecord.getLastTime()) + currentRecord.getUsage();
                        if (duration > 3600000) {
                            duration = 3600000;
                        }
                        currentRecord.setUsage(duration);
                        currentRecord.setLastTime(0L);

                        LogUtil.logDebug(TAG, "[HandleOnForegroundAppChanged][last][save][" + i + "] pkg: " + lastPkgName
                                + ", slot: " +  currentRecord.getTimeSlot()
                                + ", duration: " + currentRecord.getUsage()
                                + ", total duration: " + currentRecord.getUsage() + ", last start time: " + currentRecord.getLastTime());

                        PowerDaoManager.getInstance().putForegroundHistory(currentRecord, false);

                        currentRecord = createRecord(lastPkgName, mid);
                        currentRecord.setLastTime(mid);
                    }

                    // Time left after the last boundary crossed; a negative value, as when the
                    // adjusted time falls before the interval start, counts as 0.
                    int duration = (int) (adjustedTimestamp - currentRecord.getLastTime());
                    if (duration < 0) {
                        duration = 0;
                    }

                    // Capped at 3600000, so one slot never records more than an hour.
                    int totalDuration = currentRecord.getUsage() + duration;

                    if (totalDuration > 3600000) {
                        totalDuration = 3600000;
                    }
                    currentRecord.setUsage(totalDuration);
                    currentRecord.setLastTime(0L);

                    PowerDaoManager.getInstance().putForegroundHistory(currentRecord, false);

                    LogUtil.logDebug(TAG, "[HandleOnForegroundAppChanged][last][save] pkg: " + lastPkgName
                            + ", slot: " + currentRecord.getTimeSlot()
                            + ", duration: " + duration + ", total duration: " + currentRecord.getUsage());
                }
            }

            // Handle the new record
            boolean isScreenOn = ForegroundHistoryHelper.getInstance().isScreenOn();
            // No new interval opens for a screen-off closing task, nor while the screen is off
            // unless the package is com.android.incallui, so only that package is timed with the
            // screen off.
            if (!foregroundChange || (!isScreenOn && !packageName.equals("com.android.incallui"))) {
                currentRecord = null;
            } else {
                LogUtil.logDebug(TAG, "[HandleOnForegroundAppChanged][now] pkg: " + packageName + ", timestamp: " + timestamp);

                // An existing row for this package and slot is reused, so repeated visits within
                // one slot add to the same usage.
                BackgroundHistory2 historyRecord = PowerDaoManager.getInstance().getForegroundHistory(packageName, minuteSlot);
                if (historyRecord != null) {
                    LogUtil.logDebug(TAG, "[HandleOnForegroundAppChanged][now] pkg: " + packageName + ", in db");
                } else {
                    historyRecord = createRecord(packageName, minuteSlot);
                }

                // Stamped with the raw event time, not the drift-adjusted one.
                historyRecord.setLastTime(timestamp);

                // Saved at once with lastTime set, so the stored row stays open until a later task
                // closes it.
                PowerDaoManager.getInstance().putForegroundHistory(historyRecord, false);

                setCurrentRecord(historyRecord);

                LogUtil.logDebug(TAG, "[HandleOnForegroundAppChanged][now] pkg: " + currentRecord.getPackageName()
                        + ", slot: " + currentRecord.getTimeSlot()
                        + ", duration: " + currentRecord.getUsage()
                        + ", time: " + currentRecord.getLastTime());
            }
            }
        }

    }

    /**
     * Forwards the event to ForegroundHistoryHelper under LOCK; no timing happens here.
     */
    @Override
    public void onAppInfoEvent(AppInformation app) {
        synchronized (LOCK) {
            ForegroundHistoryHelper.getInstance().notifyAppChanged(app);
        }
    }

    @Override
    public void onConnected() {
        // ignore
    }

    @Override
    public void onDisconnected() {
        // ignore
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Handles a wall-clock change on the executor. A shift of more than 3 s saves the open record,
     * has the DAO adjust still-open rows by the drift, and clears rows from the hour after the
     * current slot onward. It then rebases the clocks so the next drift is measured from now.
     */
    private class TimeChangedHandler implements Runnable {
        @Override
        public void run() {
            LogUtil.logDebug(TAG, "[HandleOnTimeChanged] start+++");
            synchronized (LOCK) {

                long difference = getTimeDrift();
                long currentTimestamp = System.currentTimeMillis();
                long currentElapsedRealtime = SystemClock.elapsedRealtime();
                if (Math.abs(difference) > 3000) {
                    flushCache();

                    // Slot of the current wall-clock time, used as the base for the clearing
                    // below.
                    long firstDeleteSlot = PowerDaoManager.getMinuteSlot(currentTimestamp);
                    PowerDaoManager.getInstance().updateNotEndForegroundHistoryList(difference);
                    // Clear from the hour after the current slot
                    PowerDaoManager.getInstance().clearForegroundHistoryFrom(3600000L + firstDeleteSlot);
                    baseWallClockTime = currentTimestamp;
                    baseElapsedTime = currentElapsedRealtime;
                } else {
                    LogUtil.logDebug(TAG, "[HandleOnTimeChanged] time difference is smaller than 3 seconds");
                }
            }
            LogUtil.logDebug(TAG, "[HandleOnTimeChanged] end---");
        }
    }

    /**
     * Positive when the wall clock ran ahead of real elapsed time since the base, negative when it
     * was set back. Example: base wall 1,000,000 and elapsed 500,000; 10 s later, after a +60 s
     * change, wall elapsed 70,000 minus realtime elapsed 10,000 gives 60,000.
     */
    private long getTimeDrift() {
        long currentTimestamp = System.currentTimeMillis();
        long currentElapsedRealtime = SystemClock.elapsedRealtime();
        long wallClockElapsed = currentTimestamp - baseWallClockTime;
        long realtimeElapsed = currentElapsedRealtime - baseElapsedTime;
        return wallClockElapsed - realtimeElapsed;
    }

    /**
     * Queued rather than run on the receiver's thread, so the correction is ordered with pending
     * interval tasks.
     */
    private void onTimeChanged() {
        LogUtil.logDebug(TAG, "[onTimeChanged] got it");
        executor.execute(new TimeChangedHandler());
    }

    /**
     * Checkpoints the open interval. A task for the same package credits time up to timestamp and
     * reopens an interval from timestamp if the screen is on or the package is
     * com.android.incallui.
     */
    public void onForceSaveForegroundTime(long timestamp) {
        synchronized (LOCK) {
            LogUtil.logDebug(TAG, "[onForceSaveForegroundTime] start+++");
            if (null != currentRecord) {
                AppInformation app = new AppInformation();
                app.setPackageName(currentRecord.getPackageName());
                app.setTimestamp(timestamp);
                executor.execute(new ForegroundAppChangeTask(app, true));
            }
            LogUtil.logDebug(TAG, "[onForceSaveForegroundTime] end+++");
        }
    }
}
