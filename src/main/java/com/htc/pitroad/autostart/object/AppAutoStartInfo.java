/*
 * Holds one app's auto-start record (package name, app type, start and stop times, label,
 * auto-start flag and an enabled flag) and lets it cross process boundaries as a Parcelable.
 * writeToParcel and the Parcel constructor must read and write the same fields in the same order,
 * so enabled comes back false after a round trip.
 */
package com.htc.pitroad.autostart.object;

import android.os.Parcel;
import android.os.Parcelable;

public class AppAutoStartInfo implements Parcelable {

    /**
     * Rebuilds instances through the protected Parcel constructor; newArray only allocates an
     * array of nulls.
     */
    public static final Parcelable.Creator<AppAutoStartInfo> CREATOR = new Parcelable.Creator<AppAutoStartInfo>() {
        
        @Override
        public AppAutoStartInfo createFromParcel(Parcel source) {
            return new AppAutoStartInfo(source);
        }
        
        @Override
        public AppAutoStartInfo[] newArray(int size) {
            return new AppAutoStartInfo[size];
        }
    };

    private String packageName;
    private int appType;
    private boolean enabled;
    private long lastStartTime;
    private long lastStopTime;
    private String label;
    private boolean autoStart;

    public AppAutoStartInfo() {
    }

    // "enabled" is not part of the parcel
    protected AppAutoStartInfo(Parcel parcel) {
        // Each read must match writeToParcel in order and type; shifting one read would misalign
        // every later field.
        packageName = parcel.readString();
        appType = parcel.readInt();
        lastStartTime = parcel.readLong();
        lastStopTime = parcel.readLong();
        label = parcel.readString();
        // The byte is decoded as true for any non-zero value, matching the 1 or 0 written in
        // writeToParcel.
        autoStart = parcel.readByte() != 0;
    }


    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public int getAppType() {
        return appType;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLastStartTime(long lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    public long getLastStartTime() {
        return lastStartTime;
    }

    public void setLastStopTime(long lastStopTime) {
        this.lastStopTime = lastStopTime;
    }

    public long getLastStopTime() {
        return lastStopTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(packageName);
        parcel.writeInt(appType);
        parcel.writeLong(lastStartTime);
        parcel.writeLong(lastStopTime);
        parcel.writeString(label);
        // A boolean has no direct Parcel writer here, so it is stored as 1 for true and 0 for
        // false.
        parcel.writeByte((byte) (autoStart ? 1 : 0));
    }

}
