/*
 * Exposes the build flag that switches Logger's debug output on.
 */
package com.htc.BiLogClient.logging;

import com.htc.common.debug.BuildFlags;

public class LogDebug
{
    public static final boolean debugEnabled;

    static {
        debugEnabled = BuildFlags.enabled;
    }
}
