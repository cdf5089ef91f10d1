/*
 * Pushes the app's total badge count to the launcher shortcut of the landing-page activity. It
 * uses the HTC badge library with a component built from this package and that activity's
 * canonical class name. A null context is only logged.
 */
package com.htc.pitroad.badger;

import android.content.ComponentName;
import android.content.Context;

import com.htc.lib1.badge.AppShortcutBadge;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;

public class AppShortcutUpdater {
    private static final String TAG = AppShortcutUpdater.class.getSimpleName();

    /**
     * Called from BadgeHelper.setBadgeCount with the summed count of every badge type.
     */
    public static void updateLauncherBadge(Context context, int badgeCount) {
            if (context == null) {
                LogUtil.logDebug(TAG, "[updateAppShortcut] context is null");
            } else {
                String packageName = context.getPackageName();
                String countClass = LandingPageActivity.class.getCanonicalName();
                LogUtil.logDebug(TAG, "[updateAppShortcut] packageName: " + packageName + ", className: " + countClass);
                AppShortcutBadge.setBadgeCount(context, new ComponentName(packageName, countClass), badgeCount);
            }
    }
}
