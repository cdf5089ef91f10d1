/*
 * Tracks how long each app process spends in the background, split into time slots, and stores the
 * result as BackgroundHistory records through PowerDaoManager. Process events from
 * EnhancerServiceManager and timestamped state reports become AppStateTask start or end jobs on
 * one worker thread. Those jobs open or close timing in an in-memory cache keyed by process name
 * and write closed durations to the database. The cache and clock base are guarded by LOCK.
 * register must come first, and events are dropped while initializing is true, which only an
 * InitialCacheTask clears after seeding the cache from the running processes.
 */
package com.htc.pitroad.power.background;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.htc.pitroad.application.PitroadApplication;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.appevent.EnhancerServiceManager;
import com.htc.pitroad.appminer.appevent.EnhancerServiceManager.ProcessObserver;
import com.htc.pitroad.appminer.database.ProcessPriority;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.power.dao.BackgroundHistory;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.HspBridge;
import com.htc.pitroad.util.LogUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single instance comes from getInstance; it receives process callbacks only after register adds
 * it to EnhancerServiceManager.
 */
public class BackgroundAppManager implements ProcessObserver{
    private static final String TAG = "BackgroundAppManager";

    private static BackgroundAppManager sInstance = null;

    /**
     * Adding a new process name while 64 are cached first writes all 64 to the database and clears
     * them, so the cache then holds just the new record.
     */
    private static final int                                CACHE_MAX_SIZE = 64;
    /**
     * Guards cache and the clock base, separately from the instance monitor used by the
     * synchronized methods. Java monitors are reentrant, so helpers that take LOCK again while it
     * is held, such as putCache calling isCacheFull and flushCache, do not block.
     */
    private static final Object                                 LOCK = new Object();

    /**
     * Records keyed by process name; a nonzero lastStartTime means the record is being timed from
     * that moment, and zero means its duration is closed.
     */
    private ArrayMap<String, BackgroundHistory> cache = null;
    /**
     * One worker thread, so tasks run in submission order: a TimeChangedTask or BootCompletedTask
     * finishes before the InitialCacheTask queued right after it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * While true, process events are ignored; register, initializeCache and onBootCompleted set
     * it, and only the end of InitialCacheTask clears it.
     */
    private boolean initializing = false;
    private boolean registered = false;
    private boolean cacheInitialized = false;

    /**
     * Captured together with baseElapsedTime in register and again after a handled time change;
     * getClockDrift measures against this pair.
     */
    private long baseWallTime = 0;
    private long baseElapsedTime = 0;

    private enum AppEvent2 {
        Start,
        End;
    }

    /**
     * Lazy singleton; synchronized so concurrent first callers get the same instance.
     */
    public static synchronized BackgroundAppManager getInstance(){
        if(sInstance == null){
            sInstance = new BackgroundAppManager();
        }
        return sInstance;
    }

    private BackgroundAppManager(){
        synchronized (LOCK) {
            cache = new ArrayMap<>();
        }
    }

    /**
     * A second call while registered does nothing. The clock base is captured before observing, so
     * drift is measured from this moment. initializing stays true, so process events are ignored
     * until initializeCache or onBootCompleted queues an InitialCacheTask and it finishes.
     */
    public synchronized void register(){
        if(!registered) {
            LogUtil.logDebug(TAG, "[register] start+++");

            initializing = true;
            baseWallTime = System.currentTimeMillis();
            baseElapsedTime = SystemClock.elapsedRealtime();

            registerTimeChangedReceiver();

            EnhancerServiceManager.getInstance().
                    addProcessObserver(this);

            registered = true;
        }
    }

    /**
     * The cache is flushed before endAllBackgroundHistory(false) so in-memory durations reach the
     * database before open rows are ended. The flags are then reset so a later register and
     * initializeCache start over.
     */
    public synchronized void unregister(){
        if(registered) {
            LogUtil.logDebug(TAG, "[unregister] start+++");

            unregisterTimeChangedReceiver();

            EnhancerServiceManager.getInstance().
                    removeProcessObserver(this);

            flushCache();
            PowerDaoManager.getInstance().endAllBackgroundHistory(false);
            cacheInitialized = false;
            initializing = false;
            registered = false;
        }
    }

