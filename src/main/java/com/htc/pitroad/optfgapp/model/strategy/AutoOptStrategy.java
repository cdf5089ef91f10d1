/*
 * Contract for one step in the engine's chain: isNeeded gates the step, handleApps returns the
 * apps it handled, and getKind decides whether they are notified.
 */
package com.htc.pitroad.optfgapp.model.strategy;

import android.content.Context;

import com.htc.pitroad.optfgapp.model.AppOptInfo;

import java.util.List;

public abstract class AutoOptStrategy {

    public abstract int getKind();

    public abstract List<AppOptInfo> handleApps(Context context, List<AppOptInfo> candidates);

    public abstract boolean isNeeded(Context context);
}
