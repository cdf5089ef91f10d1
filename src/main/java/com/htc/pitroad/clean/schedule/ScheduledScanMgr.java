package com.htc.pitroad.clean.schedule;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.htc.pitroad.clean.CleanPreferences;
import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.Calendar;

/**
 * Schedule scan manager
 */
public class ScheduledScanMgr {

    private static final String TAG = "ScheduledScanMgr";

    /**
     * init scheduled scan alarm, only init once.
     */
    public static void initAlarm(Context context) {
        // A preference flag guards this, so later calls do not reschedule an alarm that already
        // exists.
        if (CleanPreferences.isJunkAlarmInit(context)) {
            LogUtil.logInfo(TAG, "alarm already init!");
            return;
        }
        LogUtil.logInfo(TAG, "alarm never init, set first time alarm!");

        setAlarmRepeating(context);
    }

    /**
     * Sets the scheduled scan alarm at 21 o'clock.
     */
    public static void setAlarmRepeating(Context context) {
        LogUtil.logDebug(TAG, "setAlarmRepeating");
        CleanPreferences.setJunkAlarmInit(context, true);

        //cancel exist alarm
        cancelAlarm(context, "com.htc.pitroad.intent.action.SCHEDULED_SCAN");

        //set new alarm
        setAlarm(context, "com.htc.pitroad.intent.action.SCHEDULED_SCAN");
    }

    /**
     * Cancel alarm
     */
    private static void cancelAlarm(Context context, String action) {
        Intent mAlarmIntent = new Intent(action);
        mAlarmIntent.setClass(context, ScheduledScanReceiver.class);

        // cancelAlarm and setAlarm build matching intents (same action, same receiver class,
        // request code 0), so this PendingIntent matches and cancel removes the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            LogUtil.logInfo(TAG, "cancel alarm : " + action);
        }
    }

    /**
     * Set alarm
     */
    @SuppressLint("NewApi")
    private static void setAlarm(Context context, String action) {
        Intent mAlarmIntent = new Intent(action);
        mAlarmIntent.setClass(context, ScheduledScanReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // If current time is over 21:00, set alarm at next day.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 21) {
            calendar.add(Calendar.DATE, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 21); // 24 hour
        // Math.random() * 60 truncates to 0 through 59.
        calendar.set(Calendar.MINUTE, (int) (Math.random() * 60));
        calendar.set(Calendar.SECOND, (int) (Math.random() * 60));

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // If the user has put the device into a special low-power
                // idle mode. The alarm does not go off until the device "wakes up",
                // but setExactAndAllowWhileIdle will wake up device.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }

            LogUtil.logInfo(TAG, "set alarm repeating : " + action + " trigger at : " + CleanUtils.formatDateTime(calendar.getTimeInMillis()));
        }
    }

}
