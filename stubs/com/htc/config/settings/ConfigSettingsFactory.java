// Stand-in for the maker's factory of ROM customization settings
// (com.htc.config.settings.ConfigSettingsFactory), which is not served. A stock ROM carries no
// customization source, so no settings can be opened.
package com.htc.config.settings;

public class ConfigSettingsFactory {

    public ConfigSettingsFactory() {
    }

    /**
     * @return the named settings, or null when the ROM has none (always, on a stock ROM)
     */
    public ConfigSettings open(String settingsName, int type, boolean localOnly) {
        return null;
    }
}
