/*
 * Immutable request carrying a package name and version. The constructor rejects a null or empty
 * value with IllegalArgumentException, and toString renders both fields as comma-separated
 * key=value pairs.
 */
package com.htc.cs.pconn;

import android.text.TextUtils;

public final class AppDataRequestMsg {

    public final String pkgName;
    public final String pkgVersion;

    public AppDataRequestMsg(String pkgName, String pkgVersion) {

        // TextUtils.isEmpty treats null and an empty string alike, so either one fails here before
        // any field is assigned.
        if (TextUtils.isEmpty(pkgName) ||
                TextUtils.isEmpty(pkgVersion)) {
            throw new IllegalArgumentException("pkgName or pkgVersion can't be empty");
        }

        this.pkgName = pkgName;
        this.pkgVersion = pkgVersion;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("pkgName=").append(pkgName).append(", ");
        s.append("pkgVersion=").append(pkgVersion);
        return s.toString();
    }

}
