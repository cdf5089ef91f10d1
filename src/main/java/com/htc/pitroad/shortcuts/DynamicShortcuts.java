/*
 * Keeps the launcher's dynamic shortcuts in line with the fixed boost and clean entries built by
 * buildShortcuts. refresh compares the published set with a freshly built one by id. It disables
 * ids that are no longer offered and republishes the whole list when anything differs. Nothing is
 * published until PromoteDialogHelper reports the wizard as shown, and below API 25 nothing
 * happens.
 */
package com.htc.pitroad.shortcuts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.htc.pitroad.R;
import com.htc.pitroad.landingpage.helper.PromoteDialogHelper;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DynamicShortcuts {

    public static void refresh(Context context) {
        if(context == null) {
            LogUtil.logDebug("shortcuts","invalid context");
        } else {
            // Returns early while the wizard has not been shown, so no shortcut appears before
            // that point.
            if (PromoteDialogHelper.getInstance().isWizardNotShown(context)) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

                // disable if not existed
                ArrayList<String> idsToDisable = new ArrayList<>();
                ArrayList<ShortcutInfo> newShortcuts =  buildShortcuts(context);
                List<ShortcutInfo> currentShortcuts = shortcutManager.getDynamicShortcuts();
                for(ShortcutInfo current : currentShortcuts) {
                    boolean isContain = false;
                    for(ShortcutInfo newOne : newShortcuts) {
                        if(current.getId().equals(newOne.getId())) {
                            isContain = true;
                            break;
                        }
                    }

                    // An id that is published now but absent from the new list is disabled, so
                    // pinned copies of it stop working instead of staying active.
                    if(!isContain) idsToDisable.add(current.getId());
                }

                if(!idsToDisable.isEmpty()) shortcutManager.disableShortcuts(idsToDisable);

                // Republishes when the counts differ or any id is gone. For example, with current
                // {boost_shortcut} and new {boost_shortcut, clean_shortcut}, the sizes 1 and 2
                // differ, so both are set. When the ids already match, nothing is rewritten, so
                // changed labels or icons are not pushed.
                if(currentShortcuts.size() != newShortcuts.size()) {
                    shortcutManager.removeAllDynamicShortcuts();
                    shortcutManager.setDynamicShortcuts(newShortcuts);
                } else if(currentShortcuts.size() == newShortcuts.size() && !idsToDisable.isEmpty()) {
                    // same size but with different items
                    shortcutManager.removeAllDynamicShortcuts();
                    shortcutManager.setDynamicShortcuts(newShortcuts);
                }
            }
        }
    }

    /**
     * Both shortcuts open ShortcutsActivity and differ only by their intent action, which that
     * activity routes on; below API 25 the list is empty.
     */
    private static ArrayList<ShortcutInfo> buildShortcuts(Context context) {
        ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            // Boost Shortcut
            shortcuts.add(
                    new ShortcutInfo.Builder(context, "boost_shortcut")
                    .setShortLabel(context.getString(R.string.landing_page_button_manualboost))
                    .setLongLabel(context.getString(R.string.landing_page_button_manualboost))
                    .setIcon(Icon.createWithResource(context, R.drawable.pitroad_shortcut_icon_boost))
                    .setIntent(new Intent(context, ShortcutsActivity.class)
                            .setAction("com.htc.pitroad.LAUNCH_BOOST"))
                    .build());

            // Clean Shortcut
            shortcuts.add(
                    new ShortcutInfo.Builder(context, "clean_shortcut")
                    .setShortLabel(context.getString(R.string.landing_page_button_junkfiles))
                    .setLongLabel(context.getString(R.string.landing_page_button_junkfiles))
                    .setIcon(Icon.createWithResource(context, R.drawable.pitroad_shortcut_icon_delete))
                    .setIntent(new Intent(context, ShortcutsActivity.class)
                            .setAction("com.htc.pitroad.LAUNCH_CLEAN"))
                    .build());

        }

        return shortcuts;

    }
}
