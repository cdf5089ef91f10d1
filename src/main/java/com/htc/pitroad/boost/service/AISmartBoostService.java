/*
 * Listens for app-switch events and decides when to ask AiManager to send a card that suggests
 * enabling Smart Boost. Each event passes a chain of gates: no card already sent or in flight,
 * Smart Boost off, 15 minutes since creation, an hour since the last successful send, and a change
 * of package. Surviving events either count low-memory hits, where two within an hour trigger a
 * send, or count package switches stored in preferences, where 1000 trigger a send on devices with
 * at least 2560 MB. SendResultCallback records the sent time and notice id on success and clears
 * the in-flight flag on failure.
 */
package com.htc.pitroad.boost.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.htc.pitroad.R;
import com.htc.pitroad.ai.AiManager;
import com.htc.pitroad.ai.senders.BaseSender;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.bi.events.catalog.NotificationEvents;
import com.htc.pitroad.boost.process.AISBPreferences;
import com.htc.pitroad.settings.provider.SettingsProvider;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;

public class AISmartBoostService extends Service implements AppInfoNotifier.AppInfoListener {
    private static final String TAG = "AISmartBoostService";

    /**
     * Multiplier on the system low-memory threshold in isMemoryLow; static, so every instance
     * shares it.
     */
    private static double memoryFactor = 2.0;
    /**
     * Null means "not measured yet"; checkHighEnd fills it in onCreate and again lazily in
     * onAppInfoEvent.
     */
    private static Boolean highEnd = null;

    /**
     * Remembers the last package seen so repeated events for the same app are not counted as
     * switches.
     */
    private String lastPackage = "";
    private int hitCount = 0;

    class SendResultCallback implements BaseSender.SendCallback {
        @Override
        public void onResult(boolean isOk, long noticeID, Exception ex) {
            LogUtil.logDebug(TAG, "AI call result=[" + isOk +"] noticeID=[" + noticeID+"]");
            if (isOk) {
                CommonUtil.sendNotifyBI(getApplicationContext(), EventCatalog.SmartBoostEvents.SMART_BOOST,
                        NotificationEvents.NotifyEvents.NOTIFY_SEND, NotificationEvents.NotifyEvents.AI_CLIENT);

                // Feeds the one-hour gate in onAppInfoEvent.
                lastSentTime = System.currentTimeMillis();
                AISBPreferences.setAiCardSentTime(getApplicationContext(), noticeID);
            } else {
                LogUtil.logWarning(TAG, "AI card sent failed!!! please check reason!!!");
                // Clearing the in-flight flag only on failure lets a later event try again.
                cardSending = false;
            }
        }
    }

    private SendResultCallback sendCallback = new SendResultCallback();

    /** service **/
    @Override
    public void onCreate() {
        LogUtil.logDebug(TAG, "[onCreate]");
        super.onCreate();

        // Paired with unregisterListener in onDestroy.
        AppInfoNotifier.getInstance().registerListener((AppInfoNotifier.AppInfoListener)this);

        checkHighEnd();

        // 900000 ms is 15 minutes; no card logic runs until then.
        nextCheckTime = System.currentTimeMillis() + 900000; //15 minutes;
    }

    @Override
    public void onDestroy() {
        LogUtil.logDebug(TAG, "[onDestroy]");

        AppInfoNotifier.getInstance().unregisterListener(this);

        super.onDestroy();
    }
    /** end -- for service lifetime **/

    /** binder **/
    private long firstHitTime = 0;
    /**
     * Starts at 0, so the one-hour gate passes until a send succeeds.
     */
    private long lastSentTime = 0;
    private long nextCheckTime = 0;
    private boolean cardSending = false;

    /**
     * Carries no methods; binding only hands clients this object.
     */
    private class LocalBinder extends Binder {
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.logDebug(TAG, "[onBind]");

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.logDebug(TAG, "[onUnbind]");

        return super.onUnbind(intent);
    }
    /** end -- for binder **/

    /** AppInfoListener **/
    @Override
    public void onConnected() {}

    @Override
    public void onDisconnected() {}

