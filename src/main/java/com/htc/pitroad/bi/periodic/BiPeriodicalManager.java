/*
 * Schedules a repeating broadcast alarm and moves periodical event data to and from a content
 * provider whose authority is read from a string resource. Each read, write and delete builds a
 * content URI from that cached authority plus a fixed path segment, so the provider decides what
 * each path does. Options events are keyed by category and action, accumulated events by value
 * type alone, and app usage rows carry no key in the URI. Static state shared by all methods
 * caches the alarm objects, the authority URI and whether the default options events are already
 * stored.
 */
package com.htc.pitroad.bi.periodic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.pitroad.R;
import com.htc.pitroad.bi.BiBuilders.PeriodicalOptionsBuilder;
import com.htc.pitroad.bi.BiBuilders.PrdAccumEventBuilder;
import com.htc.pitroad.bi.BiBuilders.PrdAppUsageBuilder;
import com.htc.pitroad.bi.BiUtils.BiLog;
import com.htc.pitroad.bi.data.BiSharedPreferences;
import com.htc.pitroad.bi.debug.DebugUtils;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.ScheduleEvents;
import com.htc.pitroad.bi.periodic.task.PeriodicTask;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BiPeriodicalManager {
    
    private static String tag = "BiPeriodicalManager";
    /**
     * Overwritten on every setAlarm call with the manager and broadcast intent just used.
     */
    private static AlarmManager alarmManager = null;
    private static PendingIntent alarmIntent = null;
    /**
     * Built lazily by getAuthorityUri on first use and reused for every later URI; nothing in this
     * class resets it.
     */
    private static Uri authorityUri = null;
    /**
     * Tri-state cache: null means the provider has not been asked yet, while true or false is kept
     * for the life of the process and stops further queries.
     */
    private static Boolean defaultEventsReady = null;
    
    /**
     * Registers a repeating non-wakeup alarm on the elapsed-realtime clock that broadcasts the
     * update action to BiPeriodicalReceiver, then records in preferences that the alarm was set.
     */
    public static void setAlarm(Context context) {
        
        if (null == context) {
            LogUtil.logWarning(tag, "[setAlarm] context is null");
            return;
        }
        
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BiPeriodicalReceiver.class);
        intent.setAction("com.htc.pitroad.bi.action.UPDATE_PERIODICAL_EVENTS");
        // Request code 0 and flags 0 return a matching PendingIntent for an equal intent, and
        // AlarmManager replaces an alarm with the same PendingIntent, so calling setAlarm again
        // reschedules rather than adding a second alarm.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Debug mode with an interval, given in seconds, uses an exact repeating alarm whose first
        // delay equals its period; for example debugInterval 30 gives 30000 ms for both.
        if (DebugUtils.isInPeriodicalDebugMode() && DebugUtils.debugInterval != null) {
            int interval = DebugUtils.debugInterval * 1000;
            LogUtil.logWarning(tag, "[setAlarm] It is debug mode, trigger after = " + interval + ", Interval = " + interval);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, alarmIntent);
        } else {
            // Trigger after 12 hrs, Interval is 24 hrs
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000 * 60 * 60 * 12, 1000 * 60 * 60 * 24, alarmIntent);
        }

        LogUtil.logDebug(tag, "[setAlarm]");
        
        // Written with apply, so the flag reaches disk asynchronously; isAlarmSetAfterBoot reads
        // it back, and no code here sets it to false.
        BiSharedPreferences.getInstance(context).edit().putBoolean("alarm_is_set_after_boot", true).apply();
    }
    
    /**
     * Returns false for a null context and when the flag was never written.
     */
    public static boolean isAlarmSetAfterBoot(Context context) {
        
        if (null == context) {
            return false;
        }
        
        return BiSharedPreferences.getInstance(context).getBoolean("alarm_is_set_after_boot", false);
    }
    
    public static boolean isDefaultPrdOptsEventsReady(Context context) {

        if (null == context) {
            LogUtil.logWarning(tag, "[isDefaultPrdOptsEventsReady] context is null");
            return false;
        }

        // Only the first call that gets a cursor reaches the provider; later calls return the
        // cached value.
        if (null == defaultEventsReady) {
            Uri uri = getAuthorityUri(context).buildUpon().appendPath("bi_default_periodical_events_are_ready").build();

            int result = 0;
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            // A null cursor is reported as ready, which makes initDefaultPrdOptionsEvents skip
            // writing, and nothing is cached, so the next call queries again.
            if (null == cursor) {
                BiLog.warn(tag, "[isDefaultPrdOptsEventsReady] null cursor");
                return true;
            }
            // Reads the first column of the first row; 1 means ready and any other number means
            // not ready.
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();

            if (result == 1) {
                defaultEventsReady = new Boolean(true);
            } else {
                defaultEventsReady = new Boolean(false);
            }
        }

        LogUtil.logDebug(tag, "[isDefaultPrdOptsEventsReady] Result = " + defaultEventsReady);

        // Auto-unboxed to the primitive boolean return type.
        return defaultEventsReady;
    }
    
    /**
     * Saves the default Periodical Options Events unless they are already ready.
     */
    public static void initDefaultPrdOptionsEvents(Context context) {
        
        if (null == context) {
            LogUtil.logWarning(tag, "[initDefaultPrdOptionsEvents] context is null");
            return;
        }
        
        if (true == isDefaultPrdOptsEventsReady(context)) {
            LogUtil.logDebug(tag, "[initDefaultPrdOptionsEvents] data is ready");
            return;
        }
        
        LogUtil.logDebug(tag, "[initDefaultPrdOptionsEvents]");
        // Writes each catalog entry through the same save path as any caller. The cached readiness
        // flag is not updated here, so when it was cached as false a later call in the same
        // process writes the entries again.
        for (PeriodicalOptionsBuilder b : ScheduleEvents.getEntries()) {
            BiPeriodicalManager.savePeriodicalOptionsEvents(context, b);
        }
    }
    
    /**
     * Save Periodical Options Events to DB
     */
    public static void savePeriodicalOptionsEvents(Context context, PeriodicalOptionsBuilder builder) {
        
        if (null == context) {
            LogUtil.logWarning(tag, "[savePeriodicalOptionsEvents] context is null");
            return;
        }
        
        // A null builder throws NullPointerException here, since only the context is checked.
        String category = builder.getCategoryType();
        String action = builder.getAction();
        Long value = builder.getValue();
        String label = builder.getLabel();
        
        // Category and action make up the row key, so both are required; value and label are
        // optional and are left out of the row when null.
        if ((null == category) || (null == action)) {
            LogUtil.logWarning(tag, "[savePeriodicalOptionsEvents] Not a valid key. " + builder.getCategoryType() + ", " + builder.getAction());
            return;
        }
        
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("action", action);
        if (null != value)
            values.put("value", value);
        if (null != label)
            values.put("label", label);
        // Example: category "Foo" and action "Bar" give key "Foo:Bar". appendPath encodes it as
        // one segment, so a slash inside either part is escaped rather than adding a path level.
        String key = builder.getCategoryType() + ":" + builder.getAction();
        
        LogUtil.logDebug(tag, "[savePeriodicalOptionsEvents] Key      = " + key);
        LogUtil.logDebug(tag, "[savePeriodicalOptionsEvents] Category = " + category);
        LogUtil.logDebug(tag, "[savePeriodicalOptionsEvents] Value    = " + value);
        LogUtil.logDebug(tag, "[savePeriodicalOptionsEvents] Label    = " + label);
        
        Uri uri = getAuthorityUri(context).buildUpon()
                .appendPath("bi_periodical_event")
                .appendPath(key)
                .build();
        
        // Only IllegalArgumentException from the provider is caught and logged; any other failure
        // reaches the caller.
        try {
            context.getContentResolver().insert(uri, values);
        } catch (IllegalArgumentException e) {
            LogUtil.logWarning(tag, "[savePeriodicalOptionsEvents] Exception " + e);
        }
    }
    
    /**
     * Save Periodical value type event to DB
     */
    public static void savePrdAccumEvents(Context context, PrdAccumEventBuilder builder) {

        if (null == context) {
            LogUtil.logWarning(tag, "[savePrdAccumEvents] context is null");
            return;
        }

        // Unlike the options save, a missing value is thrown to the caller instead of being logged
        // and skipped.
        Long value = builder.getValue();
        if (null == value) {
            LogUtil.logWarning(tag, "[savePrdAccumEvents] Value is Null");
            throw new IllegalArgumentException("Value is Null");
        }
        // Missing category, action or label are replaced with the literal "NotDefined", so the
        // stored row always has all three columns.
        String category = builder.getCategoryType();
        if (null == category)
            category = "NotDefined";

        String action = builder.getAction();
        if (null == action)
            action = "NotDefined";

        String label = builder.getLabel();
        if (null == label)
            label = "NotDefined";

        String valueType = builder.getValueType();
        // The URI is keyed by value type alone, not by category and action.
        String key = valueType;

        if ((null == category) || (null == action)) {
            LogUtil.logWarning(tag, "[savePrdAccumEvents] Not valid category or action, " + builder.getCategoryType() + ", " + builder.getAction());
            throw new IllegalArgumentException("Category or Action is Null");
        }

        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("action", action);
        if (null != value)
            values.put("value", value);
        if (null != label)
            values.put("label", label);

        LogUtil.logDebug(tag, "[savePrdAccumEvents] Category     = " + category); 
        LogUtil.logDebug(tag, "[savePrdAccumEvents] Action       = " + action);
        LogUtil.logDebug(tag, "[savePrdAccumEvents] Value        = " + value);
        LogUtil.logDebug(tag, "[savePrdAccumEvents] Label        = " + label);
        LogUtil.logDebug(tag, "[savePrdAccumEvents] ValueType    = " + valueType);

        Uri uri = getAuthorityUri(context).buildUpon()
                .appendPath("bi_periodical_accum_event")
                .appendPath(key)
                .build();

        // As with options events, only IllegalArgumentException from the insert is caught.
        try {
            context.getContentResolver().insert(uri, values);
        } catch (IllegalArgumentException e) {
            LogUtil.logWarning(tag, "[savePrdAccumEvents] Exception " + e);
        }
    }
    
    /**
     * Save Periodical App Events to DB
     */
    public static void savePrdAppEvents(Context context, PrdAppUsageBuilder builder) {
        
        if (null == context) {
            LogUtil.logWarning(tag, "[savePrdAppEvents] context is null");
            return;
        }

        String pkgName = builder.getPkgName();
        String date = builder.getDate();
        Long count = builder.getCount();
        Long elapseTime = builder.getElapseTime();

        BiLog.debug(tag, "[savePeriodicalAppUsage] PkgName       = " + pkgName);
        BiLog.debug(tag, "[savePeriodicalAppUsage] Date          = " + date);
        BiLog.debug(tag, "[savePeriodicalAppUsage] Count         = " + count);
        BiLog.debug(tag, "[savePeriodicalAppUsage] ElapsedTime   = " + elapseTime);
        
        // All four fields are required and an empty string counts as missing. When
        // BiLog.isEnabled() is true the invalid input is thrown as IllegalArgumentException;
        // otherwise it is only logged and the method returns.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(date) || (null == count) || (null == elapseTime)) {
            LogUtil.logWarning(tag, "[savePrdAppU] Not valid parms");
            if (BiLog.isEnabled()) {
                throw new IllegalArgumentException("Not valid parms");
            }
            return;
        }

        ContentValues values = new ContentValues();
        values.put("pkg_name", pkgName);
        values.put("date", date);
        values.put("count", count);
        values.put("elapse_time", elapseTime);
        
        // No key segment is added, so pkg_name and date inside the values are the only identifying
        // data sent with each row.
        Uri uri = getAuthorityUri(context).buildUpon()
                .appendPath("bi_periodical_app_usage")
                .build();
        
        try {
            context.getContentResolver().insert(uri, values);
        } catch (IllegalArgumentException e) {
            LogUtil.logWarning(tag, "[savePeriodicalAppUsage] Exception " + e);
        }
    }
    
    /**
     * Asks the provider to clear app usage data through a dedicated path with no selection; the
     * path, not a where clause, picks what is removed.
     */
    public static void removePeriodicalAppUsageDB(Context context) {

        if (null == context) {
            LogUtil.logWarning(tag, "[removePeriodicalAppUsageDB] context is null");
            return;
        }

        Uri uri = getAuthorityUri(context).buildUpon()
                .appendPath("bi_remove_periodical_app_usage_db")
                .build();

        try {
            context.getContentResolver().delete(uri, null, null);
        } catch (IllegalArgumentException e) {
            LogUtil.logWarning(tag, "[removePeriodicalAppUsageDB] Exception " + e);
        }
    }

    /**
     * Same pattern as the app usage removal, on the accumulated event path.
     */
    public static void removePeriodicalAccumEventDB(Context context) {

        if (null == context) {
            LogUtil.logWarning(tag, "[removePeriodicalAccumEventDB] context is null");
            return;
        }

        Uri uri = getAuthorityUri(context).buildUpon()
                .appendPath("bi_remove_periodical_accum_event_db")
                .build();

        try {
            context.getContentResolver().delete(uri, null, null);
        } catch (IllegalArgumentException e) {
            LogUtil.logWarning(tag, "[removePeriodicalAccumEventDB] Exception " + e);
        }
    }

    /**
     * Returns the provider's cursor as is; the caller owns it and must close it. Null comes back
     * for a null context and can also come back from the query.
     */
    public static Cursor getPeriodicalAccumEventList(Context context) {

        if (null == context) {
            LogUtil.logWarning(tag, "[getPeriodicalAccumEventList] context is null");
            return null;
        }

        Uri uri = getAuthorityUri(context).buildUpon()
                .appendPath("bi_periodical_accum_event_list")
                .build();

        return context.getContentResolver().query(uri, null, null, null, null);
    }
    
    /**
     * Same contract as the accumulated list: the caller closes the returned cursor, which may be
     * null.
     */
    public static Cursor getPeriodicalAppUsageList(Context context) {

        if (null == context) {
            LogUtil.logWarning(tag, "[getPeriodicalAppUsageList] context is null");
            return null;
        }

        Uri uri = getAuthorityUri(context).buildUpon()
                .appendPath("bi_periodical_app_usage_list")
                .build();

        return context.getContentResolver().query(uri, null, null, null, null);
    }
    
    /**
     * Rebuilds options builders from stored rows, reading columns 0 to 3 as category, action,
     * value and label strings. The literal "NotDefined" in a column leaves that builder field
     * unset. Returns null for a null context or null cursor, and an empty list when there are no
     * rows.
     */
    public static List<PeriodicalOptionsBuilder> getPeriodicalOptionsEventsLists(Context context) {
        
        if (null == context) {
            LogUtil.logWarning(tag, "[getPeriodicalOptionsEventsLists] context is null");
            return null;
        }
        
        String action;
        String label;
        String category;
        String value;
        List<PeriodicalOptionsBuilder> list = new ArrayList<PeriodicalOptionsBuilder>();
        Uri uri = getAuthorityUri(context).buildUpon()
                .appendPath("bi_periodical_event_list")
                .build();

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (null == cursor) {
            LogUtil.logWarning(tag, "[getPeriodicalOptionsEventsLists] cursor is null");
            return null;
        }
        
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                category = cursor.getString(0);
                action = cursor.getString(1);
                value = cursor.getString(2);
                label = cursor.getString(3);
                LogUtil.logDebug(tag, "[getPeriodicalOptionsEventsLists] Category = " + category);
                LogUtil.logDebug(tag, "[getPeriodicalOptionsEventsLists] Action   = " + action);
                LogUtil.logDebug(tag, "[getPeriodicalOptionsEventsLists] Value    = " + value);
                LogUtil.logDebug(tag, "[getPeriodicalOptionsEventsLists] Label    = " + label);
                LogUtil.logDebug(tag, "[getPeriodicalOptionsEventsLists] --------------------------------");
                
                PeriodicalOptionsBuilder eb = new PeriodicalOptionsBuilder();
                if (!"NotDefined".equals(category)) {
                    // The "Prd-Opt-" prefix is added on read; for example a stored category "Foo"
                    // becomes "Prd-Opt-Foo".
                    eb.setCategoryType(new ScheduleEvents.ScheduleEventName("Prd-Opt-" + category));
                }
                if (!"NotDefined".equals(action)) {
                    eb.setAction(new ScheduleEvents.ScheduleEventName(action));
                }
                if (!"NotDefined".equals(value)) {
                    // The value column must hold a number or "NotDefined"; anything else, null
                    // included, makes Long.valueOf throw NumberFormatException.
                    eb.setValue(new TypedValues.LongValue(Long.valueOf(value)));
                }
                if (!"NotDefined".equals(label)) {
                    eb.setLabel(new ScheduleEvents.ScheduleEventName(label));
                }
                
                list.add(eb);
                
                cursor.moveToNext();
            }
        }
        
        // Closed once the loop is done, since each builder already holds the values it needs.
        cursor.close();

        return list;
    }
    
    private static void initAuthorityUri(Context context) {
        
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(context.getResources().getString(R.string.bi_provider_authority));
        authorityUri = builder.build();
    }
    
    /**
     * Lazy and unsynchronized, so concurrent first calls may each build the URI; they build equal
     * values from the same resource.
     */
    private static Uri getAuthorityUri(Context context) {
        
        if (null == authorityUri)
            initAuthorityUri(context);
        
        return authorityUri;
    }
    
    
    /**
     * Builds a new list on every call, holding a single AlarmOptHandler, so callers may change it
     * without affecting later calls.
     */
    public static List<PeriodicTask> getHandlers() {
        List<PeriodicTask> handlers = new LinkedList<PeriodicTask>();
        handlers.add(new com.htc.pitroad.optfgapp.alarm.AlarmOptHandler());
        
        int count = handlers != null ? handlers.size() : 0;
        BiLog.debug(tag, "[getHandlers] " + count);
        return handlers;
    }
    
}
