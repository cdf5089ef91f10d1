/*
 * Estimates, in the background, how much battery time power optimization could have saved over the
 * last three days, and uses that figure to set an unread badge and possibly send a recommendation.
 * doInBackground first checks that the enhancer is supported at version 1.5 or above. It then
 * clears any earlier badge and requires at least three days plus one hour of kept data before
 * loading usage into a PowerDataSets. calculateSavingTime sums three per-category figures. The
 * total goes to analytics and is compared with two thresholds that DmSession can override.
 * Crossing the higher threshold also runs checkNeedToSend, which allows one send per seven days
 * and stops once the stored trigger count reaches three.
 */
package com.htc.pitroad.power.task;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.htc.pitroad.R;
import com.htc.pitroad.ai.AiManager;
import com.htc.pitroad.ai.senders.BaseSender;
import com.htc.pitroad.ai.util.AiUtils;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.badger.BadgeType;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.bi.events.catalog.OptimizationEvents;
import com.htc.pitroad.boost.process.AISBPreferences;
import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.power.chart.PowerDataSets;
import com.htc.pitroad.power.helper.PowerUtil;
import com.htc.pitroad.power.ui.RecommendationActivity;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.HspBridge;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.util.NotificationUtil;
import com.htc.pitroad.versioncheck.DmSession;

import java.util.concurrent.TimeUnit;

