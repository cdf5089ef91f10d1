// Stand-in for the maker's launcher badge library (com.htc.lib1.badge.AppShortcutBadge), which is
// not served. A stock launcher has no badge API of the maker, so the count goes through
// ShortcutBadger (served), which badges the app's launcher icon on the launchers it knows.
package com.htc.lib1.badge;

import android.content.ComponentName;
import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public final class AppShortcutBadge {

    private AppShortcutBadge() {
    }

    /**
     * ShortcutBadger badges the package's launcher activity, which the component names.
     */
    public static void setBadgeCount(Context context, ComponentName component, int count) {
        ShortcutBadger.applyCount(context, count);
    }
}