    /**
     * Closes every cached record at timestamp with isScreenOff true, which saves the time counted
     * so far but keeps the record timing from timestamp onward. An entry that throws is logged and
     * the loop moves on.
     */
    public void onScreenStatusChanged(long timestamp){
        synchronized (LOCK) {
            LogUtil.logDebug(TAG, "[onScreenStatusChanged] start+++");
            if(cache != null){
                int cacheSize = cache.size();
                LogUtil.logDebug(TAG, "[onScreenStatusChanged] cache size: " + cacheSize);
                for (int i = 0; i < cacheSize; i++) {
                    try {
                        BackgroundHistory data = cache.valueAt(i);
                        endBackgroundApp(data.getProcessName(), data.getPackageName(), timestamp, true);
                    }catch (Exception e){
                        LogUtil.logDebug(TAG, "[onScreenStatusChanged] error!");
                    }
                }
            }
            LogUtil.logDebug(TAG, "[onScreenStatusChanged] end+++");
        }
    }

    /**
     * Runs once until unregister resets cacheInitialized. It replaces the cache with an empty map
     * and seeds it off the caller's thread. cacheInitialized is true at once, while initializing
     * stays true until the task ends.
     */
    public synchronized void initializeCache(){
        if(!cacheInitialized) {
            LogUtil.logDebug(TAG, "[initialCache] start+++");
            initializing = true;
            cacheInitialized = true;
            synchronized (LOCK) {
                cache = new ArrayMap<>();
            }
            executor.execute(new InitialCacheTask());
        }
    }

