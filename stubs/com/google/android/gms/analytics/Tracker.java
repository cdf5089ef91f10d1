// Stand-in for Google Analytics' tracker (com.google.android.gms.analytics.Tracker), which is
// served only from Google's own repository. It keeps the hits it is sent, each with the screen
// name set at the time, instead of sending them anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /**
     * Only the latest hits are kept, so a long-running app does not grow without end.
     */
    private static final int MAX_KEPT_HITS = 500;

    private final int configResId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", screenName);
        }
        if (hits.size() >= MAX_KEPT_HITS) {
            hits.remove(0);
        }
        hits.add(hit);
    }
}
