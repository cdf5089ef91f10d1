/*
 * Collects analytics fields into per-type, string-keyed maps through chainable builders, which
 * BiLogger later queues and hands to its senders or to the periodical store. BaseBuilder owns four
 * maps (string, long, int, boolean) and guarded setters that warn and skip on null input instead
 * of throwing. Subclasses only choose keys and value types. The self type T lets inherited setters
 * return the concrete builder for chaining. GenericBuilder seeds every instance with the
 * interaction flag, and PrdAccumEventBuilder adds a value-type flag and prefixes its category.
 */
package com.htc.pitroad.bi;

import android.util.Log;

import com.htc.pitroad.bi.BiUtils.BiLog;
import com.htc.pitroad.bi.events.TypedValues.BaseBoolValue;
import com.htc.pitroad.bi.events.TypedValues.BaseStringValue;
import com.htc.pitroad.bi.events.TypedValues.BoolValue;
import com.htc.pitroad.bi.events.TypedValues.IntValue;
import com.htc.pitroad.bi.events.TypedValues.LongValue;
import com.htc.pitroad.bi.events.TypedValues.StringValue;
import com.htc.pitroad.bi.events.catalog.EventCatalog.InteractionEvents;

import java.util.HashMap;
import java.util.Map;

public class BiBuilders {

    /**
     * T is the concrete builder type, so setNonInteraction can return the subclass for chaining;
     * subclasses that extend the raw type get BaseBuilder back instead.
     */
    protected static class BaseBuilder<T extends BaseBuilder> {
        /**
         * Each value type has its own map, so the same key can hold a string and a long at once; a
         * repeated put on one map replaces the earlier value.
         */
        private Map<String, String> stringParms = new HashMap();
        private Map<String, Long> longParms = new HashMap();
        private Map<String, Integer> intParms = new HashMap();
        private Map<String, Boolean> booleanParms = new HashMap();

        protected BiLog logger;
        protected String tag = "PitroadBiBuilder";

        protected void setTag(String tag) {
            this.tag = tag;
        }

        /**
         * Two overloads accept the two string wrapper types. Both store the unwrapped string. On a
         * null key, wrapper or inner value, both warn and keep any earlier value for that key.
         */
        protected void setStringParm(String key, BaseStringValue value) {
            if(key == null || value == null || value.getValue() == null) {
                Log.w(tag, "[setStringParm] Null Error");
                logger.warn(tag, "[setStringParm] Key = " + key);
                return;
            } else {
                this.stringParms.put(key, value.getValue());
            }
        }

        protected void setStringParm(String key, StringValue value) {
            if(key == null || value == null || value.getValue() == null) {
                Log.w(tag, "[setStringParm] Null Error");
                logger.warn(tag, "[setStringParm] Key = " + key);
                return;
            } else {
                this.stringParms.put(key, value.getValue());
            }
        }

        /**
         * Returns null both for a null key and for a key never set, logging a different warning
         * for each, so callers cannot tell the two apart by the result.
         */
        public String getStringParm(String key) {
            String result = null;
            if(stringParms == null || key == null) {
                logger.warn(tag, "[getStringParm] error. Map = " + stringParms + ", Key = " + key);
                return result;
            }
            result = stringParms.get(key);
            if(result == null) {
                logger.warn(tag, "[getStringParm] No Result. Key = " + key);
            }
            return result;
        }

        protected void setLongParm(String key, LongValue value) {
            if(key == null || value == null || value.getValue() == null) {
                Log.w(tag, "[setLongParm] Null Error");
                logger.warn(tag, "[setLongParm] Key = " + key);
                return;
            } else {
                this.longParms.put(key, value.getValue());
            }
        }

        public Long getLongParm(String key) {
            Long result = null;
            if(longParms == null || key == null) {
                logger.warn(tag, "[getLongParm] error. Map = " + longParms + ", Key = " + key);
                return result;
            }
            result = longParms.get(key);
            if(result == null) {
                logger.warn(tag, "[getLongParm] No Result. Key = " + key);
            }
            return result;
        }

        protected void setIntParm(String key, IntValue value) {
            if(key == null || value == null || value.getValue() == null) {
                Log.w(tag, "[setIntParm] Null Error");
                logger.warn(tag, "[setIntParm] Key = " + key);
                return;
            } else {
                this.intParms.put(key, value.getValue());
            }
        }

        public Integer getIntParm(String key) {
            Integer result = null;
            if(intParms == null || key == null) {
                logger.warn(tag, "[getIntParm] error. Map = " + intParms + ", Key = " + key);
                return result;
            }
            result = intParms.get(key);
            if(result == null) {
                logger.warn(tag, "[getIntParm] No Result. Key = " + key);
            }
            return result;
        }

