package com.htc.pitroad.clean.appmanager.customization;

import android.os.Bundle;

/**
 * This is a class supports to use a bundle to read setting.
 */
public class SettingsBundle {
    protected Bundle bundle;

    public SettingsBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns null when no bundle was loaded or the key is absent.
     */
    public Bundle getSubBundle(String key) {
        return bundle != null ? bundle.getBundle(key) : null;
    }
}
