/*
 * Parses a JSON ad configuration into per-client lists of time windows and answers whether a
 * window is active or capped. parse hands each entry of the ad_units array to parseAdUnits. That
 * builds one AdUnit and one AdSourceContainer and attaches them to one TimeTable per timetable
 * entry, or to a single always-active table when none are given. attachAdUnit files each table
 * under its client id and re-sorts that list by end time, which AdConfigConverter.findTimeTable
 * relies on. Window bounds are stored as seconds since local midnight, and one shared Calendar
 * converts both configured and queried times.
 */
package com.htc.ads.config;

import android.content.Context;

import com.htc.ads.log.AdLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsConfiguration {

    /**
     * adUnitsByClient : clientId -> TimeTables
     */
    private HashMap<String, ArrayList<TimeTable>> adUnitsByClient = new HashMap<String, ArrayList<TimeTable>>();
    /**
     * Orders tables by ascending endTime; default tables with endTime Long.MAX_VALUE sort last.
     * Long.compare gives the right sign even for the extreme default values, where a subtraction
     * would overflow.
     */
    private Comparator<TimeTable> timeComparator = new Comparator<TimeTable>() {
        @Override
        public int compare(TimeTable lhs, TimeTable rhs) {
            // lhs < rhs: negative
            // lhs = rhs: [0]
            // lhs > rhs: positive
            return Long.compare(lhs.endTime, rhs.endTime);
        }
    };

    /**
     *  a helper Calendar to avoid temporary new Calendar objects
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Protected, so code outside the package and outside subclasses obtains a config through parse
     * or fromResourceId.
     */
    protected AdsConfiguration(){}

    /**
     * Returns null when the raw resource cannot be read; otherwise returns whatever parse returns,
     * which is also null on any parse failure.
     */
    public static AdsConfiguration fromResourceId(Context context, int resId) {
        final String rawJson = RawConfigLoader.readRawResource(context, resId);
        return rawJson == null ? null : parse(context, rawJson);
    }

    /**
     * Returns null when context or json is null, when ad_units is empty, when no unit got
     * attached, or when any JSONException is thrown. One bad ad unit (missing client_id, ads,
     * vendor or unit_id, or no usable ads entries) therefore discards the whole configuration, not
     * just that unit. context is only null-checked here.
     */
    public static AdsConfiguration parse(Context context, String json) {
        if ((context == null) || (json == null)) {
            AdLogger.warn(TAG, "[parseFrom] Parameters error. isNull(context) = " + (context == null) + ", isNull(json) = " + (json == null));
            return null;
        }

        try {
            JSONArray jAdUnits = new JSONObject(json).getJSONArray("ad_units");
            final int adUnitCount = jAdUnits.length();

            if(adUnitCount > 0) {
                AdsConfiguration config = new AdsConfiguration();

                for(int i = 0; i < adUnitCount; ++i){
                    parseAdUnits(config, jAdUnits.getJSONObject(i));
                }

                // error handling
                if (config.adUnitsByClient.size() == 0) {
                    AdLogger.warn(TAG, "[parseFrom] can't find any ad_unit or time info");
                    return null;
                }

                return config;
            }
        } catch (JSONException e) {
            AdLogger.error(TAG, "[parseFrom] can't parse from " + json, e);
        }

        return null;
    }

    /**
     * Every table built from one JSON unit shares the same adUnit and container objects. The list
     * is fully re-sorted after each add; Collections.sort is stable, so tables with equal end
     * times keep their insertion order.
     */
    private static void attachAdUnit(TimeTable timeTable, AdsConfiguration config, AdUnit adUnit, AdSourceContainer container) {
        // attach the adUnit and container to the time table
        timeTable.adUnit = adUnit;
        timeTable.container = container;

        // add this timeTable to the by-client set
        ArrayList<TimeTable> tableList = config.adUnitsByClient.get(adUnit.clientId);
        if (tableList == null) {
            tableList = new ArrayList<TimeTable>();
            config.adUnitsByClient.put(adUnit.clientId, tableList);
        }

        tableList.add(timeTable);

        // re-sort the timeTable list
        Collections.sort(tableList, config.timeComparator);
    }

    /**
     * Required keys are client_id and ads, and each ads entry needs vendor and unit_id; a missing
     * one throws JSONException. Optional strings default to null, priority to 0, st and et to the
     * day's extremes, and max to Integer.MAX_VALUE.
     */
    private static void parseAdUnits(AdsConfiguration config, JSONObject jAdUnit) throws JSONException {
        if(jAdUnit == null){
            AdLogger.warn(TAG, "[parseAdUnits] can't parseAdUnits, adUnitJSONObj=null");
            return;
        }

        AdUnit adUnit = config.new AdUnit();
        {
            adUnit.clientId = jAdUnit.getString("client_id");
            adUnit.adType = jAdUnit.optString("type", null);
            adUnit.serverId = jAdUnit.optString("server_id", null);
            adUnit.displayName = jAdUnit.optString("display_name", null);
            adUnit.extraInfo = jAdUnit.optString("extra_info", null);
            adUnit.criteria = jAdUnit.optString("criteria", null);
        }

        AdSourceContainer container = config.new AdSourceContainer();
        {
            container.scheduling = jAdUnit.optString("scheduling", null);

            JSONObject jAdSource = null; // reused variable
            JSONArray jAdSourceList = jAdUnit.getJSONArray("ads");
            final int sourceCount = jAdSourceList.length();
            for (int i = 0; i < sourceCount; ++i) {
                // Entries in ads that are not JSON objects are skipped rather than rejected.
                jAdSource = jAdSourceList.optJSONObject(i);
                if(jAdSource == null) {
                    continue;
                }

                AdSource source = config.new AdSource(
                        jAdSource.optString("server_unit_id", null),
                        jAdSource.getString("vendor"),
                        jAdSource.getString("unit_id"),
                        jAdSource.optInt("priority"));
                container.addSource(source);
            }

            // A unit left with no sources is an error, and the thrown exception ends parse for
            // every unit.
            if (container.sourceCount() == 0) {
                AdLogger.warn(TAG, "[parseAdUnits] parse ads fail =" + jAdUnit.optString("ads"));
                throw new JSONException("Empty ads tag");
            }
        }

        JSONObject jTimeTable = null; // reused variable
        JSONArray jTimeTableList = jAdUnit.optJSONArray("timetable");
        final int tableCount = (jTimeTableList == null) ? 0 : jTimeTableList.length();

        // no time table, mean always available
        if(tableCount == 0) {
            TimeTable table = config.new TimeTable();
            attachAdUnit(table, config, adUnit, container);
        } else {
            for(int i = 0; i < tableCount; ++i){
                jTimeTable = jTimeTableList.optJSONObject(i);
                if(jTimeTable == null) {
                    continue;
                }

                // st is read as epoch milliseconds and reduced to local time of day, dropping the
                // date; for example, a timestamp at 08:00:00 local becomes 28800. A missing key
                // keeps Long.MIN_VALUE, an open start.
                long st = jTimeTable.optLong("st", Long.MIN_VALUE);
                // convert time stamp to seconds since 00:00 of the day
                if (st != Long.MIN_VALUE) {
                    st = secondsOfDay(config.calendar, st);
                }

                // A missing et keeps Long.MAX_VALUE, so the window runs to the end of every day.
                long et = jTimeTable.optLong("et", Long.MAX_VALUE);
                // convert time stamp to seconds since 00:00 of the day
                if (et != Long.MAX_VALUE) {
                    et = secondsOfDay(config.calendar, et);
                }

                // Entries from the timetable array get unlimited false even when st, et and max
                // are all absent, so such a table still checks a max of Integer.MAX_VALUE and an
                // open window.
                int max = jTimeTable.optInt("max", Integer.MAX_VALUE);

                TimeTable table = config.new TimeTable(st, et, max);
                attachAdUnit(table, config, adUnit, container);
            }
        }
    }

    /**
     * Reduces a millisecond timestamp to seconds since midnight in the calendar's time zone. For
     * example, 09:30:15 local gives 9*3600 + 30*60 + 15 = 34215, always within 0..86399. The
     * passed calendar is mutated, so every caller shares config.calendar's state.
     */
    private static long secondsOfDay(Calendar calendar, long ms) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        calendar.setTimeInMillis(ms);
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600
                + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect this config.
     */
    HashMap<String, ArrayList<TimeTable>> getAdUnitsByClient() {
        return adUnitsByClient;
    }

    /**
     * One time window of an ad unit, with its impression cap. It is an inner class, so isActiveAt
     * uses the owning configuration's calendar.
     */
    class TimeTable {
        private AdUnit adUnit;
        private AdSourceContainer container;

        /**
         * startTime: the beginning "hour/minute/second" of the day
         */
        private long startTime = Long.MIN_VALUE;

        /**
         * endTime: the ending "hour/minute/second" of the day
         */
        private long endTime = Long.MAX_VALUE;

        /**
         * Stored as a long but filled from an int, so the default and any parsed max stay in int
         * range.
         */
        private long maxImpressions = Integer.MAX_VALUE;
        private int impressionCount;
        /**
         * treat the time as unlimited(full 24 hours duration) if set true
         * currently use with Long.MIN_VALUE and Long.MAX_VALUE
         */
        private boolean unlimited = true;

        TimeTable(){}

        TimeTable(long st, long et, long max) {
            startTime = st;
            endTime = et;
            maxImpressions = max;
            unlimited = false;
        }

        /**
         * Unlimited tables are never capped; other tables report capped once impressionCount
         * reaches maxImpressions. For example, a max of 3 with a count of 3 returns true.
         */
        boolean isMaxReached() {
            return !unlimited && impressionCount >= maxImpressions;
        }

        /**
         * Both bounds are inclusive. With st 28800 (08:00) and et 64800 (18:00), a query at 12:00
         * gives 43200 and is active, and one at exactly 18:00:00 is still active. ms goes through
         * the same secondsOfDay as the bounds, so both sides are in local time.
         */
        boolean isActiveAt(long ms) {
            if(unlimited) {
                return true;
            }

            final long timeOfDay = secondsOfDay(calendar, ms);
            return (startTime <= timeOfDay) && (timeOfDay <= endTime);
        }

        AdUnit getAdUnit() {
            return adUnit;
        }

        AdSourceContainer getContainer() {
            return container;
        }
    }

    class AdUnit {
        private String clientId;
        private String serverId;
        private String adType;
        private String displayName;
        private String extraInfo;
        private String criteria;

        String getCriteria() {
            return criteria;
        }
    }

    /**
     * Holds one ad unit's sources in ascending priority order, plus the unit's scheduling string.
     */
    class AdSourceContainer {
        private String scheduling;
        private ArrayList<AdSource> sources = new ArrayList<>();
        /**
         * Sorts by ascending priority value, so the smallest number ends up at index 0.
         */
        private Comparator<AdSource> sourceComparator = new Comparator<AdSource>() {
            @Override
            public int compare(AdSource lhs, AdSource rhs) {
                // lhs < rhs: [< 0]
                // lhs = rhs: [== 0]
                // lhs > rhs: [> 0]
                return lhs.priority - rhs.priority;
            }
        };

        /**
         * Returns null rather than throwing for an index outside 0..count-1.
         */
        AdSource getSource(int index) {
            final int count = sources.size();
            return (index < count && index >= 0) ? sources.get(index) : null;
        }

        String getScheduling() {
            return scheduling;
        }

        /**
         * Null sources are ignored. The list is re-sorted after each add, and the stable sort
         * keeps sources with equal priority in the order they were added, which is the JSON order.
         */
        void addSource(AdSource source) {
            if (source != null) {
                sources.add(source);

                // only sort when length greater than 1
                final int count = sources.size();
                if (count > 1) {
                    Collections.sort(sources, sourceComparator);
                }
            }
        }

        int sourceCount() {
            return sources.size();
        }

    }

    /**
     * One ad network placement: a vendor, its unit id, an optional server unit id and a priority
     * that orders it within its container.
     */
    public class AdSource {
        private String serverUnitId;

        private String vendor;

        private String unitId;

        private int priority;

        public AdSource(String serverUnitId, String vendor, String unitId, int priority) {
            this.serverUnitId = serverUnitId;
            this.vendor = vendor;
            this.unitId = unitId;
            this.priority = priority;
        }

        public String getVendor() {
            return vendor;
        }

        public String getUnitId() {
            return unitId;
        }

        public int getPriority() {
            return priority;
        }

    }

    private static final String TAG = "HtcAdsConfiguration";
}
