// Stand-in for Google Analytics' crash reporter (com.google.android.gms.analytics.ExceptionReporter),
// which is served only from Google's own repository. As an uncaught-exception handler it hands the
// tracker an exception hit, then passes the exception on to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private final Context context;
    private final ExceptionParser exceptionParser = new ExceptionParser() {
        @Override
        public String getDescription(String threadName, Throwable throwable) {
            return throwable.getClass().getSimpleName() + " (@" + threadName + ")";
        }
    };

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler,
                             Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
        this.context = context;
    }

    public ExceptionParser getExceptionParser() {
        return exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (tracker != null && throwable != null) {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "exception");
            hit.put("&exd", getExceptionParser().getDescription(
                    thread != null ? thread.getName() : null, throwable));
            hit.put("&exf", "1");
            tracker.send(hit);
        }
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
