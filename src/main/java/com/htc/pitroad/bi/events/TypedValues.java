package com.htc.pitroad.bi.events;

/**
 * Typed values used as event categories, actions and values.
 */
public class TypedValues {

    /**
     * A typed string value.
     */
    public static class BaseStringValue {
        /**
         * May be null: the no-arg constructor leaves it unset, and subclasses without a String
         * constructor assign it directly.
         */
        protected String value ;
        public BaseStringValue(){ value = null;}
        public BaseStringValue(String v){ value = v; }
        public String getValue() { return value; }
        /**
         * Returns null, not "null", when no value was set. Only string concatenation turns it into
         * the text "null".
         */
        @Override public String toString(){ return value; }
    }

    /**
     * A typed string value used as an event category or action.
     */
    public static class StringValue extends BaseStringValue {
        /**
         * This class has only the implicit constructor, so every subclass must set value itself.
         */
        @Override
        public String getValue() { return value; }
    }

    /**
     * A typed integer value.
     */
    public static class IntValue {
        protected Integer value ;
        public IntValue(){ value = null;}
        public IntValue(Integer v){ value = v; }
        /**
         * Boxed, so it is null until set, and unboxing it then throws.
         */
        public Integer getValue() { return value; }
    }

    /**
     * A typed long value.
     */
    public static class LongValue {
        protected Long value ;
        public LongValue(){ value = null;}
        public LongValue(Long v){ value = v; }
        public Long getValue() { return value; }
    }

    /**
     * A typed boolean value.
     */
    public static class BaseBoolValue {
        /**
         * Defaults to false. Subclasses assign it directly.
         */
        protected boolean value ;
        public boolean getValue() { return value; }
    }

    /**
     * A typed boolean value used as an event flag.
     */
    public static class BoolValue extends BaseBoolValue {
        @Override
        public boolean getValue() { return value; }
    }
}
