/*
 * Keeps app locking running in the background. It takes foreground-app events from
 * AppInfoNotifier, turns them into messages on one Handler, and decides there whether
 * LockWindowManager should show, dismiss or relock its lock window. A screen broadcast receiver
 * records screen-off time, relocks apps, stops or restarts fingerprint listening and schedules ad
 * reloads through the same Handler. The listener, receiver, Handler and a background
 * overlay-permission task share two pieces of state. latestPackages holds the packages the user is
 * currently in, and latestTimestamp marks the newest show request. onCreate must build the Handler
 * before registering the listener, because every event is posted into it.
 */
package com.htc.pitroad.applock.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.applock.ad.AppInfoServiceController;
import com.htc.pitroad.applock.ad.AdManager;
import com.htc.pitroad.applock.dao.LockOptionDao;
import com.htc.pitroad.applock.dao.PasswordDao;
import com.htc.pitroad.applock.dao.ProtectedAppDao;
import com.htc.pitroad.applock.ui.activities.PermissionCheckActivity;
import com.htc.pitroad.applock.ui.lockscreen.floatingwindow.FingerprintController;
import com.htc.pitroad.applock.ui.lockscreen.floatingwindow.LockWindowManager;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.applock.util.BiSender;
import com.htc.pitroad.applock.util.FingerprintUtils;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.HspBridge;
import com.htc.pitroad.versioncheck.VersionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Started with intent actions such as start_service, update_locked_list and stop_service, and
 * stopped through shutdown(), which leads the system to call onDestroy. onBind hands out a binder
 * only so the service can track whether a client is bound.
 */
public class AppLockService extends Service
{
    /**
     * Set to this in onCreate and never cleared. The handler, receiver and helper methods use it
     * as their Context and test it for null before use.
     */
    private AppLockService serviceInstance;
    /**
     * Created in onCreate with the no-argument Handler constructor, so it runs on the looper of
     * the thread that created the service. All show, dismiss, ad and home-navigation work is
     * serialized through its handleMessage.
     */
    private MessageHandler messageHandler;
    private AppInfoListener appInfoListener;

    /**
     * Makes registerListener and unregisterListener act only once each. It is set only when the
     * notifier reports that registration succeeded.
     */
    private boolean listenerRegistered = false;
    /**
     * Source of the lock option read on every event. Options 0 and 1 relock on user present;
     * option 2 uses the 180000 ms (3 minute) screen-off timer kept in screenOffTime.
     */
    private LockOptionDao moreOptionsDao;
    /**
     * Wall-clock time in ms of the last screen-off, recorded only when the lock option was 2 at
     * that moment. Otherwise it is 0, and the timed-relock checks in the listener and in message
     * 1001 treat 0 as not recorded.
     */
    private long screenOffTime = 0;

    /**
     * Packages of the last foreground window or split-screen pair handled by message 1001. A
     * package in this set counts as the app the user is already in, so it is not locked again. The
     * background overlay task reads it, so clears and the task's read synchronize on the set
     * itself.
     */
    private HashSet<String> latestPackages = new HashSet<String>();

    private Notification foregroundNotification = null;

    /**
     * Written on the handler thread for each show request (message 1000) and read on the
     * OverlayPermissionTask thread. A task whose timestamp no longer matches this value has been
     * superseded and drops its show request.
     */
    private volatile String latestTimestamp = null;

    /**
     * Has no members. The single instance in binder is returned from onBind only to let clients
     * bind.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * True between onBind and onUnbind, and forced false in onCreate and onDestroy. When it is
     * false, update_locked_list also starts AppInfoService.
     */
    private boolean bound = false;

