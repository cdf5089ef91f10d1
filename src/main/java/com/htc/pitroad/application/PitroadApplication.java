/*
 * Sets up process-wide work when the app starts. It binds the app-info service, clears
 * ViewConfiguration's permanent-menu-key flag by reflection, checks HSP support on a background
 * thread, and starts a dedicated HandlerThread for BI logging. A lifecycle tracker stamps resume
 * and pause times in seconds. On each pause it hands the activity and both times to BiHandler,
 * which sends a page event from the BI thread. Messages on that thread are handled in queue order.
 * CREATE_BI_INSTANCE is queued in onCreate before any activity can pause, so biInstance exists
 * before the first page message is handled.
 */
package com.htc.pitroad.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.ViewConfiguration;

import com.htc.pitroad.ai.debug.DebugUtils;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.BiUtils;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.HspBridge;
import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.Field;

public class PitroadApplication extends Application {
    private final String logTag = "PtrdApplication";
    private HandlerThread biThread;
    private BiHandler biHandler;
    /**
     * Boxed values are unboxed when copied into message.arg1 and arg2. Android delivers a resume
     * before each pause, so resumeBiInfo is set by the time postActivityNotVisible reads it.
     */
    private Integer resumeBiInfo;
    private Integer pauseBiInfo;
    /**
     * Static holder filled in onCreate. getAppContext returns null if called before the
     * Application has been created.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        LogUtil.logDebug(logTag, "[onCreated]");
        super.onCreate();

        appContext = getApplicationContext();

        // bind AppInfoService
        AppInfoServiceHelper.getInstance().bindAppInfoService(getApplicationContext());

        ViewConfiguration config = ViewConfiguration.get(this);

        // Clear the permanent menu key flag via reflection.
        if (config.hasPermanentMenuKey()) {
            LogUtil.logDebug(logTag, "Has menu key, hack it!");
            // Writes false into ViewConfiguration's private static sHasPermanentMenuKey, so later
            // hasPermanentMenuKey calls report no key.
            forceHasPermanentMenuKey(config, false);
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

        checkHspSupport();

        /* NOTE: Initial BI job parallel with others. */
        biThread = new HandlerThread("BiThread");
        // The thread must be started first, because HandlerThread.getLooper returns null for a
        // thread that is not alive.
        biThread.start();
        biHandler = new BiHandler(biThread.getLooper());
        // BiLogger is created on the BI thread rather than the main thread. msg.obj carries the
        // application context into the handler.
        Message biMessage = biHandler.obtainMessage(BiMessage.CREATE_BI_INSTANCE.ordinal());
        biMessage.obj = getApplicationContext();
        biHandler.sendMessage(biMessage);

        // Debugger
        if (DebugUtils.isDebuggable(this)) {
            DebugUtils.registerDebugReceiver(this);
        }