    private BroadcastReceiver  timeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.logDebug(TAG, "[mTimeChangedReceiver] intent: " + intent);
            if (intent != null && intent.getAction() != null) {
                onTimeChanged();
            }
        }
    };

    private void registerTimeChangedReceiver() {
        // Failures are only logged, so register still goes on without time-change tracking.
        try {
            IntentFilter intent = new IntentFilter();
            intent.addAction(Intent.ACTION_TIME_CHANGED);
            PitroadApplication.getAppContext().registerReceiver(timeChangedReceiver, intent);
        } catch (Exception e) {
            LogUtil.logException(TAG, "[registerTimeChangedReceiver] failed", e);
        }
    }

    private void unregisterTimeChangedReceiver() {
        try {
            // If the receiver was never registered, unregisterReceiver throws; that is logged and
            // unregister continues.
            PitroadApplication.getAppContext().unregisterReceiver(timeChangedReceiver);
        } catch (Exception e) {
            LogUtil.logException(TAG, "[unregisterTimeChangedReceiver] failed", e);
        }
    }


    private boolean isCacheFull(){
        synchronized (LOCK) {
            if (cache.size() >= CACHE_MAX_SIZE)
                return true;
            else
                return false;
        }
    }

    /**
     * Writes every cached record, timing or closed, to the database as it stands, then empties the
     * cache. A record that throws is skipped but still dropped by the clear.
     */
    private void flushCache(){
        synchronized (LOCK) {
            int cacheSize = cache.size();
            LogUtil.logDebug(TAG, "[flushCache] cache size: " + cacheSize);
            for(int i = 0; i < cacheSize; i++){
                try {
                    BackgroundHistory data = cache.valueAt(i);
                    LogUtil.logDebug(TAG, "[flushCache] get cache, process= " + data.getProcessName() + ", pkg=" + data.getPackageName());
                    PowerDaoManager.getInstance().putBackgroundHistory(data, false);
                    LogUtil.logDebug(TAG, "[flushCache] save to db, process=" + data.getProcessName() + ", pkg=" + data.getPackageName() + ", slot=" + data.getStartTimeSlot() + ", duration=" + data.getDuration());
                }catch (Exception e){
                    LogUtil.logDebug(TAG, "[flushCache] error");
                }
            }
            cache.clear();
        }
    }

    /**
     * A full-cache flush happens only for a new process name; replacing an existing key never
     * flushes.
     */
    private void putCache(BackgroundHistory record){
        synchronized (LOCK) {
            if(!cache.containsKey(record.getProcessName())) {
                if (isCacheFull()) {
                    flushCache();
                }
            }
            LogUtil.logDebug(TAG, "[putCache] process: " +  record.getProcessName());
            cache.put(record.getProcessName(), record);
        }
    }

    /**
     * New record with zero duration and lastStartTime 0, so it is not timing; callers set
     * lastStartTime when it should start.
     */
    private BackgroundHistory createRecord(String process, String pkg, long timeSlot){
        BackgroundHistory record = new BackgroundHistory();
        record.setProcessName(process);
        record.setPackageName(pkg);
        record.setStartTimeSlot(timeSlot);
        record.setDuration(0);
        record.setLastStartTime(0L);

        return record;
    }

    /**
     * Queues a rebase followed by a re-seed.
     */
    private synchronized void onTimeChanged(){
        synchronized (LOCK) {
            executor.execute(new TimeChangedTask());
            executor.execute(new InitialCacheTask());
        }
    }

    /**
     * Clears the cache without flushing it, ends stored history through
     * endAllBackgroundHistory(true), then re-seeds. Events are dropped until the seed finishes.
     */
    public synchronized void onBootCompleted(){
        initializing = true;

        if(cache != null){
            synchronized(LOCK){
                cache.clear();
            }
        }

        executor.execute(new BootCompletedTask());
        executor.execute(new InitialCacheTask());

    }

    @Override
    public void onProcessUpdated(int state, int pid, ActivityManager.RunningAppProcessInfo processInfo) {
        if(!initializing) {
            if (processInfo != null && processInfo.pkgList != null && processInfo.pkgList.length > 0) {
                executor.execute(new AppStateTask(processInfo.processName, processInfo.pkgList[0], AppEvent2.End));
            }
        }
    }

    @Override
    public void onProcessChanged(int state, int pid, int lastImportance, ActivityManager.RunningAppProcessInfo processInfo) {
        if(!initializing) {
            if (processInfo != null && processInfo.pkgList != null && processInfo.pkgList.length > 0) {
                // A level match of lastImportance against 1 ends timing; any other result starts
                // it.
                if(ProcessPriority.isLevelMatch(processInfo, lastImportance, 1)) {
                    executor.execute(new AppStateTask(processInfo.processName, processInfo.pkgList[0], AppEvent2.End));
                }else {
                    executor.execute(new AppStateTask(processInfo.processName, processInfo.pkgList[0], AppEvent2.Start));
                }
            }
        }
    }

    /**
     * Like onProcessChanged but uses the caller's timestamp and the current importance. It acts
     * only after initializeCache has run and seeding has finished.
     */
    public void onProcessStateChangedAt(ActivityManager.RunningAppProcessInfo processInfo, long timeStamp) {
        if(!initializing && cacheInitialized) {
            if (processInfo != null && processInfo.pkgList != null && processInfo.pkgList.length > 0) {
                if(ProcessPriority.isImportanceMatch(processInfo, processInfo.importance, 1)) {
                    executor.execute(new AppStateTask(processInfo.processName, processInfo.pkgList[0], AppEvent2.End, timeStamp));
                }else {
                    executor.execute(new AppStateTask(processInfo.processName, processInfo.pkgList[0], AppEvent2.Start, timeStamp));
                }
            }
        }
    }

    /**
     * Starts timing a process in the minute slot of currentTime. A cached record that is already
     * timing is left untouched, so repeated starts keep the first start time. A cached closed
     * record is reused in the same slot and replaced by a new record in another slot. An uncached
     * process reuses the database row for this slot or gets a new record.
     */
    private void startBackgroundApp(String processName, String packageName, long currentTime){
        synchronized (LOCK) { //keep thread-safe logic in lock code block.
            if(processName == null || packageName == null){
                return;
            }
            if(cache == null){
                return;
            }

            BackgroundHistory record = null;
            long startSlot = PowerDaoManager.getMinuteSlot(currentTime);
            if(cache.containsKey(processName)){
                record = cache.get(processName);

                if(record == null) return; //fail
                if(record.getLastStartTime() == 0L){
                    if(startSlot != record.getStartTimeSlot()){
                        // the cached record belongs to another slot: start a new record
                        record = createRecord(processName, packageName, startSlot);
                    }
                    record.setLastStartTime(currentTime);
                    putCache(record);

                    LogUtil.logDebug(TAG, "[onBackgroundAppStart][cache] process: " +  processName + ", pkg: " + packageName +
                            ", slot: " + startSlot + ", time: " + currentTime);
                }
            }

            // Reached only when the process is not in the cache.
            if(record == null){
                record = PowerDaoManager.getInstance().
                        getBackgroundHistory(processName, packageName, startSlot);
                if(record != null) {
                    // A stored row that is still timing keeps its earlier start time.
                    if (record.getLastStartTime() == 0L) {
                        record.setLastStartTime(currentTime);
                    }
                }else {
                    record = createRecord(processName, packageName, startSlot);
                    record.setLastStartTime(currentTime);
                }
                putCache(record);

                LogUtil.logDebug(TAG, "[onBackgroundAppStart][db] process: " +  processName + ", pkg: " + packageName +
                        ", slot: " + startSlot + ", time: " + currentTime);
            }
        }
    }

    /**
     * Closes timing for a process at currentTime, splitting time that crosses hour boundaries into
     * separate records, each capped at one hour. The result is saved to the database and kept in
     * the cache.
     */
    private void endBackgroundApp(String processName, String packageName, long currentTime, boolean isScreenOff){
        synchronized (LOCK) {
            if(processName == null || packageName == null){
                return;
            }

            if(cache == null){
                return;
            }

            // A drift of 3 seconds or more is subtracted so currentTime matches the clock base.
            // Example: base wall 1,000,000 and elapsed 500, now wall 1,010,000 and elapsed 5,500,
            // gives drift 5,000, so currentTime drops by 5,000.
            long diffTime = getClockDrift();
            if(Math.abs(diffTime) >= 3000){
                LogUtil.logDebug(TAG, "[onBackgroundAppEnd] different time more than 3 seconds, diff: " + diffTime);
                currentTime = currentTime - diffTime;
            }
            long endSlot = PowerDaoManager.getMinuteSlot(currentTime);

            BackgroundHistory record = null;
            if(cache.containsKey(processName)){
                record = cache.get(processName);
            }

            // Falls back to the stored row that is not yet ended when the process is not cached.
            if(record == null){
                record = PowerDaoManager.getInstance().
                        getNotEndBackgroundHistory(processName, packageName);
                if(record == null) return; //fail
            }

            // A record that is not timing has nothing to close.
            if(record.getLastStartTime() == 0L) {
                return; //fail
            }

            long slot = record.getStartTimeSlot();

            // cut slot by each 1 hour.
            int hours = PowerDaoManager.hoursBetween(slot, endSlot);

            // For each hour counted by hoursBetween, the record is closed at the next boundary
            // from the original slot and saved, and a new record starting at that boundary is
            // cached. Example: slot S, start S+1,800,000, one hour: the boundary S+3,600,000 adds
            // 1,800,000 to the stored duration, capped at 3,600,000.
            for(int i = 0; i < hours; i++){
                long currentSlot = slot + (3600*1000*i) + (3600*1000);

                int duration = (int)(currentSlot - record.getLastStartTime());
                duration += record.getDuration();
                if(duration > (3600*1000)){
                    duration = 3600*1000;
                }
                record.setDuration(duration);
                record.setLastStartTime(0L);
                LogUtil.logDebug(TAG, "[onBackgroundAppEnd][save][" + i + "] process: " +  processName + ", pkg: " + packageName +
                        ", slot: " + record.getStartTimeSlot() + ", duration: " + record.getDuration() + ", total duration: " + record.getDuration());
                PowerDaoManager.getInstance().putBackgroundHistory(record, false);

                record = createRecord(processName, packageName, currentSlot);
                record.setLastStartTime(currentSlot);
                putCache(record);
            }

            // A negative gap, as after the clock moves back, counts as zero.
            int duration = (int)(currentTime - record.getLastStartTime());

            if(duration < 0){
                duration = 0;
            }

            // Each record holds at most one hour, matching the hourly split above.
            int totalDuration = record.getDuration() + duration;
            if(totalDuration > (3600*1000)){
                totalDuration = 3600*1000;
            }

            record.setDuration(totalDuration);

            // On screen-off the record keeps timing from currentTime, so the next close counts
            // only time after this save; otherwise it is closed.
            if(isScreenOff){
                record.setLastStartTime(currentTime);
            }else {
                record.setLastStartTime(0L);
            }

            putCache(record);
            PowerDaoManager.getInstance().putBackgroundHistory(record, false);
            LogUtil.logDebug(TAG, "[onBackgroundAppEnd][save] process: " +  processName + ", pkg: " + packageName +
                    ", last: " + record.getLastStartTime() + ", slot: " + record.getStartTimeSlot() + ", duration: " + duration + ", total duration: " + record.getDuration());
        }
    }


    /**
     * Returns the change in wall time minus the change in elapsed realtime since the base. Setting
     * the clock does not affect elapsed realtime, so a nonzero result is how far the wall clock
     * was moved.
     */
    private long getClockDrift() {
        long wallTime = System.currentTimeMillis();
        long elapsedTime = SystemClock.elapsedRealtime();
        long diff = wallTime - baseWallTime - (elapsedTime - baseElapsedTime);
        return diff;
    }

    /**
     * Carries one start or end event to the worker thread, so events are applied in arrival order.
     */
    private class AppStateTask implements Runnable{
        private String processName;
        private String packageName;
        private AppEvent2 event;
        private long timeStamp;

        public AppStateTask(String process, String packageN, AppEvent2 e, long timeS){
            processName = process;
            packageName = packageN;
            event = e;
            timeStamp = timeS;
        }

        /**
         * The timestamp is taken when the event is received, not when the task runs.
         */
        public AppStateTask(String process, String packageN, AppEvent2 e){
            this(process, packageN, e, System.currentTimeMillis());
        }

        @Override
        public void run() {
            switch (event){
                case Start:
                    startBackgroundApp(processName, packageName, timeStamp);
                    break;
                case End:
                    endBackgroundApp(processName, packageName, timeStamp, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Seeds the cache by starting timing for each running process that is not the last reported
     * app and not in the foreground, then reopens event handling.
     */
    private class InitialCacheTask implements Runnable{
        @Override
        public void run() {
            Context context = PitroadApplication.getAppContext();
            List<ActivityManager.RunningAppProcessInfo> infos = null;
            // On releases after Lollipop, a non-system app reads processes only through HspBridge
            // when it is supported; otherwise infos stays null and nothing is seeded.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && !CommonUtil.isSystemApp(context)) {
                if(HspBridge.getInstance().isSupported(context)){
                    infos = HspBridge.getInstance().getRunningAppProcesses(context);
                }
            } else {
                final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                infos = am.getRunningAppProcesses();
            }

            if(infos != null) {
                LogUtil.logDebug(TAG, "[HandleInitialCache] running process size: " + infos.size());
                AppInformation aii = AppInfoNotifier.getInstance().getLastAppInfo();
                // One timestamp for all processes, so they share a start slot.
                long slot = System.currentTimeMillis();
                for (ActivityManager.RunningAppProcessInfo info : infos) {
                    if (info != null && info.pkgList != null && info.pkgList.length > 0) {
                        String pkgName = info.pkgList[0];
                        String processName = info.processName;
                        // Both skip checks need a last app info with a package name; without it,
                        // every listed process is seeded, including foreground ones.
                        if (aii != null && aii.getPackageName() != null) {
                            if (pkgName.equals(aii.getPackageName())) {
                                continue;
                            }
                            if (EnhancerServiceManager.getInstance().isPackageInForeground(pkgName)) {
                                continue;
                            }
                        }
                        startBackgroundApp(processName, pkgName, slot);
                    }
                }
            }
            // Cleared even when no process list was obtained, so events resume either way.
            initializing = false;
        }
    }

    private class BootCompletedTask implements Runnable{
        @Override
        public void run() {
            LogUtil.logDebug(TAG, "[HandleOnBootCompleted] start+++");
            // Ends stored history with true, then the InitialCacheTask queued after it seeds fresh
            // records.
            PowerDaoManager.getInstance().endAllBackgroundHistory(true);
        }
    }

    private class TimeChangedTask implements Runnable{
        @Override
        public void run() {
            LogUtil.logDebug(TAG, "[HandleOnTimeChanged] start+++");
            synchronized (LOCK) {
                long diffTime = getClockDrift();
                long wallTime = System.currentTimeMillis();
                long elapsedTime = SystemClock.elapsedRealtime();
                // Only a drift above 3 seconds is handled. Cached records are written, stored open
                // rows are shifted by the drift, rows from one hour past the current slot are
                // cleared, and the base is reset so later drift is measured from the new clock. A
                // smaller drift changes nothing.
                if (Math.abs(diffTime) > 3000) {
                    flushCache();
                    long currentTimeSlot = PowerDaoManager.getMinuteSlot(wallTime);
                    PowerDaoManager.getInstance().updateNotEndBackgroundHistoryList(diffTime);
                    PowerDaoManager.getInstance().clearBackgroundHistoryFrom(currentTimeSlot + (60 * 60 * 1000));
                    baseWallTime = wallTime;
                    baseElapsedTime = elapsedTime;
                } else {
                    LogUtil.logDebug(TAG, "[HandleOnTimeChanged] time difference is smaller than 3 seconds");
                    return;
                }
            }
            LogUtil.logDebug(TAG, "[HandleOnTimeChanged] end---");
        }
    }
}
