/*
 * Keeps one shared link from the app to SmartBoostService and hands out the history of killed
 * processes. start2 starts the service, and bind and unbind attach a connection whose callbacks
 * set or clear the shared Messenger. requestKilledHistory then sends a query over that Messenger
 * from a worker thread, and a ReplyHandler builds the reply messages into one list for a
 * CacheListener. Apart from that path, assignCacheFromDb reads the SBBoost table directly on a
 * background thread into a static cache, and getCache returns copies of it. start2 must run first,
 * because bind, unbind and stop only act once it has stored the context and intent.
 */
package com.htc.pitroad.boost.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.htc.pitroad.boost.db.BoostDBHelper;
import com.htc.pitroad.boost.model.AppProcessKilledInfo;
import com.htc.pitroad.boost.process.BoostSchemaField;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;

public class SmartBoostController {
    private static final String TAG = "SB_SmartBoostController";
    /**
     * sendQueryRequest polls for the Messenger every 50 ms and gives up after roughly 500 ms.
     */
    private static final int MAGIC_WAIT_PERIOD = 50;
    private static final int MAGIC_WAIT_TIMEOUT = 500;

    /**
     * These codes must equal the ones SmartBoostService switches on; code 2 is that service's
     * delete-all request and is not sent from here.
     */
    private static final int MSG_QUERY_REQUEST = 1;
    private static final int MSG_QUERY_REPLY_INI = 3;
    private static final int MSG_QUERY_REPLY_PROCESS = 4;
    private static final int MSG_QUERY_REPLY_END = 5;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final SmartBoostController instance = new SmartBoostController();
    /**
     * Static and shared by all callers; getCache and setCache reach it only while holding the
     * instance lock.
     */
    private static ArrayList<AppProcessKilledInfo> cachedKilledInfos =
                        new ArrayList<AppProcessKilledInfo>();
    /**
     * Volatile because the connection callbacks write it on the main thread while the
     * sendQueryRequest worker reads it.
     */
    private volatile Messenger messenger = null;
    /**
     * Only the latest listener is kept, so a second request made before the first reply ends
     * replaces the listener that receives the earlier reply too.
     */
    private CacheListener listener = null;
    private ServiceConnection serviceConnection = new BoundServiceConnection();
    private Context context = null;
    private Intent serviceIntent = null;
    /**
     * Records whether bindService succeeded, so repeated bind or unbind calls do nothing and the
     * connection is never unbound twice.
     */
    private boolean bound = false;

    private SmartBoostController() { }

    public static SmartBoostController getInstance() {
        return instance;
    }

    /**
     * Stores the context and an explicit intent for later bind, unbind and stop calls, then starts
     * the service so it outlives any binding; on Android O and later AppInfoServiceHelper also
     * binds to it.
     */
    public void start2(Context context) {
        LogUtil.logDebug(TAG, "[start]");

        this.context = context;
        serviceIntent = new Intent();
        serviceIntent.setClass(context, SmartBoostService.class);
        context.startService(serviceIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppInfoServiceHelper.getInstance().bindSmartBoostService();
        }
    }

    public void bind() {
        LogUtil.logDebug(TAG, "[bind]");
        if (context != null && serviceConnection != null) {
            if (!bound) {
                // bindService returns false when binding fails; bound then stays false, so the
                // next bind() tries again.
                bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            LogUtil.logError(TAG, "Empty input " + context + " " + serviceConnection);
        }
    }

    /**
     * Unbinds only if a bind succeeded and clears the flag, so a later bind() can reconnect.
     */
    public void unbind() {
        LogUtil.logDebug(TAG, "[unBind]");
        if (context != null && serviceConnection != null) {
            if (bound) {
                context.unbindService(serviceConnection);
                bound = false;
            }
        } else {
            LogUtil.logError(TAG, "Empty input " + context + " " + serviceConnection);
        }
    }

    /**
     * Stops the started service; on O and later it first drops the helper's binding that start2
     * created.
     */
    public void stop() {
        LogUtil.logDebug(TAG, "[stop]");
        if (context == null) {
            LogUtil.logError(TAG, "Empty input " + context);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppInfoServiceHelper.getInstance().unbindSmartBoostService();
            }
            boolean result = context.stopService(serviceIntent);
            LogUtil.logDebug(TAG, "Stop result is " + result);
            // When not bound, later queries wait for a new onServiceConnected and otherwise time
            // out. A bound service keeps its connection, so the Messenger stays.
            if (!bound) {
                messenger = null;
            }
        }
    }

