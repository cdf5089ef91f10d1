/*
 * Watches app events from AppInfoNotifier, kills background processes when memory runs low, and
 * keeps a kill history that clients can query. Each event goes through shouldBoost and
 * pushRecentPackage, then calcKillMemory decides whether killProcess starts a boost task.
 * onThresholdTrigger logs an analytics event and deletes rows older than a cut-off. The writable
 * database is opened in onCreate and closed in onDestroy, each on a worker thread, and every use
 * holds lock and checks for null, because the database may not be open yet or may already be
 * closed. Bound clients send messages to ServiceMessageHandler, which answers a query with INI,
 * then PROCESS batches of at most 200 records, then END, or deletes all boost rows.
 */
package com.htc.pitroad.boost.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.appevent.UsageCalculator;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.boost.db.BoostDBHelper;
import com.htc.pitroad.boost.model.AppProcessKilledInfo;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.AppInfoServiceController;
import com.htc.pitroad.boost.process.BoostAppUtil;
import com.htc.pitroad.boost.process.BoostSchemaField;
import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.boost.task.NonHtcBoostTask;
import com.htc.pitroad.boost.task.SmartBoostTask;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class SmartBoostService extends Service implements AppInfoNotifier.AppInfoListener {

    private static final String BI_ACTION_TRIGGER_SMART_BOOST = "TriggerCount";

    private static final String TAG = "SB_SmartBoostService";
    /**
     * The system low-memory threshold is multiplied by this to give the free-memory target.
     */
    private static final double MAGIC_BUFFER = 2.0;
    /**
     * Once more than this many events have arrived since the last kill, a fixed-size reduction is
     * forced.
     */
    private static final int MAGIC_FREQ_THRESHOLD = 100;

    /**
     * The controller sends and expects the same values.
     */
    private static final int MSG_QUERY_REQUEST = 1;
    private static final int MSG_DELETE_REQUEST_ALL = 2;
    private static final int MSG_QUERY_REPLY_INI = 3;
    private static final int MSG_QUERY_REPLY_PROCESS = 4;
    private static final int MSG_QUERY_REPLY_END = 5;

    /**
     * Guards every read and write of database, which three different threads use.
     */
    private final Object lock = new Object();

    /**
     * The three most recently boosted packages, newest at index 0; it starts with empty strings so
     * contentEquals never gets null.
     */
    private String[] recentPackages = {"", "", ""};
    private Context context = null;
    private Messenger messenger = new Messenger(new ServiceMessageHandler());
    private BoostDBHelper dbHelper = null;
    private SQLiteDatabase database = null;
    /**
     * Counts every event, including filtered ones, and is reset only by killProcess.
     */
    private int pkgCounter = 0;
    private Object cacheToken = null;
    private Object sessionToken = null;
    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.logDebug(TAG, "[onBind]");
        // Clients wrap this binder in their own Messenger to reach ServiceMessageHandler.
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.logDebug(TAG, "[onUnbind]");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        LogUtil.logDebug(TAG, "[onCreate]");
        super.onCreate();
        context = this;
        AppInfoNotifier.getInstance().registerListener(this);
        AppInfoServiceController.getInstance().bind(this);
        dbHelper = new BoostDBHelper(context);
        if (dbHelper != null) {
            // Opening the database happens off the main thread; until it finishes, database is
            // null, so records and queries are skipped or come back empty.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        database = dbHelper.getWritableDatabase();
                    }
                }
            }).start();
        } else {
            LogUtil.logWarning(TAG, "mDBHelper=null");
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.logDebug(TAG, "[onDestroy]");
        AppInfoNotifier.getInstance().unregisterListener(this);
        AppInfoServiceController.getInstance().unbind(this);
        // Closing takes the lock, so it waits for any insert, delete or query already running.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (database != null) {
                        database.close();
                    }
                    database = null;
                }
            }
        }).start();
        dbHelper = null;
        super.onDestroy();
    }

    @Override
    public void onConnected() { }

    @Override
    public void onDisconnected() { }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void onAppInfoEvent(AppInformation appInfo) {
        // The count rises before filtering, so ignored packages also move the service toward the
        // forced kill.
        pkgCounter++;
        String curPkgName = appInfo.getPackageName();
        LogUtil.logDebug(TAG, "curPkgName is " + curPkgName);

        if (curPkgName != null && shouldBoost(curPkgName)) {
            LogUtil.logDebug(TAG, "pass & curPkgName is " + curPkgName);
            // The package is pushed before calcKillMemory, so recentPackages[0] there is this
            // package.
            pushRecentPackage(curPkgName);
            // Example: threshold 100 MB, availMem 150 MB and delta 20 MB give a goal of 200 - (150
            // - 20) = 70 MB, so 70 MB is requested. With availMem 300 MB the goal is -80 MB, and a
            // kill happens only through the forced 50 MiB branch once the counter passes 100.
            long killMemory = calcKillMemory(context);
            if (killMemory > 0) {
                killProcess(curPkgName, false, killMemory);
            } else if (pkgCounter > MAGIC_FREQ_THRESHOLD) {
                killProcess(curPkgName, true, 50 * 1024 * 1024);
            }
        }
    }

    /**
     * BoostAppUtil.isHspRequired picks which task runs; both tasks get the amount as a one-element
     * Long array. The counter is reset once the task is started, whatever the task later does.
     */
    private void killProcess(String curPkgName, boolean isReduceMem, long tReduceMemSize) {
        if (BoostAppUtil.isHspRequired(this)) {
            LogUtil.logDebug(TAG, "Run SmartBoostNonhTCSdkNTask task");
            NonHtcBoostTask task =
                    new NonHtcBoostTask(this, isReduceMem, curPkgName);
            Long[] longs = new Long[1];
            longs[0] = tReduceMemSize;
            task.execute(longs);
        } else {
            RunningAppInfo rAppInfo = BoostAppUtil.buildAppInfoForPackage(this, curPkgName);
            SmartBoostTask task = new SmartBoostTask(this, isReduceMem, rAppInfo);
            Long[] longs = new Long[1];
            longs[0] = tReduceMemSize;
            task.execute(longs);
        }
        resetCounter();
    }

    /**
     * Needs an exact match through contentEquals; a null name is never counted as recent.
     */
    public boolean isInTop3Queue(String pkgName) {
        boolean result = false;
        if (pkgName != null) {
            for (String procName : recentPackages) {
                if (pkgName.contentEquals(procName)) {
                    LogUtil.logDebug(TAG, pkgName + " in exist top3 queue.");
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Save runningAppInfo to DB.
     */
    public void saveBoostRecord(RunningAppInfo app, long killTime, long releaseMemory) {
        // Under the lock; the row is silently dropped when the database is not open, and the id
        // returned by insert is not used.
        synchronized (lock) {
            if (database != null) {
                ContentValues keyVal = new ContentValues();
                keyVal.put("_TIME", killTime);
                keyVal.put("_APPNAME", app.packageName);
                keyVal.put("_PKGNAME", app.label);
                keyVal.put("_CLR_MEMORY", releaseMemory);
                keyVal.put("_REQ_MEMORY", app.lastActiveTime);
                database.insert("SBBoost", null, keyVal);
            }
        }
    }

    /**
     * Save raw info to DB.
     */
    public void saveBoostRecord(String appName, String packageName, long killTime,
            long releaseMem, long reqRelMemThreshold) {
        // Under the lock; the row is silently dropped when the database is not open.
        synchronized (lock) {
            if (database != null) {
                ContentValues keyVal = new ContentValues();
                keyVal.put("_TIME", killTime);
                keyVal.put("_APPNAME", appName);
                keyVal.put("_PKGNAME", packageName);
                keyVal.put("_CLR_MEMORY", releaseMem);
                // Unlike the other overload, this stores the caller's threshold rather than
                // the app's bytes.
                keyVal.put("_REQ_MEMORY", reqRelMemThreshold);
                database.insert("SBBoost", null, keyVal);
            }
        }
    }

    /**
     * Skips the three most recent packages, the system process and system UI, this app's own
     * package, and any home app.
     */
    private boolean shouldBoost(String curPkgName) {
        return (!isInTop3Queue(curPkgName)
                && !curPkgName.contentEquals("android")
                && !curPkgName.contentEquals("com.android.systemui")
                && !curPkgName.contentEquals("com.htc.pitroad")
                && !BoostAppUtil.isHomeApp(context, curPkgName));
    }

    private void resetCounter() {
        pkgCounter = 0;
    }

    /**
     * Shifts the queue: [a, b, c] with d pushed becomes [d, a, b], and c is dropped.
     */
    private void pushRecentPackage(String curPkgName) {
        recentPackages[2] = recentPackages[1];
        recentPackages[1] = recentPackages[0];
        recentPackages[0] = curPkgName;
    }

    /**
     * goal = threshold × 2 − (availMem − delta), so a package whose usage swings a lot counts as
     * less free memory being available. A positive result is the number of bytes to free.
     */
    private long calcKillMemory(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        long goal = 0;
        goal = ((long) (memInfo.threshold * MAGIC_BUFFER))
                - (memInfo.availMem - getMemoryDelta(context, recentPackages[0]));

        LogUtil.logDebug(TAG, " target kill memory is " + goal + " and magic buffer=[" + MAGIC_BUFFER + "]");
        return goal;
    }

    /**
     * The absolute value makes the order irrelevant: peak 80 MB and average 60 MB give 20 MB.
     */
    private long getMemoryDelta(Context context, String pkgName) {
        long peakMemory = UsageCalculator.getPeakMemory(context, pkgName);
        long averageMemory = UsageCalculator.getAverageMemory(context, pkgName);
        return Math.abs(peakMemory - averageMemory);
    }

    /**
     * Each call counts as one trigger in the analytics log and then starts the deletion of older
     * rows.
     */
    public void onThresholdTrigger(long triggerTime) {
        // keep six days of history before the start of the trigger day
        long timeThreshold = DateUtils.startOfDay(triggerTime) - 518400000L;
        sendTriggerEvent(1);
        asyncCleanHistory(timeThreshold);
    }

    private void sendTriggerEvent(long count) {
        LogUtil.logDebug(TAG, "sendSBTriggerEvent+  trigger count=" + count);
        // Adds count to an accumulated smart-boost trigger event, not a separate one per call.
        BiBuilders.PrdAccumEventBuilder event = ((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
                .setPrdCategory(EventCatalog.SmartBoostEvents.SMART_BOOST)
                .setAction(EventCatalog.SmartBoostEvents.TRIGGER_SMART_BOOST)
                .setLabel(new TypedValues.BaseStringValue(BI_ACTION_TRIGGER_SMART_BOOST)))
                .setValueFlag("add_value_flag", new Long(count));
        BiLogger.getInstance(this).saveAccumEvent(event);
    }

    /**
     * Delete all Db items older than the given time on a worker thread.
     */
    private void asyncCleanHistory(final long triggerDbLength) {
        LogUtil.logDebug(TAG, "asyncCleanHistory+ threshold=" + triggerDbLength);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cut-off is strict, so a row whose _TIME equals the threshold is kept in both
                // tables.
                String where = "_TIME<?";
                String[] args = {
                        String.valueOf(triggerDbLength)
                };
                synchronized (lock) {
                    if (database != null) {
                        int cleanKillHistory = database.delete(
                                "SBKillHistory", where, args);
                        LogUtil.logDebug(TAG, "Clean how many rows " + cleanKillHistory);
                        int cleanKillBoostTable = database.delete(
                                "SBBoost", where, args);
                        LogUtil.logDebug(TAG, "Clean Boost table rows " + cleanKillBoostTable);
                    }
                }
            }
        }).start();
    }

    /**
     * Created during service construction on the main thread, so queries and deletes run on the
     * main looper, one message at a time.
     */
    class ServiceMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUERY_REQUEST:
                    Bundle queryRequest = msg.getData();
                    // A missing _TIME key reads as 0, which selects every record.
                    ArrayList<AppProcessKilledInfo> queryResult =
                            queryRecordsSince(queryRequest.getLong("_TIME"));
                    LogUtil.logDebug(TAG, "Msg: Size is " + queryResult.size());
                    Message messageInit = Message.obtain(null, MSG_QUERY_REPLY_INI);
                    try {
                        // msg.replyTo must be set by the sender; the controller sets it to its
                        // ReplyHandler's Messenger.
                        msg.replyTo.send(messageInit);
                    } catch (RemoteException exception) {
                        LogUtil.logException(TAG, exception.getMessage(), exception);
                    }

                    // Records are sent in batches of at most 200 per message, so 450 records go
                    // out as 200, 200 and 50; with none, only INI and END are sent.
                    ArrayList<AppProcessKilledInfo> bulkData = new ArrayList<AppProcessKilledInfo>();
                    Iterator<AppProcessKilledInfo> resultIterator = queryResult.iterator();
                    while (resultIterator.hasNext()) {
                        bulkData.add(resultIterator.next());
                        if (!resultIterator.hasNext() || 200 == bulkData.size()) {
                            Bundle requestBundle = new Bundle();
                            requestBundle.putParcelableArrayList("KilledProcessList", bulkData);
                            Message messageProcess = Message.obtain(null, MSG_QUERY_REPLY_PROCESS);
                            messageProcess.setData(requestBundle);
                            try {
                                msg.replyTo.send(messageProcess);
                            } catch (RemoteException exception) {
                                LogUtil.logException(TAG, exception.getMessage(), exception);
                            }
                            // A new list is made rather than clearing the old one, so the list
                            // already placed in the sent Bundle stays as it was.
                            bulkData = new ArrayList<AppProcessKilledInfo>();
                        }
                    }
                    Message messageEnd = Message.obtain(null, MSG_QUERY_REPLY_END);
                    try {
                        msg.replyTo.send(messageEnd);
                    } catch (RemoteException exception) {
                        LogUtil.logException(TAG, exception.getMessage(), exception);
                    }
                    break;
                case MSG_DELETE_REQUEST_ALL:
                    boolean deleteResult = deleteAllRecords();
                    LogUtil.logDebug(TAG, " Del result is " + deleteResult);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Returns true only if at least one row was removed; an empty table or an unopened
         * database gives false. Only SBBoost is cleared, not SBKillHistory.
         */
        private boolean deleteAllRecords() {
            boolean result = false;
            synchronized (lock) {
                if (database != null) {
                    int value = database.delete("SBBoost", null, null);
                    if (value != 0) {
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Selects rows with _TIME at or after observedTime, holding the lock while the whole
         * cursor is read; with no database or no rows the list is empty.
         */
        private ArrayList<AppProcessKilledInfo> queryRecordsSince(long observedTime) {
            String[] projection = {
                    "_id",
                    "_TIME",
                    "_APPNAME",
                    "_PKGNAME",
                    "_CLR_MEMORY"
            };
            String selection = "_TIME>=?";
            String[] selectionArgs = {
                    String.valueOf(observedTime)
            };
            ArrayList<AppProcessKilledInfo> result = new ArrayList<AppProcessKilledInfo>();
            synchronized (lock) {
                if (database != null) {
                    Cursor queryCursor =
                            database.query("SBBoost", projection,
                                    selection, selectionArgs, null, null, null);
                    queryCursor.moveToFirst();
                    for (int index = 0; index < queryCursor.getCount(); index++) {
                        AppProcessKilledInfo info = new AppProcessKilledInfo();
                        info.killedAt = queryCursor.
                                getLong(BoostSchemaField.SCHEMA_TIME.ordinal());
                        info.label = queryCursor.
                                getString(BoostSchemaField.SCHEMA_APPNAME.ordinal());
                        info.packageName = queryCursor.
                                getString(BoostSchemaField.SCHEMA_PKGNAME.ordinal());
                        info.memorySize = queryCursor.
                                getLong(BoostSchemaField.SCHEMA_MEMORY.ordinal());
                        result.add(info);
                        queryCursor.moveToNext();
                    }
                    queryCursor.close();
                }
            }
            return result;
        }
    }
}
