/*
 * Runs a process-wide analytics logger: one instance sets up the BI log client and a Google
 * Analytics tracker, installs a GA exception reporter, and routes every send or save request
 * through one background HandlerThread. Public methods validate input and post a Message whose
 * what is an Action ordinal and whose obj is a builder or Context. SenderHandler decodes each
 * message on that thread, one at a time, and calls BiSender or BiPeriodicalManager. Sends are
 * dropped unless the user setting is on; saves are always stored. A periodical run sends the
 * stored tables, clears two of them and runs the periodic tasks.
 */
package com.htc.pitroad.bi;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.htc.lib.build.BuildFlags;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.UsageCalculator;
import com.htc.pitroad.bi.BiBuilders.EventBuilder;
import com.htc.pitroad.bi.BiBuilders.PageBuilder;
import com.htc.pitroad.bi.BiBuilders.PeriodicalOptionsBuilder;
import com.htc.pitroad.bi.BiBuilders.PrdAccumEventBuilder;
import com.htc.pitroad.bi.BiBuilders.PrdAppUsageBuilder;
import com.htc.pitroad.bi.BiBuilders.TimingBuilder;
import com.htc.pitroad.bi.BiUtils.BiLog;
import com.htc.pitroad.bi.debug.DebugUtils;
import com.htc.pitroad.bi.events.TypedValues.BaseStringValue;
import com.htc.pitroad.bi.events.TypedValues.LongValue;
import com.htc.pitroad.bi.events.catalog.EventCatalog.InteractionEvents;
import com.htc.pitroad.bi.events.catalog.NotificationEvents.NamedEvent;
import com.htc.pitroad.bi.periodic.BiPeriodicalManager;
import com.htc.pitroad.bi.periodic.task.PeriodicTask;
import com.htc.pitroad.bi.exception.ExceptionReporter;
import com.htc.pitroad.util.CommonUtil;

import java.util.Map;

public class BiLogger {
    /**
     * Single worker thread; every queued Action runs on it, so all handler work is serialised.
     */
    private HandlerThread thread = new HandlerThread("SenderThread");
    private Handler handler;
    /**
     * Static and filled by the constructor; isTurnedOn and the save cases read it from the sender
     * thread.
     */
    private static Context appContext;
    private static Tracker tracker;
    private static BiLog logger;

    /**
     * Messages carry each constant's ordinal as what, and handleMessage maps it back through
     * values(). A what outside this range throws inside its try and is only logged.
     */
    private enum Action {
        SEND_PAGE,
        SEND_EVENT,
        SEND_TIMING,
        SAVE_PERIODICAL_OPTIONS_EVENT,
        SAVE_PERIODICAL_ACCUM_EVENT,
        SAVE_PERIODICAL_APP_USAGE_EVENT,
        SEND_PERIODICAL_EVENTS
    }

    private static BiLogger instance;
    /**
     * Lazily creates the singleton under the class lock. A null context returns null without
     * creating it, and once the instance exists, later contexts are ignored.
     */
    public static synchronized BiLogger getInstance(Context context) {
        if(context == null) {
            Log.w("PitroadBi", "[getInstance] context is Null");
            return null;
        }
        if(instance == null) {
            instance = new BiLogger(context);
        }
        return instance;
    }

    private BiLogger(Context context) {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        thread.start();
        this.handler = new SenderHandler(thread.getLooper());

        // Keeps the context as given, not its application context, in a static field shared by all
        // handler work.
        this.appContext = context;
        this.initBiLogger(context, 169081233);   // version
        this.initTracker(context);
    }

    private void initBiLogger(Context context, int version) {
        Log.d("PitroadBi", "[initBiLogger] version = " + version);
        com.htc.BiLogClient.BiLogger.init(context, version);
        // Configures the client to use SHA3-224 hashing; debug ROMs are also pointed at the stage
        // environment.
        com.htc.BiLogClient.BiLogger.setHashType(com.htc.BiLogClient.BiLogger.HashType.SHA3_224);

        if(this.isDebugRom()) {
            Log.d("PitroadBi", "[initBiLogger] stage");
            com.htc.BiLogClient.BiLogger.setEnvironment("stage");
        }
    }

