/*
 * Polls the gift server in the background and keeps the locally stored gift record in step with
 * it. start() registers a connectivity receiver, schedules a repeating alarm that fires a service
 * intent, and polls once. handleIntent and reconnects also start polls. Each poll runs on the
 * AsyncTask pool under a try-lock, checks a stored elapsed-time stamp, queries status through
 * GiftServerAdapter, and then inserts or updates the gift. It updates badges and notifications,
 * and tells the landing page by broadcast when it inserts a coming gift. Once the gift is marked
 * 101 (logged as expired), the receiver and alarm are torn down.
 */
package com.htc.pitroad.gift;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.htc.cs.pconn.GiftDateResponseMsg;
import com.htc.cs.pconn.GiftStatusResponseMsg;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.gift.model.Gift;
import com.htc.pitroad.gift.model.Metadata;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.gift.util.RegionHelper;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.versioncheck.DmSession;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class GiftMonitor {

    private static final String TAG = "GiftMonitor";
    private static final String prefsName = "htc_gift_prefs";
    private static final String lastPollingKey = "lastPollingEllapsedRealTime";

    /**
     * Process-wide singleton, created lazily under the class lock in getInstance.
     */
    private static GiftMonitor instance;
    private final Context appContext;
    private final IntentFilter filter = new IntentFilter();
    private final PendingIntent pollingIntent;
    /**
     * Guards pollServer so overlapping triggers (alarm, reconnect, start) run at most one poll at
     * a time. Extra triggers are dropped, not queued.
     */
    private ReentrantLock pollLock = new ReentrantLock();


    public static synchronized GiftMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new GiftMonitor(context);
        }
        return instance;
    }

    private GiftMonitor(Context context) {
        // Only the application context is kept, so the singleton doesn't hold on to whichever
        // activity or service created it.
        appContext = context.getApplicationContext();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        Intent poll = new Intent();
        poll.setAction("com.htc.pitroad.action_polling_gift_server");
        poll.setClass(appContext, AppInfoService.class);
        // FLAG_CANCEL_CURRENT with request code 1 replaces any earlier PendingIntent for the same
        // intent. scheduleAlarm and cancelAlarm both use this one instance.
        pollingIntent = PendingIntent.getService(appContext, 1, poll, PendingIntent
                .FLAG_CANCEL_CURRENT);
    }

    public void start() {
        appContext.registerReceiver(connectivityReceiver, filter);
        scheduleAlarm();
        // The immediate poll still goes through the elapsed-time check in pollServer, so it hits
        // the server only if enough time has passed or the stamp is 0.
        pollServerAsync(); // initial polling immediately
    }

    public synchronized GiftMonitor stop() {
        // The receiver is set to null after unregistering, so a second stop() doesn't unregister
        // twice. It returns this so callers can chain cancelAlarm().
        if (connectivityReceiver != null) {
            appContext.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        return this;
    }


    public void handleIntent(Intent keyIntent) {
        // Only the alarm's polling action starts a poll; other intents are ignored.
        if (TextUtils.equals(keyIntent.getAction(), "com.htc.pitroad.action_polling_gift_server")) {
            pollServerAsync();
        }
    }

    private void pollServerAsync() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // tryLock returns at once when another poll holds the lock, so this run is
                // skipped.
                if (pollLock.tryLock()) {
                    try {
                        pollServer(appContext);
                    } finally {
                        // Defensive check so unlock is never attempted by a thread that doesn't
                        // own the lock, which would throw IllegalMonitorStateException.
                        if (pollLock.isHeldByCurrentThread()) {
                            pollLock.unlock();
                        }
                    }
                }
            }
        });
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                // A connectivity change triggers a poll only when the network is connected.
                // ACTION_TIME_CHANGED is in the filter but falls to default and does nothing.
                if (GiftUtils.isNetworkConnected(appContext)) {
                    pollServerAsync();
                }
                break;
            default:
                break;
            }
        }
    };


    private void pollServer(Context context) {
        final Gift latest = Gift.loadByTitle(appContext, GiftConfig.giftName);
        Log.d(TAG, "pollingServer , current gift:" + latest);
        // A locally stored 101 gift ends polling for good: the receiver is unregistered and the
        // alarm cancelled before any network use.
        if (latest != null && latest.getStatus() == 101) {
            // has processed expired gift, just stop polling.
            Log.d(TAG, "gift expired , stop polling!!");
            stop().cancelAlarm();
            return;
        }
        if (!GiftUtils.isNetworkConnected(context)) {
            Log.d(TAG, "network not available , pass this run");
            return;
        }
        // The minimum gap between server queries is 170 minutes (10,200,000 ms), or 1 minute
        // (60,000 ms) in dev mode. The alarm fires more often than this and is filtered here.
        final long latency = TimeUnit.MINUTES.toMillis(GiftConfig.devMode ? 1 : 170);
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final long last = prefs.getLong(lastPollingKey, 0);
        final long current = SystemClock.elapsedRealtime();
        final long elapsed = Math.abs(current - last);
        // A stored 0 means never polled or reset, and it always passes. Otherwise, for example,
        // last = 3,600,000 and current = 14,000,000 give elapsed 10,400,000 ≥ 10,200,000, so the
        // server is queried. Math.abs keeps the gap non-negative if current is below last.
        boolean valid = 0 == last || elapsed >= latency;
        Log.d(TAG, String.format("criteria exceed(%b),last(%d) ,current(%d)", valid
                , TimeUnit.MILLISECONDS.toMinutes(last)
                , TimeUnit.MILLISECONDS.toMinutes(current)));
        if (valid) {
            // Nothing below runs unless the response is present, has statusCode 200 and has a
            // body. In that case the timestamp isn't saved and the next trigger retries.
            GiftStatusResponseMsg resp = GiftServerAdapter.getGiftStatus(context);
            Log.d(TAG, "server status:" + resp);
            if (resp != null && 200 == resp.statusCode && resp
                    .giftStatusResponse != null) {
                String actionType = resp.giftStatusResponse.actionCode;
                int actionStatus = resp.giftStatusResponse.actionStatus;
                // The server's action code must equal the configured gift name for the event to
                // count as this gift.
                boolean sameEvent = TextUtils.equals(actionType, GiftConfig.giftName);
                if (latest == null) {
                    // No local gift yet: 100 waits, 102 may create the gift, and anything else, or
                    // another event, records it as expired.
                    if (sameEvent && actionStatus == 100) {
                        Log.d(TAG, "server is preparing , waiting for the next event!");
                    } else if (sameEvent && actionStatus == 102) {
                        // criteria language & region check
                        if (!isRegionAvailable(context)) {
                            Log.d(TAG, "not available region!!");
                            return;
                        }
                        // The date query must succeed with dateResult 0 before a gift is created.
                        // On any other result the poll returns without saving the timestamp.
                        GiftDateResponseMsg date = GiftServerAdapter.getGiftDate(context, GiftConfig
                                .giftName);
                        Log.d(TAG, "schedule:" + date);
                        if (date != null && 200 == date.statusCode && date.dateResult == 0) {
                            // The metadata JSON comes from the DmSession value
                            // "strLuckyDrawLinks". An empty value skips this run, and the next
                            // trigger retries.
                            String link = new DmSession((Application) context.getApplicationContext())
                                    .getValue("strLuckyDrawLinks");
                            if (TextUtils.isEmpty(link)) {
                                Log.d(TAG, "get nothing from dm server , pass this run");
                                return;
                            } else {
                                Metadata metadata;
                                try {
                                    Log.d(TAG, "parse metadata:" + link);
                                    // Any parse or read failure skips this run before anything is
                                    // inserted, so no half-built gift is stored.
                                    metadata = new Gson().fromJson(link, Metadata.class);
                                    metadata.read(date);
                                } catch (Exception e) {
                                    Log.d(TAG, "parse failed! pass this run");
                                    return;
                                }
                                GiftUtils.showShortcutBadge(context);
                                // The share-boost notification is shown only if the promotions
                                // setting is on. It defaults to false when unread.
                                if (CommonUtil.readSettingProvider(context, context
                                        .getString(R.string.pre_promotions_key), Boolean.FALSE)) {
                                    GiftUtils.showShareBoostNotification(context);
                                }
                                // event matched, status coming
                                long id = Gift.insertGift(context, GiftConfig.giftName, null, actionStatus
                                        , metadata);
                                Log.d(TAG, "new gift event inserted, id:" + id);
                                // Tells an open landing page about the new status. Its receiver
                                // loads the gift, or keeps the status for the load already
                                // running.
                                broadcastGiftUpdate(context, actionStatus);
                            }
                        } else {
                            return;
                        }
                    } else {
                        // event not matched or invalid status
                        long id = Gift.insertGift(context, GiftConfig.giftName, null, 101, null);
                        // remove alarm from now on
                        stop().cancelAlarm();
                        // The record inserted just above with status 101 makes every later
                        // pollServer return at the expired check at the top.
                        GiftUtils.removeShortcutBadge(context);
                        Log.d(TAG, "event not matched or invalid status , label as "
                                + "EXPIRE to stop polling:" + id);
                    }
                } else if (sameEvent) {
                    // same gift, sync local status with server
                    if (latest.isVerified()
                            && latest.getStatus() != actionStatus
                            && actionStatus == 104) {
                        // The winners notification and badge appear only for a verified gift whose
                        // status moves to 104. The notification also requires the promotions
                        // setting.
                        Log.d(TAG, "popup PUBLISH ShortcutBadger");
                        if (CommonUtil.readSettingProvider(context, context.getString(R.string
                                .pre_promotions_key), Boolean.FALSE)) {
                            GiftUtils.showWinnersNotification(context, latest.getResultUri());
                        }
                        GiftUtils.showShortcutBadge(context);
                    }
                    // The badge is removed on 101, and on 103 or 104 for an unverified gift.
                    if (actionStatus == 101) {
                        GiftUtils.removeShortcutBadge(context);
                    } else if ((actionStatus == 103
                            || actionStatus == 104) && !latest.isVerified()) {
                        GiftUtils.removeShortcutBadge(context);
                    }
                    // The server's status always overwrites the local one for the same event and
                    // is persisted by flush().
                    latest.setStatus(actionStatus).flush();
                } else {
                    // event not matched, label as expired
                    latest.setStatus(101).flush();
                    stop().cancelAlarm();
                    GiftUtils.removeShortcutBadge(context);
                    Log.d(TAG, "event not matched , label as EXPIRE to stop polling");
                }
                // The timestamp is saved only when a valid response was handled without an early
                // return. Region or date failures therefore retry on the next trigger.
                prefs.edit().putLong(lastPollingKey, current).apply();
            }
        }
    }

    private void scheduleAlarm() {
        Log.d(TAG, "setAlarm");
        // The alarm period is 1 hour, or 30 seconds in dev mode. pollServer's own gap check still
        // decides whether the server is queried.
        long interval = TimeUnit.HOURS.toMillis(1);
        if (GiftConfig.devMode) {
            interval = TimeUnit.SECONDS.toMillis(30);
        }
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pollingIntent);
        // Cancelling first avoids stacking alarms on repeated start() calls. ELAPSED_REALTIME
        // doesn't wake the device, and the first trigger is now.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), interval, pollingIntent);
    }

    /**
     * Cancels the repeating polling alarm.
     *
     * @return this monitor
     */
    private GiftMonitor cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pollingIntent);
        return this;
    }

    /**
     * check if user in available region.
     */
    private boolean isRegionAvailable(Context context) {
        Log.d(TAG, "check available region");
        // Checked in order: the dev override, then SIM region, then location but only when
        // AppLockUtils.isAdAllowed() is true, and last RegionHelper.isAvailableRegion. The first
        // success returns true.
        if (GiftConfig.ignoreRegion) {
            return true;
        }
        if (RegionHelper.isRegionSupportedBySim(context)) {
            return true;
        }
        if (AppLockUtils.isAdAllowed() && RegionHelper.isRegionSupportedByLocation(context)) {
            return true;
        }
        return RegionHelper.isAvailableRegion(context);
    }

    private void broadcastGiftUpdate(Context context, int newStatus) {
        Intent intent = new Intent();
        // The package and permission restrict delivery to receivers in this app that hold the
        // permission. The action and extra key match GiftLandingController's filter and its
        // getIntExtra key.
        intent.setPackage(context.getPackageName());
        intent.setAction("com.htc.pitroad.ACTION_GIFT_UPDATE");
        intent.putExtra("extra_udpated_state", newStatus);
        context.sendBroadcast(intent, "com.htc.permission.APP_DEFAULT");
    }


    /**
     * Resets the last polling time, so the next run polls the server at once.
     */
    public void resetPollingTime() {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        // Writing 0 makes the next pollServer treat the gap check as passed and query the server
        // at once.
        editor.putLong(lastPollingKey, 0);
        editor.apply();
    }
}
