/*
 * Groups the string and boolean constants that analytics events are built from into nested holder
 * classes, one per screen or feature. Each holder exposes StringValue constants made by the
 * private StringEvent subclass, and most also expose a SOURCE that reuses a value held by
 * ActivityNames instead of making a new one. The constants are created when their holder class is
 * first touched, and each one's value is set once in its constructor and not changed by the code
 * here. Other catalogs, such as the optimization states, read constants from these holders.
 */
package com.htc.pitroad.bi.events.catalog;

import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.activity.ActivityNames;

/**
 * A catalog of events.
 */
public class EventCatalog {

    /**
     * Shared interaction markers; INTERACTION_FLAG is the only boolean constant in this catalog,
     * and its getValue returns true.
     */
    public static class InteractionEvents {
        public static final TypedValues.BoolValue INTERACTION_FLAG = new BoolEvent(true);
        public static final TypedValues.StringValue NOT_DEFINED = new StringEvent("Not_Defined");
        public static final TypedValues.StringValue NON_INTERACTION = new StringEvent("Non_Interaction");
        public static final TypedValues.StringValue CLICK = new StringEvent("click");
        public static final TypedValues.StringValue STOP = new StringEvent("stop");
        public static final TypedValues.StringValue CLICK_AD = new StringEvent("click_ad");
    }

    public static class JunkEvents {
        /**
         * SOURCE is the very object ActivityNames holds, not a copy, so it is shared with that
         * class; the same holds for every SOURCE below.
         */
        public static final TypedValues.StringValue SOURCE = ActivityNames.JunkFilesList.name;
        public static final TypedValues.StringValue LOW_STORAGE = new StringEvent("Low_Storage");
        public static final TypedValues.StringValue JUNK = new StringEvent("Junk");
        public static final TypedValues.StringValue CANCEL_SCANNING = new StringEvent("cancel_scanning");
        public static final TypedValues.StringValue STOP_SCANNING = new StringEvent("stop_scanning");
        public static final TypedValues.StringValue JUNK_SCANNED = new StringEvent("junk_scanned");
        public static final TypedValues.StringValue JUNK_CLEANED = new StringEvent("junk_cleaned");
        /**
         * GOTO_DETAIL here and in AppsEvents hold the same text but are separate objects, so they
         * match through getValue but not by reference comparison.
         */
        public static final TypedValues.StringValue GOTO_DETAIL = new StringEvent("goto_detail");
    }

    public static class AppsEvents {
        public static final TypedValues.StringValue SOURCE = ActivityNames.AppMgrList.name;
        public static final TypedValues.StringValue RARELY_USED_APPS = new StringEvent("Rarely_Used_Apps");
        public static final TypedValues.StringValue APPS = new StringEvent("Apps");

        public static final TypedValues.StringValue SORT = new StringEvent("sort");
        public static final TypedValues.StringValue UNINSTALL_DONE = new StringEvent("uninstall_done");
        public static final TypedValues.StringValue UNINSTALL_CANCEL = new StringEvent("uninstall_cancel");
        public static final TypedValues.StringValue GOTO_DETAIL = new StringEvent("goto_detail");

        public static final TypedValues.StringValue POWER_BOTICS = new StringEvent("PowerBotics");
        public static final TypedValues.StringValue FORCE_STOP_DONE = new StringEvent("force_stop_done");
        public static final TypedValues.StringValue FORCE_STOP_CANCEL = new StringEvent("force_stop_cancel");
        public static final TypedValues.StringValue ISSUE_CPU = new StringEvent("issue_cpu");
        public static final TypedValues.StringValue ISSUE_GPS = new StringEvent("issue_gps");
        public static final TypedValues.StringValue ISSUE_WAKELOCK = new StringEvent("issue_wakelock");
        public static final TypedValues.StringValue ISSUE_BLE = new StringEvent("issue_ble");
        public static final TypedValues.StringValue BLACK_LIST = new StringEvent("black_list");
    }

    public static class BoostEvents {
        public static final TypedValues.StringValue SOURCE = ActivityNames.ActivityName.name;
        public static final TypedValues.StringValue BOOST = new StringEvent("Boost");

        public static final TypedValues.StringValue CLEAN = new StringEvent("clean");
        public static final TypedValues.StringValue FINISHED = new StringEvent("finished");
        public static final TypedValues.StringValue STOP_SCAN = new StringEvent("StopScan");
        public static final TypedValues.StringValue FAILED = new StringEvent("Failed");
        /**
         * The text "AddSkippedApp" also appears in SmartBoostEvents and WhiteListEvents as
         * separate instances, so by value alone the three cannot be told apart.
         */
        public static final TypedValues.StringValue ADD_SKIPPED_APP = new StringEvent("AddSkippedApp");
    }

    public static class SmartBoostEvents {
        public static final TypedValues.StringValue SOURCE = ActivityNames.SmartBoostSetting.name;
        public static final TypedValues.StringValue SMART_BOOST = new StringEvent("SmartBoost");

