// Stand-in for Google Analytics' exception parser (com.google.android.gms.analytics.ExceptionParser),
// which is served only from Google's own repository: it turns an uncaught exception into the
// description an exception hit carries.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
