/*
 * Runs server uploads and downloads of app data and power profiles one at a time on a dedicated
 * HandlerThread, and reports each run's progress to registered listeners. Each public trigger
 * method notifies BEGIN on the caller's thread and posts a message. The handler dispatches that
 * message to a private helper, which notifies RUNNING and checks the setting read by isAgreed and
 * the cached network flag. The helper then reports the status returned by ServerDataHelper, or its
 * own NETWORK_ERROR, INFORMATION_ERROR or FINISH. startSync supplies the context, registers a
 * connectivity receiver and starts a roughly daily timer that fires power-profile syncs. Any
 * NETWORK_ERROR sets a persisted needsSync flag, and when connectivity returns the receiver
 * retries the power-profile sync.
 */
package com.htc.pitroad.appminer.appevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.database.ServerDataHelper;
import com.htc.pitroad.appminer.database.AppPreferences;
import com.htc.pitroad.appminer.database.NetworkHelper;
import com.htc.pitroad.power.background.PowerDaoManager;
import com.htc.pitroad.power.background.PowerPolicyManager;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ServerSyncManager {
    /**
     * Tells listeners which operation an event belongs to; NONE is never sent by this class.
     */
    public enum SyncType {
        NONE,
        SYNC_ALL_DATA, SYNC_ONE_DATA,
        UPLOAD_ALL_DATA, UPLOAD_ONE_DATA,
        SYNC_ALL_POWER_PROFILE, SYNC_ONE_POWER_PROFILE
    };

    /**
     * A run reports BEGIN from the trigger, RUNNING from the sync thread, then one final status
     * chosen by the helper or returned by ServerDataHelper.
     */
    public enum SyncStatus { NONE, BEGIN, RUNNING, NETWORK_ERROR, INFORMATION_ERROR, FINISH };

    /**
     * Message codes, each mapped to one helper in SyncHandler.handleMessage.
     */
    private static final int MSG_SYNC_ALL = 20001;
    private static final int MSG_SYNC_ONE = 20002;
    private static final int MSG_UPLOAD_ALL = 20003;
    private static final int MSG_UPLOAD_ONE = 20004;
    private static final int MSG_SYNC_ALL_POWER_PROFILE = 20005;
    private static final int MSG_SYNC_ONE_POWER_PROFILE = 20006;

    private static ServerSyncManager instance = null;
    /**
     * Null until startSync; isAgreed returns false for a null context, so helpers that reach that
     * check report FINISH without contacting the server.
     */
    private Context context = null;
    /**
     * Makes startSync and stopSync no-ops when repeated.
     */
    private boolean syncStarted = false;
    /**
     * Seeded in startSync and updated by ConnectivityReceiver; helpers read this cached value
     * instead of querying the network themselves.
     */
    private boolean networkAvailable = false;
    /**
     * Set whenever any NETWORK_ERROR is notified and stored through syncSettings, so a retry on
     * reconnect survives a restart; cleared when the receiver fires that retry.
     */
    private boolean needsSync = false;

    private HandlerThread syncThread = null;
    private SyncHandler syncHandler = null;
    private ConnectivityReceiver connectivityReceiver = null;
    private AppPreferences syncSettings = null;

    /**
     * Guarded by its own monitor rather than the manager's, and copied before callbacks run.
     */
    private ArrayList<SyncListener> listeners = new ArrayList<SyncListener>();

    /**
     * The thread and handler start here, so triggers post messages even before startSync; they
     * just run without a context.
     */
    private ServerSyncManager() {
        LogUtil.logDebug("ServerSyncManager", "[ServerSyncManager]");
        syncThread = new HandlerThread("ServerSyncThread");
        syncThread.start();
        syncHandler = new SyncHandler(syncThread.getLooper());
    }

    public static synchronized ServerSyncManager getInstance() {
        if (instance == null) {
            instance = new ServerSyncManager();
        }
        return instance;
    }

    /**
     * Settings are read before registerReceiver and the timer start because the timer delay
     * depends on the stored last-sync timestamp.
     */
    public synchronized void startSync(Context context) {
        if (syncStarted == false) {
            LogUtil.logDebug("ServerSyncManager", "[startSync]");
            this.context = context;
            syncSettings = new AppPreferences(this.context);
            networkAvailable = NetworkHelper.isNetworkConnected(this.context);
            // Restores the error flag from an earlier run so the next reconnect can still trigger
            // the retry.
            needsSync = syncSettings.getLastSyncedError();

            registerReceiver();
            syncHandler.startTimer(syncSettings.getLastSyncedAllDataTimestamp());
            syncStarted = true;
        }
    }

    /**
     * Only the timer and receiver are stopped; context and settings stay set, so triggers posted
     * after this still run with them.
     */
    public synchronized void stopSync() {
        if (syncStarted == true) {
            LogUtil.logDebug("ServerSyncManager", "[stopSync]");
            syncHandler.stopTimer();
            syncStarted = false;
            unregisterReceiver();
        }
    }

    public synchronized void triggerUploadOneData(AppInfoPackage pkg, boolean forceUpload) {
        if ( syncHandler != null ) {
            LogUtil.logDebug("ServerSyncManager", "[triggerUploadOneData]");
            notifyListeners(SyncType.UPLOAD_ONE_DATA, SyncStatus.BEGIN);
            // The force flag rides in arg1 as 1 or 0 and is decoded in handleMessage by comparing
            // with 1.
            syncHandler.obtainMessage(MSG_UPLOAD_ONE, forceUpload ? 1 : 0, 0, pkg).sendToTarget();
        }
    }

    public synchronized void triggerUploadAllData(boolean forceUpload) {
        if ( syncHandler != null ) {
            LogUtil.logDebug("ServerSyncManager", "[triggerUploadAllData]");
            notifyListeners(SyncType.UPLOAD_ALL_DATA, SyncStatus.BEGIN);
            // Here the flag is boxed into obj and unboxed by a Boolean cast in handleMessage.
            syncHandler.obtainMessage(MSG_UPLOAD_ALL, forceUpload).sendToTarget();
        }
    }

    public synchronized void triggerSyncAllData() {
        if ( syncHandler != null ) {
            LogUtil.logDebug("ServerSyncManager", "[triggerSyncAllData]");
            notifyListeners(SyncType.SYNC_ALL_DATA, SyncStatus.BEGIN);
            syncHandler.obtainMessage(MSG_SYNC_ALL).sendToTarget();
        }
    }

    public synchronized void triggerSyncOneData(AppInfoPackage pkg) {
        if ( pkg != null && syncHandler != null ) {
            LogUtil.logDebug("ServerSyncManager", "[triggerSyncOneData]");
            notifyListeners(SyncType.SYNC_ONE_DATA, SyncStatus.BEGIN);
            syncHandler.obtainMessage(MSG_SYNC_ONE, pkg).sendToTarget();
        }
    }

    /**
     * The force flag and the current time are stored before the message is posted, so a reconnect
     * retry reuses this flag and the next startTimer measures its delay from this moment, whether
     * or not the sync succeeds.
     */
    public synchronized void triggerSyncAllPowerProfile(boolean forced) {
        if ( syncSettings != null ) {
            syncSettings.setLastSyncedForceStatus(forced);
            syncSettings.setLastSyncedAllDataTimestamp(System.currentTimeMillis());
        }

        if ( syncHandler != null ) {
            LogUtil.logDebug("ServerSyncManager", "[triggerSyncAllPowerProfile]");
            notifyListeners(SyncType.SYNC_ALL_POWER_PROFILE, SyncStatus.BEGIN);
            syncHandler.obtainMessage(MSG_SYNC_ALL_POWER_PROFILE, forced).sendToTarget();
        }
    }

    public synchronized void triggerSyncOnePowerProfile(AppInfoPackage pkg, boolean manually) {
        if ( pkg != null && syncHandler != null ) {
            LogUtil.logDebug("ServerSyncManager", "[triggerSyncOnePowerProfile]");
            notifyListeners(SyncType.SYNC_ONE_POWER_PROFILE, SyncStatus.BEGIN);
            syncHandler.obtainMessage(MSG_SYNC_ONE_POWER_PROFILE, (manually ? 1 : 0), 0, pkg).sendToTarget();
        }
    }

    /**
     * Adding a listener that is already present returns true without adding it twice.
     */
    public boolean addListener(SyncListener listener) {
        if ( listener == null || listeners == null )
            return false;

        synchronized (listeners) {
            if ( listeners.contains(listener) )
                return true;

            return listeners.add(listener);
        }
    }

    /**
     * Returns false when the listener was not registered.
     */
    public boolean removeListener(SyncListener listener) {
        if ( listener == null || listeners == null )
            return false;

        synchronized (listeners) {
            if ( !listeners.contains(listener) )
                return false;

            return listeners.remove(listener);
        }
    }

    /**
     * Short form for events with no package and manually false.
     */
    private void notifyListeners(SyncType type, SyncStatus status) {
        notifyListeners(type, status, null, false);
    }
    
    /**
     * Listeners run on the thread that notifies. That is the caller's thread for BEGIN, including
     * the timer thread or the main thread when those call a trigger, and ServerSyncThread for
     * every later status.
     */
    private void notifyListeners(SyncType type, SyncStatus status, AppInfoPackage pkg, boolean manually) {
        if ( status == SyncStatus.NETWORK_ERROR ) {
            needsSync = true;
            if ( syncSettings != null )
                syncSettings.setLastSyncedError(needsSync);
        }

        if ( listeners != null ) {
            List<SyncListener> snapshot;
            synchronized (listeners) {
                // Callbacks run on a copy outside the lock, so a listener can add or remove
                // listeners from its callback without a ConcurrentModificationException.
                snapshot = new ArrayList<SyncListener>(listeners);
            }
            for ( SyncListener listener : snapshot ) {
                if ( listener != null ) {
                    listener.onSyncStateChanged(type, status, pkg, manually);
                }
            }
        }
    }

    public interface SyncListener {
        void onSyncStateChanged(SyncType type, SyncStatus status, AppInfoPackage pkg, boolean manually);
    }

    /** Internal System BroadcastReceiver */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }

            String action = intent.getAction();
            LogUtil.logDebug("ServerSyncManager", "[onReceive]" + action);

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean wasAvailable = networkAvailable;
                networkAvailable = NetworkHelper.isNetworkConnected(context);

                // Retries only on a change from unavailable to available while a sync is owed.
                // False to true with needsSync set fires the retry; true to true, or a network
                // that is still absent, does nothing.
                if (networkAvailable && networkAvailable != wasAvailable && needsSync) {
                    boolean forced = false;
                    // Cleared before the retry so later connectivity broadcasts don't repeat it;
                    // if the retry hits NETWORK_ERROR again, notifyListeners sets it back.
                    needsSync = false;
                    if ( syncSettings != null ) {
                        // Reuses the force flag recorded by the last triggerSyncAllPowerProfile
                        // call.
                        forced = syncSettings.getLastSyncedForceStatus();
                        syncSettings.setLastSyncedError(needsSync);
                    }
                    triggerSyncAllPowerProfile(forced);
                }
                LogUtil.logDebug("ServerSyncManager", "[onReceive] Network connected:" + networkAvailable);
            }
        }
    }

    /** Internal Message Handler */
    private class SyncHandler extends Handler {
        /**
         * Recreated on each startTimer because a cancelled Timer cannot schedule again.
         */
        private Timer timer;

        public SyncHandler(Looper looper) {
            super(looper);
        }

        /**
         * Any running timer is cancelled first, so at most one periodic task exists per handler.
         */
        public void startTimer(long lastSyncedAllDataTs) {
            if (timer != null) {
                LogUtil.logDebug("ServerSyncManager", "[SyncHandler]Start Timer, clear already timer");
                timer.cancel();
                timer.purge();
                timer = null;
            }

            // period is one day plus up to two random hours; delay counts from the last sync
            long timePeriod = (24 * 60 * 60 * 1000) +
                ((int) (Math.random() * 2.0 * 60 * 60 * 1000));
            // Example: a 25-hour period with the last all-data sync 10 hours ago gives a 15-hour
            // delay; a last sync 30 hours ago gives a negative value, clamped to 0 below, so the
            // first run fires at once.
            long timeDelay = timePeriod - (System.currentTimeMillis() - lastSyncedAllDataTs);
            timeDelay = timeDelay >= 0 ? timeDelay : 0;

            LogUtil.logDebug("ServerSyncManager", "[SyncHandler]Start Timer, delay: " + timeDelay + ", period: " + timePeriod);
            timer = new Timer();
            // The task runs on the Timer's own thread and repeats every timePeriod, a random value
            // fixed for this timer's life; its trigger call only posts a message, so the sync
            // itself still runs on ServerSyncThread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // when event time up, sync power profile
                    if (syncHandler != null) {
                        // Runs on the timer thread before the sync message is posted.
                        PowerDaoManager.getInstance().clearAppUsageHistory();
                        triggerSyncAllPowerProfile(false);
                    }
                }
            }, timeDelay, timePeriod);
        }

        /**
         * Does nothing beyond logging when no timer exists.
         */
        public void stopTimer() {
            LogUtil.logDebug("ServerSyncManager", "[SyncHandler]Stop Timer");
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.logDebug("ServerSyncManager", "[SyncHandler] handleMessage Msg: " + msg.what);

            switch (msg.what) {
            case MSG_SYNC_ALL:
                syncAllDataFromServer();
                break;
            case MSG_SYNC_ONE:
                syncOneDataFromServer((AppInfoPackage) msg.obj);
                break;
            case MSG_UPLOAD_ALL:
                // Matches the Boolean autoboxed into obj by triggerUploadAllData; the all-profile
                // case below reads obj the same way.
                uploadAllDataToServer((Boolean) msg.obj);
                break;
            case MSG_UPLOAD_ONE:
                uploadOneDataToServer((AppInfoPackage) msg.obj, msg.arg1 == 1 ? true : false);
                break;
            case MSG_SYNC_ALL_POWER_PROFILE:
                syncAllPowerProfileFromServer((Boolean) msg.obj);
                break;
            case MSG_SYNC_ONE_POWER_PROFILE:
                syncOnePowerProfileFromServer((AppInfoPackage) msg.obj, msg.arg1 == 1 ? true : false);
                break;
            default:
                break;
            }
        }
    }

    /**
     * With a null context nothing is registered, and stopSync then has nothing to unregister.
     */
    private void registerReceiver() {
        if (context == null) {
            LogUtil.logDebug("ServerSyncManager", "[registerReceiver] context is null.");
        } else {
            IntentFilter internalFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectivityReceiver();
            context.registerReceiver(connectivityReceiver, internalFilter);
        }
    }
 
    private void unregisterReceiver() {
        if (context == null) {
            LogUtil.logDebug("ServerSyncManager", "[registerReceiver] context is null.");
        } else if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            // Cleared so a second unregisterReceiver call skips the platform call.
            connectivityReceiver = null;
        }
    }

    /** Internal Helper */
    // upload single application data
    private void uploadOneDataToServer(AppInfoPackage pkg, boolean forceUpload) {
        // Checks run in this order: a null package or a false isAgreed gives FINISH, and a missing
        // network gives NETWORK_ERROR. Otherwise the server result is reported with the package
        // attached. Any exception is reported as NETWORK_ERROR, which also sets needsSync.
        LogUtil.logDebug("ServerSyncManager", "[uploadOneDataToServer] package: " + pkg + ", forceUpload: " + forceUpload);
        notifyListeners(SyncType.UPLOAD_ONE_DATA, SyncStatus.RUNNING, null, forceUpload);
        try {
            if (pkg != null && isAgreed()) {
                if (networkAvailable == false) {
                    notifyListeners(SyncType.UPLOAD_ONE_DATA, SyncStatus.NETWORK_ERROR, null, forceUpload);
                } else {
                    SyncStatus status = ServerDataHelper.updateOneDataToServer(context, pkg, forceUpload);
                    notifyListeners(SyncType.UPLOAD_ONE_DATA, status, pkg, forceUpload);
                    LogUtil.logDebug("ServerSyncManager", "[uploadOneDataToServer] Type: " + SyncType.UPLOAD_ONE_DATA + ", Status: " + status);
                }
            } else {
                notifyListeners(SyncType.UPLOAD_ONE_DATA, SyncStatus.FINISH, null, forceUpload);
            }
        } catch (Exception ex) {
            notifyListeners(SyncType.UPLOAD_ONE_DATA, SyncStatus.NETWORK_ERROR, null, forceUpload);
            ex.printStackTrace();
        }
    }

    // upload all application data
    private void uploadAllDataToServer(boolean forceUpload) {
        LogUtil.logDebug("ServerSyncManager", "[uploadAllDataToServer] forceUpload: " + forceUpload);
        notifyListeners(SyncType.UPLOAD_ALL_DATA, SyncStatus.RUNNING);
        try {
            // A null or empty package list reports FINISH without contacting the server.
            List<AppInfoPackage> listData = AppInfoDbHelper.getInstance(context).getPackageListAll();
            if (listData != null && !listData.isEmpty() && isAgreed()) {
                if (networkAvailable == false) {
                    notifyListeners(SyncType.UPLOAD_ALL_DATA, SyncStatus.NETWORK_ERROR, null, forceUpload);
                } else {
                    SyncStatus status = ServerDataHelper.updateAllDataToServer(context, listData, forceUpload);
                    notifyListeners(SyncType.UPLOAD_ALL_DATA, status, null, forceUpload);
                    LogUtil.logDebug("ServerSyncManager", "[uploadAllDataToServer] Type: " + SyncType.UPLOAD_ALL_DATA + ", Status: " + status);
                }
            } else {
                notifyListeners(SyncType.UPLOAD_ALL_DATA, SyncStatus.FINISH, null, forceUpload);
            }
        } catch (Exception ex) {
            notifyListeners(SyncType.UPLOAD_ALL_DATA, SyncStatus.NETWORK_ERROR, null, forceUpload);
            ex.printStackTrace();
        }
    }

    // sync all application data
    private void syncAllDataFromServer() {
        LogUtil.logDebug("ServerSyncManager", "[syncAllDataFromServer] +++");
        // Only packages the database reports as not yet synced are sent; the list is read before
        // RUNNING is notified.
        List<AppInfoPackage> listPkg = AppInfoDbHelper.getInstance(context).getUnSyncPackageData();
        notifyListeners(SyncType.SYNC_ALL_DATA, SyncStatus.RUNNING);
        if (listPkg != null && !listPkg.isEmpty() && isAgreed()) {
            if (networkAvailable == false) {
                notifyListeners(SyncType.SYNC_ALL_DATA, SyncStatus.NETWORK_ERROR);
            } else {
                SyncStatus status = ServerDataHelper.syncAllDataFromServer(context, listPkg);
                notifyListeners(SyncType.SYNC_ALL_DATA, status);
                LogUtil.logDebug("ServerSyncManager", "[syncAllDataFromServer] Type: " + SyncType.SYNC_ALL_DATA + ", Status: " + status);
                LogUtil.logDebug("ServerSyncManager", "[syncAllDataFromServer] ---");
            }
        } else {
            notifyListeners(SyncType.SYNC_ALL_DATA, SyncStatus.FINISH);
        }
    }

    // sync specific application data
    private void syncOneDataFromServer(AppInfoPackage pkg) {
        notifyListeners(SyncType.SYNC_ONE_DATA, SyncStatus.RUNNING);
        if (pkg != null && isAgreed() == true) {
            String strPkgName = pkg.getPackageName();
            String strVersion = pkg.getVersion();

            if (networkAvailable == false) {
                notifyListeners(SyncType.SYNC_ONE_DATA, SyncStatus.NETWORK_ERROR);
            } else if (strPkgName == null || strVersion == null) {
                LogUtil.logDebug("ServerSyncManager", "[syncOneDataFromServer] PackeName: " + strPkgName + ", Version: " + strVersion);
                notifyListeners(SyncType.SYNC_ONE_DATA, SyncStatus.INFORMATION_ERROR);
            } else {
                SyncStatus status = ServerDataHelper.syncOneDataFromServer(context, pkg);
                notifyListeners(SyncType.SYNC_ONE_DATA, status, pkg, false);
            }
        } else {
            notifyListeners(SyncType.SYNC_ONE_DATA, SyncStatus.FINISH);
        }
    }

    // sync all power profile
    private void syncAllPowerProfileFromServer(boolean manually) {
        // manually carries the forced value posted by triggerSyncAllPowerProfile and is passed to
        // both the server call and listeners; when PowerPolicyManager reports no support the
        // result is FINISH.
        LogUtil.logDebug("ServerSyncManager", "[syncAllPowerProfileFromServer] +++, forced: " + manually);
        notifyListeners(SyncType.SYNC_ALL_POWER_PROFILE, SyncStatus.RUNNING);
        if (PowerPolicyManager.getInstance().isSupported() && isAgreed()) {
            if (networkAvailable == false) {
                notifyListeners(SyncType.SYNC_ALL_POWER_PROFILE, SyncStatus.NETWORK_ERROR);
            } else {
                SyncStatus status = ServerDataHelper.syncAllPowerProfileFromServer(context, manually);
                notifyListeners(SyncType.SYNC_ALL_POWER_PROFILE, status, null, manually);
                LogUtil.logDebug("ServerSyncManager", "[syncAllPowerProfileFromServer] Type: " + SyncType.SYNC_ALL_POWER_PROFILE + ", Status: " + status + ", Forced: " + manually);
                LogUtil.logDebug("ServerSyncManager", "[syncAllPowerProfileFromServer] ---");
            }
        } else {
            notifyListeners(SyncType.SYNC_ALL_POWER_PROFILE, SyncStatus.FINISH, null, manually);
        }
    }

    // sync specific power profile
    private void syncOnePowerProfileFromServer(AppInfoPackage pkg, boolean manually) {
        LogUtil.logDebug("ServerSyncManager", "[syncOnePowerProfileFromServer] +++");
        notifyListeners(SyncType.SYNC_ONE_POWER_PROFILE, SyncStatus.RUNNING);
        // Same gating as the all-profile sync; pkg is non-null here because
        // triggerSyncOnePowerProfile refuses null.
        if (PowerPolicyManager.getInstance().isSupported() && isAgreed()) {
            if (networkAvailable == false) {
                notifyListeners(SyncType.SYNC_ONE_POWER_PROFILE, SyncStatus.NETWORK_ERROR);
            } else {
                SyncStatus status = ServerDataHelper.syncOnePowerProfileFromServer(context, pkg);
                notifyListeners(SyncType.SYNC_ONE_POWER_PROFILE, status, pkg, manually);
                LogUtil.logDebug("ServerSyncManager", "[syncOnePowerProfileFromServer] Type: " + SyncType.SYNC_ONE_POWER_PROFILE + ", Status: " + status);
                LogUtil.logDebug("ServerSyncManager", "[syncOnePowerProfileFromServer] ---");
            }
        } else {
            notifyListeners(SyncType.SYNC_ONE_POWER_PROFILE, SyncStatus.FINISH, pkg, manually);
        }
    }

    private boolean isAgreed() {
        boolean bAgreed = false;
        if (context == null) {
            LogUtil.logWarning("ServerSyncManager", "[isAgree] context null. False.");
        } else {
            // Reads a boolean setting named by a string resource, passing false as the default
            // argument.
            bAgreed = CommonUtil.readSettingProvider(context, context.getString(R.string.pre_help_improve_key), false);
            LogUtil.logDebug("ServerSyncManager", "[isAgree] " + bAgreed);
        }
        return bAgreed;
    }
}