        /**
         * Only the key and the wrapper are checked here; the wrapped value is stored exactly as
         * returned.
         */
        protected void setBooleanParm(String key, BaseBoolValue value) {
            if(key == null || value == null) {
                Log.w(tag, "[setBooleanParm] Null Error");
                logger.warn(tag, "[setBooleanParm] Key = " + key);
                return;
            } else {
                this.booleanParms.put(key, value.getValue());
            }
        }

        public Boolean getBooleanParm(String key) {
            Boolean result = null;
            if(booleanParms == null || key == null) {
                logger.warn(tag, "[getBooleanParm] error. Map = " + booleanParms + ", Key = " + key);
                return result;
            }
            result = booleanParms.get(key);
            if(result == null) {
                logger.warn(tag, "[getBooleanParm] No Result. Key = " + key);
            }
            return result;
        }

        // mark this interactive or not, for GA using
        protected T setNonInteraction(BoolValue value) {
            // Writes two entries: extra_string gets the prefix joined to the flag text (a true
            // flag stores "NoneUI-true"), and non_interaction gets the flag itself. A null wrapper
            // changes nothing.
            if(value != null) {
                String extraField = "NoneUI-" + String.valueOf(value.getValue());
                this.setStringParm("extra_string", new BaseStringValue(extraField));
                this.setBooleanParm("non_interaction", value);
            } else {
                logger.warn(tag, "[setNonInteraction] param Null");
            }
            // Unchecked cast back to the self type; it only holds when a subclass passes itself as
            // T.
            return (T)this;
        }

    }


    /**
     * Page-view builder that extends BaseBuilder directly, so unlike GenericBuilder subclasses it
     * carries no interaction flag unless setNonInteraction is called.
     */
    public static class PageBuilder extends BaseBuilder<PageBuilder> {
        public PageBuilder() {
            this.setTag("PageBuilder");
        }

        public PageBuilder setPageName(StringValue pageName) {
            this.setStringParm("page_name", pageName);
            return this;
        }

        /**
         * Start and end times go to the int map, so they are read back with getIntParm, not
         * getLongParm.
         */
        public PageBuilder setStartTime(IntValue startTime) {
            this.setIntParm("start_time", startTime);
            return this;
        }

        public PageBuilder setEndTime(IntValue endTime) {
            this.setIntParm("end_time", endTime);
            return this;
        }
    }


    /**
     * App-usage row builder. The plain String and Long arguments are wrapped before storing, and
     * BiLogger stamps the date itself in saveAppUsage.
     */
    public static class PrdAppUsageBuilder extends GenericBuilder<PrdAppUsageBuilder> {
        public PrdAppUsageBuilder() {
            super();
            this.setTag("PrdAppUsageBuilder");
        }

        public PrdAppUsageBuilder setDate(String date) {
            this.setStringParm("date", new BaseStringValue(date));
            return this;
        }

        public String getDate() {
            return getStringParm("date");
        }

        public PrdAppUsageBuilder setPkgName(String pkgName) {
            this.setStringParm("pkg_name", new BaseStringValue(pkgName));
            return this;
        }

        public String getPkgName() {
            return getStringParm("pkg_name");
        }

        public PrdAppUsageBuilder setCount(Long count) {
            this.setLongParm("count", new LongValue(count));
            return this;
        }

        /**
         * Unboxes the stored Long, so calling this before a successful setCount throws
         * NullPointerException; getElapseTime below behaves the same way.
         */
        public long getCount() {
            return getLongParm("count");
        }

        public PrdAppUsageBuilder setElapseTime(Long time) {
            this.setLongParm("elapse_time", new LongValue(time));
            return this;
        }

        public long getElapseTime() {
            return getLongParm("elapse_time");
        }

    }


    /**
     * Event builder over the raw BaseBuilder, so the inherited setNonInteraction would return
     * BaseBuilder; the override and setNonInteractionEvent restore an EventBuilder result.
     */
    public static class EventBuilder extends BaseBuilder {
        public EventBuilder() {
            super();
            this.setTag("EventBuilder");
        }

        @Override
        public BaseBuilder setNonInteraction(BoolValue value) {
            // Delegates to the typed variant, which calls the base implementation through super,
            // so there is no recursion back into this override.
            return setNonInteractionEvent(value);
        }

        public EventBuilder setPageName(StringValue pageName) {
            this.setStringParm("page_name", pageName);
            return this;
        }

        public EventBuilder setCategoryType(StringValue categoryType) {
            this.setStringParm("category_type", categoryType);
            return this;
        }

        /**
         * Action and label take the base string wrapper, while page and category take StringValue;
         * each resolves to the matching setStringParm overload.
         */
        public EventBuilder setAction(BaseStringValue action) {
            this.setStringParm("action", action);
            return this;
        }

        public EventBuilder setLabel(BaseStringValue label) {
            this.setStringParm("label", label);
            return this;
        }

