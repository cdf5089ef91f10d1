/*
 * Static helpers that map a builder's named parameters onto analytics hits or native BI records.
 * The three GA methods read values by key, set only the non-null ones on a HitBuilders builder,
 * log them through BiUtils.BiLog, then set the tracker's screen name and send. The timing and
 * event paths skip the tracker calls while DebugUtils reports periodical debug mode. The two
 * native methods create one BiLogger per category, add each key/value pair, and send once. The
 * screen name is set on the shared Tracker itself, so it carries into later hits sent through that
 * tracker.
 */
package com.htc.pitroad.bi;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.htc.pitroad.bi.debug.DebugUtils;
import com.htc.pitroad.bi.events.catalog.EventCatalog;

import java.util.Map;
import java.util.Set;

/**
 * Static helpers that turn BiBuilders builders into analytics hits on the given tracker, or into
 * native BI records. A null tracker only logs a warning and sends nothing; parms itself is never
 * null-checked.
 */
public class BiSender {
    private static final String TAG = "BiSder";

    // [GA] PageView
    public static void sendPage(BiBuilders.PageBuilder parms, Tracker gt) {

        // A missing tracker ends the call after the warning; nothing is kept for a later send.
        if (gt == null) {
            Log.w(TAG, "[sPageG] GT is Null");

        } else {
            String pageName  = parms.getStringParm("page_name");
            // start_time and end_time are read only for the debug log below; they do not reach the
            // hit.
            Integer start    = parms.getIntParm("start_time");
            Integer end      = parms.getIntParm("end_time");

            // The screen-view builder gets no fields of its own; the page identity travels through
            // the screen name set on the tracker just before sending.
            HitBuilders.ScreenViewBuilder b = new HitBuilders.ScreenViewBuilder();

            BiUtils.BiLog.debug(TAG, "[sPageG] -------------------------------------------");
            Log.d(TAG, "[sPageG] pageName = " + pageName);
            BiUtils.BiLog.debug(TAG, "[sPageG] startedTime = " + start);
            BiUtils.BiLog.debug(TAG, "[sPageG] endedTime   = " + end);
            BiUtils.BiLog.debug(TAG, "[sPageG] -------------------------------------------");

            // Must come before send, since the tracker applies its current screen name to the hits
            // it sends.
            gt.setScreenName(pageName);
            gt.send(b.build());
        }
    }

    // [GA] Timing
    public static void sendTiming(BiBuilders.TimingBuilder parms, Tracker gt) {
        if (gt == null) {
            Log.w(TAG, "[sTimingG] GT is Null");
        } else {
            // Get parameters
            String variable        = parms.getStringParm("variable");
            String categoryName    = parms.getStringParm("category_type");
            String label           = parms.getStringParm("label");
            Long value             = parms.getLongParm("value");
            Boolean noneInteraction= parms.getBooleanParm("non_interaction");

            // page_name is not a timing field; it only selects the tracker's screen name, and only
            // when present.
            String pageName = parms.getStringParm("page_name");

            // Build parameter
            HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder();
            // Each setter runs only for a present parameter, so an absent key leaves that field
            // unset in the hit instead of sending a null or zero.
            if (variable != null) {
                timingBuilder.setVariable(variable);
            }

            if (categoryName != null) {
                timingBuilder.setCategory(categoryName);
            }

            if (label != null) {
                timingBuilder.setLabel(label);
            }

            if (value != null) {
                timingBuilder.setValue(value.longValue());
            }

            if (noneInteraction != null) {
                timingBuilder.setNonInteraction(noneInteraction.booleanValue());
            }

            // For BiLog
            BiUtils.BiLog.debug(TAG, "[sTimingG] -------------------------------------------");
            BiUtils.BiLog.debug(TAG, "[sTimingG] category        = " + categoryName);
            BiUtils.BiLog.debug(TAG, "[sTimingG] pageName        = " + pageName);
            BiUtils.BiLog.debug(TAG, "[sTimingG] variable        = " + variable);
            BiUtils.BiLog.debug(TAG, "[sTimingG] label           = " + label);
            BiUtils.BiLog.debug(TAG, "[sTimingG] value           = " + value);
            BiUtils.BiLog.debug(TAG, "[sTimingG] noneInteraction = " + noneInteraction);

            // The hit is built and logged even in periodical debug mode; only the tracker calls
            // are skipped, so the tracker's screen name is not changed either.
            if (DebugUtils.isInPeriodicalDebugMode()) {
                Log.w(TAG, "[sTimingG] In Periodical DebugMode, Didn't send");

            } else {
                // With no page_name the screen name is not reset, so the hit carries whatever
                // screen name the tracker last had, such as one set by an earlier sendPage.
                if (pageName != null) {
                    gt.setScreenName(pageName);
                }
                gt.send(timingBuilder.build());
            }

            BiUtils.BiLog.debug(TAG, "[sTimingG] -------------------------------------------");
        }
    }

