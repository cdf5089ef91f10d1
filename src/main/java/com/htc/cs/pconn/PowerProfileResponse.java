/*
 * Holds one app's power profile entry as eight final fields set once by the constructor. Nothing
 * is checked, so any string may be null, and toString prints such a field as "null". The object
 * cannot change after construction, which lets it sit inside the unmodifiable list of
 * PowerProfileResponseMsg.
 */
package com.htc.cs.pconn;

/**
 * A class represents power profile response data from one app.
 */
public class PowerProfileResponse {
    public final String packageName;

    public final String activityName;

    public final String platform;

    public final String project;

    public final String sku;

    public final String profile;

    public final String version;

    public final boolean allowUserOnOff;

    public PowerProfileResponse(String packageName, String activityName,
            String platform, String project, String sku, String profile,
            String version, boolean allowUserOnOff) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.platform = platform;
        this.project = project;
        this.sku = sku;
        this.profile = profile;
        this.version = version;
        this.allowUserOnOff = allowUserOnOff;
    }

    /**
     * Fields are printed in the same order as the constructor parameters, joined with ", " and
     * without surrounding brackets.
     */
    @Override
    public String toString() {
        StringBuilder tmp = new StringBuilder();
        tmp.append("packageName=").append(this.packageName);
        tmp.append(", activityName=").append(this.activityName);
        tmp.append(", platform=").append(this.platform);
        tmp.append(", project=").append(this.project);
        tmp.append(", sku=").append(this.sku);
        tmp.append(", profile=").append(this.profile);
        tmp.append(", version=").append(this.version);
        tmp.append(", allowUserOnOff=").append(this.allowUserOnOff);
        return tmp.toString();
    }
}
