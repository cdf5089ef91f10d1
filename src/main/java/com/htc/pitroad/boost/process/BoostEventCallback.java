package com.htc.pitroad.boost.process;

/**
 * Adds package-change and count-change events to BoostCallback.
 */
public interface BoostEventCallback extends BoostCallback {

    /**
     * Callback for package change.
     */
    public void onPackageChanged(String packageName);

    /**
     * Callback for count change.
     */
    public void onCountChanged(int count);

}
