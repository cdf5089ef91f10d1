/*
 * Runs three scheduled checks (junk size, overall storage free ratio and rarely used apps) and
 * turns their results into badges, notifications, AI cards and BI events. checkJunks and
 * checkRareUsedApps apply permission and setting gates, then pass this singleton as the callback
 * to JunkSizeEstimator or RarelyUsedAppChecker, so the results come back through onEstimated and
 * onResult. The low-storage check is posted to the main looper 3 seconds after postCheckLowStorage
 * and measures the volumes itself. State is shared across runs through BadgeHelper keys such as
 * "junk_ignored_count" and "lowStorageReported". Each check releases its wakeful intent in a
 * finally block.
 */
package com.htc.pitroad.clean.schedule;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.Formatter;
import android.util.SparseArray;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.ai.util.AiUtils;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.badger.BadgeType;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.bi.events.catalog.NotificationEvents;
import com.htc.pitroad.clean.CleanPreferences;
import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.clean.StorageManagerUtil;
import com.htc.pitroad.clean.appmanager.ui.AppMgrListActivity;
import com.htc.pitroad.clean.junkfiles.data.FileWrapper;
import com.htc.pitroad.clean.junkfiles.ui.JunkFilesListActivity;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.util.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Executor for schedule task
 */
public class ScheduleTaskExecutor implements JunkSizeEstimator.SizeCallback, RarelyUsedAppChecker.ResultCallback {
    private static final String TAG = "ScheduleTaskExecutor";
    /**
     * Read once when the class loads: the system property value "1" forces the plain notification
     * path instead of the AI card for the low-storage and rarely-used-app reports.
     */
    public static final boolean ALWAYS_SHOW_NOTIFICATION = "1".equals(GiftUtils.getSystemProperty("com.htc.pitroad.schl_notify", "0"));
    /**
     * Read once when the class loads: "1" treats storage as low on every run and reports again
     * even when "lowStorageReported" is already set.
     */
    public static final boolean ALWAYS_LOW_STORAGE = "1".equals(GiftUtils.getSystemProperty("com.htc.pitroad.schl.lowstorage", "0"));

    /**
     * Created lazily by getInstance, which is synchronized so concurrent callers always get the
     * same executor.
     */
    private static ScheduleTaskExecutor instance = null;
    /**
     * Bound to the main looper, so the delayed low-storage check runs on the main thread whatever
     * thread posted it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ScheduleTaskExecutor getInstance() {
        if (instance == null) {
            instance = new ScheduleTaskExecutor();
        }
        return instance;
    }

    private ScheduleTaskExecutor() {
    }

    /**
     * Gates run in order: usage-stats permission on API 26 and up, then both storage permissions
     * on M and up, then the "never remind" setting, then the ignored-count limit. The first gate
     * that fails ends the check with only a log line.
     */
    public void checkJunks(final Context context, final Intent intent) {
        try {
            LogUtil.logInfo(TAG, "start checkJunks!");
            if (Build.VERSION.SDK_INT >= 26 && !AppInfoNotifier.getInstance().hasPermission(context)) {
                LogUtil.logWarning(TAG, "ignore ACTION_CHECK_JUNK_FILES because no usage stat permission!");
                return;
            }

            // check storage permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    LogUtil.logWarning(TAG, "ignore ACTION_CHECK_JUNK_FILES because no storage permission!");
                    return;
                }
            }

            // A threshold of 0 means the user chose never to be reminded; other values must be
            // keys of the table in onEstimated.
            int mPreJunkThreshold = CleanPreferences.getPreJunkThreshold(context);
            if (mPreJunkThreshold == 0) {
                LogUtil.logWarning(TAG, "ignore ACTION_CHECK_JUNK_FILES because never remind setting!");
                return;
            }

            // Same limit that onEstimated checks; 3 is also the length of each remind-size array
            // there, so counts of 0 to 2 are the only usable indexes.
            int ignoredCount = BadgeHelper.getIntValue(context, "junk_ignored_count", 0);
            if (ignoredCount >= 3) {
                LogUtil.logWarning(TAG, "ignore ACTION_CHECK_JUNK_FILES because exceed ignored limit --> " + ignoredCount);
                return;
            }