        public static final TypedValues.StringValue ADD_SKIPPED_APP = new StringEvent("AddSkippedApp");
        public static final TypedValues.StringValue TRIGGER_SMART_BOOST = new StringEvent("TriggerSmartBoost");
    }

    public static class WhiteListEvents {
        public static final TypedValues.StringValue SOURCE = ActivityNames.WhiteListManage.name;
        public static final TypedValues.StringValue WHITE_LIST_MANAGE = new StringEvent("WhiteListManage");

        public static final TypedValues.StringValue ADD_SKIPPED_APP = new StringEvent("AddSkippedApp");
        public static final TypedValues.StringValue REMOVE_SKIPPED_APP = new StringEvent("RemoveSkippedApp");
    }

    public static class LockEvents {
        public static final TypedValues.StringValue SOURCE = ActivityNames.LockWindow.name;
        public static final TypedValues.StringValue LOCK_WINDOW = new StringEvent("LockWindow");
        public static final TypedValues.StringValue SHOW_LOCK = new StringEvent("ShowLock");
    }

    public static class PermissionEvents {
        public static final TypedValues.StringValue SOURCE = ActivityNames.AppInfoTips.name;
        public static final TypedValues.StringValue USER_PERMISSION =  new StringEvent("UserPermission");
        public static final TypedValues.StringValue GOTO_SETTINGS_PERMISSION_RETRY_FAILED =  new StringEvent("GotoSettingsPermissionRetryFailed");
    }

    /**
     * AdEvents has no SOURCE, unlike most holders above.
     */
    public static class AdEvents {
        public static final TypedValues.StringValue AD = new StringEvent("AD");
        public static final TypedValues.StringValue AD_HTC_EVENT = new StringEvent("ADHtcEvent");
        public static final TypedValues.StringValue AD_APP_EVENT = new StringEvent("ADAppEvent");
        public static final TypedValues.StringValue FEATURE_GRAPH = new StringEvent("FeatureGraph");

        public static final TypedValues.StringValue AD_LOAD =  new StringEvent("AdLoad");
        public static final TypedValues.StringValue AD_SHOW =  new StringEvent("AdShow");
        public static final TypedValues.StringValue AD_CLICK =  new StringEvent("AdClick");

        /**
         * LOADED and ONE are plain BaseStringValue rather than StringValue, so they fit only where
         * the base type is accepted and cannot be assigned to a StringValue field; ONE carries the
         * text "1", not a number.
         */
        public static final TypedValues.BaseStringValue LOADED = new TypedValues.BaseStringValue("Loaded");
        public static final TypedValues.BaseStringValue ONE = new TypedValues.BaseStringValue("1");
    }

    public static class LaunchEvents {

        public static final TypedValues.StringValue SOURCE = ActivityNames.LandingPage.name;
        public static final TypedValues.StringValue LAUNCH = new StringEvent("Launch");

        public static final TypedValues.StringValue JUNK_FILES = new StringEvent("JunkFiles");
        /**
         * Same text as BoostEvents.BOOST but a separate instance.
         */
        public static final TypedValues.StringValue BOOST = new StringEvent("Boost");
        public static final TypedValues.StringValue APP_LOCK = new StringEvent("AppLock");
        public static final TypedValues.StringValue APP_MANAGER = new StringEvent("AppManager");
        public static final TypedValues.StringValue GAME_BOOST = new StringEvent("GameBoost");
        public static final TypedValues.StringValue SETTINGS = new StringEvent("Settings");
        public static final TypedValues.StringValue POWER_SAVER = new StringEvent("PowerSaver");
        public static final TypedValues.StringValue POWER_OPT = new StringEvent("PowerOpt");
    }

    /**
     * OPT_FG_APP is read by OptimizationEvents to build the "Prd-OptFgApp" state, so changing its
     * text changes that state as well.
     */
    public static class OptFgEvents {

        public static final TypedValues.StringValue SOURCE = ActivityNames.Ofa.name;
        public static final TypedValues.StringValue OPT_FG_APP = new StringEvent("OptFgApp");
        public static final TypedValues.StringValue DM_WHITE_LIST_UPDATED = new StringEvent("DM_WHITE_LIST_UPDATED");
    }

    public static class ExceptionEvents {
        public static final TypedValues.StringValue EXCEPTION = new StringEvent("Exception");
    }

    /**
     * StringValue declares no constructor, so its implicit one leaves value null; this subclass
     * assigns the protected field directly. Being private, only this catalog can create such
     * constants, and the other catalogs define their own subclass for the same reason.
     */
    private static class StringEvent extends TypedValues.StringValue {
        public StringEvent(String event) {
            value = event;
        }
    }
    /**
     * BaseBoolValue has no constructor taking a value, so the field is set here; without it value
     * would keep Java's default of false.
     */
    private static class BoolEvent extends TypedValues.BoolValue {
        public BoolEvent(boolean event) {
            value = event;
        }
    }
}
