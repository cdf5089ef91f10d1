package com.htc.pitroad.bi.exception;

import android.content.Context;

import com.google.android.gms.analytics.g;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.BiUtils;
import com.htc.pitroad.bi.events.catalog.EventCatalog;

/**
 * Uncaught-exception handler that also sends the crash as an exception event before delegating.
 */
public class ExceptionReporter extends com.google.android.gms.analytics.b {
    private final String tag = "BiGAExReporter";
    private Context context;

    public ExceptionReporter(
            g t,
            Thread.UncaughtExceptionHandler handler,
            Context context) {
        super(t, handler, context);
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Sent first, so the event is handed to the tracker before the superclass handler carries
        // on with the crash.
        sendCallStack(thread, throwable);
        super.uncaughtException(thread, throwable);
    }

    private void sendCallStack(Thread thread, Throwable throwable) {
        // Skipped when the context, the throwable or BiLogger's tracker is null; the crash still
        // reaches the superclass.
        if(context != null && throwable != null && BiLogger.getInstance(context).getTracker() != null) {
            // A null thread leaves the name null, which shows as "{null}" in the stack text.
            String threadName = null;
            if (thread != null) {
                threadName = thread.getName();
            }
            // The label always comes from describeStack, whatever parser supplies the action.
            String description = ExceptionParser.describeStack(threadName, throwable);
            String action = a().a(threadName, throwable);
            BiUtils.BiLog.debug(tag, "[sendCallStackAsGAEvent] Action = " + action);
            BiUtils.BiLog.debug(tag, "[sendCallStackAsGAEvent] Label  = " + System.lineSeparator() + description);

            com.google.android.gms.analytics.d.a_2 builder = new com.google.android.gms.analytics.d.a_2();
            builder.a(EventCatalog.ExceptionEvents.EXCEPTION.getValue())
                    .b(action)
                    .c(description.toString());
            BiLogger.getInstance(context).getTracker().a(builder.a());
        }
    }
}
