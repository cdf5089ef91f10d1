/*
 * Keeps a single process-tracking manager that, once started, polls the running-process list on
 * its own HandlerThread. Each poll is compared by key with the previous one to find started and
 * stopped entries. Those entries update a map of ProcessRecord keyed by process name, which is
 * merged with and written back through AppInfoDbHelper. After each poll, the map is passed to a
 * list of AppEventHandler jobs. Screen on/off broadcasts and AppInfoNotifier events go to the same
 * jobs, and screen changes also pause or resume polling. Status moves from INITIAL to START,
 * between START and PAUSE, and finally to STOP, with no path back to INITIAL.
 */
package com.htc.pitroad.appminer.appevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.htc.pitroad.application.PitroadApplication;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.database.AppInfoUtil;
import com.htc.pitroad.appminer.database.ProcessHelper;
import com.htc.pitroad.appminer.database.RunningProcesses;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.dao.KeyValuePair;
import com.htc.pitroad.appminer.dao.AppInfoProcess;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.appminer.usage.AppEventHandler;
import com.htc.pitroad.appminer.usage.AppKey;
import com.htc.pitroad.appminer.usage.AppLaunchHandler;
import com.htc.pitroad.appminer.usage.DataUsageHandler;
import com.htc.pitroad.appminer.usage.LifeCycleHandler;
import com.htc.pitroad.appminer.usage.MemoryMonitor;
import com.htc.pitroad.appminer.usage.PowerUsageMonitor;
import com.htc.pitroad.appminer.usage.ProcessRecord;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/*
    Tracks running processes, stores them in the database and dispatches app events to cron jobs.
 */
public class AppInfoSyncManager implements AppInfoNotifier.AppInfoListener {

    /**
     * Created lazily by the class-synchronized getInstance, so only one manager and one sync
     * thread exist per process.
     */
    private static AppInfoSyncManager instance = null;

    /**
     * Bound to syncThread's looper, so each poll and the database work it triggers run off the
     * caller's thread.
     */
    private SyncHandler syncHandler = null;
    private HandlerThread syncThread = null;

    /**
     * Set only by startSync; until then it is null, and database calls, package lookups and the
     * screen receiver all depend on it.
     */
    private Context context = null;
    private ProcessPoller poller = null;
    /**
     * Keyed by process name, so one record can collect several keys in its pids list and is
     * dropped only when that list empties.
     */
    private ArrayMap<String, ProcessRecord> runningProcesses = null;

    private SyncStatus status = SyncStatus.INITIAL;
    private CronJobDispatcher cronJobDispatcher = null;


    /**
     * Runs one poll per call and reposts itself, so the posted Runnable itself is the polling
     * loop.
     */
    private class ProcessPoller implements Runnable {
        /**
         * 1 * 60 * 10 * 1000 = 600000 ms, so a new poll is scheduled ten minutes after each one
         * finishes.
         */
        private long pollInterval = 1 * 60 * 10 * 1000;
        /**
         * Snapshot from the previous poll, keyed the same way as processMap; it is the only basis
         * for deciding what started or stopped.
         */
        private SparseArray<AppKey> lastProcesses = new SparseArray<>();

        /**
         * After clearing, the next poll reports every current entry as started and none as
         * stopped, which makes the map reload from the database.
         */
        public void clearLastProcesses() {
            lastProcesses.clear();
        }

