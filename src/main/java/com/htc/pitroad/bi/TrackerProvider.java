/*
 * Lets a component hand out a TrackerWrapper, which holds one TypedValues.StringValue given at
 * construction and returns it unchanged.
 */
package com.htc.pitroad.bi;

import com.htc.pitroad.bi.events.TypedValues;

public interface TrackerProvider {
    public TrackerWrapper getWrapper();

    class TrackerWrapper {
        private TypedValues.StringValue tracker = null;

        public TrackerWrapper(TypedValues.StringValue tracker) {
            this.tracker = tracker;
        }

        public TypedValues.StringValue getTracker() {
            return this.tracker;
        }
    }
}
