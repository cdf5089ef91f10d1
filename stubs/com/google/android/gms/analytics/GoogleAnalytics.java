// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics), which is served
// only from Google's own repository. It hands out trackers that keep the hits they are sent on
// this device instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @param configResId the tracker's configuration resource, kept with the tracker
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
