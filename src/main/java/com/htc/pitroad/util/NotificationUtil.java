/*
 * Posts big-text notifications with a one-shot content intent, and optionally a broadcast sent
 * when the notification is dismissed. On Android O and later, checkAndCreateChannel must create
 * the low-importance channel before posting, and addChannelToBuilder must tag the builder with its
 * id. Before O both steps return without doing anything. cancelNotification removes only the
 * notification with the fixed NOTIFY_ID.
 */
package com.htc.pitroad.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationUtil {

    /**
     * The one channel id used when creating, looking up and assigning the channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "boost_plus_channel_id";
    /**
     * Only cancelNotification uses this id, so a notification is cancelled by it only if it was
     * posted with id 1010.
     */
    private static final int NOTIFY_ID = 1010;

    /**
     * Assigned only in cancelNotification; the show methods fetch their own manager.
     */
    private static NotificationManager notificationManager;

    /**
     * reqCode is both the PendingIntent request code and the notification id, so posting again
     * with the same code replaces the earlier notification.
     */
    public static void showNotification(Context context, Intent intent, int reqCode, String title, String content, int smallIconResId) {

        checkAndCreateChannel(context);

        // FLAG_ONE_SHOT lets the content intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(smallIconResId)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());

        // On O and later the channel id must be set before building, or the system will not show
        // the notification.
        addChannelToBuilder(builder);

        // Big text style shows the full content when expanded, while the collapsed view uses the
        // content text.
        Notification notification = new Notification.BigTextStyle(builder).bigText(content).build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(reqCode, notification);
    }

    public static void cancelNotification(Context context) {
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_ID);
    }

    public static void showNotification(Context context, Intent intent, Intent msgIntent, int reqCode, String title, String content, int smallIconResId) {

        checkAndCreateChannel(context);

        // reqCode keys the PendingIntents and also serves as the notification id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(content)
                .setDeleteIntent(PendingIntent.getBroadcast(context, reqCode, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(smallIconResId)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());

        addChannelToBuilder(builder);

        Notification notification = new Notification.BigTextStyle(builder).bigText(content).build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(reqCode, notification);
    }

    /**
     * Unlike the other overloads, reqCode keys only the PendingIntents and requestCode is the
     * notification id, so the two can differ.
     */
    public static void showNotification(Context context, int reqCode, Intent intent, Intent msgIntent, int requestCode,
                                        String title, String content, int smallIconResId) {

        checkAndCreateChannel(context);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_ONE_SHOT);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(content)
                .setDeleteIntent(PendingIntent.getBroadcast(context, reqCode, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(smallIconResId)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());

        addChannelToBuilder(builder);
        Notification notification = new Notification.BigTextStyle(builder).bigText(content).build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(requestCode, notification);
    }

    public static void checkAndCreateChannel(Context context) {
        LogUtil.logDebug("NotificationUtil", "checkAndCreateChannel+ sdk version=" + Build.VERSION.SDK_INT);
        // Channels exist only from O, so older releases skip the lookup and creation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (!isChannelCreated(context)) {
            createChannel(context);
        }
    }

    public static void addChannelToBuilder(Notification.Builder builder) {
        LogUtil.logDebug("NotificationUtil", "addChannelToBuilder+ sdk version=" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context) {
        LogUtil.logDebug("NotificationUtil", "createChannel+");
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                "Boost+", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, channel.getAudioAttributes());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isChannelCreated(Context context) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
        LogUtil.logDebug("NotificationUtil", "channel=[" + ch + "]");
        return (ch!=null) ? true:false;
    }
}