            // This executor is the SizeCallback, so the estimated size arrives in onEstimated.
            new JunkSizeEstimator().start(context, ScheduleTaskExecutor.this);
        } finally {
            // Runs on every early return as well; it fires as soon as start() returns, not when
            // the size callback arrives.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }


    /**
     *  postDelay 3s check
     * @param context
     * @param intent
     */
    public void postCheckLowStorage(final Context context, final Intent intent) {
        // The wakeful intent is not released here; it is released only by checkLowStorage's
        // finally block, once the 3000 ms delay has passed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLowStorage(context, intent);
            }
        }, 3000);
    }

    private void checkLowStorage(final Context context, final Intent intent) {
        try {
            LogUtil.logInfo(TAG, "start checkLowStorage!");
            // Starts as true so that below M, where runtime permissions are not checked, the
            // accessible-volume path is used.
            boolean bPermissionGranted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    bPermissionGranted = false;
                }
            }

            LogUtil.logInfo(TAG, "bPermissionGranted:" + bPermissionGranted);
            List<String> volumes = new ArrayList<>();
            if (bPermissionGranted) {
              /* Permission granted, get accessible external volumes */
                LogUtil.logInfo(TAG, "Permission granted, use accessable storage to compute!");
                // With storage permission, every cleanable storage path counts toward the totals.
                List<FileWrapper> extVolumes = StorageManagerUtil.getCleanableStorages(context);
                for (FileWrapper fw : extVolumes) {
                    LogUtil.logInfo(TAG, "path:" + fw.getPath() + ",access type:" + fw.getMode());
                    volumes.add(fw.getPath());
                }
            } else {
            /* Permission not granted, get non-removable external volumes */
                LogUtil.logInfo(TAG, "Permission not granted, use non-removable storage to compute!");
                // Without permission, only mounted external volumes are used. On N and up with ads
                // allowed, cleanable storages are added too, and the contains check keeps a path
                // from being counted twice, which would double its bytes.
                volumes.addAll(StorageManagerUtil.getMountedExternalVolumes(context));

                if (AppLockUtils.isAdAllowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    List<FileWrapper> extVolumes = StorageManagerUtil.getCleanableStorages(context);
                    for (FileWrapper fw : extVolumes) {
                        String path = fw.getPath();
                        LogUtil.logInfo(TAG, "path:" + path + ",access type:" + fw.getMode());
                        if (!volumes.contains(path)) {
                            volumes.add(path);
                        }
                    }
                }
            }
            // With an empty volume list nothing is measured and the reported flag is left
            // unchanged.
            if (volumes != null && volumes.size() > 0) {
                long free = 0;
                long total = 0;
                for (String strMount : volumes) {
                    StatFs statDevice = new StatFs(strMount);
                    LogUtil.logInfo(TAG, "volume:" + strMount + ",free:" + Formatter.formatFileSize(context, statDevice.getAvailableBytes()) + ",total:" + Formatter.formatFileSize(context, statDevice.getTotalBytes()));
                    // Sums across volumes so the ratio is overall. For example, 2 GB free of 32 GB
                    // plus 1 GB free of 8 GB gives 3 / 40 = 0.075, which is low.
                    free += statDevice.getAvailableBytes();
                    total += statDevice.getTotalBytes();
                }

                // The flag is set to 1 after a notification here or after a successful AI card in
                // ScheduledUtils, and reset to 0 once the ratio rises above 10%. This gives one
                // report per low-storage episode.
                boolean hasReported = 1 == BadgeHelper.getIntValue(context, "lowStorageReported", 0);
                double freeLevel = (double) free / total;
                LogUtil.logInfo(TAG, "hasReported:" + hasReported + ",freeLevel:" + freeLevel + ",ALWAYS_LOW_STORAGE:" + ALWAYS_LOW_STORAGE);
                // A free ratio of 10% or less counts as low; exactly 0.1 still qualifies.
                if (freeLevel <= 0.1 || ALWAYS_LOW_STORAGE) {
                    LogUtil.logInfo(TAG, "ALWAYS_SHOW_NOTIFICATION:" + ALWAYS_SHOW_NOTIFICATION);
                    if (!hasReported || ALWAYS_LOW_STORAGE) {
                        // On the AI card path the flag is set only by the send callback when the
                        // send succeeds, so a failed send is tried again on the next run.
                        if (AiUtils.isAiClientActive(context) && !ALWAYS_SHOW_NOTIFICATION) {
                            LogUtil.logInfo(TAG, "sent LowStorage AI card");
                            ScheduledUtils.handleLowStorageCard(context, freeLevel);
                        } else {
                            LogUtil.logInfo(TAG, "sent LowStorage notification");
                            CommonUtil.sendNotifyBI(context, EventCatalog.JunkEvents.LOW_STORAGE, NotificationEvents.NotifyEvents.NOTIFY_SEND, NotificationEvents.NotifyEvents.NOTIFICATION);
                            Intent notifyIntent = new Intent(context, JunkFilesListActivity.class);
                            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            notifyIntent.putExtra("From_Notification", true);
                            notifyIntent.putExtra("Reason",
                                    "com.htc.pitroad.intent.action.CHECK_INSUFFICIENT_STORAGE");
                            Intent notiDismiss = new Intent();
                            notiDismiss.setAction("com.htc.pitroad.action_delete_schedule_notification");
                            notiDismiss.setClass(context, ScheduledScanReceiver.class);
                            notiDismiss.putExtra("Reason",
                                    "com.htc.pitroad.intent.action.CHECK_INSUFFICIENT_STORAGE");
                            // Notification id 1002 is used for low storage. The dismiss intent
                            // goes to ScheduledScanReceiver and carries the same Reason as the tap
                            // intent.
                            NotificationUtil.showNotification(context, 1002, notifyIntent,
                                    notiDismiss, 1002, context.getString(R.string.scheduled_notification_title_insufficient_storage),
                                    context.getString(R.string.scheduled_notification_message_insufficient_storage), R.drawable.stat_notify_boost);
                            BadgeHelper.setIntValue(context, "lowStorageReported", 1);
                        }
                    }
                } else {
                    // Clearing the flag re-arms the report for the next time storage drops to 10%
                    // or below.
                    BadgeHelper.setIntValue(context, "lowStorageReported", 0);
                }
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * A reminder period of 0 days means never remind. Otherwise this executor is passed as the
     * ResultCallback, so the app list arrives in onResult. The wakeful intent is released in
     * finally on both paths.
     */
    public void checkRareUsedApps(Context context, Intent intent) {
        try {
            LogUtil.logInfo(TAG, "start checkRareUsedApp!");
            long mPreUseDays = CleanPreferences.getPreUseDays(context);
            if (mPreUseDays == 0) {
                LogUtil.logWarning(TAG, "ignore ACTION_CHECK_RARELY_USED_APPS because never remind setting!");
                return;
            }

            new RarelyUsedAppChecker().checkRarelyUsedApps(context, ScheduleTaskExecutor.this);
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * mSize is in bytes and is compared against a megabyte threshold that grows with how often the
     * user ignored the reminder. For example, with setting 500 and ignoredCount 1 the limit is 625
     * MB (655,360,000 bytes), so 700 MB of junk triggers a reminder.
     */
    @Override
    public void onEstimated(Context context, long mSize) {
        int remindsizeLevel = CleanPreferences.getPreJunkThreshold(context);
        int ignoredCount = BadgeHelper.getIntValue(context, "junk_ignored_count", 0);
        LogUtil.logInfo(TAG, "onJunkScanFinish,size = " + mSize + " Remind size = " + remindsizeLevel + " ignoredCount:" + ignoredCount);
        // Also keeps the index at remindSizes[ignoredCount] inside the three-element arrays.
        if (ignoredCount >= 3) {
            LogUtil.logDebug(TAG, "ignore ACTION_CHECK_JUNK_FILES because exceed ignored limit --> " + ignoredCount);
            return;
        }

        // remind size in MB per setting, indexed by ignored count
        SparseArray<int[]> array = new SparseArray<>();
        // Keys are the accepted threshold settings. Index 0 equals the setting itself, and later
        // entries raise the bar after each ignored reminder.
        array.put(100, new int[]{100, 125, 500});
        array.put(500, new int[]{500, 625, 1000});
        array.put(1000, new int[]{1000, 1250, 2000});
        array.put(2000, new int[]{2000, 2250, 3000});

        int[] remindSizes = array.get(remindsizeLevel);
        // A setting not in the table, for example 250, yields null and ends the handling without
        // touching the badge.
        if (remindSizes == null) {
            LogUtil.logWarning(TAG, "ignore junk estimate because remind setting is not in table --> " + remindsizeLevel);
            return;
        }
        int remindSizeMB = remindSizes[ignoredCount];
        LogUtil.logDebug(TAG, "converted remindSizeMB:" + remindSizeMB);

        // The 1024L makes the product a long. 3000 * 1024 * 1024 = 3,145,728,000 would overflow an
        // int.
        if (mSize > remindSizeMB * 1024L * 1024) {
            // The junk badge is 1 whenever the limit is exceeded and is cleared to 0 otherwise, so
            // it follows the latest estimate.
            BadgeHelper.setBadgeCount(context, BadgeType.JUNK, 1);
            CommonUtil.sendNotifyBI(context, EventCatalog.JunkEvents.JUNK, NotificationEvents.NotifyEvents.NOTIFY_SEND, NotificationEvents.NotifyEvents.UNREAD_COUNT);
            if (ignoredCount >= 3 && !ALWAYS_SHOW_NOTIFICATION) {
                return;
            }

            LogUtil.logInfo(TAG, "Junk size over Remind size, add notification!");
            Intent notifyIntent = new Intent(context, JunkFilesListActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            notifyIntent.putExtra("From_Notification", true);
            notifyIntent.putExtra("Reason", "com.htc.pitroad.intent.action.CHECK_JUNK_FILES");
            Intent iDismiss = new Intent();
            iDismiss.setAction("com.htc.pitroad.action_delete_schedule_notification");
            iDismiss.setClass(context, ScheduledScanReceiver.class);
            iDismiss.putExtra("Reason", "com.htc.pitroad.intent.action.CHECK_JUNK_FILES");
            // Notification id 1001 is used for junk files. The message shows the estimated size
            // formatted by CleanUtils.
            NotificationUtil.showNotification(context, 1001, notifyIntent, iDismiss, 1001,
                    context.getString(R.string.scheduled_notification_title_junk_files),
                    context.getString(R.string.scheduled_notification_message_junk_files, CleanUtils.formatFileSize(context, mSize)), R.drawable.stat_notify_boost);
            CommonUtil.sendNotifyBI(context, EventCatalog.JunkEvents.JUNK, NotificationEvents.NotifyEvents.NOTIFY_SEND, NotificationEvents.NotifyEvents.NOTIFICATION);
        } else {
            BadgeHelper.setBadgeCount(context, BadgeType.JUNK, 0);
        }
    }

    /**
     * badgeCount is only ever 0 or 1. A single rarely used app gets just the badge and an
     * unread-count event. Two or more apps get an AI card or a notification, at most once per 7
     * days.
     */
    @Override
    public void onResult(Context context, ArrayList<String> list) {
        int badgeCount = list != null && list.size() != 0 ? 1 : 0;
        LogUtil.logInfo(TAG, "badgeCount=" + badgeCount + " size=" + (list == null ? 0 : list.size()));
        // The single-app case never reaches the notification block below, because that block needs
        // at least 2 entries.
        if (badgeCount != 0 && list.size() == 1) {
            BadgeHelper.setBadgeCount(context, BadgeType.APPMGR, badgeCount);
            CommonUtil.sendNotifyBI(context, EventCatalog.AppsEvents.RARELY_USED_APPS, NotificationEvents.NotifyEvents.NOTIFY_SEND, NotificationEvents.NotifyEvents.UNREAD_COUNT);
        }
        if (list != null && list.size() >= 2) {
            // Throttled through the timestamp that ScheduledUtils stores.
            if (!ScheduledUtils.isRareAppTriggeredInWeek(context)) {

                long mPreUseDays = CleanPreferences.getPreUseDays(context);
                LogUtil.logInfo(TAG, "ALWAYS_SHOW_NOTIFICATION:" + ALWAYS_SHOW_NOTIFICATION + " remindDays=" + mPreUseDays);
                if (AiUtils.isAiClientActive(context) && !ALWAYS_SHOW_NOTIFICATION) {
                    LogUtil.logInfo(TAG, "sent rareUsedApps AI card");
                    ScheduledUtils.handleRareUseAppCard(context, mPreUseDays);
                } else {
                    LogUtil.logInfo(TAG, "sent rareUsedApps notification");
                    // On the notification path the badge is set here. On the AI card path it is
                    // set only by the card's success callback.
                    BadgeHelper.setBadgeCount(context, BadgeType.APPMGR, badgeCount);
                    CommonUtil.sendNotifyBI(context, EventCatalog.AppsEvents.RARELY_USED_APPS, NotificationEvents.NotifyEvents.NOTIFY_SEND, NotificationEvents.NotifyEvents.UNREAD_COUNT);
                    Intent appMgrListIntent = new Intent(context, AppMgrListActivity.class);
                    appMgrListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    appMgrListIntent.putExtra("From_Notification", true);
                    appMgrListIntent.putExtra("Reason", "com.htc.pitroad.intent.action.CHECK_RARELY_USED_APPS");
                    appMgrListIntent.putExtra("SortIndex", 1);
                    Intent iDismiss = new Intent();
                    iDismiss.setAction("com.htc.pitroad.action_delete_schedule_notification");
                    iDismiss.setClass(context, ScheduledScanReceiver.class);
                    iDismiss.putExtra("Reason", "com.htc.pitroad.intent.action.CHECK_RARELY_USED_APPS");
                    String messageString = "";
                    // The message is chosen by the reminder period. Any period other than 15, 30,
                    // 60, 90 or 180 leaves the message empty.
                    if (mPreUseDays == 15) {
                        messageString = context.getString(R.string.scheduled_notification_message_rarely_used_apps_many_half_month, list.size());
                    } else if (mPreUseDays == 30) {
                        messageString = context.getString(R.string.scheduled_notification_message_rarely_used_apps_many_one_month, list.size());
                    } else if (mPreUseDays == 60) {
                        messageString = context.getString(R.string.scheduled_notification_message_rarely_used_apps_many_two_month, list.size());
                    } else if (mPreUseDays == 90) {
                        messageString = context.getString(R.string.scheduled_notification_message_rarely_used_apps_many_three_month, list.size());
                    } else if (mPreUseDays == 180) {
                        messageString = context.getString(R.string.scheduled_notification_message_rarely_used_apps_many_six_month, list.size());
                    }
                    LogUtil.logInfo(TAG, "There is rarely used app, add notification!");

                    // Notification id 1003 is used for rarely used apps. The tap intent carries
                    // SortIndex 1 to AppMgrListActivity.
                    NotificationUtil.showNotification(context, 1003, appMgrListIntent, iDismiss, 1003,
                            context.getString(R.string.scheduled_notification_title_rarely_used_apps),
                            messageString, R.drawable.stat_notify_boost);
                    CommonUtil.sendNotifyBI(context, EventCatalog.AppsEvents.RARELY_USED_APPS, NotificationEvents.NotifyEvents.NOTIFY_SEND, NotificationEvents.NotifyEvents.NOTIFICATION);
                }
                // Recorded on both the card and the notification path, and regardless of whether
                // the AI send later succeeds, so a failed card still silences the next 7 days.
                ScheduledUtils.setLastRareAppTriggeredTime(context);
            } else {
                LogUtil.logDebug(TAG, "The current rarely used apps triggered time is in one week duration compared last triggered time.");
            }
        }
    }

}
