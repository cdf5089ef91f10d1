/*
 * Records the battery level into the BATTERY_HISTORY table and answers queries over it.
 * registerReceiver2 listens for ACTION_BATTERY_CHANGED and opens the database on a background
 * thread. On each broadcast the receiver compares the level with the newest stored row from
 * getLatestLevel, calls saveData when the level or the hour has changed, and updates the charging
 * flags that isCharging reads. queryData and getFirstRecordTime read the history, and
 * getFirstRecordTime also starts a periodic removeData; every database access holds mDbLock and is
 * skipped while mDatabase is null, and unregisterReceiver2 stops listening and closes the
 * database.
 */
package com.htc.pitroad.power.monitor;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.htc.pitroad.power.db.BatteryDbHelper;
import com.htc.pitroad.power.db.BatteryInfo;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Real time monitor
 */
public class BatteryMonitor {

    private static BatteryMonitor mInstance = null;
    private Context mContext = null;
    private BroadcastReceiver mReceiver = null;

    /**
     * Helper that the pending open belongs to; it is written on the calling thread and read on the
     * opener thread, which checks it so it does not publish a handle from a replaced helper.
     */
    private volatile BatteryDbHelper mDbHelper = null;
    private final Object mDbLock = new Object();
    /**
     * Guarded by mDbLock. It is null until the background open completes and again after a close;
     * in that state reads return empty or -1 results and writes are dropped.
     */
    private SQLiteDatabase mDatabase = null;
    /**
     * A value of -1 means no cleanup has run yet, so the first getFirstRecordTime call always
     * cleans.
     */
    private long mLastCleanup = -1;
    /**
     * 96 hours in milliseconds: 96 * 3600 * 1000 = 345,600,000, small enough to compute in int
     * before it is widened to long.
     */
    private static final long DEFAULT_CLEANUP_INTERVAL = 96 * 3600 * 1000;

    /**
     * Set from the plugged extra on each battery broadcast; both flags stay false until the first
     * broadcast arrives.
     */
    private boolean mUsbCharge = false;
    private boolean mAcCharge = false;


    public BatteryMonitor(Context ctx) {
        super();
        mContext = ctx;
    }

