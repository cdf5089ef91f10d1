// Stand-in for the MoPub SDK's log switch (com.mopub.common.logging.MoPubLog); the MoPub SDK is not
// served by Maven Central. It keeps the level the app sets for the stand-in ad network's log.
package com.mopub.common.logging;

import java.util.logging.Level;

public class MoPubLog {

    private static Level sdkHandlerLevel = Level.INFO;

    private MoPubLog() {
    }

    public static void setSdkHandlerLevel(Level level) {
        sdkHandlerLevel = level;
    }
}
