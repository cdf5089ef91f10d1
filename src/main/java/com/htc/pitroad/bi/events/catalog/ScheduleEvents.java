/*
 * Holds the default scheduled-setting entries as a lazily filled static list of
 * PeriodicalOptionsBuilder objects, each pairing a category, an action and a LongValue taken from
 * the nested holders. getEntries fills the list on first use and hands back the same list every
 * time, so callers share it and can change it. The holders' names come from the ScheduleEventName
 * subclass, which sets the inherited value directly.
 */
package com.htc.pitroad.bi.events.catalog;

import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.events.TypedValues;

import java.util.ArrayList;

/**
 * A catalog of scheduled settings events.
 */
public class ScheduleEvents {

    /**
     * Starts empty; only getEntries fills it, through buildEntries.
     */
    private static ArrayList<BiBuilders.PeriodicalOptionsBuilder> entries = new ArrayList<>();

    /**
     * Adds four entries in a fixed order: junk size 1000, unused-app days 30, OBA schedule 0 and
     * OBA reminders 1. Calling it on a non-empty list would add them again, which is why
     * getEntries checks first.
     */
    private static void buildEntries() {
        entries.add(new BiBuilders.PeriodicalOptionsBuilder()
                .setCategoryType(SettingsJunkEvents.SETTINGS)
                .setAction(SettingsJunkEvents.JUNK_SIZE)
                .setValue(SettingsJunkEvents.THOUSAND_VALUE)
        );
        entries.add(new BiBuilders.PeriodicalOptionsBuilder()
                .setCategoryType(SettingsJunkEvents.SETTINGS)
                .setAction(SettingsJunkEvents.APP_NOT_USED_DAY)
                .setValue(SettingsJunkEvents.THIRTY_VALUE)
        );
        entries.add(new BiBuilders.PeriodicalOptionsBuilder()
                .setCategoryType(ObaEvents.OBA_EVENT)
                .setAction(ObaEvents.SCHEDULE)
                .setValue(ObaEvents.ZERO_VALUE)
        );
        entries.add(new BiBuilders.PeriodicalOptionsBuilder()
                .setCategoryType(ObaEvents.OBA_EVENT)
                .setAction(ObaEvents.REMINDERS)
                .setValue(ObaEvents.ONE_VALUE)
        );
    }

    /** Appends the default entries when the list is empty and returns the shared list. */
    public static ArrayList<BiBuilders.PeriodicalOptionsBuilder> getEntries() {
        // Emptiness is the only guard: a list a caller has cleared is refilled on the next call,
        // while one a caller added to before the first call never receives the defaults.
        if (entries.isEmpty()) {
            buildEntries();
        }
        return entries;
    }

    public static class SettingsJunkEvents {
        public static final TypedValues.StringValue SETTINGS =  new ScheduleEventName("settings");
        public static final TypedValues.StringValue JUNK_SIZE =  new ScheduleEventName("junk_size");
        /**
         * Long values 1000 and 30, the default junk size and unused-app days. ObaEvents holds its
         * 0 and 1 the same way.
         */
        public static final TypedValues.LongValue THOUSAND_VALUE =  new TypedValues.LongValue(1000L);
        public static final TypedValues.StringValue APP_NOT_USED_DAY =  new ScheduleEventName("app_not_used_day");
        public static final TypedValues.LongValue THIRTY_VALUE =  new TypedValues.LongValue(30L);

    }

    public static class ObaEvents {
        public static final TypedValues.StringValue OBA_EVENT =  new ScheduleEventName("OBA");
        public static final TypedValues.StringValue SCHEDULE =  new ScheduleEventName("schedule");
        public static final TypedValues.LongValue ZERO_VALUE =  new TypedValues.LongValue(0L);
        public static final TypedValues.StringValue REMINDERS =  new ScheduleEventName("reminders");
        public static final TypedValues.LongValue ONE_VALUE =  new TypedValues.LongValue(1L);

    }

    /**
     * Public like NotificationEvents.NamedEvent; StringValue has no constructor taking the text,
     * so it is assigned here.
     */
    public static class ScheduleEventName extends TypedValues.StringValue {
        public ScheduleEventName(String event) {
            value = event;
        }
    }
}
