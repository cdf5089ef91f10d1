// Stand-in for the maker's ROM customization settings (com.htc.config.settings.ConfigSettings),
// which are not served. A settings object answers from the settings it wraps; with none, as on a
// stock ROM that carries no customization, each key gives the caller's default.
package com.htc.config.settings;

public class ConfigSettings {

    private final ConfigSettings parent;

    public ConfigSettings(ConfigSettings parent) {
        this.parent = parent;
    }

    public int getInt(String key, int defaultValue) {
        return parent != null ? parent.getInt(key, defaultValue) : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return parent != null ? parent.getString(key, defaultValue) : defaultValue;
    }

    public String[] getStringArray(String key, String[] defaultValue) {
        return parent != null ? parent.getStringArray(key, defaultValue) : defaultValue;
    }
}