    @Override
    public IBinder onBind(Intent intent) {
        AppLockLog.logWarning("app lock service, on bind");
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLockLog.logWarning("app lock service, on unbind");
        bound = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AppLockLog.logWarning("app lock service, on create");
        bound = false;
        serviceInstance = this;
        messageHandler = new MessageHandler();
        moreOptionsDao = new LockOptionDao(this);

        BiSender.getInstance().setContext(serviceInstance);

        AppInfoServiceController.getInstance().bind(this);

        // Deletes every launcher (home) package from the stored protected list. This ensures no
        // home app is protected when the service starts.
        final ProtectedAppDao protectedAppDao = new ProtectedAppDao(this);
        final ArrayList<String> protectedPackages = protectedAppDao.getAllPackages();
        final List<String> homePackages = AppLockUtils.getHomePackageList(this);
        for (final String homePackage : homePackages) {
            if (protectedPackages.contains(homePackage)) {
                protectedAppDao.deletePackage(homePackage);
            }
        }

        // Registered only after messageHandler exists, because onAppInfoEvent posts message 1001
        // into it.
        appInfoListener = new AppInfoListener();
        registerListener(appInfoListener);

        FingerprintController.getInstance().init(this);

        // Initializes the window manager only once per process. It then loads the protected list
        // with a null removal list so the first event can already be checked against it.
        if (!LockWindowManager.getInstance().isInitialized()) {
            LockWindowManager.getInstance().init(this);

            // make sure lock window manager is prepared here
            LockWindowManager.getInstance().loadProtectedPackages((ArrayList<String>) null);
        }

        // Registers one receiver object four times, once per action. The single unregisterReceiver
        // call in onDestroy removes all four registrations.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Ad reloads are posted only while the screen is on. Message 1004 is skipped when ads are
        // disabled. Message 1005 is posted regardless, and its handler checks isAdDisabled again.
        if (!AppLockUtils.isAdDisabled(serviceInstance) && AppLockUtils.isScreenOn(this)) {
            messageHandler.sendEmptyMessage(1004);
        }
        if (AppLockUtils.isScreenOn(this)) {
            messageHandler.sendEmptyMessage(1005);
        }

        // When isAdAllowed() is false, the service goes to the foreground at once and also starts
        // PrologueService. It then verifies that a password and protected apps exist, and
        // isAppLockReady stops the service if either is missing.
        if (!AppLockUtils.isAdAllowed()) {
            // start as a foreground service immediately
            foregroundNotification = createForegroundNotification();
            startForeground(50001, foregroundNotification);

            // also start PrologueService
            final Intent prologueIntent = new Intent(this, PrologueService.class);
            prologueIntent.setAction("start_service");
            startService(prologueIntent);

            if (!isAppLockReady()) {
                AppLockLog.logWarning("app lock service, on create, app lock not ready yet");
                shutdown();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AppLockLog.logInfo("[app lock service] app lock service, on start command");
        super.onStartCommand(intent, flags, startId);

        if (intent != null)
        {
            AppLockLog.logWarning("[app lock service] action:" + intent.getAction());

            if ("start_service".equals(intent.getAction()))
            {
                if (!isAppLockReady()) {
                    AppLockLog.logError("[app lock service] app lock not ready");
                    shutdown();
                    return Service.START_NOT_STICKY;
                }
            }
            else if ("update_locked_list".equals(intent.getAction()))
            {
                // Packages removed from protection may arrive as null. loadProtectedPackages
                // returns false when nothing is left to protect, and the service then stops
                // itself.
                final ArrayList<String> removeApps = intent.getStringArrayListExtra("remove_protected_list");

                final boolean ready = LockWindowManager.getInstance().loadProtectedPackages(removeApps);
                if (!ready) {
                    AppLockLog.logWarning("app lock service, no list");
                    shutdown();
                    return Service.START_NOT_STICKY;
                }
                else if (!bound && ready && AppLockUtils.isAdAllowed()) {
                    AppLockLog.logWarning("app lock service, bind app info service");
                    Intent appInfoIntent= new Intent("com.htc.pitroad.intent.action.START_APPLOCK_SERVICE");
                    appInfoIntent.setClass(this, AppInfoService.class);
                    startService(appInfoIntent);
                }
            }
            else if ("stop_service".equals(intent.getAction()))
            {
                shutdown();
            }
            else if ("notify_app_removed".equals(intent.getAction()))
            {
                // Without a package_name extra the intent is rejected as not sticky, and nothing
                // is unprotected.
                if (!intent.hasExtra("package_name")) {
                    AppLockLog.logError("app lock service, no package data");
                    return Service.START_NOT_STICKY;
                }

                final String packageName = intent.getStringExtra("package_name");
                // Removes a package that has gone away from protection in the window manager.
                LockWindowManager.getInstance().unprotectPackage(packageName);
            }
            else if ("request_load_ad".equals(intent.getAction()))
            {
                messageHandler.sendEmptyMessage(1004);
            }
            else if ("request_load_htc_event_ad".equals(intent.getAction()))
            {
                messageHandler.sendEmptyMessage(1005);
            }
            else if ("request_load_app_event_ad".equals(intent.getAction()))
            {
            }
            else if ("reset_all_app_list".equals(intent.getAction()))
            {
                // Rebuilds the whole protected list in LockWindowManager from its own data source.
                LockWindowManager.getInstance().reloadProtectedPackages();
            }
            else if ("clear_latest_package".equals(intent.getAction()))
            {
                // Cleared under the set's lock because OverlayPermissionTask reads it on another
                // thread. After clearing, the next foreground event is treated as a newly entered
                // app.
                synchronized (latestPackages) {
                    latestPackages.clear();
                }
            }
            return Service.START_STICKY;
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        AppLockLog.logWarning("app lock service destroy.");
        bound = false;
        try {
            unregisterListener(appInfoListener);
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }

        messageHandler.removeCallbacksAndMessages(null);
        if (messageHandler.overlayTask != null) {
            messageHandler.overlayTask.cancel(true);
        }

        // unload all resource of lock window manager
        LockWindowManager.getInstance().release();

        AdManager.getInstance().releaseAll();
        BiSender.getInstance().clearContext();
        try{
            AppInfoServiceController.getInstance().unbind(this);
        }catch(Exception e){
            AppLockLog.logException(e.getMessage(), e);
        }
        super.onDestroy();
    }

    /**
     * Register app info listener.
     * @param appInfoListener - the target appinfo listener.
     */
    private void registerListener(final AppInfoListener appInfoListener) {
        if (appInfoListener == null) {
            AppLockLog.logError("register, invalid listener");
            return;
        }
        if (!listenerRegistered) {
            final boolean result = AppInfoNotifier.getInstance().registerListener(appInfoListener);
            AppLockLog.logInfo("register:" + result);
            if (result) {
                listenerRegistered = true;
            }
        }
    }

    /**
     * Unregister app info listener.
     * @param appInfoListener - the target listener to unregister.
     */
    private void unregisterListener(final AppInfoListener appInfoListener) {
        if (appInfoListener == null) {
            AppLockLog.logError("unregister, invalid listener");
            return;
        }
        if (listenerRegistered) {
            final boolean result = AppInfoNotifier.getInstance().unregisterListener(appInfoListener);
            AppLockLog.logInfo("unregister:" + result);
            listenerRegistered = false;
        }
    }

    /**
     * On API 26 and up, creates a low-importance channel without a badge and a notification that
     * opens LandingPageActivity. Below 26, builds an ongoing, minimum-priority notification that
     * opens PermissionCheckActivity with is_from_notification set. If the builder throws
     * IllegalArgumentException, it is rebuilt without the small icon.
     */
    private Notification createForegroundNotification() {
        Notification notification;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "appminer_foreground_channel";
            String channelName = getString(R.string.app_name);
            String channelDesc = getString(R.string.app_name);
            String notificationTitle = getString(R.string.appminer_notification_service_is_running);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDesc);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, LandingPageActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            notification = new Notification.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon_btn_boost)
                .setContentTitle(notificationTitle)
                .setContentIntent(contentIntent)
                .build();
        } else {
            final Resources resources = getResources();
            final String title = resources.getString(R.string.app_name);
            final String summary = resources.getString(R.string.applock_foreground_service_notification_message);

            final Intent intent = (new Intent()).setClass(this, PermissionCheckActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("is_from_notification", true);

            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 100,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            int icon = R.drawable.stat_notify_boost;

            try {
                notification = new NotificationCompat.Builder(this)
                    .setContentTitle(title).setContentText(summary).setPriority(Notification.PRIORITY_MIN).setOngoing(true).setAutoCancel(false).setSmallIcon(icon)
                    .setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent).build();
            } catch (IllegalArgumentException e) {
                AppLockLog.logInfo(e.getMessage());
                notification = new NotificationCompat.Builder(this)
                    .setContentTitle(title).setContentText(summary).setPriority(Notification.PRIORITY_MIN).setOngoing(true).setAutoCancel(false)
                    .setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent).build();
            }
        }