    /**
     * Returns fresh copies so callers cannot change the cache. Only label, packageName, memorySize
     * and killedAt are copied.
     */
    public synchronized ArrayList<AppProcessKilledInfo> getCache() {
        ArrayList<AppProcessKilledInfo> result = new ArrayList<AppProcessKilledInfo>();
        // Each element is a new object, so the AppProcessKilledInfo instances in the cache are
        // never exposed to callers.
        for (AppProcessKilledInfo source : cachedKilledInfos) {
            AppProcessKilledInfo target = new AppProcessKilledInfo();
            target.label = source.label;
            target.packageName = source.packageName;
            target.memorySize = source.memorySize;
            target.killedAt = source.killedAt;
            result.add(target);
        }
        return result;
    }

    /**
     * Replaces the whole cache with the buffer's elements; the list itself is not kept, but its
     * element objects are shared. The buffer must not be null.
     */
    public synchronized void setCache(ArrayList<AppProcessKilledInfo> buffer) {
        LogUtil.logDebug(TAG, "setCache+");
        cachedKilledInfos.clear();
        cachedKilledInfos.addAll(buffer);
    }

    /**
     * The reply Messenger wraps a new ReplyHandler made on the calling thread, so that thread
     * needs a Looper, and the replies are handled there.
     */
    public void requestKilledHistory(long thresholdTime, CacheListener listener) {
        Messenger messenger = new Messenger(new ReplyHandler());
        sendQueryRequest(messenger, thresholdTime);
        this.listener = listener;
    }