    // [GA] Event
    public static void sendEvent(BiBuilders.BaseBuilder parms, Tracker gt) {
        if (gt == null) {
            Log.w(TAG, "[sEventG] GT is Null");
        } else {
            // Get parameters
            String pageName = parms.getStringParm("page_name");

            String categoryName    = parms.getStringParm("category_type");
            String action          = parms.getStringParm("action");
            String label           = parms.getStringParm("label");
            Long value             = parms.getLongParm("value");
            Boolean noneInteraction= parms.getBooleanParm("non_interaction");

            // Build parameter
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            if (categoryName != null) {
                eventBuilder.setCategory(categoryName);
            }

            if (action != null) {
                eventBuilder.setAction(action);
            }

            if (label != null) {
                eventBuilder.setLabel(label);
            }

            if (value != null) {
                eventBuilder.setValue(value.longValue());
            }

            if (noneInteraction != null) {
                eventBuilder.setNonInteraction(noneInteraction.booleanValue());
            }

            // Non-interaction events always use the non-interaction page name
            if (noneInteraction != null && noneInteraction.booleanValue()) {
                pageName = EventCatalog.InteractionEvents.NON_INTERACTION.getValue();
            }

            // Screen name resolution order: a true non_interaction overrides any page_name, then a
            // missing page_name falls back to NOT_DEFINED. E.g. "Home" with non_interaction true
            // gives NON_INTERACTION, no page_name with non_interaction false or absent gives
            // NOT_DEFINED, and "Home" with false stays "Home".
            if (pageName == null) {
                pageName = EventCatalog.InteractionEvents.NOT_DEFINED.getValue();
            }

            // For BiLog
            BiUtils.BiLog.debug(TAG, "[sEventG] -------------------------------------------");
            Log.d(TAG, "[sEventG] pageName        = " + pageName);
            BiUtils.BiLog.debug(TAG, "[sEventG] category        = " + categoryName);
            BiUtils.BiLog.debug(TAG, "[sEventG] action          = " + action);
            BiUtils.BiLog.debug(TAG, "[sEventG] label           = " + label);
            BiUtils.BiLog.debug(TAG, "[sEventG] value           = " + value);
            BiUtils.BiLog.debug(TAG, "[sEventG] noneInteraction = " + noneInteraction);

            if (DebugUtils.isInPeriodicalDebugMode()) {
                Log.w(TAG, "[sEventG] In Periodical DebugMode, Didn't send");

            } else {
                // Unlike sendTiming, the screen name is set unconditionally here because pageName
                // has already been resolved above.
                gt.setScreenName(pageName);
                gt.send(eventBuilder.build());
            }

            BiUtils.BiLog.debug(TAG, "[sEventG] -------------------------------------------");
        }
    }

    // [Native BI]
    static void sendNativeCursor(Cursor cursor, String[] columns, String categoryName) {
        // All four inputs must be usable; an empty category or no column names skips the native
        // record with only a warning.
        if (cursor == null || TextUtils.isEmpty(categoryName) || columns == null || columns.length == 0) {
            Log.w(TAG, "[sNativeBiTH] No valid params");
        } else {
            Log.d(TAG, "[sNativeBiTH]");
            BiUtils.BiLog.debug(TAG, "[sNativeBiTH] -----------------------------------------");
            BiUtils.BiLog.debug(TAG, "[sNativeBiTH] CategoryName = " + categoryName);
            // Step 1.
            com.htc.BiLogClient.BiLogger logger = com.htc.BiLogClient.BiLogger.create(categoryName);

            // Step 2.
            for(int i = 0, j = columns.length; i < j; i++) {
                String value = cursor.getString(i);
                BiUtils.BiLog.debug(TAG, "[sNativeBiTH] " + columns[i] + " = " + value);
                logger.addData(columns[i], value);
            }

            // Step 3.
            logger.send();

            BiUtils.BiLog.debug(TAG, "[sNativeBiTH] -----------------------------------------");
        }
    }

    static void sendNativeMap(String categoryName, Map<String, String> map) {
        // Same guard as sendNativeCursor, with an empty map also treated as nothing to send.
        if (TextUtils.isEmpty(categoryName) || map == null || map.isEmpty()) {
            Log.w(TAG, "[sNativeBiTH]");
        } else {

            BiUtils.BiLog.debug(TAG, "[sNativeBiTH] -----------------------------------------");
            BiUtils.BiLog.debug(TAG, "[sNativeBiTH] CategoryName = " + categoryName);

            // Step 1.
            com.htc.BiLogClient.BiLogger logger = com.htc.BiLogClient.BiLogger.create(categoryName);

            // Step 2.
            Set<String> keySets = map.keySet();
            String tmpKey;
            String tmpValue;
            // Pairs are added in the map's own iteration order, so a HashMap gives no fixed field
            // order; a null value from the map is passed to addData as is.
            for(String key : keySets) {
                tmpKey = key;
                tmpValue = map.get(key);
                BiUtils.BiLog.debug(TAG, "[sNativeBiTH] " + tmpKey + " = " + tmpValue);
                logger.addData(tmpKey, tmpValue);
            }

            // Step 3.
            logger.send();

            BiUtils.BiLog.debug(TAG, "[sNativeBiTH] -----------------------------------------");
        }
    }

    // Opt In/Out Bi
    public static void setBiEnabled(Context context, boolean enabled) {
        // Opts the native BI client in or out through its user-agreement setting; the GA tracker
        // paths above are not affected here.
        Log.d(TAG, "setBiEnabled+ enabled = " + enabled);
        com.htc.BiLogClient.BiLogger.setUserAgreement(context, enabled);
    }
}
