/*
 * Holds one app's package name, timestamp, display name, version and a flag, and can be sent
 * across Binder. Only the package name, timestamp and app name go into the parcel, in that order;
 * version and flagged stay local, so a copy read from a parcel has "NULL" and false.
 */
package com.htc.pitroad.appminer.services;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInformation implements Parcelable {
    private String packageName;
    /**
     * -1 until a timestamp is set.
     */
    private long timestamp = -1;
    private String appName = "NULL";
    private String version = "NULL";
    private boolean flagged = false;

    public AppInformation() {
        super();
    }

    /**
     * Reads in the exact order writeToParcel writes: string, long, string. Field initializers run
     * first, so version and flagged keep their defaults.
     */
    protected AppInformation(Parcel in) {
        packageName = in.readString();
        timestamp = in.readLong();
        appName = in.readString();
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order or adding a field requires the same change in the Parcel
        // constructor.
        dest.writeString(packageName);
        dest.writeLong(timestamp);
        dest.writeString(appName);
    }

    /**
     * Parcelable requires this field; the callback stub uses it to rebuild objects from
     * transactions.
     */
    public final static Parcelable.Creator<AppInformation> CREATOR = new Parcelable.Creator<AppInformation>() {
        public AppInformation createFromParcel(Parcel in) {
            return new AppInformation(in);
        }

        public AppInformation[] newArray(int size) {
            return new AppInformation[size];
        }
    };


    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
