package com.htc.pitroad.boost.process;

/**
 * Adds package-ignored and count events to BoostCallback.
 */
public interface BoostEventCallback extends BoostCallback {

    /**
     * Callback for a package that is left out of the list.
     */
    public void onPackageIgnored(String packageName);

    /**
     * Callback for the count of packages to scan.
     */
    public void updateCompleteListSize(int count);

}