    private synchronized void initTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
        // Tracker settings come from the global_tracker XML resource, and the same tracker is then
        // handed to the exception reporter.
        this.tracker = analytics.newTracker(R.xml.global_tracker);
        this.enableGaExceptionReporter(tracker, context);
    }

    public synchronized Tracker getTracker() {
        return this.tracker;
    }

    private void enableGaExceptionReporter(Tracker tracker, Context context) {
        if (tracker == null || context == null) {
            return;
        }
        Log.d("PitroadBi", "[enableGAExReporter]");
        // Captures the existing default handler before replacing it and passes it to
        // ExceptionReporter, so the previous handler stays reachable from the new one.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                tracker,
                currentHandler,
                context.getApplicationContext());

        // Make myHandler the new default uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    /**
     * Returns the build flag alone; the AP debug part of the log message is a fixed false and does
     * not affect the result.
     */
    public boolean isDebugRom() {
        logger.debug("PitroadBi", "[isBiUpdatedToDebugServer] Debug Rom = " + BuildFlags.debugRom + ", AP Debug version = false");
        return BuildFlags.debugRom;
    }

    /*============================================
    * [ Get Setting ]
    *============================================
    */

    private static boolean isTurnedOn() {
        if(appContext == null) {
            Log.w("PitroadBi", "[isTurnedOn] context null. False.");
            return false;
        }
        // Reads the help-improve setting with false as the default, so an unset setting counts as
        // off and blocks all sends.
        boolean result = CommonUtil.readSettingProvider(appContext, appContext.getString(R.string.pre_help_improve_key), false);
        logger.debug("PitroadBi", "[isTurnedOnInSetting] " + result);
        return result;
    }

    /*============================================
    * [ Inner Class - Handler Thread ]
    *============================================
    */
    private class SenderHandler extends Handler {
        public SenderHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // One try covers the whole switch, so any exception, including a bad what or a failing
            // step, is logged and the thread keeps taking messages.
            try {
            switch (Action.values()[msg.what]) {
                case SEND_PAGE:
                    // Send actions check the user setting when the message is processed, not when
                    // it is queued, so a setting switched off after posting still drops the
                    // message.
                    if (!isTurnedOn()) {
                        Log.w("PitroadBi", "[Handler] It's Off.");
                        break;
                    }
                    if (msg.obj == null) {
                        Log.w("PitroadBi", "[Handler] Page is Null.");
                        break;
                    }
                    BiSender.sendPage((PageBuilder) (msg.obj), BiLogger.tracker);
                    break;

                case SEND_EVENT:
                    if (!isTurnedOn()) {
                        Log.w("PitroadBi", "[Handler] It's Off.");
                        break;
                    }
                    if (msg.obj == null) {
                        Log.w("PitroadBi", "[Handler] Event is Null.");
                        break;
                    }
                    BiSender.sendEvent((EventBuilder) (msg.obj), BiLogger.tracker);
                    break;

                case SEND_TIMING:
                    if (!isTurnedOn()) {
                        Log.w("PitroadBi", "[Handler] It's Off.");
                        break;
                    }
                    if (msg.obj == null) {
                        Log.w("PitroadBi", "[Handler] Event is Null.");
                        break;
                    }
                    BiSender.sendTiming((TimingBuilder) (msg.obj), BiLogger.tracker);
                    break;

                // Save actions skip both the setting check and the null check, so data is stored
                // even when sending is off.
                case SAVE_PERIODICAL_OPTIONS_EVENT:
                    BiPeriodicalManager.savePeriodicalOptionsEvents(appContext, (PeriodicalOptionsBuilder)msg.obj);
                    break;

                case SAVE_PERIODICAL_ACCUM_EVENT:
                    BiPeriodicalManager.savePrdAccumEvents(appContext, (PrdAccumEventBuilder)msg.obj);
                    break;

                case SAVE_PERIODICAL_APP_USAGE_EVENT:
                    BiPeriodicalManager.savePrdAppEvents(appContext, (PrdAppUsageBuilder)msg.obj);
                    break;

                case SEND_PERIODICAL_EVENTS:
                    if (!isTurnedOn()) {
                        Log.w("PitroadBi", "[Handler] It's Off.");
                        break;
                    }
                    if (msg.obj == null) {
                        Log.w("PitroadBi", "[Handler] Context is Null.");
                        break;
                    }
                    // The steps run in this order and share the one try; an exception in any step
                    // skips every step after it for this run.
                    Context context = (Context) msg.obj;
                    // Send periodical options events
                    sendOptionsEvents(context);
                    // Send periodical accum events
                    sendAccumEvents(context);
                    // Send periodical app usage events
                    sendAppUsageEvents(context);
                    // send app list
                    sendAppList(context);

                    // Every registered periodic task runs last, after all tables are sent, and
                    // uses the same context.
                    for (PeriodicTask handler : BiPeriodicalManager.getHandlers()) {
                        handler.runTask(context);
                    }
                    break;
                default:
                    Log.w("PitroadBi", "[Handler] No corresponding Action");
                    break;
            }
            } catch (Exception e) {
                Log.w("PitroadBi", "[Handler] Error. Msg = " + msg.what);
                logger.warn("PitroadBi", "[Handler] Error. Exception = " + e);
            }
        }
    } // End of class - Handler

    /*============================================
    * [ Send history events ]
    *============================================
    */
    // periodic options table
    private void sendOptionsEvents(Context context) {
        // Each stored options builder is given the interaction flag again before sending. This
        // table is not removed afterwards, unlike the accum and usage tables.
        for(PeriodicalOptionsBuilder builder : BiPeriodicalManager.getPeriodicalOptionsEventsLists(context)) {
            builder.setNonInteraction(InteractionEvents.INTERACTION_FLAG);
            BiSender.sendEvent(builder, this.tracker);
        }
    }

    private void sendAppList(Context context) {
        String[] appList = UsageCalculator.get3rdApps(context);
        // The empty check also protects deleteCharAt below, which would get index -1 on an empty
        // builder.
        if(appList == null || appList.length == 0) {
            return; // nothing to do
        }
        logger.debug("PitroadBi", "[sPrdAppUsage] ------------------------------ ");
        StringBuilder json = new StringBuilder();
        for(String pkg : appList) {
            logger.debug("PitroadBi", "[sPrdAppUsage] " + pkg);
            // Joins the names with ':' and trims the last one; for example, [a, b] becomes a:b:
            // and then a:b.
            json.append(pkg + ":");
        }
        json.deleteCharAt(json.length() - 1);   // Delete the last ":" character

        logger.debug("PitroadBi", "[sPrdAppUsage] ------------------------------ ");
        Map<String, String> map = new ArrayMap<String,String>();
        map.put("date", BiUtils.getDate());
        map.put("pkg_list", json.toString());
        // Sent as one map named app_list, holding the date from BiUtils.getDate and the joined
        // list.
        BiSender.sendNativeMap("app_list", map);
    }

    // periodic app usage table
    private void sendAppUsageEvents(Context context) {
        Cursor cursor = BiPeriodicalManager.getPeriodicalAppUsageList(context);
        if(cursor == null) {
            Log.w("PitroadBi", "[sPrdAppUsage] cursor is null.");
            return;
        }
        // Column names are read once and reused for every row sent.
        String[] columnNames = cursor.getColumnNames();

        cursor.moveToFirst();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // the table is still removed.
        while(!cursor.isAfterLast()) {
            // The try is per row, so a failing row is logged and the loop still advances to the
            // next one.
            try {
            int elapseTime = cursor.getInt(cursor.getColumnIndex("elapse_time"));
                // Only elapse times above zero and at most one day are sent; for example, 90000000
                // is skipped. Skipped rows are deleted along with the rest.
                if(elapseTime > 0 && elapseTime <= 86400000)    // 24 hrs * 60 mins * 60 sec * 1000 = 86400000
                    BiSender.sendNativeCursor(cursor, columnNames, "app_usage");
            } catch (Exception e) {
                Log.e("PitroadBi", "[sPrdAppUsage] error", e);
            }
            cursor.moveToNext();
        }
        cursor.close();
        // Removal happens after the cursor is closed and drops every row, sent or not.
        BiPeriodicalManager.removePeriodicalAppUsageDB(context);
    }

    // periodic accum table
    private void sendAccumEvents(Context context) {
        Cursor cursor = BiPeriodicalManager.getPeriodicalAccumEventList(context);

        if(cursor == null) {
            Log.w("PitroadBi", "[sPrdAccumEvents] cursor is null.");
            return;
        }

        // One builder is reused for all rows, so any field a row fails to set keeps the previous
        // row's value.
        EventBuilder builder = new EventBuilder();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            String category = cursor.getString(cursor.getColumnIndex("category"));
            String action = cursor.getString(cursor.getColumnIndex("action"));
            String label  = cursor.getString(cursor.getColumnIndex("label"));
            long value    = cursor.getLong(cursor.getColumnIndex("value"));

            // The casts pick the BaseStringValue overloads of setAction and setLabel, while the
            // category goes through setCategoryType, which takes StringValue.
            builder.setCategoryType(new NamedEvent(category));
            builder.setAction((BaseStringValue)new NamedEvent(action));
            builder.setLabel((BaseStringValue)new NamedEvent(label));
            builder.setValue(new LongValue(value));
            builder.setNonInteractionEvent(InteractionEvents.INTERACTION_FLAG);

            // Rows are sent directly with the tracker on this thread. A failure here propagates to
            // handleMessage, so the removal below is not reached.
            BiSender.sendEvent(builder, this.tracker);

            cursor.moveToNext();
        }

        cursor.close();
        BiPeriodicalManager.removePeriodicalAccumEventDB(context);
    }

    /*============================================
    * [ Send events ]
    *============================================
    */
    public void sendPage(PageBuilder builder) {
        if(builder == null) {
            Log.w("PitroadBi", "[sPage] page Null.");
            return;
        }
        if(this.handler == null) {
            Log.w("PitroadBi", "[sPage] handler Null.");
            return;
        }
        // The builder travels as msg.obj, and SEND_PAGE casts it back to PageBuilder.
        Message msg = handler.obtainMessage(Action.SEND_PAGE.ordinal());
         msg.obj = builder;
        this.handler.sendMessage(msg);
    }

    public void sendEvent(EventBuilder event) {
        if(event == null) {
            Log.w("PitroadBi", "[sEvent] event Null.");
            return;
        }
        if(this.handler == null) {
            Log.w("PitroadBi", "[sEvent] handler Null.");
            return;
        }
        Message msg = this.handler.obtainMessage(Action.SEND_EVENT.ordinal());
        msg.obj = event;
        this.handler.sendMessage(msg);
    }

    public void sendPeriodicalEvents(Context context) {
        if(context == null) {
            Log.w("PitroadBi", "[sPeriodicalEvents] event Null.");
            return;
        }
        Log.d("PitroadBi", "[sPeriodicalEvents]");
        Message msg = this.handler.obtainMessage(Action.SEND_PERIODICAL_EVENTS.ordinal());
        msg.obj = context;
        // Pending periodical runs are dropped first, so at most one stays queued, and it carries
        // the newest context.
        this.handler.removeMessages(Action.SEND_PERIODICAL_EVENTS.ordinal());    // Remove old messages. only keep the latest one
        this.handler.sendMessage(msg);
    }

    public void startPeriodicalTasks(Context context) {
        // Clears both stored tables directly on the caller's thread, not through the handler.
        BiPeriodicalManager.removePeriodicalAppUsageDB(context);
        BiPeriodicalManager.removePeriodicalAccumEventDB(context);
    }

    public void saveAppUsage(PrdAppUsageBuilder builder) {
        if(builder == null) {
            Log.w("PitroadBi", "[sPrdAppUsage] event Null.");
            return;
        }
        if(this.handler == null) {
            Log.w("PitroadBi", "[sPrdAppUsage] handler Null.");
            return;
        }
        // The date is stamped on the caller's thread, so it reflects when the usage was saved
        // rather than when the handler stores it.
        builder.setDate(BiUtils.getDate());
        Message msg = this.handler.obtainMessage(Action.SAVE_PERIODICAL_APP_USAGE_EVENT.ordinal());
        msg.obj = builder;
        this.handler.sendMessage(msg);
    }

    public void saveAccumEvent(PrdAccumEventBuilder builder) {
        if(builder == null) {
            Log.w("PitroadBi", "[sPeriodicAccumEvent] event Null.");
            return;
        }
        if(this.handler == null) {
            Log.w("PitroadBi", "[sPeriodicAccumEvent] handler Null.");
            return;
        }
        // Queued without any setting check; the handler stores it even when sending is off.
        Message msg = this.handler.obtainMessage(Action.SAVE_PERIODICAL_ACCUM_EVENT.ordinal());
        msg.obj = builder;
        this.handler.sendMessage(msg);
    }

    public void saveOptionsEvent(PeriodicalOptionsBuilder builder) {
        if(builder == null) {
            Log.w("PitroadBi", "[sPeriodicOptEvent] event Null.");
            return;
        }
        if(this.handler == null) {
            Log.w("PitroadBi", "[sPeriodicOptEvent] handler Null.");
            return;
        }
        Message msg = this.handler.obtainMessage(Action.SAVE_PERIODICAL_OPTIONS_EVENT.ordinal());
        msg.obj = builder;
        this.handler.sendMessage(msg);
    }

    /*============================================
    * [ Init. Event ]
    *============================================
    */
    // These init functions should be run whether or not sending statistics is allowed.
    public void initPeriodicalWhenAppCreated(Context context) {
        // should be run always, even without user's allowance.
        if(context == null) {
            Log.w("PitroadBi", "[initPeriodicalFuncWhenAppCreated] context is null");
            return;
        }
        // Default options rows are created only once; the ready check keeps repeated app starts
        // from seeding them again.
        if(!BiPeriodicalManager.isDefaultPrdOptsEventsReady(context)) {
            BiPeriodicalManager.initDefaultPrdOptionsEvents(context);
        }
        // The alarm is set here only when the since-boot check reports it missing.
        if(!BiPeriodicalManager.isAlarmSetAfterBoot(context)) {
            BiPeriodicalManager.setAlarm(context);
        }
        DebugUtils.initDebugInterval();
    }

    public void initPeriodicalWhenBooted(Context context) {
        // should be run always, even without user's allowance.
        if(context == null) {
            Log.w("PitroadBi", "[initPeriodicalFuncWhenBooted] context is null");
            return;
        }
        Log.d("PitroadBi", "[initPeriodicalFuncWhenBooted]");
        if(!BiPeriodicalManager.isDefaultPrdOptsEventsReady(context)) {
            BiPeriodicalManager.initDefaultPrdOptionsEvents(context);
        }
        // After a boot the alarm is always set again, without the check used at app creation.
        BiPeriodicalManager.setAlarm(context);
    }
}
