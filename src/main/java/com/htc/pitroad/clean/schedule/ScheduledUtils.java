/*
 * Sends the low-storage and rarely-used-app cards through AiManager and keeps the 7-day throttle
 * timestamp for rarely-used-app reports. Each send callback updates badges or flags and sends BI
 * events only when the send succeeds; on failure it logs the network state and any exception
 * message. isRareAppTriggeredInWeek and setLastRareAppTriggeredTime read and write the same
 * AISBPreferences value, so onResult checks first and stores afterwards.
 */
package com.htc.pitroad.clean.schedule;

import android.content.Context;

import com.htc.pitroad.ai.AiManager;
import com.htc.pitroad.ai.senders.BaseSender;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.badger.BadgeType;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.bi.events.catalog.NotificationEvents;
import com.htc.pitroad.boost.process.AISBPreferences;
import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;

import java.util.concurrent.TimeUnit;

/**
 * Schedule scan utils.
 */
public class ScheduledUtils {
    private static final String TAG = "ScheduledUtils";
    /**
     * Handle lowStaorage ai card
     * @param context
     * @param freeLevel
     */
    public static void handleLowStorageCard(final Context context, double freeLevel) {
        LogUtil.logDebug(TAG, "handleLowStorageCard+ freeLevel=" + freeLevel);
        // A null context ends the call before anything is sent, so no flag or badge is changed.
        if(context == null) {
            LogUtil.logWarning(TAG, "context is null");
            return;
        }
        // The ratio is turned into a whole percent and truncated, so 0.075 is sent as "7".
        AiManager.getInstance(context).sendLowStorage(String.valueOf((int)(freeLevel*100)), 10000L,
                new BaseSender.SendCallback() {
                    @Override
                    public void onResult(boolean bResult, long noticeID, Exception exception) {
                        LogUtil.logDebug(TAG, "handleLowStorageCard sent bResult:" + bResult + ",noticeID:" + noticeID + ",exception:" + exception);
                        if(bResult) {
                            CommonUtil.sendNotifyBI(context, EventCatalog.JunkEvents.LOW_STORAGE, NotificationEvents.NotifyEvents.NOTIFY_SEND, NotificationEvents.NotifyEvents.AI_CLIENT);
                            // Only success sets the flag, so checkLowStorage sends again on its
                            // next run after a failure.
                            BadgeHelper.setIntValue(context, "lowStorageReported", 1);
                        } else {
                            boolean networkReady = GiftUtils.isNetworkConnected(context);
                            LogUtil.logDebug(TAG, "network ready:" + networkReady);
                            if (exception != null) {
                                LogUtil.logDebug(TAG, "error msg=" + exception.getMessage());
                            }
                        }
                    }
        });
    }

    /**
     * Handle rarely used apps ai card
     * @param context
     * @param remindDays
     */
    public static void handleRareUseAppCard(final Context context, long remindDays) {

        LogUtil.logDebug(TAG, "handleRareUseAppCard+ remindDays=" + remindDays);
        if(context == null) {
            LogUtil.logWarning(TAG, "context is null");
            return;
        }
        AiManager.getInstance(context).sendRarelyApps(String.valueOf(remindDays), 10000L,
                new BaseSender.SendCallback() {
                    @Override
                    public void onResult(boolean bResult, long noticeID, Exception exception) {
                        LogUtil.logDebug(TAG, "handleRareUseAppCard sent bResult:" + bResult + ",noticeID:" + noticeID + ",exception:" + exception);
                        if(bResult) {
                            // Success sets the app-manager badge and sends both the unread-count
                            // event and the AI-client event.
                            BadgeHelper.setBadgeCount(context, BadgeType.APPMGR, 1);
                            CommonUtil.sendNotifyBI(context, EventCatalog.AppsEvents.RARELY_USED_APPS, NotificationEvents.NotifyEvents.NOTIFY_SEND, NotificationEvents.NotifyEvents.UNREAD_COUNT);
                            CommonUtil.sendNotifyBI(context, EventCatalog.AppsEvents.RARELY_USED_APPS, NotificationEvents.NotifyEvents.NOTIFY_SEND, NotificationEvents.NotifyEvents.AI_CLIENT);
                        } else {
                            // On failure the recommend list in BadgeHelper is removed and no badge
                            // is set.
                            BadgeHelper.removeRecommendList(context);
                            boolean networkReady = GiftUtils.isNetworkConnected(context);
                            LogUtil.logDebug(TAG, "network ready:" + networkReady);
                            if (exception != null) {
                                LogUtil.logDebug(TAG, "error msg=" + exception.getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Whether rare app is triggered in one week.
     *
     * @param context Context
     * @return true if(current_time - last_triggered_time) <= 7 days
     */
    public static boolean isRareAppTriggeredInWeek(Context context) {
        // The default of 0 means a device that never triggered gets a difference equal to the
        // whole epoch time, which is far beyond 7 days, so the first check returns false.
        long lastTriggeredTime = AISBPreferences.getRarelyUsedAppNotifyTriggeredTime(context, 0);
        long currentTime = System.currentTimeMillis();
        boolean bInADay = false;

        LogUtil.logDebug(TAG, "isRarelyAppTriggeredInWeeks lastTriggered=[" +
                DateUtils.formatDateTime(lastTriggeredTime) + "] current=[" + DateUtils.formatDateTime(currentTime) +"]");

        // The bound is inclusive: a trigger exactly 7 days ago still counts as within the week.
        if (currentTime - lastTriggeredTime <= TimeUnit.DAYS.toMillis(7)) {
            bInADay = true;
        }

        return bInADay;
    }

    /**
     * Saves the current time as the last rare apps triggered time.
     *
     * @param context The Context
     */
    public static void setLastRareAppTriggeredTime(Context context) {
         // Save detect time as triggered flag.
        long currentTime = System.currentTimeMillis();
        LogUtil.logDebug(TAG, "setNewLastRarelyAppTriggeredTime new triggered tim=["
                + DateUtils.formatDateTime(currentTime) + "]");
        // Written by onResult after a card or notification is issued, and read back by
        // isRareAppTriggeredInWeek.
        AISBPreferences.setRarelyUsedAppNotifyTriggeredTime(context, currentTime);
    }
}