    @Override
    public void onAppInfoEvent(AppInformation appinfo) {
        // Checks the persisted sent flag and the in-flight flag first, before the more costly
        // provider query.
        if (AISBPreferences.isAiCardSent(getApplicationContext()) || cardSending) {
            LogUtil.logDebug(TAG, "AI card had sent or card is sending now. " +
                                    "m_isCardSending=[" + cardSending + "]");
            return;
        }

        if (isSmartBoostEnabled()) {
            LogUtil.logDebug(TAG, "SB is enabled");
            return;
        }

        if (System.currentTimeMillis() < nextCheckTime) {
            LogUtil.logDebug(TAG, "Waiting about 15 minutes");
            return;
        }

        // 3600000 ms is one hour since the last successful send.
        if ((System.currentTimeMillis() - lastSentTime) <= 3600000) {
            LogUtil.logDebug(TAG, "AI was sent");
            return;
        }

        String curPkgName = appinfo.getPackageName();
        // A repeat event for the same package returns before any counting, so only real switches
        // advance the counters.
        if (curPkgName.contentEquals(lastPackage))
            return;

        lastPackage = curPkgName;

        // The switch count is persisted, so it accumulates across service restarts; it is saved
        // only in the not-low-memory branch, so switches made under low memory are not added.
        int count = AISBPreferences.getAppPackageSwitchNo(getApplicationContext(), 0);
        count += 1;

        LogUtil.logDebug(TAG, "curPkgName is ["+curPkgName+"] count=["+count+"]");

        // Low-memory hits expire one hour after the first one, restarting the two-hit window.
        if (firstHitTime > 0 && (System.currentTimeMillis() - firstHitTime) > 3600000) {
            LogUtil.logDebug(TAG, "First hit time out ");
            hitCount = 0;
            firstHitTime = 0;
        }

        if (isMemoryLow()) {
            hitCount += 1;

            if (firstHitTime == 0)
                firstHitTime = System.currentTimeMillis();

            // For example, two switches under low memory within an hour reach 2 and send; hitCount
            // resets, while firstHitTime keeps its value.
            if (hitCount == 2) {
                hitCount = 0;
                LogUtil.logDebug(TAG, "hit low memory and send AI card.");
                // show ai card
                cardSending = true;
                AiManager.getInstance(getApplicationContext()).sendEnableSmartBoost(10000L, sendCallback);
            }
        } else {
            if (highEnd == null)
                checkHighEnd();

            // The count resets at 1000 whether or not a card was sent, so devices below the
            // high-end size never send through this path.
            if (count >= 1000) {
                if (highEnd) {
                    LogUtil.logDebug(TAG, "send AI card by forced sent");
                    // show ai card
                    cardSending = true;
                    AiManager.getInstance(getApplicationContext()).sendEnableSmartBoost(10000L, sendCallback);
                }

                count = 0;
            }

            AISBPreferences.setAppPackageSwitchNo(getApplicationContext(), count);
        }
    }

    @Override
    public int getPriority() {
        return 0;
    }
    /** end -- AppInfoListener **/

    private boolean isSmartBoostEnabled() {
        boolean ret = false;
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content");
            builder.authority("com.htc.pitroad.settings.SettingsProvider.authority");
            builder.appendPath("get_preference");
            builder.appendPath(getApplicationContext().getString(R.string.pre_smartboost_key));
            builder.appendPath("boolean");

            Uri uri = builder.build();
            ContentResolver resolver = getApplicationContext().getContentResolver();
            Cursor cursor = resolver.query(uri, null, null, null, null, null);
            ret = SettingsProvider.getBooleanFromCursor(cursor, false);
        } catch (Exception ex) {
            LogUtil.logException(TAG, "[checkSmartBoostEnable] error: "+ex.getMessage(), ex);
        }
        return ret;
    }

    private boolean isMemoryLow() {
        ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);

        // For example, a 200 MB threshold doubles to 400 MB; with 350 MB available diff is 50 MB,
        // so memory counts as low, and equality counts as low too.
        long threadhold = (long)(memoryFactor * info.threshold);
        long diff = threadhold - info.availMem;

        LogUtil.logDebug(TAG, "threshold=[" + info.threshold + "] available=[" + info.availMem + "] diff=[" + diff + "]");

        return diff >= 0 ? true:false;
    }

    private void checkHighEnd() {
        ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        // 2560 MB expressed in bytes, compared with total physical memory.
        final long HIGH_END_MEMORY_SIZE = 2560L * 1024 * 1024;
        highEnd = memInfo.totalMem >= HIGH_END_MEMORY_SIZE;
        LogUtil.logDebug(TAG, "is highend=["+highEnd+"] and phy mem=["+memInfo.totalMem+"]");
    }
}
