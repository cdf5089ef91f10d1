/*
 * Base type for handlers fed the same stream of device events: boot, screen off and on with
 * durations, periodic usage collection and app information events. Subclasses return a boolean per
 * event; reset does nothing unless overridden.
 */
package com.htc.pitroad.appminer.usage;

import android.content.Context;
import android.util.ArrayMap;

import com.htc.pitroad.appminer.services.AppInformation;

public abstract class AppEventHandler {
    public abstract boolean onBootCompleted(Context context);
    public abstract boolean onScreenOff(Context context, long timestamp, long onDuration);
    public abstract boolean onScreenOn(Context context, long timestamp, long offDuration);
    public abstract boolean onCollectUsage(Context context, long timestamp, ArrayMap<String, ProcessRecord> processMap);
    public abstract boolean onAppInfoEvent(Context context, AppInformation event);
    public void reset() { }
}
