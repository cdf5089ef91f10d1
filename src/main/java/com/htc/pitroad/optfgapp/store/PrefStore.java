/*
 * Package-private contract for the per-package records; only classes in this package, such as
 * AppOptStore, can reach it, and PrefStoreImpl implements it.
 */
package com.htc.pitroad.optfgapp.store;

import android.content.Context;

interface PrefStore {
    void setOptimized(Context context, boolean enabled, String packageName);

    boolean isFirstLaunchedAfterOptimized(Context context, String packageName);

    void setSwitchedByUser(Context context, String pkgName, boolean switchOn);

    boolean isOnceSwitchedByUser(Context context, String pkgName);

    void markAutoDisabled(Context context, String mHandledPkgName);
}
