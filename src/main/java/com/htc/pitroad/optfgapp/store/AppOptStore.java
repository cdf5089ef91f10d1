/*
 * Static front for the per-package preference records. Each method creates the PrefStoreImpl on
 * first use and forwards its arguments unchanged, so callers never touch the package-private
 * PrefStore.
 */
package com.htc.pitroad.optfgapp.store;

import android.content.Context;

public class AppOptStore {
    private static PrefStore impl;
    /**
     * Whichever method runs first builds the single stored instance, and every later call reuses
     * it.
     */
    private static void ensureImpl() {
        if (impl == null) {
            impl = new PrefStoreImpl();
        }
    }

    public static void setSwitchedByUser(Context context, String pkgName, boolean switchOn) {
        ensureImpl();
        impl.setSwitchedByUser(context, pkgName, switchOn);
    }

    public static boolean isOnceSwitchedByUser(Context context, String pkgName) {
        ensureImpl();
        return impl.isOnceSwitchedByUser(context, pkgName);
    }

    public static void setOptimized(Context context, boolean enabled, String packageName) {
        ensureImpl();
        impl.setOptimized(context, enabled, packageName);
    }

    public static boolean isFirstLaunchedAfterOptimized(Context context, String packageName) {
        ensureImpl();
        return impl.isFirstLaunchedAfterOptimized(context, packageName);
    }

    public static void markAutoDisabled(Context context, String mHandledPkgName) {
        ensureImpl();
        impl.markAutoDisabled(context, mHandledPkgName);
    }
}