        @Override
        public void run() {
            List<AppKey> processes = RunningProcesses.getRunningProcesses(context);
            SparseArray<AppKey> processMap = new SparseArray<>();
            SparseArray<AppKey> runningProcesses = new SparseArray<>();
            SparseArray<AppKey> stoppedProcesses = new SparseArray<>();

            // Collect current app processes and find the newly started ones
            for (AppKey app : processes) {
                // The uid field serves as the key for every diff below and is later stored in
                // ProcessRecord.pids.
                int pid = app.uid;
                int appType = app.type;
                String packageName = app.packageName;

                // Entries whose key is -1 or whose type is below 10000 are left out of the
                // snapshot entirely, so they never count as started or stopped.
                if (pid==-1 || appType < 10000) continue;

                LogUtil.logDebug("AppInfoSyncManager", "pid:" + pid + ", process :" + packageName);
                if(packageName == null || packageName.isEmpty() || packageName.startsWith("/")) {
                    LogUtil.logDebug("AppInfoSyncManager",  "Skip process :" + packageName);
                    continue;
                }

                processMap.put(pid, app);
                // A key absent from the last snapshot counts as started; e.g. last {100, 200} and
                // current {200, 300} give started {300}, and the loop below gives stopped {100}.
                if (lastProcesses.indexOfKey(pid) < 0) {
                    runningProcesses.put(pid, app);
                }
            }

            // Get stopped process list.
            for (int i=0; i < lastProcesses.size(); i++) {
                int pid = lastProcesses.keyAt(i);
                // Stopped entries take the AppKey stored in the old snapshot, because the current
                // list no longer has them.
                if (processMap.indexOfKey(pid) < 0) {
                    stoppedProcesses.put(pid, lastProcesses.get(pid));
                }
            }

            // Process events
            refreshRunningApps(runningProcesses, stoppedProcesses);
            // The snapshot is replaced only after the events are processed, so refreshRunningApps
            // never sees this poll's result as the baseline.
            lastProcesses = processMap.clone();
            LogUtil.logDebug("AppInfoSyncManager", "Process APP size:" + lastProcesses.size());

            // Reposting depends on status at the end of the run, so a pause or stop that lands
            // during a run still ends the loop.
            if (AppInfoSyncManager.this.status == SyncStatus.START && AppInfoSyncManager.this.poller != null) {
                //loop request getRunningProcesses
                syncHandler.postDelayed(AppInfoSyncManager.this.poller, pollInterval);
            }
        }
    }

    /**
     * Owns the AppEventHandler list and forwards each event to every non-null handler in list
     * order. It also keeps the screen on/off wall-clock times used to compute durations.
     */
    private class CronJobDispatcher {

        private ArrayList<AppEventHandler> jobs = null;
        private long screenOffTime = 0;
        private long screenOnTime = 0;

        /**
         * Existing jobs are released first, so each old handler gets reset before it is
         * replaced. Seeding the on or off timestamp gives the first screen transition a base for
         * its duration. PowerUsageMonitor is added only on Lollipop and later.
         */
        public void createJobs() {
            if (jobs != null) {
                releaseJobs();
            }

            if (isScreenOn()){
                screenOnTime = System.currentTimeMillis();
            } else {
                screenOffTime = System.currentTimeMillis();
            }
            jobs = new ArrayList<>();
            jobs.add(new DataUsageHandler());
            jobs.add(new LifeCycleHandler());
            jobs.add(new MemoryMonitor());
            jobs.add(new AppLaunchHandler());

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                jobs.add(new PowerUsageMonitor());
            }
        }

