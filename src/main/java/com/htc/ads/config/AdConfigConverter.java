/*
 * Answers per-client questions about a parsed AdsConfiguration at a given moment: how many ad
 * sources are usable, which source sits at an index, and which scheduling string applies. Each
 * public method does the same lookup. It takes the client's time-table list from
 * getAdUnitsByClient, then findTimeTable picks the first table active at currentTime, then it
 * reads that table's source container. It logs a warning and stops at the first missing step. The
 * methods keep no state of their own and read only the config and the tables it holds.
 */
package com.htc.ads.config;

import com.htc.ads.log.AdLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class AdConfigConverter {


    /**
     * Returns the usable source count, or a negative code naming the first check that failed: -1
     * no tables for clientId, -2 none active at currentTime, -3 the active table's impression cap
     * reached, -4 no container. A caller can thus tell a count of 0 apart from a lookup failure.
     * config must be non-null because it is dereferenced at once.
     */
    public static int getAdSourceCount(AdsConfiguration config, String clientId, long currentTime) {
        int ret = -1;
        HashMap<String, ArrayList<AdsConfiguration.TimeTable>> timeTables = config.getAdUnitsByClient();
        // handle error cases
        ArrayList<AdsConfiguration.TimeTable> tableList = timeTables.get(clientId);
        if ((tableList == null) || (tableList.size() == 0)) {
            AdLogger.warn(TAG_CONVERTER, "[getAdSourceCount] clientId = " + clientId + ", no timeTables");
            ret = -1;
        } else {
            AdsConfiguration.TimeTable timeTable = findTimeTable(tableList, currentTime);
            if (timeTable == null) { // all the timetable missed
                AdLogger.warn(TAG_CONVERTER, "[getAdSourceCount] clientId = " + clientId + ", null time info");
                ret = -2;
            } else if (timeTable.isMaxReached()) {
                AdLogger.warn(TAG_CONVERTER, "[getAdSourceCount] clientId = " + clientId + ", max reached");
                ret = -3;
            } else {
                AdsConfiguration.AdSourceContainer container = timeTable.getContainer();
                if (container == null) {
                    AdLogger.warn(TAG_CONVERTER, "[getAdSourceCount] clientId = " + clientId + ", container is null");
                    ret = -4;
                } else {
                    ret = container.sourceCount();
                }
            }
        }
        return ret;
    }

    /**
     * Returns the source at index in the active table's container, whose sources are kept in
     * ascending priority order, so index 0 holds the smallest priority value. Yields null on the
     * same failures getAdSourceCount reports as negatives, and also when index is outside
     * 0..count-1. A missing active table ends in the container-is-null branch.
     */
    public static AdsConfiguration.AdSource getAdSource(AdsConfiguration config, String clientId, int index, long currentTime) {
        AdsConfiguration.AdSource source = null;
        HashMap<String, ArrayList<AdsConfiguration.TimeTable>> timeTables = config.getAdUnitsByClient();
        // handle error cases
        ArrayList<AdsConfiguration.TimeTable> tableList = timeTables.get(clientId);
        if ((tableList == null) || (tableList.size() == 0)) {
            AdLogger.warn(TAG_CONVERTER, "[getAdSource] clientId = " + clientId + ", no timeTables");
        } else {
            AdsConfiguration.TimeTable timeTable = findTimeTable(tableList, currentTime);
            if (timeTable != null && timeTable.isMaxReached()) {
                AdLogger.warn(TAG_CONVERTER, "[getAdSource] clientId = " + clientId + ", max reached");
            } else {
                AdsConfiguration.AdSourceContainer container = (timeTable != null) ? timeTable.getContainer() : null;
                if (container == null) {
                    AdLogger.warn(TAG_CONVERTER, "[getAdSource] clientId = " + clientId + ", container is null");
                } else {
                    source = container.getSource(index);
                    if (source == null) {
                        AdLogger.warn(TAG_CONVERTER, "[getAdSource] clientId = " + clientId + ", source is null");
                    }
                    // The criteria lookup only feeds the debug log and does not change the
                    // returned source.
                    AdsConfiguration.AdUnit unit = (timeTable != null) ? timeTable.getAdUnit() : null;
                    AdLogger.debug(TAG_CONVERTER, "[getAdSource] clientId = " + clientId + ", criteria=" + ((unit != null) ? unit.getCriteria() : "unknown"));
                }
            }
        }

        return source;
    }

    /**
     * attachAdUnit keeps each list sorted by ascending end time, so the first active match is the
     * table that ends earliest. For example, tables ending at 43200 and 86399 seconds that are
     * both active at 10:00 yield the 43200 one. Null entries are skipped, and null comes back when
     * nothing is active.
     */
    static AdsConfiguration.TimeTable findTimeTable(ArrayList<AdsConfiguration.TimeTable> tableList, long currentTime) {
        // return the first time table that is active at the given time

        final int timeTableCount = tableList.size();
        for(int i = 0; i < timeTableCount; ++i){
            AdsConfiguration.TimeTable timeTable = tableList.get(i);
            if(timeTable != null && timeTable.isActiveAt(currentTime)) {
                return timeTable;
            }
        }

        return null;
    }

    /**
     * Same lookup as getAdSourceCount, but it never checks isMaxReached, so a table whose cap is
     * reached still yields its scheduling string; every failure returns null.
     */
    public static String getAdSchedulingType(AdsConfiguration config, String clientId, long currentTime) {
        String scheduling = null;
        HashMap<String, ArrayList<AdsConfiguration.TimeTable>> timeTables = config.getAdUnitsByClient();
        // handle error cases
        ArrayList<AdsConfiguration.TimeTable> tableList = timeTables.get(clientId);
        if ((tableList == null) || (tableList.size() == 0)) {
            AdLogger.warn(TAG_CONVERTER, "[getAdSchedulingType] clientId = " + clientId + ", no timeTables");
        } else {
            AdsConfiguration.TimeTable timeTable = findTimeTable(tableList, currentTime);
            if (timeTable == null) { // no timetable active now
                AdLogger.warn(TAG_CONVERTER, "[getAdSchedulingType] clientId = " + clientId + ", null time info");
            } else {
                AdsConfiguration.AdSourceContainer container = timeTable.getContainer();
                if (container == null) {
                    AdLogger.warn(TAG_CONVERTER, "[getAdSchedulingType] clientId = " + clientId + ", container is null");
                } else {
                    scheduling = container.getScheduling();
                }
            }
        }

        return scheduling;
    }
    private static final String TAG_CONVERTER = "HtcAdsConfigConverter";
}