    /**
     * Lazily creates one shared instance and keeps the context of the first call; contexts passed
     * in later calls are ignored.
     */
    public static synchronized BatteryMonitor getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BatteryMonitor(context);
        }
        return mInstance;
    }

    /**
     * Registers at most once: a non-null mReceiver means the receiver is already registered, and
     * the call returns early.
     */
    public void registerReceiver2() {
        LogUtil.logDebug("BatteryMonitor", "registerBroadcastReceiver+");

        if (mReceiver != null) {
            LogUtil.logDebug("BatteryMonitor", "[registerBroadcastReceiver] Has registered, skip.");
            return;
        }

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                            LogUtil.logDebug("BatteryMonitor", "[registerBroadcastReceiver] ACTION_BATTERY_CHANGED");
                            int level = intent.getIntExtra("level", -1);
                            LogUtil.logDebug("BatteryMonitor", "[registerBroadcastReceiver] level:" + level);

                            // getLatestLevel gives -1 when the database is not open yet, so no
                            // branch below saves, and 0 when the table is empty, which forces a
                            // save; a stored level of 0 also counts as empty.
                            BatteryInfo info = getLatestLevel();
                            long currentTime = System.currentTimeMillis();
                            boolean needSave = false;

                            //if database is empty
                            if (info.getLevel() == 0) {
                                needSave = true;
                                LogUtil.logDebug("BatteryMonitor", "database is empty");
                            } else if (info.getLevel() > 0) {
                                //if level unequal to database
                                if (info.getLevel() != level) {
                                    needSave = true;
                                    LogUtil.logDebug("BatteryMonitor", "level changed");
                                } else {
                                    // The level is unchanged, so a row is still saved when the
                                    // calendar day or the hour field differs. A steady level is
                                    // recorded as time moves on.
                                    boolean changeTime = isHourChanged(info.getTime(), currentTime);
                                    if (changeTime) {
                                        needSave = true;
                                        LogUtil.logDebug("BatteryMonitor", "date or hour changed");
                                    }
                                }
                            }
                            if (needSave) {
                                saveData(currentTime, level);
                            }
                            // BatteryManager reports 1 for AC and 2 for USB; any other value,
                            // including -1 when the extra is absent, clears both flags.
                            int plugged = intent.getIntExtra("plugged", -1);
                            mUsbCharge = plugged == 2;
                            mAcCharge = plugged == 1;
                        }
                    } catch (Exception e) {
                        // Errors such as a null action or a database failure are logged and
                        // swallowed, so later broadcasts are still handled.
                        LogUtil.logException("BatteryMonitor", e.getMessage(), e);
                    }
                }
            };//end of receiver
            mContext.getApplicationContext().registerReceiver(mReceiver, intentFilter);
            LogUtil.logDebug("BatteryMonitor", "[registerBroadcastReceiver] registered");
            // The open runs asynchronously, so broadcasts that arrive before it completes save
            // nothing.
            openDb();
        } catch (Exception e) {
            LogUtil.logException("BatteryMonitor", "[registerBroadcastReceiver] register failed", e);
        }
    }


    /**
     * mReceiver is cleared and the database closed only after unregisterReceiver returns; if that
     * call throws, both stay as they were.
     */
    public void unregisterReceiver2() {
        LogUtil.logDebug("BatteryMonitor", "unRegisterBroadcastReceiver+");

        if (mReceiver == null) {
            LogUtil.logDebug("BatteryMonitor", "[unRegisterBroadcastReceiver] Not registered");
            return;
        }


        try {
            mContext.getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
            LogUtil.logDebug("BatteryMonitor", "[unRegisterBroadcastReceiver] unregistered");
            closeDb();
        } catch (Exception e) {
            LogUtil.logException("BatteryMonitor", "[unRegisterBroadcastReceiver] unregister failed", e);
        }
    }

    /**
     * Closes any previous helper first. The new thread publishes mDatabase only if mDbHelper still
     * equals this helper once it holds the lock, so a closeDb or another openDb issued meanwhile
     * keeps a stale handle from being published.
     */
    private void openDb() {
        LogUtil.logDebug("BatteryMonitor", "openDB+");

        if (mDbHelper != null) {
            closeDb();
        }

        final BatteryDbHelper helper = new BatteryDbHelper(mContext);
        mDbHelper = helper;

        Thread saveToDb = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mDbLock) {
                    if (mDbHelper == helper) {
                        mDatabase = helper.getWritableDatabase();
                    }
                }
            }
        });
        saveToDb.start();
    }

    /**
     * mDbHelper is cleared at once on the calling thread, so a pending open that has not yet
     * checked it will not publish. The captured helper is closed later on a new thread, and
     * mDatabase is nulled only if that close left it closed.
     */
    private void closeDb() {
        LogUtil.logDebug("BatteryMonitor", "closeDB+");

        final BatteryDbHelper helper = mDbHelper;
        Thread saveToDb = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mDbLock) {
                    if (helper != null) {
                        helper.close();
                    }
                    if (mDatabase != null && !mDatabase.isOpen()) {
                        mDatabase = null;
                    }
                }
            }
        });
        saveToDb.start();

        mDbHelper = null;
    }

    /**
     * Runs on the caller's thread under mDbLock; with no open database the reading is dropped
     * silently. insert returns -1 on failure, and that failure is only logged.
     */
    private void saveData(final long time, final int level) {
        LogUtil.logDebug("BatteryMonitor", "saveData+ time:" + time + ", level:" + level);

        synchronized (mDbLock) {
            if (mDatabase != null) {
                long rowId = -1;
                ContentValues values = new ContentValues();
                values.put("_TIME", time);
                values.put("_LEVEL", level);
                rowId = mDatabase.insert("BATTERY_HISTORY", null, values);
                if (rowId < 0) {
                    LogUtil.logError("BatteryMonitor", "[saveData] insert failed");
                }
            }
        }
    }


    /**
     * Reads the newest row by descending _ID with a limit of 1. When no row is read, id and time
     * stay -1, and the level is 0 for an empty table or -1 for an unopened database.
     */
    private BatteryInfo getLatestLevel() {
        LogUtil.logDebug("BatteryMonitor", "getLatestLevel+");

        BatteryInfo batteryInfo = new BatteryInfo();
        batteryInfo.setLevel(0);

        String[] projection = {
                "_ID",
                "_TIME",
                "_LEVEL"
        };

        synchronized (mDbLock) {
            if (mDatabase == null) {
                batteryInfo.setLevel(-1);
                return batteryInfo;
            }

            Cursor cursor;
            cursor = mDatabase.query("BATTERY_HISTORY", projection, null, null, null, null, "_ID DESC", "1");
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                batteryInfo.setId(cursor.getLong(0));
                batteryInfo.setTime(cursor.getLong(1));
                batteryInfo.setLevel(cursor.getInt(2));
                LogUtil.logDebug("BatteryMonitor", "[getLatestLevel] id:" + batteryInfo.getId());
                LogUtil.logDebug("BatteryMonitor", "[getLatestLevel] time:" + batteryInfo.getTime());
                LogUtil.logDebug("BatteryMonitor", "[getLatestLevel] level:" + batteryInfo.getLevel());
            }

            cursor.close();
        }

        return batteryInfo;
    }

    /**
     * Returns the rows with start <= _TIME <= end, in whatever order SQLite yields them, since no
     * sort is given. An unopened database gives an empty list, and a query error gives whatever
     * rows were read before it.
     */
    public List<BatteryInfo> queryData(long start, long end) {
        LogUtil.logDebug("BatteryMonitor", "queryData+");

        List<BatteryInfo> batteryInfolist = new ArrayList<BatteryInfo>();

        String[] projection = {
                "_ID",
                "_TIME",
                "_LEVEL"
        };

        String WHERE_STATEMENT = "_TIME>=? AND _TIME<=?";
        String[] args = {String.valueOf(start), String.valueOf(end)};

        synchronized (mDbLock) {
            if (mDatabase == null) {
                return batteryInfolist;
            }
            try {
                Cursor cursor;
                cursor = mDatabase.query("BATTERY_HISTORY", projection, WHERE_STATEMENT, args, null, null, null);
                cursor.moveToFirst();

                for (int n = 0; n < cursor.getCount(); ++n) {
                    BatteryInfo batteryInfo = new BatteryInfo();
                    batteryInfo.setId(cursor.getLong(0));
                    batteryInfo.setTime(cursor.getLong(1));
                    batteryInfo.setLevel(cursor.getInt(2));
                    LogUtil.logDebug("BatteryMonitor", "[queryData] id:" + batteryInfo.getId());
                    LogUtil.logDebug("BatteryMonitor", "[queryData] time:" + batteryInfo.getTime());
                    LogUtil.logDebug("BatteryMonitor", "[queryData] level:" + batteryInfo.getLevel());
                    batteryInfolist.add(batteryInfo);

                    cursor.moveToNext();
                }

                cursor.close();
            } catch (Exception e) {
                LogUtil.logException("BatteryMonitor", e.getMessage(), e);
            }
        }

        return batteryInfolist;
    }

    /**
     * Deletes every row whose _TIME is at or before time, on a new thread, and returns without
     * waiting for the delete.
     */
    public boolean removeData(final long time) {
        LogUtil.logDebug("BatteryMonitor", "removeData+");

        Thread saveToDb = new Thread(new Runnable() {
            @Override
            public void run() {
                String WHERE_STATEMENT = "_TIME<=?";
                String[] args = {String.valueOf(time)};

                synchronized (mDbLock) {
                    if (mDatabase != null) {
                        int count = mDatabase.delete("BATTERY_HISTORY", WHERE_STATEMENT, args);
                        LogUtil.logDebug("BatteryMonitor", "[removeData] clean how many rows " + count);
                    }
                }
            }
        });
        saveToDb.start();

        return false;
    }

    /**
     * Returns the smallest _TIME, or -1 when the table is empty or the database is not open. It
     * then starts a cleanup at most once per DEFAULT_CLEANUP_INTERVAL; the time is read before
     * that delete, so it may name a row that is being removed.
     */
    public long getFirstRecordTime() {

        LogUtil.logDebug("BatteryMonitor", "getFirstRecordTime+");

        long date = -1;

        String[] projection = {
                "_ID",
                "_TIME",
                "_LEVEL"
        };


        synchronized (mDbLock) {
            if (mDatabase != null) {
                Cursor cursor;
                cursor = mDatabase.query("BATTERY_HISTORY", projection, null, null, null, null, "_TIME", "1");
                cursor.moveToFirst();

                LogUtil.logDebug("BatteryMonitor", "[getFirstRecordTime] cursor size=[" + cursor.getCount() + "]");
                if (cursor.getCount() > 0) {
                    date = cursor.getLong(1);
                }

                cursor.close();
            }
        }

        LogUtil.logDebug("BatteryMonitor", "[getFirstRecordTime] time:[" + date + "]");


        try {
            // Cleanup old data.
            long now = System.currentTimeMillis();
            // Example: the first call at time T removes rows at or before T - 345,600,000; a call
            // at T + 1 h skips the cleanup, and a call after T + 96 h cleans again with a new
            // cutoff.
            if ((mLastCleanup == -1) || (now - mLastCleanup) > DEFAULT_CLEANUP_INTERVAL) {
                mLastCleanup = now;
                removeData(now - DEFAULT_CLEANUP_INTERVAL);
            }
        } catch (Exception e) {
            LogUtil.logException("BatteryMonitor", e.getMessage(), e);
        }

        return date;
    }

    /**
     * Compares year, day of year and hour of day in the default time zone, and a non-positive time
     * on either side yields false. Example: 10:05 and 10:55 on the same day give false, while
     * 10:59 and 11:00, or 10:05 on two consecutive days, give true.
     */
    private boolean isHourChanged(long oldTime, long newTime) {
        boolean isChanged = false;

        if ((oldTime <= 0) || (newTime <= 0)) {
            return isChanged;
        }

        Calendar calendarOld = Calendar.getInstance();
        calendarOld.setTimeInMillis(oldTime);
        Calendar calendarNew = Calendar.getInstance();
        calendarNew.setTimeInMillis(newTime);
        if (calendarOld.get(Calendar.YEAR) != calendarNew.get(Calendar.YEAR) ||
                calendarOld.get(Calendar.DAY_OF_YEAR) != calendarNew.get(Calendar.DAY_OF_YEAR) ||
                calendarOld.get(Calendar.HOUR_OF_DAY) != calendarNew.get(Calendar.HOUR_OF_DAY)) {
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * Reflects only the last broadcast received; it is false before any broadcast arrives or when
     * the plug type is neither AC nor USB.
     */
    public boolean isCharging() {
        LogUtil.logDebug("BatteryMonitor", "isCharging+ mUsbCharge:" + mUsbCharge + ", mAcCharge:" + mAcCharge);
        return (mUsbCharge || mAcCharge);
    }
}