        /**
         * Uses isInteractive on API 20 and later, and the older isScreenOn below that.
         */
        private boolean isScreenOn() {
            PowerManager powerManager = (PowerManager)PitroadApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            boolean status = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                status = powerManager.isInteractive();
            } else {
                status = powerManager.isScreenOn();
            }
            return status;
        }

        /**
         * startRunningTime is the previous refresh's elapsedRealtime value, or -1 on the first
         * poll. The boot flag only affects logging here, and handlers are called either way.
         */
        public void collect(Context context, long startRunningTime, ArrayMap<String, ProcessRecord> recentApps) {

            if (!bootCompleted) {
                LogUtil.logDebug("AppInfoSyncManager", "[collect] wait boot completed");
            }

            if (jobs == null) {
                LogUtil.logDebug("AppInfoSyncManager", "[collect] cron job list is null.");
            } else {
                for (AppEventHandler handler : jobs) {
                    if (handler != null)
                        handler.onCollectUsage(context, startRunningTime, recentApps);
                }
            }


        }

        /**
         * Called from onAppInfoEvent on whatever thread AppInfoNotifier uses, and passes the outer
         * context, which is null before startSync.
         */
        public void dispatchAppInfo(AppInformation appInfo) {
            if (jobs == null) {
                LogUtil.logDebug("AppInfoSyncManager", "[onAccessibilityEvent] cron job list is null.");
            } else {
                for (AppEventHandler handler : jobs) {
                    if (handler != null) {
                        handler.onAppInfoEvent(context, appInfo);
                    }
                }
            }
        }

        private boolean bootCompleted = true;

        /**
         * The flag is false while handlers run their boot work and is set back to true afterwards.
         * If jobs is null, it stays false. Clearing the poller's snapshot makes the next poll
         * treat all current processes as newly started.
         */
        public void onBootCompleted() {
            bootCompleted = false;
            if (jobs == null) {
                LogUtil.logDebug("AppInfoSyncManager", "[onBootCompleted] cron job list is null.");
            } else {
                for (AppEventHandler handler : jobs) {
                    if (handler != null)
                        handler.onBootCompleted(context);
                }

                if (poller != null) {
                    poller.clearLastProcesses();
                }

                bootCompleted = true;
            }
        }

        /**
         * Each handler gets reset, then jobs becomes null, so later dispatches are skipped.
         */
        public void releaseJobs() {
            // Handlers are reset before the list is cleared, so each one sees reset exactly once
            // per release.
            if (jobs != null) {
                for (AppEventHandler handler : jobs) {
                    if (handler != null) {
                        handler.reset();
                    }
                }
                jobs.clear();
            }
            jobs = null;
        }

        /**
         * The on-duration is the gap since the last screen-on, or 0 if none was recorded; e.g. on
         * at 1000 and off at 61000 give 60000 ms.
         */
        public void onScreenOff() {
            screenOffTime = System.currentTimeMillis();
            long screenOnDuration = 0;

            if (screenOnTime !=0 )
                screenOnDuration =  screenOffTime - screenOnTime;

            if (jobs == null) {
                LogUtil.logDebug("AppInfoSyncManager", "[onScreenOff] cron job list is null.");
            } else {
                for (AppEventHandler handler : jobs) {
                    if (handler != null) {
                        handler.onScreenOff(context, screenOffTime, screenOnDuration);
                    }
                }
            }
        }
        /**
         * Mirrors onScreenOff: an off at 61000 followed by on at 121000 gives 60000 ms off, or 0
         * if no off time exists yet.
         */
        public void onScreenOn() {
            screenOnTime = System.currentTimeMillis();
            long screenOffTotalDuration = 0;

            if (screenOffTime !=0 )
                screenOffTotalDuration = screenOnTime - screenOffTime;

            if (jobs == null) {
                LogUtil.logDebug("AppInfoSyncManager", "[onScreenOn] cron job list is null.");
            } else {
                for (AppEventHandler handler : jobs) {
                    if (handler != null) {
                        handler.onScreenOn(context, screenOnTime, screenOffTotalDuration);
                    }
                }
            }
        }
    }

    /**
     * Stays -1 until the first refresh ends, then holds SystemClock.elapsedRealtime. That is time
     * since boot, unlike the currentTimeMillis screen timestamps.
     */
    private long lastRefreshTime = -1;
    private AppInfoSyncManager() {
        // The thread must be started before getLooper, which waits for the looper to exist, or the
        // SyncHandler could not be built.
        syncThread = new HandlerThread("APPInfoSyncThread");
        syncThread.start();
        syncHandler = new SyncHandler(syncThread.getLooper());
        // Uses the no-argument Handler constructor, so it binds to the looper of the thread that
        // first calls getInstance; that thread must have one.
        screenHandler = new ScreenHandler();
        runningProcesses = new ArrayMap<>();
        poller = new ProcessPoller();
        cronJobDispatcher = new CronJobDispatcher();
        // Jobs exist from construction, so app-info events are dispatched even before startSync,
        // though nothing is polled until then.
        cronJobDispatcher.createJobs();
        updateStatus(SyncStatus.INITIAL);
    }

    public static synchronized AppInfoSyncManager getInstance() {
        if (instance == null) {
            instance = new AppInfoSyncManager();
        }
        return instance;
    }

    /**
     * Accepted only in INITIAL, so a stopped manager cannot be restarted. On API 23 and below
     * monitoring starts at once; newer versions first check availability on a separate thread.
     */
    public synchronized void startSync(Context context) {
        if (status != SyncStatus.INITIAL) {
            LogUtil.logDebug("AppInfoSyncManager", "[startSync] status: " + status.name() + ", not allow to start");
            return;
        }

        if (context == null) {
            LogUtil.logDebug("AppInfoSyncManager", "[startSync] context is null.");
            return;
        }

        // Stored before registering anything, since the listener callbacks and the screen receiver
        // use this context.
        this.context = context;

        // Register notifier and environment Inits
        AppInfoNotifier.getInstance().registerListener(this);

        // START is set before the first post, because the poller reposts itself only while status
        // is START. If the later availability check fails, status stays START with nothing
        // polling.
        updateStatus(SyncStatus.START);
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            startMonitoring();
        } else {
            startWithProcessCheck();
        }
    }

    /**
     * Posts a poll immediately; because pause cleared the snapshot, that poll treats every current
     * process as started and reloads its data from the database.
     */
    public synchronized void resume() {
        if (status == SyncStatus.PAUSE && syncHandler != null) {
            syncHandler.post(poller);
            updateStatus(SyncStatus.START);
        }
    }

    /**
     * Status changes first so a running poll stops reposting. The current map is then saved with
     * the pause flag. Clearing both the map and the snapshot makes resume rebuild them from
     * scratch.
     */
    public synchronized void pause() {
        if (status == SyncStatus.START) {
            updateStatus(SyncStatus.PAUSE);
            saveToDatabase(runningProcesses, true);
            if (syncHandler != null) {
                syncHandler.removeCallbacks(poller);
            }
            runningProcesses.clear();
            if (poller != null) {
                poller.clearLastProcesses();
            }
        }
    }

    /**
     * Works from START or PAUSE. The map is saved before it is cleared. Nulling poller also stops
     * a run in progress from reposting, and STOP blocks later resume calls.
     */
    public synchronized void stop() {
        if (status != SyncStatus.STOP && status != SyncStatus.INITIAL) {
            updateStatus(SyncStatus.STOP);

            AppInfoNotifier.getInstance().unregisterListener(this);
            unregisterScreenReceiver();

            saveToDatabase(runningProcesses, true);
            if (syncHandler != null) {
                syncHandler.removeCallbacks(poller);
                poller = null;
            }
            runningProcesses.clear();
        }
    }

    private void startWithProcessCheck() {
        // The availability check runs on a new thread, and startMonitoring is then called from
        // that thread, with polling posted onto syncHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(RunningProcesses.isHspAvailable(context)) {
                    startMonitoring();
                }else{
                    LogUtil.logDebug("AppInfoSyncManager", "[startSync] can't get running process list, so stop monitor running process");
                }
            }
        }).start();
    }

    /**
     * Needs context to be set, because the receiver is registered through its application context.
     */
    private void startMonitoring() {
        registerScreenReceiver();
        if(syncHandler!=null){
            syncHandler.post(poller);
        }
    }

    private void updateStatus(SyncStatus newStatus) {
        LogUtil.logDebug("AppInfoSyncManager", "[updateStatus] from: " + status.name()  + ", to: " + newStatus.name());
        status = newStatus;
    }

    @Override
    public void onAppInfoEvent(AppInformation appInfo) {
        if (cronJobDispatcher != null) {
            LogUtil.logInfo("AppInfoSyncManager", "[onAppInfoEvent] app:" + appInfo.getPackageName());
            cronJobDispatcher.dispatchAppInfo(appInfo);
        } else {
            LogUtil.logInfo("AppInfoSyncManager", "[onAppInfoEvent] component selector is null");
        }
    }

    @Override
    public void onConnected() {
        // Do Nothing
    }

    @Override
    public void onDisconnected() {
        // Do Nothing
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Ignored unless status is START, so a paused or stopped manager does not pass boot events to
     * the jobs.
     */
    public synchronized void notifyBootCompleted() {
        if (status != SyncStatus.START){
            LogUtil.logDebug("AppInfoSyncManager", "[notifyOnBootCompletedReceiver] Not start sync. status: " + status.name());
            return;
        }
        if (cronJobDispatcher != null) {
            cronJobDispatcher.onBootCompleted();
        }
    }

    /**
     * Writes each record's process row, then looks up the package mappings of those processes.
     * Each distinct package is marked with sync memory status true and updated. The pause flag is
     * passed to both updates. An empty map writes nothing.
     */
    private synchronized void saveToDatabase(ArrayMap<String, ProcessRecord> removedProcesses, boolean pause) {
        if (removedProcesses.size() > 0) {
            List<AppInfoProcess> appInfoProcessList = AppInfoUtil.toAppInfoProcessList(removedProcesses);
            LogUtil.logDebug("AppInfoSyncManager", "[savedToDB] list size:" + appInfoProcessList.size());
            // update processes in database
            AppInfoDbHelper.getInstance(context).updateProcessList(appInfoProcessList, pause);

            List<KeyValuePair> pkgToProcsList = AppInfoDbHelper.getInstance(context).getPkgToProcsListByPackageMap(removedProcesses);
            LogUtil.logDebug("AppInfoSyncManager", "[savedToDB] PkgToProcs list size:" + (pkgToProcsList == null ? 0 : pkgToProcsList.size()));
            if (pkgToProcsList != null && pkgToProcsList.size() > 0) {
                List<String> packageNames = new ArrayList<>();
                // Deduplicates by linear search; e.g. pairs (p1,a), (p2,a), (p3,b) give [a, b].
                // Null or empty package names are skipped.
                for (KeyValuePair item : pkgToProcsList) {
                    if (item.getPackageName() != null && !item.getPackageName().isEmpty()) {
                        if (!packageNames.contains(item.getPackageName())) {
                            packageNames.add(item.getPackageName());
                        }
                    }
                }
                LogUtil.logDebug("AppInfoSyncManager", "[savedToDB] update packageName list size:" + packageNames.size());
                List<AppInfoPackage> appInfoPackageList = AppInfoDbHelper.getInstance(context).getPackageListByPackageNameList(packageNames);
                if (appInfoPackageList != null && appInfoPackageList.size() > 0) {
                    LogUtil.logDebug("AppInfoSyncManager", "[savedToDB] update AppInfoPackage list size:" + appInfoPackageList.size());
                    for (AppInfoPackage item : appInfoPackageList) {
                        item.setSyncMemoryStatus(true);
                    }
                    AppInfoDbHelper.getInstance(context).updatePackageList(appInfoPackageList, pause);
                }
            }
        }
    }

    /**
     * For each newly added record, a stored row with the same process name is merged in via
     * fillProcessData. The merged record replaces the map entry under the same key. Records
     * without a stored row are inserted as new rows.
     */
    private synchronized void loadFromDatabase(ArrayMap<String, ProcessRecord> recentApps) {

        // loaded app info process from database. then fill in empty slot and save to runningProcess
        List<AppInfoProcess> appInfoProcessList = AppInfoDbHelper.getInstance(context).getProcessListByPackageMap(recentApps);

        ArrayList<ProcessRecord> unloadedApps = new ArrayList<>();

        for (int i=0; i < recentApps.size() ; i++) {
            ProcessRecord recentApp = recentApps.valueAt(i);

            // Only the process name is set on this probe object before it is searched for in the
            // loaded list.
            AppInfoProcess appProcess = new AppInfoProcess();
            appProcess.setProcessName(recentApp.processName);

            int index = AppInfoUtil.indexOfProcess(appInfoProcessList, appProcess);
            if (index >= 0) {
                ProcessRecord loadedRecord = AppInfoUtil.fillProcessData(recentApp, appInfoProcessList.get(index));
                runningProcesses.put(loadedRecord.processName, loadedRecord);
                LogUtil.logDebug("AppInfoSyncManager", "[loadedFromDB][Have Data]process:" + loadedRecord.processName);
            } else {
                unloadedApps.add(recentApp);
                LogUtil.logDebug("AppInfoSyncManager", "[loadedFromDB][Non Data]process:" + recentApp.processName);
            }
        }

        // Add new process to database
        addNewProcessesToDb(unloadedApps);
    }

    /**
     * Package-to-process links are inserted before the process rows. Because both calls share one
     * try, a constraint failure in the first skips the second, and the exception is only logged.
     */
    private synchronized void addNewProcessesToDb(ArrayList<ProcessRecord> newProcessList) {
        if (newProcessList.size() > 0) {
            List<AppInfoProcess> newProcessItems = new ArrayList<>();
            List newProcessCrossRefs = new ArrayList<>();
            for(ProcessRecord newProcess : newProcessList) {
                LogUtil.logDebug("AppInfoSyncManager", "[addNewProcessToDB]process:" + newProcess.processName + ", pid size:" + newProcess.pids.size() + ", package size:" + newProcess.packageNames.length);
                newProcessItems.add(AppInfoUtil.toAppInfoProcess(newProcess));
                newProcessCrossRefs.addAll(AppInfoUtil.toProcessPackages(newProcess));
            }

            LogUtil.logDebug("AppInfoSyncManager", "[addNewProcessToDB]process:, size:" + newProcessCrossRefs.size());

            try {
                AppInfoDbHelper.getInstance().insertPkgToProcsList(newProcessCrossRefs,false);
                AppInfoDbHelper.getInstance().insertProcessList(newProcessItems, false);
            } catch (SQLiteConstraintException sqlCEx) {
                LogUtil.logException("AppInfoSyncManager", "[addNewProcessToDB] error", sqlCEx);
            }
        }
    }

    /**
     * Started keys either join an existing record by name or create a new one; stopped keys are
     * removed from their record. Records left without keys are saved and dropped, then new records
     * are loaded from the database. Jobs see the merged map, and the whole map is saved.
     * lastRefreshTime is set last, so each collect gets the previous refresh's time.
     */
    private synchronized void refreshRunningApps(SparseArray<AppKey> startedProcesses, SparseArray<AppKey> stopedProcesses) {
        // 1. -------- Process running processes
        ArrayMap<String, ProcessRecord> addedProcesses = new ArrayMap<>();
        for (int i=0; i < startedProcesses.size(); i++) {
            AppKey startedApp = startedProcesses.valueAt(i);
            // Boxed as Integer so the contains, add and remove calls on pids work on values.
            Integer pid = startedApp.uid;
            String processName = startedApp.packageName;

            if (runningProcesses.containsKey(processName)) {
                LogUtil.logDebug("AppInfoSyncManager", "[refreshRunningAppList] process has stored in list: " + processName);

                ProcessRecord record = runningProcesses.get(processName);

                if (!record.pids.contains(pid)) {
                    record.pids.add(pid);
                }
            } else {
                ProcessRecord process = new ProcessRecord();
                process.pids.add(pid);
                // The stored type becomes state, which is the value passed to ProcessHelper for
                // the package-name lookup.
                process.state = startedApp.type;
                process.processName = processName;
                // Starts with the wall-clock creation time in lastDuration.
                process.lastDuration = System.currentTimeMillis();

                if (context != null) {
                    process.packageNames = ProcessHelper.getInstance().getPackageNames(process.state, context.getPackageManager());
                }

                // A record with no package names is not kept. Its key is already in the poller's
                // snapshot, so it is not offered again until it stops and restarts or the snapshot
                // is cleared.
                if (process.packageNames != null) {
                    LogUtil.logDebug("AppInfoSyncManager", "[refreshRunningAppList] Add precess:" + processName);
                    runningProcesses.put(processName, process);
                    addedProcesses.put(processName, process);
                }
            }
        }

        // 2. -------- Process stopped processes
        ArrayMap<String, ProcessRecord> removedProcesses = new ArrayMap<>();
        for (int i=0; i< stopedProcesses.size(); i++) {
            AppKey stopedProcess = stopedProcesses.valueAt(i);
            // Boxed so pids.remove(pid) removes the matching value; with an int, List.remove would
            // treat it as an index.
            Integer pid = stopedProcess.uid;
            String processName = stopedProcess.packageName;

            ProcessRecord process = runningProcesses.get(processName);
            if (process == null) {
                LogUtil.logDebug("AppInfoSyncManager", "[refreshRunningAppList] process not store in list: " + processName);
            } else {
                process.pids.remove(pid);
                if (!process.hasPids()) {
                    removedProcesses.put(processName, process);
                    runningProcesses.remove(processName);
                    LogUtil.logDebug("AppInfoSyncManager", "[refreshRunningAppList] Remove process:" + processName);
                }
            }
        }

        // 2.5 -------- Save removed process from this loop to db
        saveToDatabase(removedProcesses, false);

        // 3. -------- Reading information of newly added processes
        loadFromDatabase(addedProcesses);

        // 4. -------- call cron job dispatcher to record duration.
        if (cronJobDispatcher != null) {
            // Receives the previous refresh time; on the first poll this is -1.
            cronJobDispatcher.collect(context, lastRefreshTime, runningProcesses);
        }

        // 5. -------- Save running process from this loop to db
        saveToDatabase(runningProcesses, false);

        // Set after saving, so the next poll's collect measures from the end of this refresh.
        lastRefreshTime = SystemClock.elapsedRealtime();
    }

    private enum SyncStatus {
        INITIAL,
        START,
        PAUSE,
        STOP
    }

    private class SyncHandler extends Handler {
        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            int op = message.what;
        }
    }

    /**
     * Carries the delayed pause and the resume requests triggered by screen changes.
     */
    private ScreenHandler screenHandler = null;

    private class ScreenHandler extends Handler {
        /**
         * pause and resume are synchronized on the manager, so these calls serialize with
         * refreshRunningApps running on syncThread.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PAUSE:
                    pause();
                    break;
                case MESSAGE_RESUME:
                    resume();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * These message codes only tell the two requests apart within ScreenHandler.
     */
    private static final int MESSAGE_PAUSE = 10001;
    private static final int MESSAGE_RESUME = 10002;

    private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                LogUtil.logDebug("AppInfoSyncManager", "[ScreenStatusReceiver] ACTION_SCREEN_OFF");
                if (screenHandler != null) {
                    // The pause fires 15 * 60 * 1000 = 900000 ms after screen-off, and any queued
                    // resume is dropped. A screen-on within those 15 minutes removes the pending
                    // pause, so a short screen-off never pauses polling.
                    screenHandler.sendEmptyMessageDelayed(MESSAGE_PAUSE, 15 * 60 * 1000);
                    screenHandler.removeMessages(MESSAGE_RESUME);
                }

                // Send screen off to cron jobs
                if (cronJobDispatcher != null) {
                    cronJobDispatcher.onScreenOff();
                }

            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                LogUtil.logDebug("AppInfoSyncManager", "[ScreenStatusReceiver] ACTION_SCREEN_ON");
                if (screenHandler != null) {
                    // Queued with no delay; resume acts only if status is PAUSE, so a screen-on
                    // while still polling changes nothing.
                    screenHandler.sendEmptyMessageDelayed(MESSAGE_RESUME, 0);
                    screenHandler.removeMessages(MESSAGE_PAUSE);
                }

                // Send screen on to cron jobs
                if (cronJobDispatcher != null) {
                    cronJobDispatcher.onScreenOn();
                }
            }
        }
    };

    /**
     * Registered on the application context. Any exception is logged rather than thrown, so
     * startMonitoring still posts the poller.
     */
    private void registerScreenReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            context.getApplicationContext().registerReceiver(screenStatusReceiver, filter);
            LogUtil.logDebug("AppInfoSyncManager", "[registerScreenStatusReceiver] registered");
        } catch (Exception ex) {
            LogUtil.logException("AppInfoSyncManager", "[registerScreenStatusReceiver] register failed", ex);
        }
    }

    private void unregisterScreenReceiver() {
        try {
            if (screenStatusReceiver != null) {
                // Unregistering a receiver that was never registered throws on Android, for
                // example when the availability check blocked monitoring. The catch below absorbs
                // that.
                context.getApplicationContext().unregisterReceiver(screenStatusReceiver);
                LogUtil.logDebug("AppInfoSyncManager", "[unregisterScreenStatusReceiver] unregistered");
            }
        } catch (Exception ex) {
            LogUtil.logException("AppInfoSyncManager", "[unregisterScreenStatusReceiver] unregister failed", ex);
        }
    }
}
