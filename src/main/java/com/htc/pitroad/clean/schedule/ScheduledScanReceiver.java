/*
 * Handles three broadcasts. The scheduled scan action starts four checks on AppInfoService, each
 * under a wake lock, at most once per calendar day, then re-arms the repeating alarm. A system
 * time change re-arms the alarm unless test mode is on. A notification-delete action sends a
 * cleared event to analytics, and for the junk notification also moves its ignore counter from 2
 * to 3. The daily limit rests on the stored last trigger time, compared by calendar day.
 */
package com.htc.pitroad.clean.schedule;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.bi.events.catalog.NotificationEvents;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.boost.process.AISBPreferences;
import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;

/**
 * This receiver is triggered periodically to start the scheduled checks
 * (junk files, storage, rarely used apps and battery suggestions).
 * It also resets the repeating alarm of
 * {@link ScheduledScanReceiver#triggerScheduledScan(android.content.Context)} when the system time changes.
 */
public class ScheduledScanReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "ScheduledScanReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches none of the constant comparisons and is ignored.
        String action = intent.getAction();
        LogUtil.logInfo(TAG, "action = " + action);
        if ("com.htc.pitroad.intent.action.SCHEDULED_SCAN".equals(action)) {

            // background job: pre-scan junks and give warnings
            triggerScheduledScan(context);
            // reset the repeating alarm
            ScheduledScanMgr.setAlarmRepeating(context);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            if (SystemPropertiesUtil.isTestMode()) {
                // ignore reset-alarm in test mode
                LogUtil.logWarning(TAG, "ignore reset alarm in Test mode!");
            } else {
                LogUtil.logInfo(TAG, "reset alarm because system time changed!");
                ScheduledScanMgr.setAlarmRepeating(context);
            }
        } else if ("com.htc.pitroad.action_delete_schedule_notification".equals(action)) {
            // A missing Reason extra makes the switch on a null String throw NullPointerException.
            // An unknown reason matches no case and does nothing.
            String intentValue = intent.getStringExtra("Reason");
            LogUtil.logInfo(TAG, "reason:" + intentValue);
            switch (intentValue) {
                case "com.htc.pitroad.intent.action.CHECK_JUNK_FILES":
                    int ignored_count = BadgeHelper.getIntValue(context,
                            "junk_ignored_count",
                            0);
                    LogUtil.logDebug(TAG, "cancel ACTION_CHECK_JUNKS notification,ignored_count:" + ignored_count);
                    // Only the step from 2 to 3 happens here. Any other count is left unchanged.
                    if (ignored_count == 2) {
                        BadgeHelper.setIntValue(context, "junk_ignored_count", 3);
                    }
                    CommonUtil.sendNotifyBI(context, EventCatalog.JunkEvents.JUNK, NotificationEvents.NotifyEvents.NOTIFY_CLEARED,
                            NotificationEvents.NotifyEvents.NOTIFICATION);
                    break;
                case "com.htc.pitroad.intent.action.CHECK_INSUFFICIENT_STORAGE":
                    LogUtil.logDebug(TAG, "cancel ACTION_CHECK_LOW_STORAGE notification");
                    CommonUtil.sendNotifyBI(context, EventCatalog.JunkEvents.LOW_STORAGE, NotificationEvents.NotifyEvents.NOTIFY_CLEARED,
                            NotificationEvents.NotifyEvents.NOTIFICATION);
                    break;
                case "com.htc.pitroad.intent.action.CHECK_RARELY_USED_APPS":
                    LogUtil.logDebug(TAG, "cancel ACTION_CHECK_RARELY_USED_APP notification");
                    CommonUtil.sendNotifyBI(context, EventCatalog.AppsEvents.RARELY_USED_APPS, NotificationEvents.NotifyEvents.NOTIFY_CLEARED,
                            NotificationEvents.NotifyEvents.NOTIFICATION);

                    break;

            }
        }

    } // onReceive


    /**
     * Starts all checks at most once per calendar day. ScheduleTaskExecutor.ALWAYS_LOW_STORAGE
     * bypasses the daily limit.
     */
    private void triggerScheduledScan(Context context) {
        LogUtil.logDebug(TAG, "scheduledScan+");
        long curDate = System.currentTimeMillis();
        // When ALWAYS_LOW_STORAGE is true, the once-a-day check is bypassed and the checks start
        // on every trigger.
        if (isTriggeredToday(context, curDate) && !ScheduleTaskExecutor.ALWAYS_LOW_STORAGE) {
            // ignore trigger if it was already triggered today
            LogUtil.logDebug(TAG, "scheduledScan triggered once per day and stop trigger.");
            return;
        }
        // scan junks on background thread quietly

        String[] actions = new String[] {
                "com.htc.pitroad.intent.action.CHECK_JUNK_FILES",
                "com.htc.pitroad.intent.action.CHECK_INSUFFICIENT_STORAGE",
                "com.htc.pitroad.intent.action.CHECK_RARELY_USED_APPS",
                "com.htc.pitroad.intent.action.CHECK_BATTERY_OPTIMIZER_SUGGESTION"

        };
        // Each action is sent to AppInfoService as its own explicit intent. startWakefulService
        // holds a separate wake lock for each until the service completes that intent.
        for (int i = 0; i < actions.length; i++) {
            // hold a wake lock while the service handles the check
            Intent intent = new Intent(actions[i]);
            intent.setClass(context, AppInfoService.class);
            startWakefulService(context, intent);
        }

        // Recorded after the services start, so it marks when the checks were triggered, not when
        // they finished. It is written only on runs that pass the daily limit.
        AISBPreferences.setTriggeredTimePst(context, System.currentTimeMillis());
        LogUtil.logDebug(TAG, "scheduledScan- scan finished");
    }


    /**
     * Help to decide if triggered today
     */
    private boolean isTriggeredToday(Context context, long curDate) {
        LogUtil.logDebug(TAG, "isSameWithLastTriggeredDate+");
        // Defaults to 0 when no trigger has been stored yet. That is then compared by calendar day
        // with the current time.
        long lastTriggeredDate = AISBPreferences.getTriggeredTimePst(context, 0L);
        LogUtil.logDebug(TAG, "cur=[" + curDate + "] " + DateUtils.formatDateTime(curDate)
                + " last trigger date=[" + lastTriggeredDate + "] " + DateUtils.formatDateTime(lastTriggeredDate));
        return DateUtils.isSameDayMillis(curDate, lastTriggeredDate);
    }
}
