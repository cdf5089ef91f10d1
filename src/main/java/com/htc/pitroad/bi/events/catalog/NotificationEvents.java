/*
 * Defines named string constants for settings and notification analytics, plus a factory that
 * builds "Notify_"-prefixed names at run time. Every value is made through the public NamedEvent
 * subclass, which sets the inherited field directly.
 */
package com.htc.pitroad.bi.events.catalog;

import com.htc.pitroad.bi.events.TypedValues;

/**
 * A catalog of notification and settings events.
 */
public class NotificationEvents {

    public static class SettingsEvents {
        public static final TypedValues.StringValue SETTINGS =  new NamedEvent("settings");
        public static final TypedValues.StringValue SHARE_BOOST =  new NamedEvent("share_boost");
    }

    public static class NotifyEvents {
        /**
         * Returns a new instance on each call, so results are equal by getValue but never the same
         * object. A null key yields "Notify_", a key whose value is null yields "Notify_null"
         * through string concatenation, and NOTIFICATION yields "Notify_Notification".
         */
        public static TypedValues.StringValue notify(TypedValues.StringValue key){
            return key !=null? new NamedEvent("Notify_"+key.getValue()) : new NamedEvent("Notify_");
        }

        public static final TypedValues.StringValue NOTIFY_SEND = new NamedEvent("Notify_Send");
        public static final TypedValues.StringValue NOTIFY_CLEARED = new NamedEvent("Notify_Cleared");
        public static final TypedValues.StringValue NOTIFY_LAUNCHED = new NamedEvent("Notify_Launched");
        public static final TypedValues.StringValue NOTIFY_EXECUTED = new NamedEvent("Notify_Executed");
        public static final TypedValues.StringValue NOTIFY_AI_CLIENT_LIKE = new NamedEvent("Notify_AiClient_Like");
        public static final TypedValues.StringValue NOTIFY_AI_CLIENT_DISLIKE = new NamedEvent("Notify_AiClient_DisLike");
        public static final TypedValues.StringValue AI_CLIENT = new NamedEvent("AiClient");
        public static final TypedValues.StringValue NOTIFICATION = new NamedEvent("Notification");
        public static final TypedValues.StringValue UNREAD_COUNT = new NamedEvent("UnReadCount");
    }

    /**
     * Public, unlike EventCatalog's private StringEvent, so callers outside this file can also
     * create names.
     */
    public static class NamedEvent extends TypedValues.StringValue {
        public NamedEvent(String event) {
            value = event;
        }
    }
}
