/*
 * Wraps a ConfigSettings parent and forwards int, string and string-array lookups to it, returning
 * the caller's default when there is no parent. Subclasses get their parent from openSettings,
 * which asks one shared factory to open the named source.
 */
package com.htc.pitroad.clean.appmanager.customization;

import com.htc.config.settings.ConfigSettings;
import com.htc.config.settings.ConfigSettingsFactory;

/**
 * Settings that forward every lookup to a parent settings object and return the
 * default value when there is no parent.
 */
class FallbackSettings extends ConfigSettings {
    private final ConfigSettings parent;

    private static final ConfigSettingsFactory settingsInstance = new ConfigSettingsFactory();

    public FallbackSettings(ConfigSettings parent) {
        super(parent);

        this.parent = parent;
    }

    protected static final ConfigSettings openSettings(String settingsName, boolean localOnly) {
        return settingsInstance.open(settingsName, 1, localOnly);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        // The parent is stored as given, so it may be null and each getter checks it before
        // forwarding.
        return parent != null ? parent.getInt(key, defaultValue) : defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        return parent != null ? parent.getString(key, defaultValue) : defaultValue;
    }

    @Override
    public String[] getStringArray(String key, String[] defaultValue) {
        return parent != null ? parent.getStringArray(key, defaultValue) : defaultValue;
    }
}
