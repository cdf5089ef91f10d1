/*
 * Defines power and optimization state names as StateValue constants, several built by joining
 * other values as strings. String concatenation calls toString, which returns the held value, so a
 * base of "Optimized" plus "_Default" gives "Optimized_Default".
 */
package com.htc.pitroad.bi.events.catalog;

import com.htc.pitroad.bi.events.TypedValues;

/**
 * A catalog of power and optimization state events.
 */
public class OptimizationEvents {

    public static class PowerStates {
        public static final StateValue POWER =  new StateValue("Power");
        public static final StateValue COMPUTE_SAVING_TIME =  new StateValue("Compute_SavingTime");
    }

    public static class OptimizationStates {
        /**
         * withPrefix changes the instance it is called on, so it is applied to a fresh StateValue
         * here; OPT_FG_APP's text "OptFgApp" gives "Prd-OptFgApp".
         */
        public static final StateValue FG_APP_PRD = new StateValue().withPrefix(EventCatalog.OptFgEvents.OPT_FG_APP);
        /**
         * Each base must be declared above the constants built from it: static fields initialize
         * in textual order, and a base that is still null would make the text "null_Default".
         */
        private static final StateValue NOT_OPTIMIZED_BASE = new StateValue("Not_Optimized");
        public static final StateValue NOT_OPTIMIZED_DEFAULT = new StateValue(NOT_OPTIMIZED_BASE + "_Default");
        public static final StateValue NOT_OPTIMIZED_MANUAL = new StateValue(NOT_OPTIMIZED_BASE + "_Manual");
        public static final StateValue NOT_OPTIMIZED_AUTO = new StateValue(NOT_OPTIMIZED_BASE + "_Auto");

        private static final StateValue OPTIMIZED_BASE = new StateValue("Optimized");
        public static final StateValue OPTIMIZED_DEFAULT = new StateValue(OPTIMIZED_BASE + "_Default");
        public static final StateValue OPTIMIZED_MANUAL = new StateValue(OPTIMIZED_BASE + "_Manual");
        public static final StateValue OPTIMIZED_AUTO = new StateValue(OPTIMIZED_BASE + "_Auto");
    }

    public static class StateValue extends TypedValues.StringValue {
        public StateValue() {
        }

        public StateValue(String event) {
            value = event;
        }

        /** Sets the value to "Prd-" followed by the given value and returns this. */
        public StateValue withPrefix(TypedValues.StringValue prefix) {
            // prefix goes through toString, so a null prefix gives "Prd-null" rather than an
            // exception.
            value = "Prd-" + prefix;
            return this;
        }
    }
}
