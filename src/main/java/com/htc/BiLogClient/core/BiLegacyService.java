/*
 * Runs flush work on platforms older than Nougat on a background worker thread, and keeps a single
 * self-renewing alarm that fires the auto-flush action again. Callers use scheduleAutoFlush, which
 * starts the service with the schedule action; onHandleIntent then either computes the next alarm
 * or flushes through LogFlusher and rearms. The alarm is kept only while charging, or while a
 * forced full flush is being retried and the battery check passes, and only while the log database
 * holds something to send. Two preference values persist across runs: the last auto-flush time,
 * which sets the alarm delay, and a retry counter that upgrades auto flushes to full flushes.
 */
package com.htc.BiLogClient.core;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.htc.BiLogClient.logging.DeviceUtils;
import com.htc.BiLogClient.logging.LogSettings;
import com.htc.BiLogClient.logging.Logger;
import com.htc.BiLogClient.logging.SharedPrefs;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Wraps {@link LogFlusher} and enables periodic flushing through {@link AlarmManager}.
 */
public final class BiLegacyService extends IntentService {

    private static final String TAG = "[" + BiLegacyService.class.getSimpleName() + "]";

    private static final String ACTION_SCHEDULE_AUTO_FLUSH = "com.htc.BiLogClient.ACTION_SCHEDULE_AUTO_FLUSH";
    private static final String ACTION_AUTO_FLUSH = "com.htc.BiLogClient.ACTION_AUTO_FLUSH";
    private static final String ACTION_FLUSH_ALL = "com.htc.BiLogClient.ACTION_FLUSH_ALL";

    private static final long DEFAULT_LATENCY_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Upper bound (exclusive) of the random delay added on top of each computed latency.
     */
    private static final long MAX_JITTER_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Target spacing between auto flushes; scheduleNextFlush fills up whatever is left of this
     * window since the last flush.
     */
    private static final long MAX_LATENCY_MS = TimeUnit.MINUTES.toMillis(30);

    /**
     * Set before the service is started and cleared once onHandleIntent has handled an action, so
     * repeated scheduleAutoFlush calls in between do not start the service again. Being static, it
     * lasts only as long as the process.
     */
    private static boolean scheduled = false;

    /**
     * Returns at once if a request is already on its way or an alarm is still pending; otherwise
     * hands the scheduling work to the service's worker thread.
     */
    static void scheduleAutoFlush(Context context) {
        if (isScheduled(context)) {
            Logger.trace(TAG, "Abort scheduling due to scheduled");
            return;
        }

        scheduled = true;

        Intent i = new Intent(context, BiLegacyService.class);
        i.setAction(ACTION_SCHEDULE_AUTO_FLUSH);
        context.startService(i);
    }

    /**
     * With FLAG_NO_CREATE, getService returns null instead of creating a PendingIntent, so a
     * non-null result means a matching PendingIntent from an earlier scheduleNextFlush still
     * exists.
     */
    private static boolean isScheduled(Context context) {
        return (scheduled || PendingIntent
                .getService(context, 0, buildAutoFlushIntent(context),
                        PendingIntent.FLAG_NO_CREATE) != null);
    }

    /**
     * Same component and action on every call, so the lookups here and in scheduleNextFlush match
     * the PendingIntent that was armed.
     */
    private static Intent buildAutoFlushIntent(Context context) {
        Intent i = new Intent(context, BiLegacyService.class);
        i.setAction(ACTION_AUTO_FLUSH);
        return i;
    }

    public BiLegacyService() {
        super("BiLegacyService");
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate()");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand(): action = " + intent.getAction());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void setIntentRedelivery(boolean enabled) {
        Logger.debug(TAG, "setIntentRedelivery(" + enabled + ")");
        super.setIntentRedelivery(enabled);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Newer platforms flush through BiJobService instead (see BiProvider.flushIfNeeded), so
        // requests reaching this service there are dropped.
        if (DeviceUtils.isNougatOrLater()) {
            Logger.error(TAG, "Legacy service shouldn't be used on API " + Build.VERSION.SDK_INT);
            return;
        }

        String action = (intent != null ? intent.getAction() : null);
        if (action == null) {
            Logger.debug(TAG, "onHandleIntent(null)");
            return;
        }

        // Without agreement nothing is flushed or scheduled; the flag is cleared so a later
        // request can start the service again.
        if (!BiProvider.hasUserAgreement(this)) {
            Logger.debug(TAG, "Abort due to no user agreement");
            scheduled = false;
            return;
        }

        switch (action) {
            case ACTION_SCHEDULE_AUTO_FLUSH:
                scheduleNextFlush();
                scheduled = false;
                break;

            case ACTION_AUTO_FLUSH: {
                Logger.info(TAG, "onHandleIntent " + ACTION_AUTO_FLUSH);

                // A non-zero count means a forced full flush is still being retried, so the
                // periodic flush is upgraded to FlushType.ALL.
                int retryCount = getForceFlushRetryCount();
                LogFlusher.FlushType type =
                        (retryCount == 0 ? LogFlusher.FlushType.AUTO : LogFlusher.FlushType.ALL);
                Logger.trace(TAG, "Retry = " + retryCount + ", type = " + type.name());

                LogFlusher.FlushResult res =
                        new LogFlusher(this, type).flush(new Random().nextBoolean());

                // Success resets the counter. A failed full flush increments it up to 11, and a
                // failure at 11 resets it to 0, ending forced mode. A failed AUTO flush leaves the
                // counter at 0.
                if (res == LogFlusher.FlushResult.FINISHED) {
                    setForceFlushRetryCount(0);

                } else if (type == LogFlusher.FlushType.ALL) {
                    if (retryCount > 10) {
                        setForceFlushRetryCount(0);
                    } else {
                        setForceFlushRetryCount(retryCount + 1);
                    }
                }

                // Saved after every auto flush, finished or not, so the next delay is measured
                // from this attempt.
                savePrevFlushTime();
                scheduleNextFlush();
                scheduled = false;
                break;
            }

            case ACTION_FLUSH_ALL: {
                Logger.info(TAG, "onHandleIntent " + ACTION_FLUSH_ALL);

                // Set before flushing so that, if the flush does not finish, scheduleNextFlush may
                // keep the alarm on a positive count when the battery check passes, and the next
                // auto flush uses FlushType.ALL.
                setForceFlushRetryCount(1);

                LogFlusher.FlushResult res =
                        new LogFlusher(this, LogFlusher.FlushType.ALL)
                                .flush(new Random().nextBoolean());
                Logger.trace(TAG, "Result = " + res.name());
                if (res == LogFlusher.FlushResult.FINISHED) {
                    setForceFlushRetryCount(0);
                }

                scheduleNextFlush();
                scheduled = false;
                break;
            }

            default:
                Logger.warn(TAG, "onHandleIntent: unknown action " + action);
                break;
        }
    }

