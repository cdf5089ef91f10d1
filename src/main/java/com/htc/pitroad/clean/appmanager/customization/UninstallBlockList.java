/*
 * Checks package names against an uninstall-button block list read from the shared customization
 * settings.
 */
package com.htc.pitroad.clean.appmanager.customization;

public class UninstallBlockList {
    protected static final CustomizationSettings settings = CustomizationSettings.getInstance();

    /**
     * Returns false for a null or empty list or a null name; otherwise it needs an exact,
     * case-sensitive match.
     */
    public static boolean containsValue(String[] blockList, String pkgName) {
        if ((blockList == null) || (blockList.length <= 0) || (pkgName == null))
            return false;
        for (String item : blockList) {
            if (pkgName.equals(item))
                return true;
        }
        return false;
    }

    public static final String[] getUninstallButtonBlockList() {
        return settings.getStringArray("appinfo_uninstall_button_block_list", (String[]) null);
    }
}
