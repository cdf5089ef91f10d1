/*
 * Wraps a list of AppEvent in a read-only snapshot. A null list raises NullPointerException;
 * otherwise the elements are copied and exposed through an unmodifiable view.
 */
package com.htc.cs.pconn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppEventMsg {
    
    public final List<AppEvent> unmodifiableAppEventList;

    public AppEventMsg(List<AppEvent> appEventList) {
        
        if (appEventList == null) {
            throw new NullPointerException("appEventList is null");
        }
        // Copying first keeps later changes to the caller's list from showing through; null
        // elements are still allowed by ArrayList.
        this.unmodifiableAppEventList = Collections
                .unmodifiableList(new ArrayList<AppEvent>(appEventList));
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("appEvents=").append(unmodifiableAppEventList);
        return s.toString();
    }
}