public class ComputeSavingTimeTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "[Pw]ComputeSavingTimeTask";

    // Default saving-time criteria for setting the unread badge
    private static int defaultUnreadCriteria = 60;
    // Default saving-time criteria for sending the recommendation notification
    private static int defaultNotifyCriteria = 120;

    /**
     * Filled in doInBackground and read by calculateSavingTime; each task object gets its own
     * fresh data sets.
     */
    private PowerDataSets powerData = new PowerDataSets();
    private Context context = null;

    /**
     * Set true only when doInBackground reaches its end; every early return leaves it false.
     */
    private boolean finished = false;
    /**
     * Holds the total from calculateSavingTime; it stays 0 if doInBackground returns before
     * computing.
     */
    private int savingTime;

    public ComputeSavingTimeTask(Context context) {
        this.context = context;
        savingTime = 0;
    }

    protected Void doInBackground(Void... params) {
        LogUtil.logDebug(TAG, "doInBackground+");

        final HspBridge bridge = HspBridge.getInstance();
        // The version is compared as a number, so 1.5 passes and 1.4 returns here, before the
        // badge is touched.
        if (!bridge.isSupported(this.context)
                || bridge.getEnhancerVersion() < 1.5) {// must support PES with version >=1.5
            LogUtil.logDebug(TAG, "doInBackground+ must support PES version 1.5 or above");
            return null;
        }

        // Read once so the kept-data check and the data window share one reference time. The reset
        // just below runs before the data checks, so every later early return leaves the badge
        // cleared and the flag false.
        long currentTime = System.currentTimeMillis();

        //If support PES, to reset unread count before compute power saving time.
        resetUnreadCount();

        // get kept power data time
        long lastKeptTime = AppInfoServiceHelper.getInstance().getLastUpdateTime();
        LogUtil.logDebug(TAG, "doInBackground+ keptDataStart=[" + lastKeptTime + "]");

        // could not get correct kept power time
        if (lastKeptTime == -1L) {
            // -1 means the kept time is unknown, so nothing is computed.
            LogUtil.logWarning(TAG,
                    "Can't get correct kept power time!!! Stop to computer power saving time!!!");
            return null;
        }

        // Check whether kept time is equal or more than 3 days
        long criteria = currentTime - 259200000L - 3600000L;
        // criteria is now minus 72 hours minus 1 hour (259200000 + 3600000 ms). Example: with now
        // at hour 100, criteria is hour 27; data kept since hour 30 is rejected, while data kept
        // since hour 20 passes.
        LogUtil.logDebug(TAG, "kept start=[" + lastKeptTime + "] "
                + DateUtils.formatDateTime(lastKeptTime) + "  hopeStart=[" + criteria + "]");
        if (lastKeptTime > criteria) {
            LogUtil.logWarning(TAG, "kept data is not more than 3 days!!!");
            return null;
        }

        // Remote values replace the defaults of 60 and 120; a missing or non-numeric value keeps
        // the default. The cast needs the application context to be an Application.
        int unReadCriteria = getDMValue(
                "intPowerUnreadCriteria",
                (Application) context.getApplicationContext(),
                defaultUnreadCriteria);
        int notificationCriteria = getDMValue(
                "intPowerNotifyCriteria",
                (Application) context.getApplicationContext(),
                defaultNotifyCriteria);

        LogUtil.logDebug(TAG, "new_unread_count_criteria=[" + unReadCriteria
                + "] new_notification_criteria=[" + notificationCriteria + "]");

        // The window is exactly 72 hours ending now, one hour shorter than the span of data
        // required above, so its start always lies after lastKeptTime.
        powerData.setCurrentTime(currentTime);
        powerData.setStartTime(currentTime - 259200000L);
        powerData.retrieveBackgroundUsage(this.context);
        powerData.retrieveForegroundUsage(this.context);
        powerData.retrieveCloudUsage(this.context);

        boolean bHasNewCloudApp;
        // Any app in the cloud usage set forces at least the unread badge below, even when the
        // saving total is small.
        if (powerData.getCloudUsage().getApps().size() > 0) {
            bHasNewCloudApp = true;
        } else {
            bHasNewCloudApp = false;
        }
        LogUtil.logDebug(TAG, "bHasNewCloudApp=[" + bHasNewCloudApp + "]");

        // Analytics receive the total on every run that gets this far, whether or not a threshold
        // is crossed.
        savingTime = calculateSavingTime();
        sendBI(savingTime);

        // The higher threshold is checked first. With the defaults, a total of 150 sets the badge
        // and may notify, 90 only sets the badge, and 30 sets it only if a cloud app exists. If
        // remote values put the unread threshold above the notify one, this branch still wins.
        if (savingTime >= notificationCriteria) { // notify and unread command
            setUnreadCount();
            checkNeedToSend();
        } else if (savingTime >= unReadCriteria || bHasNewCloudApp) {  // unread
            setUnreadCount();
        }

        LogUtil.logDebug(TAG, "doInBackground take time=["
                + (System.currentTimeMillis() - currentTime) + "]");
        this.finished = true;
        return null;
    }

    protected void onPostExecute(Void result) {
        LogUtil.logDebug(TAG, "onPostExecute+");
    }

    /**
     * Uses the hour-aligned start and current times, so the times and the three retrieve calls in
     * doInBackground must run first. Arguments 1, 2 and 3 pair with the foreground, background and
     * cloud lists.
     */
    private int calculateSavingTime() {
        long start = powerData.getStartHourTime();
        long end = powerData.getCurrentHourTime();
        int savedFg = PowerUtil.getSavingTime(1,
                powerData.getForegroundUsage().getApps(), start, end);
        int savedBg = PowerUtil.getSavingTime(2,
                powerData.getBackgroundUsage().getApps(), start, end);
        int savedCloud = PowerUtil.getSavingTime(3,
                powerData.getCloudUsage().getApps(), start, end);
        int total = savedFg + savedBg + savedCloud;
        LogUtil.logDebug(TAG, "save OFA =[" + savedFg + "] " + "OBA=["
                + savedBg + "] " + "Cloud=[" + savedCloud + "] " + "total=[" + total + "]");
        return total;
    }

    /**
     * Puts a count of 1 on the power badge and stores true under UNREAD_COUNT_FLAG, the flag
     * GetPowerOptimizeAppsTask reads to show the recommendation button.
     */
    private void setUnreadCount() {
        LogUtil.logDebug(TAG, "setUnReadCount+");
        BadgeHelper.setBadgeCount(this.context, BadgeType.POWER, 1);
        setUnreadCountPreference(true);
    }

    /**
     * Counterpart of setUnreadCount: clears the power badge and stores the flag as false.
     */
    private void resetUnreadCount() {
        LogUtil.logDebug(TAG, "resetUnReadCount+");
        PowerUtil.clearPowerBadge(this.context);
        setUnreadCountPreference(false);
    }

    /**
     * Writes through a content-provider update on the set_preference path. Any exception is logged
     * and swallowed, so a failed write can leave the stored flag out of step with the badge.
     */
    private void setUnreadCountPreference(boolean value) {
        LogUtil.logDebug(TAG, "setUreadCountPreference+  value=[" + value + "]");
        Uri uri = null;
        uri = new Uri.Builder()
            .scheme("content")
            .authority("com.htc.pitroad.settings.SettingsProvider.authority")
            .appendPath("set_preference").build();
        ContentValues cv = new ContentValues();
        cv.put("UNREAD_COUNT_FLAG", value);
        try {
            this.context.getContentResolver().update(uri, cv, null, null);
        } catch (Exception ex) {
            LogUtil.logException(TAG,
                    "[setUreadCountPreference] update fail." + ex.getMessage(), ex);
        }
    }

    /**
     * Two gates run in order: a seven-day wait since the last recorded trigger, then a cap of
     * three on the stored count. The count and time are updated only after a send, so a blocked
     * call changes neither. An AI card is sent when the AI client is active, otherwise a system
     * notification.
     */
    private void checkNeedToSend() {
        LogUtil.logDebug(TAG, "checkNeedtoSend+");

        if (isInOneWeek()) {
            LogUtil.logDebug(TAG, "This trigger time is in one week duration"
                    + " compared last triggered time.");
            return;
        }

        int previousCount = getTriggeredCount();
        LogUtil.logDebug(TAG, "checkNeedtoSend triggered count=[" + previousCount + "]");

        if (previousCount >= 3) {
            LogUtil.logDebug(TAG, "The ingnored triggered count is >=3");
            return;
        }

        // send card or notification
        if (AiUtils.isAiClientActive(this.context)) {
            sendAICard();
        } else {
            sendNotification();
        }
        // The pre-increment stores previousCount + 1; for example, 2 becomes 3.
        PowerUtil.setPowerNotificationTriggerCount(context, ++previousCount);
        recordTriggerTime();
    }

    //check power notification trigger time is within one week?
    private boolean isInOneWeek() {
        // With no stored time, the default of 0 makes diff the whole current epoch time, so the
        // first trigger ever always passes.
        long lastNotification = AISBPreferences.getPowerNotificationTriggeredTime(this.context, 0L);
        long current = System.currentTimeMillis();
        LogUtil.logDebug(TAG, "isInWeeks lastTriggeredTime=["
                + DateUtils.formatDateTime(lastNotification)
                + "] current=[" + DateUtils.formatDateTime(current) + "]");

        // current - last_triggered_time should be more than one week.
        long diff = current - lastNotification;
        // The boundary counts as inside: a gap of exactly seven days returns true, and one
        // millisecond more returns false.
        if (diff <= TimeUnit.DAYS.toMillis(7)) {
            return true;
        }
        return false;
    }

    private int getTriggeredCount() {
        Integer ret;
        // 0 when the setting is absent; the Integer is unboxed on return.
        ret = CommonUtil.readSettingProvider(this.context, "STOP_POWER_NOTIFY_COUNT", 0);
        return ret;
    }

    private void recordTriggerTime() {
        long current = System.currentTimeMillis();
        LogUtil.logDebug(TAG, "setNewLastNotificaionTriggeredTime new triggered tim=["
                + DateUtils.formatDateTime(current) + "]");
        // The time stored here is what isInOneWeek measures the next wait from.
        AISBPreferences.setPowerNotificationTriggeredTime(this.context, current);
    }

    private void sendNotification() {
        LogUtil.logDebug(TAG, "sendNotification+");
        Intent intent = new Intent(this.context, RecommendationActivity.class);
        // Tells RecommendationActivity where it was opened from; the second intent built below
        // carries no data.
        intent.putExtra("FromPlace", 2);

        Intent intentSystemManger = new Intent();

        String string1 = context.getResources().getString(R.string.power_notification_title);
        String string2 = context.getResources().getString(R.string.power_notification_content);
        // The current milliseconds modulo 10000 plus 1009 gives an id from 1009 to 11008; for
        // example, a clock ending in 4321 gives 5330.
        int notificationId = (int) (System.currentTimeMillis() % 10000L) + 1009;

        NotificationUtil.showNotification(this.context,
                intent,
                intentSystemManger,
                notificationId,
                string1,
                string2,
                R.drawable.stat_notify_boost);
    }

    /**
     * Sends a non-interaction analytics event whose label is the saving total as a string.
     */
    private void sendBI(int savingTime) {
        LogUtil.logDebug(TAG, "sendBI+ savingTime=[" + savingTime + "]");
        final BiBuilders.EventBuilder builder = new BiBuilders.EventBuilder();
        builder.setCategoryType(OptimizationEvents.PowerStates.POWER);
        builder.setNonInteractionEvent(EventCatalog.InteractionEvents.INTERACTION_FLAG);
        builder.setAction((TypedValues.BaseStringValue) OptimizationEvents.PowerStates.COMPUTE_SAVING_TIME);
        builder.setLabel(new TypedValues.BaseStringValue(String.valueOf(savingTime)));
        BiLogger.getInstance(context.getApplicationContext()).sendEvent(builder);
    }

    /**
     * Opens a new DmSession on each call. A null value, or one Integer.parseInt rejects such as
     * "12.5" or "abc", returns defaultValue.
     */
    private int getDMValue(String key, Application application, int defaultValue) {
        LogUtil.logDebug(TAG, "getDMValue+ getValue+ key:" + key);
        int ret = defaultValue;
        DmSession dmSession = new DmSession(application);
        String value = dmSession.getValue(key);
        if (value != null) {
            LogUtil.logDebug(TAG, "[getDMValue] get result:" + value);
            try {
                ret = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                LogUtil.logWarning(TAG, ex.getMessage());
            }
        } else {
            LogUtil.logDebug(TAG, "can't get key value and return default");
        }
        return ret;
    }

    /**
     * Passes 10000L and a callback that only logs. A failed send is not retried, and the count and
     * time that checkNeedToSend records after this returns do not wait for the result.
     */
    private void sendAICard() {
        LogUtil.logDebug(TAG, "sendAICard+");
        AiManager.getInstance(this.context).sendPowerOptimizationPlan(
                10000L,
                new BaseSender.SendCallback() {

                    @Override
                    public void onResult(boolean status, long MessageId,
                            Exception error) {
                        LogUtil.logDebug(TAG, "AI call result=[" + status
                                + "] noticeID=[" + MessageId + "]");
                        if (!status && error != null) {
                            LogUtil.logWarning(TAG,
                                    "AI callback exception = " + error.getMessage());
                        }
                    }
                });
    }
}