    /**
     * threshold is an inclusive lower bound on _TIME: with threshold 1000, a row at 1000 is cached
     * but one at 999 is not.
     */
    public void assignCacheFromDb(final Context context, final long threshold) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                try {
                    SQLiteDatabase database = new BoostDBHelper(context).getReadableDatabase();
                    if (database != null) {
                        LogUtil.logDebug(TAG, "assignSBCache+ and threshold=" + threshold);
                        String[] projection = {
                                "_id",
                                "_TIME",
                                "_APPNAME",
                                "_PKGNAME",
                                "_CLR_MEMORY"
                        };
                        String selection = "_TIME>=?";
                        String[] selectionArgs = {
                                String.valueOf(threshold)
                        };
                        ArrayList<AppProcessKilledInfo> result = new ArrayList<AppProcessKilledInfo>();
                        Cursor queryCursor = database.query("SBBoost",
                                projection, selection, selectionArgs, null, null, null);
                        // With no matching rows, moveToFirst fails and getCount is 0, so the loop
                        // is skipped and the cache is set to an empty list.
                        queryCursor.moveToFirst();
                        for (int index = 0; index < queryCursor.getCount(); index++) {
                            AppProcessKilledInfo info =
                                    new AppProcessKilledInfo();
                            // Column indexes come from BoostSchemaField ordinals, so that enum's
                            // order must match the projection order starting with _id at 0.
                            info.killedAt = queryCursor.getLong(BoostSchemaField.SCHEMA_TIME.ordinal());
                            info.label = queryCursor.getString(BoostSchemaField.SCHEMA_APPNAME.ordinal());
                            info.packageName = queryCursor.getString(BoostSchemaField.SCHEMA_PKGNAME.ordinal());
                            info.memorySize = queryCursor.getLong(BoostSchemaField.SCHEMA_MEMORY.ordinal());
                            result.add(info);
                            queryCursor.moveToNext();
                        }
                        LogUtil.logDebug(TAG, "reclaimed data size=" + result.size());
                        // The cache is swapped in as a whole under its lock, so readers see either
                        // the old list or the new one.
                        setCache(result);
                        queryCursor.close();
                        database.close();
                    }
                } catch (SQLiteCantOpenDatabaseException exception) {
                    LogUtil.logException(TAG, exception.getMessage(), exception);
                }
                LogUtil.logDebug(TAG, "assignSBCache take time="
                        + (System.currentTimeMillis() - startTime));

            }
        }).start();
    }

    /**
     * Runs on its own thread because waitForMessenger may sleep for about half a second before the
     * request can be sent.
     */
    private void sendQueryRequest(final Messenger messenger, final long observedTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                waitForMessenger(MAGIC_WAIT_PERIOD, MAGIC_WAIT_TIMEOUT);
                // The volatile field is read once, so a disconnect during the send cannot change
                // which Messenger is used.
                Messenger service = SmartBoostController.this.messenger;
                if (service == null) {
                    LogUtil.logError(TAG, "Error: wait timeout, mMessenger should not be null. "
                            + "Do you bind service already?");
                } else {
                    Message msg = Message.obtain(null, MSG_QUERY_REQUEST);
                    // The service sends its INI, PROCESS and END replies to this reply Messenger.
                    msg.replyTo = messenger;
                    Bundle parameters = new Bundle();
                    // The service reads this key with getLong to select rows with _TIME at or
                    // after this value.
                    parameters.putLong("_TIME", observedTime);
                    msg.setData(parameters);
                    try {
                        service.send(msg);
                    } catch (RemoteException e) {
                        LogUtil.logException(TAG, e.getMessage(), e);
                    }
                }
            }
        }).start();
    }

    /**
     * Time is counted by adding periodMS after each sleep rather than by reading the clock. With
     * 50 and 500 the counter reaches 550 on the eleventh sleep and the loop breaks, so the wait
     * lasts at most about 550 ms. It ends sooner once the messenger is set, and an interrupt only
     * cuts one sleep short.
     */
    public void waitForMessenger(int periodMS, int timeoutMS) {
        long beginTimer = System.currentTimeMillis();
        long currentTimer = beginTimer;
        while (messenger == null) {
            try {
                Thread.sleep(periodMS);
            } catch (InterruptedException exception) {
                LogUtil.logException(TAG, exception.getMessage(), exception);
            }
            currentTimer = currentTimer + periodMS;
            if (currentTimer > beginTimer + timeoutMS) {
                //Time out
                break;
            }
        }
    }

    /**
     * ReplyHandler always passes false for needUpdate.
     */
    public interface CacheListener {
        void onCacheReceived(ArrayList<AppProcessKilledInfo> cachedInfo, boolean needUpdate);
    }

    private class BoundServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.logDebug(TAG, "[onServiceConnected]");
            // The binder is the one returned by SmartBoostService.onBind, so messages sent here
            // reach its ServiceMessageHandler.
            messenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.logDebug(TAG, "[onServiceDisconnected]");
            messenger = null;
        }
    }

    /**
     * A new handler is made for each request, so pendingInfos belongs to a single reply sequence.
     */
    private class ReplyHandler extends Handler {
        private ArrayList<AppProcessKilledInfo> pendingInfos = null;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUERY_REPLY_INI:
                    LogUtil.logDebug(TAG, "Msg: Init");
                    // INI must arrive before any PROCESS, because PROCESS adds to the list created
                    // here.
                    pendingInfos = new ArrayList<AppProcessKilledInfo>();
                    break;
                case MSG_QUERY_REPLY_PROCESS:
                    LogUtil.logDebug(TAG, "Msg: Process");
                    Bundle data = msg.getData();
                    // Without the app class loader, the Bundle could not unparcel the
                    // AppProcessKilledInfo entries.
                    data.setClassLoader(getClass().getClassLoader());
                    ArrayList<AppProcessKilledInfo> replyList =
                            data.getParcelableArrayList("KilledProcessList");
                    for (Parcelable info : replyList) {
                        pendingInfos.add((AppProcessKilledInfo) info);
                    }
                    break;
                case MSG_QUERY_REPLY_END:
                    LogUtil.logDebug(TAG, "Msg: End");
                    // The gathered list is passed on directly and not copied; with no matching
                    // records the service sends only INI and END, so the listener gets an empty
                    // list.
                    listener.onCacheReceived(pendingInfos, false);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