        return notification;
    }

    /**
     * Requires both a stored password and a non-empty protected list. On either failure it calls
     * shutdown() itself before returning false, so callers only need to stop processing.
     */
    private boolean isAppLockReady() {
        final PasswordDao passwordDao = new PasswordDao(serviceInstance);
        final boolean hasPassword = passwordDao.hasPassword();
        if (!hasPassword) {
            AppLockLog.logInfo("[app lock service] check protected apps, no pw");
            shutdown();
            return false;
        }
        final boolean loadLocked = LockWindowManager.getInstance().loadProtectedPackages((ArrayList<String>) null);
        if (!loadLocked) {
            AppLockLog.logInfo("[app lock service] check protected apps, no apps");
            shutdown();
            return false;
        }
        return true;
    }

    // define the screen event receiver
    private BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                AppLockLog.logError("on screen on/off receiver, invalid intent");
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            {
                AppLockLog.logWarning("screen status receiver, screen off");

                // The screen-off time is recorded only when lock option 2 is active. Otherwise it
                // is set to 0, which disables the 180000 ms relock checks later.
                if (moreOptionsDao != null && moreOptionsDao.getLockOption() == 2)
                {
                    screenOffTime = System.currentTimeMillis();
                }
                else
                {
                    screenOffTime = 0;
                }

                // Pending ad reload messages are dropped while the screen is off. The screen-on
                // branch schedules them again from the ads' remaining times.
                messageHandler.removeMessages(1004);
                messageHandler.removeMessages(1005);
                messageHandler.removeMessages(1006);

                // Checks the screen state again when the broadcast is handled. Fingerprint
                // listening on the lock window is stopped only when the user has fingerprint
                // unlock enabled and fingerprints are enrolled.
                if (serviceInstance != null && !AppLockUtils.isScreenOn(serviceInstance)) {
                    final boolean fingerprintUserEnable = AppLockPrefs.isFingerprintEnabled(serviceInstance);
                    final boolean hasEnrolledFingerprints = FingerprintController.getInstance().hasEnrolledFingerprints();
                    AppLockLog.logInfo("app lock service, screen off, fingerprintUserEnable: " + fingerprintUserEnable);
                    AppLockLog.logInfo("app lock service, screen off, hasEnrolledFingerprints: " + hasEnrolledFingerprints);
                    if (hasEnrolledFingerprints && fingerprintUserEnable) {
                        LockWindowManager.getInstance().stopFingerprintListening();
                    }
                }

                // On Android N and up, memory is trimmed at screen-off only while no lock window
                // is showing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (!LockWindowManager.getInstance().isWindowVisible()) {
                        CommonUtil.trimMemory();
                    }
                }
            }
            else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            {
                AppLockLog.logWarning("screen status receiver, screen on");

                // Reloads at once when under 300000 ms (5 minutes) of the current ad remain;
                // otherwise it waits exactly that long. For example, 1200000 ms remaining removes
                // any pending 1004 and posts a new one delayed by 1200000 ms.
                final long adRemainingTime = AdManager.getInstance().getCurrentAdRemainingTime();
                if (adRemainingTime < 300000L) {
                    messageHandler.sendEmptyMessage(1004);
                } else {
                    messageHandler.removeMessages(1004);
                    Message msg = messageHandler.obtainMessage(1004);
                    messageHandler.sendMessageDelayed(msg, adRemainingTime);
                }

                // Same rule for the event ad: reload via message 1005 now if under 5 minutes
                // remain, else schedule it at the remaining time.
                final long htcEventAdRemainingTime = AdManager.getInstance().getEventAdRemainingTime();
                if (htcEventAdRemainingTime < 300000L) {
                    messageHandler.sendEmptyMessage(1005);
                } else {
                    messageHandler.removeMessages(1005);
                    Message msg = messageHandler.obtainMessage(1005);
                    messageHandler.sendMessageDelayed(msg, htcEventAdRemainingTime);
                }

                AdManager.getInstance().getFingerprintAdRemainingTime();

                // Under option 2, every app is relocked when more than 180000 ms passed since the
                // recorded screen-off. For example, off at T and on at T+200000 gives a diff of
                // 200000, which is over 180000, so relockAll runs. If screenOffTime is 0, the diff
                // equals the current epoch time, so relockAll also runs.
                if (moreOptionsDao != null
                        && moreOptionsDao.getLockOption() == 2)
                {
                    long diff = System.currentTimeMillis() - screenOffTime;
                    if (diff > 180000L)
                    {
                        LockWindowManager.getInstance().relockAll();
                    }
                }
            }
            else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
            {
                AppLockLog.logWarning("screen status receiver, user present");
                // With no options DAO, the service behaves as for options 0 and 1: relock
                // everything and resume fingerprint listening when the lock window is visible and
                // the fingerprint feature is enabled. Under option 2 nothing happens here, because
                // the screen-on branch handles its timed relock.
                if (moreOptionsDao == null)
                {
                    LockWindowManager.getInstance().relockAll();
                    final AppLockService service = AppLockService.this;
                    if (LockWindowManager.getInstance().isWindowVisible() && FingerprintUtils.isFingerprintFeatureEnabled(service)) {
                        LockWindowManager.getInstance().startFingerprintListening();
                    }
                    AppLockLog.logError("MoreOptionsDao is null");
                }
                else if (moreOptionsDao.getLockOption() == 1
                        || moreOptionsDao.getLockOption() == 0)
                {
                    LockWindowManager.getInstance().relockAll();
                    final AppLockService service = AppLockService.this;
                    if (LockWindowManager.getInstance().isWindowVisible() && FingerprintUtils.isFingerprintFeatureEnabled(service)) {
                        LockWindowManager.getInstance().startFingerprintListening();
                    }
                }
            }
            else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()))
            {
                // Only the home key matters here. While the lock window is visible, message 1007
                // sends the user to the home screen.
                final String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason) && LockWindowManager.getInstance().isWindowVisible())
                {
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(1007);
                        AppLockLog.logError("home key receiver, to home");
                    }
                }
            }
        }
    };

    /**
     * Runs the overlay-permission change off the main thread and then posts the pending show
     * request. The parameters are package, extra package (may be null), user-present flag as a
     * string, and the timestamp of the show request.
     */
    private class OverlayPermissionTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            return enableOverlayPermission(params);
        }

        protected Void enableOverlayPermission(String... params)
        {
            AppLockLog.logWarning("enable draw overlay permission task, start changing SAW");
            if (getApplicationContext() == null) {
                AppLockLog.logWarning("enable draw overlay permission task, invalid context");
                return null;
            }
            // Exactly four parameters are required, and the package and user-present entries must
            // be non-null. Any other shape is logged and ignored.
            if (params.length != 4) {
                AppLockLog.logWarning("enable draw overlay permission task, invalid args");
                return null;
            }
            if (params[0] == null || params[2] == null) {
                AppLockLog.logWarning("enable draw overlay permission task, invalid args");
                return null;
            }

            final String packageName = params[0];
            final String extraPackageName = params[1];
            final boolean isUserPresent = Boolean.valueOf(params[2]);
            final String timestamp = params[3];
            AppLockLog.logInfo("enable draw overlay permission task, package:" + packageName + ", extra package:" + extraPackageName + ", is user present:" + isUserPresent + ", timestamp:" + timestamp);

            try {
                // Tries to grant this app's system-alert-window permission through HspBridge when
                // it reports support. Either way, the code then decides whether the show request
                // is still wanted.
                if (HspBridge.getInstance().isSupported(getApplicationContext())) {
                    AppLockLog.logInfo("enable draw overlay permission task, change SAW permission");
                    HspBridge.getInstance().changeSystemAlertWindowOps(getApplicationContext(), getApplicationContext().getPackageName(), true);
                } else {
                    AppLockLog.logInfo("enable draw overlay permission task, HSP Enhancer not support");
                }
                final boolean stillLatest;
                // The read is locked against clears from onStartCommand and onAppInfoEvent. The
                // extra package is checked only when one was given.
                synchronized (latestPackages) {
                    stillLatest = latestPackages.contains(packageName) && (extraPackageName == null || latestPackages.contains(extraPackageName));
                }
                // The window is shown only if the task was not cancelled, no newer show request
                // replaced latestTimestamp, and the user is still in the same package(s).
                // done_enabling is true so message 1000 skips the permission path and shows
                // directly. For example, a task started at t1 finds latestTimestamp already set to
                // t2 by a newer request and drops its request.
                if (!isCancelled() && timestamp != null && timestamp.equals(latestTimestamp) && stillLatest) {
                    sendShowWindowMessage(isUserPresent, packageName, extraPackageName, true);
                } else {
                    AppLockLog.logWarning("enable draw overlay permission task, task cancelled");
                }
            } catch (Exception e) {
                AppLockLog.logError("enable draw overlay permission task, change draw overlay permission:" + e.getMessage());
            }

            AppLockLog.logWarning("enable draw overlay permission task, finish changing SAW");

            return null;
        }
    }

    /**
     * Created in onCreate, so it handles messages on the main looper. Message 1001 decides lock
     * state from an event and 1000 shows the window. 1002 stops the service and 1003 opens the
     * main activity. 1004 and 1005 reload ads on self-rescheduling timers, and 1007 goes home.
     */
    class MessageHandler extends Handler
    {
        /**
         * Holds the most recent overlay task. A new show request that needs the permission cancels
         * it before starting another one.
         */
        private OverlayPermissionTask overlayTask = null;

        public void handleMessage(Message msg)
        {
            AppLockLog.logWarning("msg:" + msg.what);

            switch (msg.what)
            {
                case 1000:
                {
                    AppLockLog.logInfo("show app lock");
                    final String packageName = (String) msg.obj;
                    final Bundle bundle = msg.getData();

                    String extraPackageName = null;
                    boolean isUserPresent = false;
                    boolean doneEnabling = false;
                    if (bundle != null) {
                        isUserPresent = bundle.getBoolean("is_user_present", false);
                        extraPackageName = bundle.getString("extra_package_name", null);
                        doneEnabling = bundle.getBoolean("done_enabling", false);
                    }

                    final PackageManager pm = getPackageManager();
                    CharSequence appLabel = null;
                    Drawable appIcon = null;
                    // If either package is missing, the NameNotFoundException is logged. The label
                    // and icon keep whatever was loaded before the failure, possibly null. The
                    // label of a split-screen pair becomes "first & second".
                    try {
                        ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        appIcon = pm.getApplicationIcon(packageName);
                        appLabel = pm.getApplicationLabel(appInfo);
                        if (extraPackageName != null) {
                            ApplicationInfo extraAppInfo = pm.getApplicationInfo(extraPackageName, PackageManager.GET_META_DATA);
                            appLabel = appLabel + " & " + pm.getApplicationLabel(extraAppInfo);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        AppLockLog.logException(e.getMessage(), e);
                    }

                    // Each show request gets a fresh timestamp, even when no task starts. This
                    // invalidates any overlay task still running for an older request.
                    latestTimestamp = String.valueOf(System.currentTimeMillis());
                    // The permission path is taken only on Android O and up, when the app cannot
                    // draw overlays, and when the request did not come from a finished task
                    // (done_enabling false). Otherwise the window is shown directly.
                    if (!doneEnabling && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Settings.canDrawOverlays(serviceInstance)) {
                        if (overlayTask != null) {
                            overlayTask.cancel(true);
                            overlayTask = null;
                            AppLockLog.logWarning("show app lock, cancel previous task");
                        } else {
                            AppLockLog.logWarning("show app lock, task not empty");
                        }
                        overlayTask = new OverlayPermissionTask();
                        overlayTask.execute(packageName, extraPackageName, String.valueOf(isUserPresent), latestTimestamp);
                        AppLockLog.logWarning("show app lock, enable draw overlay permission task, timestamp:" + latestTimestamp);
                    } else {
                        LockWindowManager.getInstance().notifyShowWindow(packageName, extraPackageName, appIcon, appLabel, isUserPresent);
                    }

                    // bi for applock
                    final BiBuilders.PrdAccumEventBuilder builder = ((BiBuilders.PrdAccumEventBuilder) ((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
                            .setLabel(new TypedValues.BaseStringValue(packageName)))
                            .setAction(EventCatalog.LockEvents.SHOW_LOCK))
                            .setPrdCategory(EventCatalog.LockEvents.LOCK_WINDOW)
                            .setValueFlag("add_value_flag", 1L);
                    AppLockUtils.sendBiReportAsync(serviceInstance, builder);
                    break;
                }
                case 1001:
                {
                    AppLockLog.logInfo("[applock] handle window state change");

                    final String packageName = (String)msg.obj;
                    final Bundle bundle = msg.getData();
                    boolean isUserPresent = bundle.getBoolean("is_user_present", false);
                    String extraPackageName = bundle.getString("extra_package_name", null);
                    String extra2PackageName = bundle.getString("extra2_package_name", null);

                    final LockWindowManager lockWindowManager = LockWindowManager.getInstance();
                    AppLockLog.logWarning("[applock] package name:" + packageName + ", window visibility = " + lockWindowManager.isWindowVisible());

                    // Snapshot copy used only for logging.
                    String[] latestPackagesArray = new ArrayList<String>(latestPackages).toArray(new String[latestPackages.size()]);
                    for (int i = 0; i < latestPackagesArray.length; i++) {
                        AppLockLog.logInfo("[applock] latest window " + i + ":" + latestPackagesArray[i]);
                    }

                    AppLockLog.logInfo("[applock] packageName:" + packageName);
                    AppLockLog.logInfo("[applock] extraPackageName:" + extraPackageName);

                    // An event naming the same package in both slots is ignored. latestPackages is
                    // not updated for it either.
                    if (packageName != null && extraPackageName != null && packageName.equals(extraPackageName)) {
                        // exception condition, skip the rest of the handling
                        break;
                    }
                    else if (extraPackageName != null && !extraPackageName.isEmpty())
                    {
                        AppLockLog.logInfo("[applock] is multi window");

                        // reset lock window status if it is not latest window
                        if (moreOptionsDao.getLockOption() == 0)
                        {
                            if (!latestPackages.contains(packageName) && lockWindowManager.isUnlocked(packageName)) {
                                lockWindowManager.relockPackage(packageName);
                                AppLockLog.logInfo("[applock] reset " + packageName);
                            }
                            if (!latestPackages.contains(extraPackageName) && lockWindowManager.isUnlocked(extraPackageName)) {
                                lockWindowManager.relockPackage(extraPackageName);
                                AppLockLog.logInfo("[applock] reset extra " + extraPackageName);
                            }
                        }

                        // Requests one combined lock window when both apps are protected, or one
                        // for whichever single app is protected. If neither is protected, any
                        // visible lock window is dismissed.
                        final boolean shouldProtectFirstApp = lockWindowManager.isProtected(packageName);
                        final boolean shouldProtectSecondApp = lockWindowManager.isProtected(extraPackageName);
                        if (shouldProtectFirstApp && shouldProtectSecondApp) {
                            AppLockLog.logInfo("[applock] shouldProtectFirstApp && shouldProtectSecondApp");
                            sendShowWindowMessage(isUserPresent, packageName, extraPackageName, false);
                        }
                        else if (shouldProtectFirstApp) {
                            AppLockLog.logInfo("[applock] shouldProtectFirstApp");
                            sendShowWindowMessage(isUserPresent, packageName, null, false);
                        }
                        else if (shouldProtectSecondApp) {
                            AppLockLog.logInfo("[applock] shouldProtectSecondApp");
                            sendShowWindowMessage(isUserPresent, extraPackageName, null, false);
                        }
                        else {
                            AppLockLog.logInfo("[applock] else");
                            if (lockWindowManager.isWindowVisible()) {
                                AppLockLog.logInfo("[applock] is visible, dismiss window");
                                lockWindowManager.notifyDismissWindow(packageName, extraPackageName);
                            }
                        }
                    }
                    else
                    {
                        // Under option 0, entering any new package other than this app relocks
                        // every app. For example, after unlocking A and opening B, returning to A
                        // asks again. This app is excluded so its own screens do not relock what
                        // was just unlocked.
                        if (moreOptionsDao.getLockOption() == 0 &&
                            !latestPackages.contains(packageName) && !isOwnPackage(packageName)) {
                            lockWindowManager.relockAll();
                        }
                        // check if it is protected app
                        if (lockWindowManager.isProtected(packageName))
                        {
                            // show lock window if it's not latest
                            if (!latestPackages.contains(packageName)) {
                                // Forwards the event's bundle unchanged. It has no done_enabling
                                // key, so message 1000 treats it as false.
                                Message showWindowMsg = messageHandler.obtainMessage(1000, packageName);
                                showWindowMsg.setData(msg.getData());
                                messageHandler.sendMessage(showWindowMsg);
                            }
                        }
                        else
                        {
                            if (lockWindowManager.isWindowVisible()) {
                                // A visible lock window is kept when the secondary name in the
                                // event equals this app's own package.
                                if (extra2PackageName != null && extra2PackageName.equals(getPackageName())) {
                                    AppLockLog.logWarning("skip dismiss window");
                                } else {
                                    lockWindowManager.notifyDismissWindow(packageName, null);
                                }
                            }
                        }
                    }

                    // Under option 2, returning within 180000 ms of a recorded screen-off to an
                    // app still unlocked shows the "lock again in 3 minutes" toast.
                    if (latestPackages.contains(packageName) && moreOptionsDao != null
                            && moreOptionsDao.getLockOption() == 2
                            && System.currentTimeMillis() - screenOffTime < 180000L &&
                            screenOffTime != 0 && lockWindowManager.isUnlocked(packageName))
                    {
                        CharSequence appLabel = "";
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                            appLabel = getPackageManager().getApplicationLabel(appInfo);
                        } catch (PackageManager.NameNotFoundException e) {
                            AppLockLog.logException(e.getMessage(), e);
                        }
                        String toastMessage = String.format(getResources().getText(R.string.applock_toast_lock_app_again_3_min).toString(), appLabel);
                        showToast(toastMessage);
                    }

                    // Fires when entering an app that is not the current one, and the previous
                    // window was not this app, while the app stays unlocked. The toast text
                    // depends on option 1 or 2; other options show none.
                    if (!latestPackages.contains(packageName) && !latestPackages.contains(serviceInstance.getPackageName()))
                    {
                        if (lockWindowManager.isUnlocked(packageName)) {
                            CharSequence appLabel = "";
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                appLabel = getPackageManager().getApplicationLabel(appInfo);
                            } catch (PackageManager.NameNotFoundException e) {
                                AppLockLog.logException(e.getMessage(), e);
                            }

                            if (moreOptionsDao != null &&
                                    moreOptionsDao.getLockOption() == 1) {
                                String toastMessage = String.format(getResources().getText(R.string.applock_toast_lock_app_again).toString(), appLabel);
                                showToast(toastMessage);
                            }
                            else if (moreOptionsDao != null &&
                                    moreOptionsDao.getLockOption() == 2)
                            {
                                String toastMessage = String.format(getResources().getText(R.string.applock_toast_lock_app_again_3_min).toString(), appLabel);
                                showToast(toastMessage);
                            }
                        }
                    }

                    // Replaces latestPackages only when neither slot is this app. For example,
                    // after A the lock window's own event leaves the set as {A}, so A still counts
                    // as the app the user is in.
                    if (serviceInstance != null && serviceInstance.getPackageName() != null
                        && !serviceInstance.getPackageName().equals(packageName)
                        && !serviceInstance.getPackageName().equals(extraPackageName)) {
                        synchronized (latestPackages) {
                            latestPackages.clear();
                            if (extraPackageName != null) {
                                latestPackages.add(extraPackageName);
                            }
                            if (packageName != null) {
                                latestPackages.add(packageName);
                            }
                        }
                    }
                    break;
                }
                // Stops the service through shutdown(), which also stops AppInfoService when ads
                // are allowed.
                case 1002:
                    if (serviceInstance != null) {
                        AppLockLog.logInfo("stop app lock service");
                        serviceInstance.shutdown();
                    }
                    break;
                case 1003:
                    AppLockLauncher.launchMainActivity(serviceInstance, true);
                    break;
                // Keeps at most one pending 1004 by removing it before each reschedule. While the
                // lock window is visible, it retries in 300000 ms (5 minutes). Before the ad
                // waiting period ends, it sleeps until 259200000 ms (3 days) after the stored
                // install time. Otherwise it reloads the ad and checks again in 3300000 ms (55
                // minutes).
                case 1004:
                {
                    if (LockWindowManager.getInstance().isWindowVisible()) {
                        AppLockLog.logInfo("Lock window is visible, reload AD later.");

                        messageHandler.removeMessages(1004);
                        final Message delayedMessage = messageHandler.obtainMessage(1004);
                        messageHandler.sendMessageDelayed(delayedMessage, 300000L); // 5 min
                    }
                    else if (!shouldLoadAd()) {
                        messageHandler.removeMessages(1004);
                        final long installedTime = AppLockPrefs.getVersion161InstallTime(serviceInstance);

                        // For example, an install time recorded 86400000 ms (1 day) ago gives
                        // 259200000 − 86400000 = 172800000 ms (2 days). A period already over is
                        // clamped to 0 so the message runs at once.
                        long delay = 259200000L - (System.currentTimeMillis() - installedTime);
                        if (delay < 0)
                            delay = 0;

                        final Message nextMessage = messageHandler.obtainMessage(1004);
                        messageHandler.sendMessageDelayed(nextMessage, delay);
                        AppLockLog.logInfo("load ad check, load ad after " + delay);
                    }
                    else {
                        if (!AppLockUtils.isAdDisabled(serviceInstance)) {
                            messageHandler.removeMessages(1004);
                            AdManager.getInstance().reloadAd(serviceInstance);
                            Message nextMessage = messageHandler.obtainMessage(1004);
                            messageHandler.sendMessageDelayed(nextMessage, 3300000L);
                        } else {
                            AppLockLog.logInfo("is htc device");
                        }
                    }

                    break;
                }
                case 1005:
                {
                    if (LockWindowManager.getInstance().isWindowVisible()) {
                        AppLockLog.logInfo("Lock window is visible, reload HTC event AD later.");

                        messageHandler.removeMessages(1005);
                        final Message delayedMessage = messageHandler.obtainMessage(1005);
                        messageHandler.sendMessageDelayed(delayedMessage, 300000L); // 5 min
                    }
                    else if (!shouldLoadAd()) {
                        messageHandler.removeMessages(1005);
                        final long installedTime = AppLockPrefs.getVersion161InstallTime(serviceInstance);

                        long delay = 259200000L - (System.currentTimeMillis() - installedTime);
                        if (delay < 0)
                            delay = 0;

                        final Message nextMessage = messageHandler.obtainMessage(1005);
                        messageHandler.sendMessageDelayed(nextMessage, delay);
                        AppLockLog.logInfo("load ad check, load htc event ad after " + delay);
                    }
                    else {
                        if (!AppLockUtils.isAdDisabled(serviceInstance)) {
                            long remainingTime = AdManager.getInstance().getEventAdRemainingTime();
                            if (remainingTime < 300000L) {
                                messageHandler.removeMessages(1005);
                                AdManager.getInstance().reloadEventAd(serviceInstance);
                                Message nextMessage = messageHandler.obtainMessage(1005);
                                messageHandler.sendMessageDelayed(nextMessage, 86400000L);
                            }
                        } else {
                            AppLockLog.logInfo("is htc device");
                        }
                    }
                    break;
                }
                case 1007:
                {
                    // Launches the home screen in a new task, used when the home key is pressed
                    // over a visible lock window.
                    final Intent homeIntent = new Intent();
                    homeIntent.setAction(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (serviceInstance != null) {
                        serviceInstance.startActivity(homeIntent);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Toasts are suppressed when the message is empty or the keyguard is showing. The delayed
     * memory trim is cancelled before the toast and scheduled again after it.
     */
    private void showToast(final String message) {
        if (serviceInstance == null || message == null || message.isEmpty() ||
                AppLockUtils.isScreenLocked((KeyguardManager) serviceInstance.getSystemService(Context.KEYGUARD_SERVICE))) {
            return;
        }

        CommonUtil.cancelDelayedTrim();
        Toast.makeText(serviceInstance, message, Toast.LENGTH_SHORT).show();
        CommonUtil.scheduleDelayedTrim();
    }

    /**
     * Packs the user-present flag, the optional second package and done_enabling into a bundle and
     * queues message 1000 for the first package. Both message 1001 and the overlay task go through
     * this method.
     */
    private void sendShowWindowMessage(boolean isUserPresent, String packageName, String extraPackageName, boolean doneEnabling) {
        AppLockLog.logInfo("[applock] sendShowWindowMessage");

        final Bundle data = new Bundle();
        data.putBoolean("is_user_present", isUserPresent);
        data.putString("extra_package_name", extraPackageName);
        data.putBoolean("done_enabling", doneEnabling);

        final Message showWindowMsg = messageHandler.obtainMessage(1000, packageName);
        showWindowMsg.setData(data);
        messageHandler.sendMessage(showWindowMsg);
    }

    /**
     * Returns true immediately when isAdAllowed() is false. When VersionUtil.compareVersions
     * returns zero or less for the constant against the installed version name, it also returns
     * true. Otherwise it uses the stored install time: a missing (0 or below) or future value is
     * reset to now and gives false. Ads are allowed only once more than 259200000 ms (3 days) have
     * passed. For example, an install time 4 days back gives 345600000, which is over 259200000,
     * so true.
     */
    private boolean shouldLoadAd() {
        if (!AppLockUtils.isAdAllowed()) {
            return true;
        }
        PackageInfo pInfo;
        try {
            pInfo = serviceInstance.getPackageManager().getPackageInfo(serviceInstance.getApplicationContext().getPackageName(), 0);
            AppLockLog.logWarning("app lock service, current version = " + pInfo.versionName);
            boolean compareResult = VersionUtil.compareVersions("1.62", pInfo.versionName) <= 0;
            AppLockLog.logWarning("app lock service, compare result = " + compareResult);
            if (compareResult) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        long installTime = AppLockPrefs.getVersion161InstallTime(serviceInstance);
        long currentTime = System.currentTimeMillis();
        AppLockLog.logInfo("load ad, installed time:" + installTime);

        if (Long.compare(installTime, 0) <= 0) {
            AppLockPrefs.setVersion161InstallTime(serviceInstance, currentTime);
            return false;
        }

        if ((currentTime - installTime) < 0) {
            AppLockPrefs.setVersion161InstallTime(serviceInstance, currentTime);
            return false;
        }

        if (Long.compare(currentTime - installTime, 259200000L) > 0)
            return true;

        return false;
    }

    /**
     * False for null or empty input, or when this service's package name is unavailable; otherwise
     * it is an exact match.
     */
    private boolean isOwnPackage(String targetPackage) {
        if (serviceInstance == null || serviceInstance.getPackageName() == null || targetPackage == null || targetPackage.isEmpty()) {
            return false;
        }

        return targetPackage.equals(serviceInstance.getPackageName());
    }

    /**
     * Stops AppInfoService with the stop action only when ads are allowed. stopSelf then leads the
     * system to call onDestroy, which does all the unregistering.
     */
    public void shutdown() {
        if (AppLockUtils.isAdAllowed()) {
            Intent appInfoIntent= new Intent("com.htc.pitroad.intent.action.STOP_APPLOCK_SERVICE");
            appInfoIntent.setClass(this, AppInfoService.class);
            startService(appInfoIntent);
        }

        super.stopSelf();
    }

    /**
     * Adapts AppInfoNotifier events into message 1001. Before forwarding, it clears or relocks
     * state when the user has just unlocked the device.
     */
    public class AppInfoListener implements AppInfoNotifier.AppInfoListener
    {
        public AppInfoListener()
        {

        }

        @Override
        public void onAppInfoEvent(AppInformation appInformation)
        {
            if (appInformation == null) {
                AppLockLog.logError("onAppInfoEvent, invalid appInformation");
                return;
            }

            AppLockLog.logInfo("onAppInfoEvent, screen off time:" + screenOffTime);
            AppLockLog.logInfo("onAppInfoEvent, is user present:" + appInformation.isFlagged());
            AppLockLog.logInfo("onAppInfoEvent, extra package name:" + appInformation.getAppName());

            // A flagged event (user present) with no visible lock window resets what counts as the
            // current app. Options 0 and 1 clear latestPackages. Option 2 relocks and clears only
            // after more than 180000 ms since a recorded screen-off.
            if (appInformation.isFlagged() && moreOptionsDao != null && !LockWindowManager.getInstance().isWindowVisible())
            {
                if (moreOptionsDao.getLockOption() == 1
                    || moreOptionsDao.getLockOption() == 0)
                {
                    synchronized (latestPackages) {
                        latestPackages.clear();
                    }
                }
                else if (moreOptionsDao.getLockOption() == 2
                        && screenOffTime != 0)
                {
                    long diff = System.currentTimeMillis() - screenOffTime;
                    if (diff > 180000L)
                    {
                        LockWindowManager.getInstance().relockAll();
                        synchronized (latestPackages) {
                            latestPackages.clear();
                        }
                    }
                }
            }

            final String packageName = appInformation.getPackageName();
            if (packageName != null)
            {
                // hand the window state over to the message handler
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_user_present", appInformation.isFlagged());
                // getAppName supplies the extra package and getVersion the second one. Null, empty
                // or the literal text "null" (any case) is stored as absent.
                String primaryPackageName = appInformation.getAppName();
                String secondaryPackageName = appInformation.getVersion();
                if (primaryPackageName == null || primaryPackageName.isEmpty() || primaryPackageName.equalsIgnoreCase("null")) {
                    primaryPackageName = null;
                }
                if (secondaryPackageName == null || secondaryPackageName.isEmpty() || secondaryPackageName.equalsIgnoreCase("null")) {
                    secondaryPackageName = null;
                }
                bundle.putString("extra_package_name", primaryPackageName);
                bundle.putString("extra2_package_name", secondaryPackageName);
                Message msg = messageHandler.obtainMessage(1001, packageName);
                msg.setData(bundle);
                messageHandler.sendMessage(msg);
            }
            else
            {
                AppLockLog.logError("[App lock service][AEListener] illegal package");
            }
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public int getPriority()
        {
            return 9999;
        }
    }

    /**
     * Created with the service instance and returned from every onBind call.
     */
    private final IBinder binder = new LocalBinder();
}