        public EventBuilder setValue(LongValue value) {
            this.setLongParm("value", value);
            return this;
        }

        public EventBuilder setNonInteractionEvent(BoolValue value) {
            return (EventBuilder)super.setNonInteraction(value);
        }
    }

    /**
     * Timing builder that adds no fields of its own; it only retypes setNonInteraction, the same
     * way EventBuilder does.
     */
    public static class TimingBuilder extends BaseBuilder {
        public TimingBuilder() {
            super();
            this.setTag("TimingBuilder");
        }

        @Override
        public BaseBuilder setNonInteraction(BoolValue value) {
            return setNonInteractionTiming(value);
        }

        public TimingBuilder setNonInteractionTiming(BoolValue value) {
            return (TimingBuilder)super.setNonInteraction(value);
        }
    }

    /**
     * Base for builders with category, action and label; its getters return null when a key was
     * never set.
     */
    public static class GenericBuilder<T extends GenericBuilder> extends BaseBuilder<T> {
        public GenericBuilder() {
            super();
            // Every GenericBuilder starts with the interaction flag fields set. Calling through
            // super runs BaseBuilder's version directly and skips any subclass override during
            // construction.
            super.setNonInteraction(InteractionEvents.INTERACTION_FLAG);
        }

        public T setCategoryType(StringValue categoryType) {
            this.setStringParm("category_type", categoryType);
            return (T)this;
        }

        /**
         * Takes StringValue, while setLabel takes the base wrapper, so each resolves to a
         * different setStringParm overload.
         */
        public T setAction(StringValue action) {
            this.setStringParm("action", action);
            return (T)this;
        }

        public T setLabel(BaseStringValue label) {
            this.setStringParm("label", label);
            return (T)this;
        }

        public String getCategoryType() {
            return getStringParm("category_type");
        }
        public String getAction() {
            return getStringParm("action");
        }
        public String getLabel() {
            return getStringParm("label");
        }
        /**
         * Reads the long stored under "value"; among GenericBuilder subclasses, only
         * PeriodicalOptionsBuilder.setValue and PrdAccumEventBuilder.setValueFlag write it.
         */
        public Long getValue() {
            return getLongParm("value");
        }

    }

    // Use for period options table
    public static class PeriodicalOptionsBuilder extends GenericBuilder<PeriodicalOptionsBuilder>{
        public PeriodicalOptionsBuilder() {
            super();
            this.setTag("PeriodicalOptionsEventBuilder");
        }

        public PeriodicalOptionsBuilder setValue(LongValue value) {
            this.setLongParm("value", value);
            return this;
        }
    }

    /**
     * Accumulating-event builder that stores a value together with one of two flag names and
     * forces a prefix onto its category.
     */
    public static class PrdAccumEventBuilder extends GenericBuilder {
        public final String valueTypeKey;
        public PrdAccumEventBuilder() {
            super();
            // Must be assigned before setValueFlag runs below, because with a null key
            // setStringParm would warn and drop the flag.
            this.valueTypeKey = "value_type";
            this.setTag("PrdAccumEventBuilder");
            // The default state is value 1 with add_value_flag, so a builder that never calls
            // setValueFlag still carries both fields.
            this.setValueFlag("add_value_flag", 1L);
        }

        public PrdAccumEventBuilder setValueFlag(String valueType, Long value) {
            // Only the two flag names are accepted. Anything else, including null, throws
            // IllegalArgumentException before either field changes.
            if(valueType == null ||
                        (!valueType.equals("add_value_flag") && !valueType.equals("reset_value_flag"))) {
                Log.w(tag, "[PrdAccumEventBuilder] Not a valid flag for the value " + valueType);
                throw new IllegalArgumentException("Not a valid flag for the value");
            }
            // Value and flag are written as a pair, so a later call replaces the constructor's
            // defaults; for example, ("reset_value_flag", 0L) leaves value 0 and value_type
            // reset_value_flag.
            this.setLongParm("value" , new LongValue(value));
            this.setStringParm(valueTypeKey, new BaseStringValue(valueType));
            return this;
        }

        public String getValueType() {
            return getStringParm(valueTypeKey);
        }

        /**
         * Reroutes the generic setter so the category is prefixed whichever method the caller
         * uses.
         */
        @Override
        public GenericBuilder setCategoryType(StringValue categoryType) {
            return this.setPrdCategory(categoryType);
        }

        // prefix "Prd-Acc-" is added in front of the category
        public PrdAccumEventBuilder setPrdCategory(StringValue categoryType) {
            // Reads the wrapper directly, so categoryType must not be null; for example, a value
            // of Boost is stored as Prd-Acc-Boost.
            String type = "Prd-Acc-" + categoryType.getValue();
            setStringParm("category_type", new BaseStringValue(type));
            return this;
        }
    }
}
