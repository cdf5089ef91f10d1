/*
 * Puts itself in the foreground with a notification when started with the start_service action,
 * then stops itself right away. Every start returns START_NOT_STICKY so the system does not
 * recreate the service after killing it, and onDestroy removes the foreground notification again.
 * The notification depends on the platform level: from Android O it is posted on a low-importance
 * channel and opens the landing page; below O it is a minimum-priority ongoing compat notification
 * that opens the permission check screen.
 */
package com.htc.pitroad.applock.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.htc.pitroad.R;
import com.htc.pitroad.applock.ui.activities.PermissionCheckActivity;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;

public class PrologueService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLockLog.logWarning("[app lock prologue service] on create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent carries no action, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        AppLockLog.logWarning("[app lock prologue service] action:" + intent.getAction());
        if("start_service".equals(intent.getAction())) {
            Notification notification = createForegroundNotification();
            if(notification == null) {
                AppLockLog.logInfo("[app lock prologue service] invalid notification");
                return START_NOT_STICKY;
            }

            // 50001 is the id of the foreground notification.
            startForeground(50001, notification);
            // Stopping right after entering the foreground makes the service short-lived;
            // onDestroy then takes down the notification.
            stopSelf();
            return START_NOT_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification from the shade.
        stopForeground(true);
        super.onDestroy();
    }

    private Notification createForegroundNotification() {
        Notification notification = null;

        // From Android O, notifications must name a channel, and creating a channel whose id
        // already exists updates it instead of adding a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("appminer_foreground_channel", name, importance);
            mChannel.setDescription(description);
            // Turns off the launcher badge for this channel.
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);

            Intent notificationIntent = new Intent(this, LandingPageActivity.class);
            // FLAG_CANCEL_CURRENT cancels any earlier pending intent for request code 0 before
            // creating a new one.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            notification = new Notification.Builder(this, "appminer_foreground_channel")
                    .setSmallIcon(R.drawable.icon_btn_boost)
                    .setContentTitle(getString(R.string.appminer_notification_service_is_running))
                    .setContentIntent(contentIntent)
                    .build();
        } else {
            String mTitleBar = getResources().getString(R.string.app_name);
            String mContentTextStart = getResources().getString(R.string.applock_foreground_service_notification_message_2);
            Intent notificationIntent = new Intent().setClass(this, PermissionCheckActivity.class);
            // NO_HISTORY keeps the permission screen off the back stack once the user leaves it,
            // and CLEAR_TASK gives it a fresh task.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.putExtra("is_from_notification", true);
            // Request code 100 with FLAG_UPDATE_CURRENT reuses an existing pending intent and
            // updates its extras, so is_from_notification is always present.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Below O, no channel is needed, so the compat builder takes only a context;
            // PRIORITY_MIN and setOngoing keep the notification low in the shade and not
            // swipeable.
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle((CharSequence)mTitleBar)
                    .setContentText(mContentTextStart)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.stat_notify_boost)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .build();
        }
        return notification;
    }

}
