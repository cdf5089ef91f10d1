/*
 * Decides whether a package's Uninstall button is disabled by looking it up in a set built from
 * the customization provider's "Settings"/"list" bundle.
 */
package com.htc.pitroad.clean.appmanager.customization;

import android.content.Context;
import android.os.Bundle;

import com.htc.pitroad.util.LogUtil;

import java.util.TreeSet;

/**
 * A class to query Customization/Settings/list/uninstall_button_disabled_list
 * , and check if [Uninstall] button should be disabled for a certain package.
 */
public class UninstallButtonRules {
    private static TreeSet<String> disabledPackages = null;

    public static boolean isUninstallButtonDisabled(Context context, String pkgName) {
        // The set is loaded on first use and then reused for the life of the process, so later
        // provider changes are not picked up.
        if (disabledPackages == null) {
            loadDisabledPackages(context);
        }
        return disabledPackages.contains(pkgName);
    }

    private static void loadDisabledPackages(Context context) {
        // The set is assigned before reading, so a missing bundle or sub-bundle leaves it empty,
        // with no package disabled and no retry.
        disabledPackages = new TreeSet<String>();
        SettingsBundle bundle = CustomizationReader.readBundle(context, "Settings", "list");
        Bundle subBundle = bundle.getSubBundle("uninstall_button_disabled_list");
        if (subBundle != null) {
            LogUtil.logDebug("HtcUninstallButtonDisabledSet", "the set: ");
            for (String key : subBundle.keySet()) {
                // Only the values are collected into the set; the keys appear just in the log
                // lines.
                disabledPackages.add(subBundle.getString(key));
                // Log the value of uninstall_button_disabled_list
                LogUtil.logDebug("Cust_Uninstall_Button_Enabled", key + "_Uninstall_Button_Enabled> " + subBundle.getString(key));
                LogUtil.logDebug("HtcUninstallButtonDisabledSet", key + "_Uninstall_Button_Enabled> " + subBundle.getString(key));
            }
        }
    }
}
