/*
 * Holds one FallbackSettings, built when the class loads, over the config source named "Settings"
 * opened with localOnly false; getInstance returns that shared object.
 */
package com.htc.pitroad.clean.appmanager.customization;

/**
 * Singleton settings opened from the "Settings" customization source.
 */
public final class CustomizationSettings extends FallbackSettings {

    private static final CustomizationSettings instance = new CustomizationSettings();

    private CustomizationSettings() {
        super(FallbackSettings.openSettings("Settings", false));
    }

    public static CustomizationSettings getInstance() {
        return instance;
    }
}