    /**
     * Arms a one-shot ELAPSED_REALTIME alarm for ACTION_AUTO_FLUSH, which does not wake a sleeping
     * device. It does nothing if an alarm is already pending, and cancels any pending alarm if the
     * charging condition fails. It also returns without arming when nothing is stored to send.
     */
    private void scheduleNextFlush() {
        if (DeviceUtils.isNougatOrLater()) {
            Logger.error(TAG, "Legacy service shouldn't be used on API " + Build.VERSION.SDK_INT);
            return;
        }

        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmMgr == null) {
            Logger.error(TAG, "Unable to retrieve AlarmManager!");
            return;
        }

        Intent intent = buildAutoFlushIntent(this);
        PendingIntent saved =
                PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_NO_CREATE);

        // Reschedule if charging
        if (DeviceUtils.isBatteryCharging(this)) {
            if (saved != null) {
                // Ignore reschedule if already pending
                Logger.debug(TAG, "Ignore reschedule due to scheduled");
                return;
            }
        }
        // Otherwise keep the alarm only while a forced flush is being retried
        else if (getForceFlushRetryCount() > 0 && DeviceUtils.isChargingOrHigh(this)) {
            if (saved != null) {
                // Ignore reschedule if already pending
                Logger.debug(TAG, "Ignore reschedule due to force scheduled");
                return;
            }
        } else {
            // Neither condition holds, so periodic flushing stops until a later scheduleAutoFlush
            // call finds a condition met again.
            Logger.debug(TAG, "Cancel schedule due to not charging");
            if (saved != null) {
                alarmMgr.cancel(saved);
            }
            return;
        }

        // A database that cannot be opened is treated like an empty one: no alarm is set.
        try {
            LogDatabase database = LogDatabase.getInstance(this);
            // Nothing to send
            if (!database.hasLogs() && !database.hasTwitterEvents()) {
                return;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Unable to open database");
            return;
        }

        // FLAG_UPDATE_CURRENT keeps the single PendingIntent identity that isScheduled looks up,
        // and FLAG_ONE_SHOT allows it to be sent only once.
        PendingIntent pending =
                PendingIntent.getService(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        long prevTime = getPrevFlushTime();
        long now = System.currentTimeMillis();
        // With no saved time, prevTime is placed exactly 30 minutes back, so the else branch below
        // gives latency 0 and the first alarm fires after the jitter alone.
        if (prevTime <= 0) {
            prevTime = now - MAX_LATENCY_MS;
        }
        long latency;
        // A clock that moved backwards, or a gap over 30 minutes, falls back to 10 minutes.
        // Otherwise the alarm waits out the rest of the window, e.g. a last flush 12 minutes ago
        // gives 18 minutes.
        if (prevTime > now || (now - prevTime) > MAX_LATENCY_MS) {
            latency = DEFAULT_LATENCY_MS;
        } else {
            latency = MAX_LATENCY_MS - (now - prevTime);
        }
        // The remainder lies strictly between minus and plus 10 minutes, so its absolute value
        // gives a jitter from 0 up to just under 10 minutes.
        long jitter = Math.abs(new Random().nextLong() % MAX_JITTER_MS);

        alarmMgr.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + latency + jitter, pending);
        Logger.debug(TAG, "Latency = " + (latency / 1000) + "+" + (jitter / 1000) +
                ". Schedule at " +
                LogSettings.dateFormat.format(new Date(System.currentTimeMillis() + latency +
                        jitter)));
    }

    /**
     * Wall-clock milliseconds of the last auto flush, or 0 if none was saved.
     */
    private long getPrevFlushTime() {
        SharedPreferences prefs = SharedPrefs.getPrefs(this);
        return prefs.getLong("prev_auto_flush_time", 0);
    }

    private void savePrevFlushTime() {
        SharedPreferences prefs = SharedPrefs.getPrefs(this);
        prefs.edit()
                .putLong("prev_auto_flush_time", System.currentTimeMillis())
                .apply();
    }

    /**
     * Number of forced full-flush attempts so far; 0 means normal auto flushing.
     */
    private int getForceFlushRetryCount() {
        SharedPreferences prefs = SharedPrefs.getPrefs(this);
        return prefs.getInt("force_flush_retry_count", 0);
    }

    private void setForceFlushRetryCount(int count) {
        Logger.trace(TAG, "setForceFlushRetryCount = " + count);
        SharedPreferences prefs = SharedPrefs.getPrefs(this);
        prefs.edit().putInt("force_flush_retry_count", count).apply();
    }
}