        // onCreate runs in every process of the app, so the OFA service is launched only from the
        // main process.
        if (CommonUtil.isMainProcess(this)){
            if (OfaUtils.isDeviceSupported(getApplicationContext())){
                OfaUtils.launchOfaService(getApplicationContext());
            }
        }
    }

    public static Context getAppContext(){
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before any class from a secondary dex file is loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        // unbind AppInfoService
        AppInfoServiceHelper.getInstance().unbindAppInfoService(getApplicationContext());
        super.onTerminate();
    }

    private void forceHasPermanentMenuKey(ViewConfiguration config, boolean hasPermanentMenuKey){
        try {
            Field sHasPermanentMenuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            // getDeclaredField throws NoSuchFieldException rather than returning null. A missing
            // field ends up in the catch block, which logs the failure and carries on.
            if (sHasPermanentMenuKey != null) {
                sHasPermanentMenuKey.setAccessible(true);
                sHasPermanentMenuKey.setBoolean(config, hasPermanentMenuKey);
            }
        } catch (Exception x) {
            LogUtil.logException(logTag, "Hack menu fail", x);
        }
    }



    /* private class */
    private class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {

        /**
         * [ActivityLifecycle] ON CREATED
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            //NOP.
        }

        /**
         * [ActivityLifecycle] ON RESUMED
         */
        @Override
        public void onActivityResumed(Activity activity) {
            LogUtil.logDebug(logTag, "[onActResumed] " + getActivityName(activity));

            // If AppInfoService is not bound, rebind it.
            if (!AppInfoServiceHelper.getInstance().isBound()) {
                if (activity instanceof LandingPageActivity) {
                    LogUtil.logDebug(logTag, "AppInfoServiceHelper bind status=" + AppInfoServiceHelper.getInstance().isBound()
                            + " and rebind it.");
                    AppInfoServiceHelper.getInstance().bindAppInfoService(getApplicationContext());
                }
            }
            // Start-of-visibility stamp, which becomes the page start time.
            resumeBiInfo = BiUtils.currentTimeSeconds();
        }

        /**
         * [ActivityLifecycle] ON PAUSED
         */
        @Override
        public void onActivityPaused(Activity activity) {
            LogUtil.logDebug(logTag, "[onActPaused] " + getActivityName(activity));
            // resumeBiInfo and pauseBiInfo are copied onto the message when it is posted, so a
            // page gets the values stamped for this activity, in seconds.
            pauseBiInfo = BiUtils.currentTimeSeconds();
            if (biHandler != null) biHandler.postActivityNotVisible(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    protected String getActivityName(Activity activity) {
        return (activity != null) ? activity.getClass().getSimpleName() : null;
    }

    /* For BI */
    public enum BiMessage {
        CREATE_BI_INSTANCE, HANDLE_ACTIVITY_NOT_VISIBLE
    }
    /* private class */
    private class BiHandler extends Handler {

        private BiLogger biInstance;
        private int pageStartTime;
        private int pageEndTime;

        public BiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is always produced from a BiMessage ordinal in this class, so it indexes
            // values() directly.
            BiMessage biMsg = BiMessage.values()[msg.what];
            switch (biMsg) {
                case CREATE_BI_INSTANCE:
                    LogUtil.logDebug(logTag, "[BiHandler] Create BI");
                    biInstance = BiLogger.getInstance((Context) msg.obj);
                    biInstance.initPeriodicalWhenAppCreated(getApplicationContext());

                    //Debug
                    if (com.htc.pitroad.bi.debug.DebugReceiver.isDebuggable(getApplicationContext())) {
                        com.htc.pitroad.bi.debug.DebugReceiver.registerDebugReceiver(getApplicationContext());
                    }
                    break;

                case HANDLE_ACTIVITY_NOT_VISIBLE:
                    LogUtil.logDebug(logTag, "[BiHandler] Handle NotVisible");
                    // The times are copied into fields and then read by handleActivityNotVisible.
                    // Both steps run on the BI thread, so main-thread updates to resumeBiInfo
                    // cannot change them midway.
                    pageStartTime = msg.arg1;
                    pageEndTime = msg.arg2;
                    handleActivityNotVisible((Activity) msg.obj);
                    break;

                default:
                    LogUtil.logWarning(logTag, "[BiHandler] not defined.");
            }
        }

        public void postActivityNotVisible(Activity activity) {
            // Only TrackerProvider activities yield page events. The cast in
            // handleActivityNotVisible relies on this filter.
            if (activity instanceof TrackerProvider) {
                Message message = obtainMessage(BiMessage.HANDLE_ACTIVITY_NOT_VISIBLE.ordinal());
                message.obj = activity;
                message.arg1 = resumeBiInfo;
                message.arg2 = pauseBiInfo;
                this.sendMessage(message);
            } else {
                LogUtil.logWarning(logTag, "[BiHandler][NotVisible] Not Biable");
            }
        }

        private void handleActivityNotVisible(Activity activity) {
            TrackerProvider biActivity = (TrackerProvider) activity;
            // Builds one page record from the activity's tracker name and the two stamps. For
            // example, a resume at 1000 and a pause at 1060 give start 1000 and end 1060, that is
            // 60 seconds on screen.
            BiBuilders.PageBuilder page = new BiBuilders.PageBuilder()
                    .setPageName(biActivity.getWrapper().getTracker())
                    .setStartTime(new TypedValues.IntValue(pageStartTime))
                    .setEndTime(new TypedValues.IntValue(pageEndTime));
            biInstance.sendPage(page);
        }
    } /* end class BiHandler */

    private void checkHspSupport(){
        // Runs on a plain background thread because the result is only logged and nothing waits
        // for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logDebug(logTag, "isHSP support = " + HspBridge.getInstance().isSupported(getApplicationContext()));
            }
        }).start();
    }
}
