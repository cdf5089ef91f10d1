package com.htc.pitroad.appminer.appevent;

import android.content.Context;

import com.htc.pitroad.autostart.object.AppAutoStartInfo;

import java.util.List;

/**
 * Auto-start facts of the app-info database for callers in the app's own process. The rows are
 * read through UsageCalculator, the same as the service's binder answers them.
 */
public class AutoStartInfoProvider {

    public static AppAutoStartInfo getAutoStartInfo(String packageName) {
        return UsageCalculator.getAutoStartInfo(packageName);
    }

    public static List<AppAutoStartInfo> getAutoStartApps(Context context, boolean isAllApp) {
        return UsageCalculator.getAutoStartApps(context, isAllApp);
    }
}
