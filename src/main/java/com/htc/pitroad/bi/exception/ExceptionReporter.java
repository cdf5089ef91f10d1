/*
 * Extends the analytics library's uncaught-exception reporter so each crash is first sent as a
 * custom event through BiLogger's tracker, then handled by the library reporter as usual.
 */
package com.htc.pitroad.bi.exception;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.BiUtils;
import com.htc.pitroad.bi.events.catalog.EventCatalog;

public class ExceptionReporter extends com.google.android.gms.analytics.ExceptionReporter {
    private final String tag = "BiGAExReporter";
    private Context context;

    public ExceptionReporter(
            Tracker t,
            Thread.UncaughtExceptionHandler handler,
            Context context) {
        super(t, handler, context);
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The custom event is sent before delegating to super, which takes over the exception
        // together with the wrapped handler given at construction.
        sendCallStack(thread, throwable);
        super.uncaughtException(thread, throwable);
    }

    private void sendCallStack(Thread thread, Throwable throwable) {
        // Nothing is sent without a context, a throwable, and a tracker from BiLogger; the tracker
        // is looked up again at send time rather than held.
        if(context != null && throwable != null && BiLogger.getInstance(context).getTracker() != null) {
            String threadName = null;
            if (thread != null) {
                threadName = thread.getName();
            }
            String description = ExceptionParser.describeStack(threadName, throwable);
            // The action comes from the reporter's configured exception parser, which gives class
            // name plus stack when that parser is ExceptionParser, while the label is the stack
            // alone; a null thread shows as "{null}" at the end.
            String action = getExceptionParser().getDescription(threadName, throwable);
            BiUtils.BiLog.debug(tag, "[sendCallStackAsGAEvent] Action = " + action);
            BiUtils.BiLog.debug(tag, "[sendCallStackAsGAEvent] Label  = " + System.lineSeparator() + description);

            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setCategory(EventCatalog.ExceptionEvents.EXCEPTION.getValue())
                    .setAction(action)
                    .setLabel(description.toString());
            BiLogger.getInstance(context).getTracker().send(builder.build());
        }
    }
}
